/*
 * Serialises objects to JSON with one Gson instance, stores them under the app's files directory
 * and reads them back by class. Paths are joined segment by segment onto that directory. Failures
 * are logged through Timber and swallowed, so a failed read answers null and a failed save is
 * dropped. deleteDirectory removes a single file or a whole folder tree.
 */
package dk.oblarel.venue.handlers;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import timber.log.Timber;

/**
 * Keeps objects as JSON files in the app's internal storage. A path is a folder (such as "Cache")
 * and a file name, or a file name alone.
 */
public class StorageHandler {
    private static StorageHandler instance;
    private final Context mContext;
    private final Gson mGson = new Gson();

    private StorageHandler(Context context) {
        mContext = context;
    }

    public static synchronized StorageHandler getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            instance = new StorageHandler(app);
        }
        return instance;
    }

    /**
     * file("Cache", "a.json") gives filesDir/Cache/a.json; with no segments the result is filesDir
     * itself.
     */
    private File file(String... path) {
        File file = mContext.getFilesDir();
        for (String part : path) {
            file = new File(file, part);
        }
        return file;
    }

    /**
     * Returns the stored object, or null when the file is missing or unreadable.
     */
    public <T> T readFile(Class<T> type, String... path) {
        File file = file(path);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file.
            return mGson.fromJson(reader, type);
        } catch (Exception e) {
            // Any exception, including malformed JSON, is logged and the read answers null.
            Timber.w(e);
            return null;
        }
    }

    public <T> void saveFile(Class<T> type, T data, String... path) {
        File file = file(path);
        // Creates missing folders first; with a single segment the parent is filesDir.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so a save replaces its whole content.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            mGson.toJson(data, type, writer);
        } catch (IOException e) {
            // Errors while opening or closing the file are logged, and the save is dropped.
            Timber.w(e);
        }
    }

    public <T> void saveFileList(Class<T> type, List<T> data, String... path) {
        // Delegates with List as the declared type, so the JSON is an array of the elements.
        saveFile(List.class, data, path);
    }

    public void deleteDirectory(String directory) {
        deleteRecursive(file(directory));
    }

    private static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and delete is tried directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children go first because File.delete fails on a non-empty folder; a failed delete
        // returns false and is not reported.
        file.delete();
    }
}
