/*
 * Manages a recording file's life. fileWriteStart names a timestamped temporary .dat file, the
 * caller opens a FileOutputStream on it, and fileWriteRaw appends chunks. Either a fileWriteEnd
 * variant or fileWriteCancel then closes the stream and keeps, moves or deletes the file. The
 * class also formats byte counts for display. The two path constants name the same logs folder
 * under external storage; one has a trailing separator.
 */
package com.zenrino.seal.Helper;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.io.FilesKt;

public class FileHelper {
    private static final String TAG = FileHelper.class.getSimpleName();
    public static final String system_folder = Environment.getExternalStorageDirectory() + File.separator + "Zenrino" + File.separator + "Seal" + File.separator + "Logs";
    public static final String external = Environment.getExternalStorageDirectory() + File.separator + "Zenrino" + File.separator + "Seal" + File.separator + "Logs" + File.separator;

    /**
     * Divides by 1024 per unit and prints one decimal in the default locale, so 1536 gives
     * "1.5KB". Values under 1024 print as whole bytes, like "512B".
     */
    public static String fileSize2String (int fileSizeInBytes) {
        double KILOBYTE = 1024.0;
        if (fileSizeInBytes < KILOBYTE) return fileSizeInBytes + "B";
        if (fileSizeInBytes/KILOBYTE < KILOBYTE) return String.format(Locale.getDefault(), "%.1fKB", fileSizeInBytes/KILOBYTE);
        if (fileSizeInBytes/KILOBYTE/KILOBYTE < KILOBYTE) return String.format(Locale.getDefault(), "%.1fMB", fileSizeInBytes/KILOBYTE/KILOBYTE);
        if (fileSizeInBytes/KILOBYTE/KILOBYTE/KILOBYTE < KILOBYTE) return String.format(Locale.getDefault(), "%.1fGB", fileSizeInBytes/KILOBYTE/KILOBYTE/KILOBYTE);
        if (fileSizeInBytes/KILOBYTE/KILOBYTE/KILOBYTE/KILOBYTE < KILOBYTE) return String.format(Locale.getDefault(), "%.1fTB", fileSizeInBytes/KILOBYTE/KILOBYTE/KILOBYTE/KILOBYTE);
        return String.format(Locale.getDefault(), "%.1fPB", fileSizeInBytes/KILOBYTE/KILOBYTE/KILOBYTE/KILOBYTE/KILOBYTE);
    }

    public static File fileWriteStart(Context context, String prefix) {
        // The pattern runs from year down to milliseconds, so names with the same prefix sort in
        // creation order.
        SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy_MMdd_HHmmssSSS");
        Date currentTime = new Date();
        // A null or empty prefix adds nothing; otherwise it is joined with an underscore, as
        // "prefix_" followed by the timestamp.
        return StorageHelper.tmpFile(context, (TextUtils.isEmpty(prefix)?"":prefix+"_") + simpleDate.format(currentTime) + ".dat");
    }

    /**
     * Returns false when the write fails, for example when storage is full.
     */
    public static boolean fileWriteRaw(byte[] data, FileOutputStream fileOutputStream) {
        try {
            // Writes the whole array in one call.
            fileOutputStream.write(data, 0, data.length);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Flushes and closes the caller's stream, then deletes the file; any IOException is swallowed.
     */
    public static void fileWriteCancel(File file, FileOutputStream fileOutputStream) {
        try {
            fileOutputStream.flush();
            fileOutputStream.close();
            file.delete();
        } catch (IOException ignored) {
        }
    }

    public static void fileWriteEnd(int reason, File file, FileOutputStream fileOutputStream) {
        // Reason 1 discards the written file
        if (reason == 1) {
            // Any other reason value keeps the file and only flushes and closes the stream.
            fileWriteCancel(file, fileOutputStream);
        } else {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Closes the stream first so all written bytes are in the temporary file. It then copies that
     * file to the one StorageHelper.datFile names from swimTime and syncTime, replacing any
     * existing file there, and deletes the temporary file. Returns the new file, or null on an
     * IOException.
     */
    public static File fileWriteEnd(Context context, long swimTime, long syncTime, File file, FileOutputStream fileOutputStream) {
        try {
            fileOutputStream.flush();
            fileOutputStream.close();
            File datFile = StorageHelper.datFile(context, swimTime, syncTime);
            FilesKt.copyTo(file, datFile, true, 8192);
            file.delete();
            return datFile;
        } catch (IOException ignored) {
            return null;
        }
    }
}
