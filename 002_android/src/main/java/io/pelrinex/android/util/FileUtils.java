package io.pelrinex.android.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Small file helpers for the SDK's files on external storage.
 */
public class FileUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The folder of that name on external storage, created when missing.
     */
    public static File getExternalDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Replaces the file's content; false when it cannot be written.
     */
    public static boolean writeFileFromString(File file, String content) {
        if (null == file || null == content) {
            return false;
        }
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (null != parent && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file, false);
            out.write(content.getBytes(UTF_8));
            out.flush();
            return true;
        } catch (Exception e) {
            L.e("FileUtils", "writeFileFromString: " + e.getMessage());
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * The file's text, or null when it is missing or unreadable.
     */
    public static String readFile2String(File file) {
        if (null == file || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int n;
            while ((n = in.read(data)) != -1) {
                buffer.write(data, 0, n);
            }
            return new String(buffer.toByteArray(), UTF_8);
        } catch (Exception e) {
            L.e("FileUtils", "readFile2String: " + e.getMessage());
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
