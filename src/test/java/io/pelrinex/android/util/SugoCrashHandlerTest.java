/*
 * Installs SugoCrashHandler on the Robolectric application and calls its report-building and
 * file-writing steps directly, without letting any exception go uncaught. Each test saves the
 * default uncaught-exception handler first and restores it in finally, so the handler that init
 * installs does not outlive the test.
 */
package io.pelrinex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the crash handler writes for an uncaught exception (the writing steps of
 * uncaughtException, which then ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public class SugoCrashHandlerTest {

    @Test
    public void crashLogHoldsAppFieldsAndCauses() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            SugoCrashHandler handler = SugoCrashHandler.getInstance();
            handler.init(RuntimeEnvironment.getApplication());
            assertEquals(handler, Thread.getDefaultUncaughtExceptionHandler());

            Exception crash = new IllegalStateException("checkout crashed", new IOException("disk gone"));
            String stamp = "2026-01-02-03-04-05";
            // The report is built from the exception and the stamp. The loop then needs the app's
            // token, project and version, plus the class and message of both the exception and its
            // cause.
            StringBuffer log = handler.outputLogString(new StringBuffer(), crash, stamp);
            String text = log.toString();
            for (String part : new String[]{"token:example-token", "projectId:example-project", "appVersion:1.0.0",
                    IllegalStateException.class.getName(), "checkout crashed", IOException.class.getName(), "disk gone"}) {
                assertTrue(part, text.contains(part));
            }

            // The stamp names the file, so the path under sugo_cache is rebuilt here and its
            // contents must match the report text exactly.
            SugoCrashHandler.outputToFile(log, stamp);
            File file = new File(Environment.getExternalStorageDirectory(), "sugo_cache/" + stamp + ".txt");
            assertEquals(text, new String(Files.readAllBytes(file.toPath())));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void anAppWithoutMetaDataStillGetsTheHandler() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the manifest meta-data Robolectric reports for the app. init must still install
        // the handler, and the report shows token:null but still names the package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            SugoCrashHandler handler = SugoCrashHandler.getInstance();
            handler.init(app);
            assertEquals(handler, Thread.getDefaultUncaughtExceptionHandler());
            String text = handler.outputLogString(new StringBuffer(), new IllegalStateException("x"), "now").toString();
            assertTrue(text, text.contains("token:null") && text.contains("packageName:" + app.getPackageName()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
