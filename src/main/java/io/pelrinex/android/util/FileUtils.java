/*
 * Helpers that create a folder under external storage and write or read a whole file as UTF-8
 * text, logging failures instead of throwing.
 */
package io.pelrinex.android.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small file helpers for the SDK's files on external storage.
 */
public class FileUtils {

    /**
     * The folder of that name on external storage, created when missing.
     */
    public static File getExternalDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        // The return value is not checked; it is false also when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Replaces the file's content.
     */
    public static void writeFileFromString(File file, String content) {
        // Opening the stream truncates any earlier content; try-with-resources closes it even when
        // the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            L.e("FileUtils", "writeFileFromString: " + e.getMessage());
        }
    }

    /**
     * The file's text, or null when it is missing or unreadable.
     */
    public static String readFile2String(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            // Reads 4096-byte chunks until read returns -1, copying only the n bytes each read
            // filled.
            for (int n; (n = in.read(data)) != -1; ) {
                buffer.write(data, 0, n);
            }
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            L.e("FileUtils", "readFile2String: " + e.getMessage());
            return null;
        }
    }
}
