/*
 * Debug logging helper that wraps messages and objects in banner-delimited blocks labelled with
 * the calling class, method and source location, then sends them to Android logcat. The d, w, e
 * and i families all funnel into logBuffer (plain message) or getBuffer (message plus object).
 * Both of those call getCurrentStackDesc to find the caller on the current thread's stack. Those
 * four families do nothing unless the shared static flag debug is true, while error and line
 * always log at error level. checkObjectType renders objects, recursing through maps, lists and
 * JSON arrays and aligning nested entries with addPlaceholder. Among the logging methods, only the
 * message overloads with an output flag can also write the block to a file through outputToFile.
 */
package io.pelrinex.android.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class L {

    /**
     * Default logcat tag, used when a caller passes a null or empty tag and by the overloads that
     * take no tag.
     */
    private static String TAG = "SUGO_TAG";

    /**
     * Index at which getStackOffset begins scanning the thread's stack trace.
     */
    public static final int MIN_STACK_OFFSET = 0;

    /**
     * Passed as the width to addPlaceholder, where 0 means measure the previous line instead of
     * padding a fixed count.
     */
    public static final int PLACEHOLDER = 0;
    /**
     * Gates the d, w, e and i methods; when false they return before building any text, while
     * error and line ignore it. Being public, it can also be assigned directly, not only through
     * setDebug.
     */
    public static boolean debug = false;

    /**
     * Directory name under the external storage root that outputToFile writes into; it is created
     * on first write if missing.
     */
    public static String storeSugoLog = "sugo_log";

    /**
     * These short overloads pass a null tag and a false output flag, so they log under TAG and
     * never write a file.
     */
    public static void d(String msg) {
        d(null, msg, false);
    }


    public static void w(String msg) {
        w(null, msg, false);
    }


    public static void e(String msg) {
        e(null, msg, false);
    }


    public static void i(String msg) {
        i(null, msg, false);
    }

    /**
     * A call such as d("a", "b") binds here rather than to d(String, Object), because String is
     * the more specific parameter type, so the first string becomes the tag, not the message.
     */
    public static void d(String tag, String msg) {
        d(tag, msg, false);
    }


    public static void w(String tag, String msg) {
        w(tag, msg, false);
    }


    public static void e(String tag, String msg) {
        e(tag, msg, false);
    }


    public static void i(String tag, String msg) {
        i(tag, msg, false);
    }

    /**
     * A boolean second argument binds here rather than to d(String, Object), since an exact
     * primitive match is chosen before boxing.
     */
    public static void d(String msg, boolean output) {
        d(null, msg, output);
    }

    public static void w(String msg, boolean output) {
        w(null, msg, output);
    }

    public static void e(String msg, boolean output) {
        e(null, msg, output);
    }

    public static void i(String msg, boolean output) {
        i(null, msg, output);
    }

    /**
     * Package-private, so only classes in io.pelrinex.android.util can switch logging on.
     */
    static void setDebug(boolean isDebug) {
        L.debug = isDebug;
    }

    /**
     * Builds the block with logBuffer, logs it under tag (or TAG when tag is null or empty), and
     * appends the same block to a file when output is true; the w, e and i variants below differ
     * only in logcat level.
     */
    public static void d(String tag, String msg, boolean output) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = logBuffer(msg);
        Log.d(TextUtils.isEmpty(tag) ? TAG : tag, buffer.toString());
        if (output) {
            outputToFile(buffer);
        }
    }


    public static void w(String tag, String msg, boolean output) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = logBuffer(msg);
        Log.w(TextUtils.isEmpty(tag) ? TAG : tag, buffer.toString());
        if (output) {
            outputToFile(buffer);
        }
    }


    public static void e(String tag, String msg, boolean output) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = logBuffer(msg);
        Log.e(TextUtils.isEmpty(tag) ? TAG : tag, buffer.toString());
        if (output) {
            outputToFile(buffer);
        }
    }


    public static void i(String tag, String msg, boolean output) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = logBuffer(msg);
        Log.i(TextUtils.isEmpty(tag) ? TAG : tag, buffer.toString());
        if (output) {
            outputToFile(buffer);
        }
    }


    /**
     * Object-only overloads render object through getBuffer, always use TAG and have no file
     * output.
     */
    public static void d(Object object) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = getBuffer(object);
        Log.d(TAG, buffer.toString());
    }


    public static void w(Object object) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = getBuffer(object);
        Log.w(TAG, buffer.toString());
    }


    public static void e(Object object) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = getBuffer(object);
        Log.e(TAG, buffer.toString());
    }


    public static void i(Object object) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = getBuffer(object);
        Log.i(TAG, buffer.toString());
    }


    public static void d(String msg, Object object) {
        d(null, msg, object);
    }


    public static void w(String msg, Object object) {
        w(null, msg, object);
    }


    public static void e(String msg, Object object) {
        e(null, msg, object);
    }


    public static void i(String msg, Object object) {
        i(null, msg, object);
    }


    /**
     * The (tag, msg, object) variants print the message on its own line, then the rendered object;
     * tag falls back to TAG when null or empty.
     */
    public static void d(String tag, String msg, Object object) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = getBuffer(msg, object);
        Log.d(TextUtils.isEmpty(tag) ? TAG : tag, buffer.toString());
    }


    public static void e(String tag, String msg, Object object) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = getBuffer(msg, object);
        Log.e(TextUtils.isEmpty(tag) ? TAG : tag, buffer.toString());
    }


    public static void i(String tag, String msg, Object object) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = getBuffer(msg, object);
        Log.i(TextUtils.isEmpty(tag) ? TAG : tag, buffer.toString());
    }


    public static void w(String tag, String msg, Object object) {
        if (!debug) {
            return;
        }

        StringBuffer buffer = getBuffer(msg, object);
        Log.w(TextUtils.isEmpty(tag) ? TAG : tag, buffer.toString());
    }

    //log buffer
    private static StringBuffer logBuffer(String msg) {
        // Layout from top to bottom: a lone leading space, the opening banner, the caller location
        // framed by asterisk lines, the message, and the closing banner with no trailing newline.
        StringBuffer sb = new StringBuffer(" ");
        sb.append("\n↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓SUGOLOG↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓\n");
        getCurrentStackDesc(sb);
        sb.append(msg);
        sb.append("\n");
        sb.append("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑SUGOLOG↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
        return sb;
    }

    /**
     * Same layout as logBuffer with the rendered object after the message line; checkObjectType
     * ends every value with a newline, so the closing banner starts a fresh line.
     */
    public static StringBuffer getBuffer(String msg, Object object) {
        StringBuffer sb = new StringBuffer(" ");
        sb.append("\n↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓SUGOLOG↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓\n");
        getCurrentStackDesc(sb);
        sb.append(msg);
        sb.append("\n");
        checkObjectType(object, sb, PLACEHOLDER);
        sb.append("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑SUGOLOG↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
        return sb;
    }

    /**
     * Same as getBuffer(String, Object) but without a message line.
     */
    private static StringBuffer getBuffer(Object object) {
        StringBuffer sb = new StringBuffer(" ");
        sb.append("\n↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓SUGOLOG↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓\n");
        getCurrentStackDesc(sb);
        checkObjectType(object, sb, PLACEHOLDER);
        sb.append("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑SUGOLOG↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
        return sb;
    }


    //输出到文件
    public static void outputToFile(StringBuffer stringBuffer) {
        // The suffix is in 0..99, so two files written in the same second share a name one time in
        // a hundred. The later log is then appended to that file, so neither is lost.
        Random r = new Random();
        int randNum = r.nextInt(100);

        //以当前时间戳为文件名称
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date(System.currentTimeMillis());
        String timeStamp = simpleDateFormat.format(date);
        // The name is year-month-day-hour-minute-second, then -(N) with N the random suffix, then
        // .txt added below.
        timeStamp = timeStamp + "-(" + randNum + ")";

        //文件存储路径
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File appDir = new File(root, storeSugoLog); //定义文件存储目录
        // The result of mkdirs is not checked; if the directory is still missing, the
        // FileOutputStream constructor throws FileNotFoundException, which is caught below.
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        //输出打印内容
        String fileName = timeStamp + ".txt";
        File file = new File(appDir, fileName);

        FileOutputStream fos = null;
        try {
            // Append mode, so a name collision adds to the existing file; bytes use the platform
            // default charset. Any failure is printed and swallowed, so the caller never sees an
            // exception.
            fos = new FileOutputStream(file, true);
            fos.write(stringBuffer.toString().getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when the write fails.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only Integer and Boolean get their own branches, so Long, Double and null fall to the generic
     * branch, which prints the value once.
     */
    public static void checkObjectType(Object object, StringBuffer sb, int tabNum) {
        // Appends one value followed by a newline. Containers recurse per element, and each nested
        // line is padded to the length of the line that holds the opening bracket.
        if (object instanceof String) {
            sb.append("\"" + object + "\"\n");
        } else if (object instanceof Integer) {
            sb.append(object + "\n");
        } else if (object instanceof Boolean) {
            sb.append(object + "\n");
        } else if (object instanceof Map) {
            sb.append("{\n");
            // After "{\n" the buffer ends in a newline and split drops the trailing empty piece,
            // so the measured line is the one holding the brace. For a top-level map that line is
            // "{", giving 1 space; a map nested under key a opens on " a -> {", giving its entries
            // 7 spaces.
            int padWidth = addPlaceholder(sb, PLACEHOLDER);
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                sb.append(key + " -> ");
                checkObjectType(map.get(key), sb, tabNum + 1);
                // Padding follows every entry, the last included, so the closing brace sits in the
                // same column as the entries.
                addPlaceholder(sb, padWidth);
            }
            sb.append("}\n");
        } else if (object instanceof List) {
            List list = (List) object;
            sb.append("[\n");
            int padWidth = addPlaceholder(sb, PLACEHOLDER);
            for (int i = 0; i < list.size(); i++) {
                Object childObject = list.get(i);
                checkObjectType(childObject, sb, tabNum + 1);
                addPlaceholder(sb, padWidth);
            }
            sb.append("]\n");
        } else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;
            sb.append("[\n");
            int padWidth = addPlaceholder(sb, PLACEHOLDER);
            // A JSONException on one element is printed and the loop continues with the next
            // index.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    checkObjectType(jsonArray.get(i), sb, tabNum + 1);
                    addPlaceholder(sb, padWidth);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An extra newline plus padding come before the closing bracket, so a JSON array ends
            // with a whitespace-only line before the ].
            sb.append("\n");
            addPlaceholder(sb, padWidth);
            sb.append("]\n");
        } else if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            sb.append("{\n");
            try {
                int padWidth = addPlaceholder(sb, PLACEHOLDER);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are not recursed into: a nested JSONObject or JSONArray prints
                    // through its toString as compact JSON on one line. A JSONException ends the
                    // whole key loop, though the closing brace is still appended.
                    sb.append(key + " -> " + jsonObject.get(key) + "\n");
                    addPlaceholder(sb, padWidth);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sb.append("}\n");
        } else {
            sb.append(object + "\n");
        }
    }

    /**
     * Returns the width it padded, so callers measure once after an opening bracket and reuse that
     * width for every later line.
     */
    private static int addPlaceholder(StringBuffer sb, int addlen) {
        // Only the PLACEHOLDER value triggers measuring; any other addlen is used as a fixed count
        // of spaces.
        if (addlen == PLACEHOLDER) {
            String text = sb.toString();
            String[] arr = text.split("\n");
            String lastText = arr[arr.length - 1];
            addlen = addlen + lastText.length();
        }
        for (int i = 0; i < addlen; i++) {
            sb.append(" ");
        }
        return addlen;
    }

    // 获取当前栈
    private static void getCurrentStackDesc(StringBuffer sb) {
        String topStackInfo = getTopStackInfo();
        sb.append("*********************************************\n");
        sb.append(topStackInfo + "\n");
        sb.append("*********************************************\n");
    }


    private static String getTopStackInfo() {
        StackTraceElement caller = getCurrentStackTrace();
        // With no frame found after L, the location line is left blank.
        if (null == caller) {
            return "";
        }
        // For a frame whose toString is a.b.Foo.bar(Foo.java:42), this keeps (Foo.java:42),
        // shortens the class to Foo and returns Foo.bar(Foo.java:42).
        String stackTrace = caller.toString();
        stackTrace = stackTrace.substring(stackTrace.lastIndexOf('('), stackTrace.length());
        String tag = "%s.%s%s";
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format(tag, callerClazzName, caller.getMethodName(), stackTrace
        );
        return tag;
    }


    public static void error(Exception e) {

        // The trace printed is the one recorded where e was thrown.
        StringBuffer sb = new StringBuffer(" ");
        // Not gated by debug, so the block always reaches logcat at error level.
        sb.append("\n↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓SUGOERROR↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓\n");
        logThrowable(e, sb);
        sb.append("\n");
        sb.append("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑SUGOERROR↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
        Log.e(TAG, sb.toString());
    }


    /**
     * Logs only the caller location; like error, it ignores debug.
     */
    public static void line() {
        String topStackInfo = getTopStackInfo();
        StringBuffer sb = new StringBuffer(" ");
        sb.append("\n↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓SUGOLINE↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓\n");
        sb.append(topStackInfo + "\n");
        sb.append("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑SUGOLINE↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
        Log.e(TAG, sb.toString());
    }

    /**
     * Unlike the message overloads, tag is passed through as given, with no fallback to TAG.
     */
    public static void line(String tag) {
        String topStackInfo = getTopStackInfo();
        StringBuffer sb = new StringBuffer(" ");
        sb.append("\n↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓SUGOLINE↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓\n");
        sb.append(topStackInfo + "\n");
        sb.append("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑SUGOLINE↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
        Log.e(tag, sb.toString());
    }

    /**
     * The object is rendered by checkObjectType below a dashed separator.
     */
    public static void line(Object object) {
        String topStackInfo = getTopStackInfo();
        StringBuffer sb = new StringBuffer(" ");
        sb.append("\n↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓SUGOLINE↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓\n");
        sb.append(topStackInfo + "\n");
        sb.append("-------------------------------------------------------------------\n");
        checkObjectType(object, sb, PLACEHOLDER);
        sb.append("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑SUGOLINE↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
        Log.e(TAG, sb.toString());
    }


    public static void logThrowable(final Throwable t, StringBuffer sb) {

        if (null == t) {
            return;
        }

        // Prints this throwable and its frames, then recurses into getCause, so a chain prints
        // outermost first; the null check ends the recursion at the end of the chain.
        sb.append("Exception: " + t.getClass().getName() + "\n");
        sb.append("Message:   " + t.getMessage() + "\n");
        StackTraceElement[] array = t.getStackTrace();
        for (StackTraceElement ste : array) {

            // getFileName may be null, which prints as the text null.
            sb.append("  " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")\n");
        }
        logThrowable(t.getCause(),sb);
    }

    public static StackTraceElement getCurrentStackTrace() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int stackOffset = getStackOffset(trace, L.class);

        // -1 means no L frame was found, so callers get null instead of an index.
        if (stackOffset == -1) {
            return null;
        }
        return trace[stackOffset];
    }

    private static int getStackOffset(StackTraceElement[] trace, Class cla) {
        // Frames run innermost first. For d("x") called from Foo.bar, the trace holds frames of
        // Thread itself, then the L frames getCurrentStackTrace, getTopStackInfo,
        // getCurrentStackDesc, logBuffer, d and d, then Foo.bar. Every frame followed by an L
        // frame is skipped, and at the last L frame the next index, the caller, is returned, so
        // any depth of internal helpers works without a fixed offset.
        for (int i = MIN_STACK_OFFSET; i < trace.length; i++) {
            StackTraceElement e = trace[i];
            String name = e.getClassName();
            if (cla.equals(L.class) && i < trace.length - 1
                    && trace[i + 1].getClassName().equals(L.class.getName())) {
                continue;
            }
            if (name.equals(cla.getName())) {
                return ++i;
            }
        }
        return -1;
    }
}
