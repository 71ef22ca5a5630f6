/*
 * Every accessor goes straight to one SharedPreferences instance. Each put commits synchronously
 * and returns whether the write reached storage. Reads give fixed defaults for an absent key: null
 * for strings and sets, 0, 0L, 0.0 and false. The file helpers take a WeakReference to a Context
 * and give null or false once it has been collected.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

/**
 * @exclude
 * Package private
 * <p>All of the SDK's state lives in one SharedPreferences file, so values written through one
 * instance are read through any other. Also reads and writes files in the app's files folder.
 */
class PreferenceStore {
    private static final String PREFS_NAME = "evdenor_prefs";

    private final SharedPreferences prefs;

    PreferenceStore(Context context) {
        // The file is opened through the application context, so any Context passed in opens the
        // same private file.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    String getString(String key) {
        return prefs.getString(key, null);
    }

    boolean putString(String key, String value) {
        // commit writes synchronously, so a caller on the main thread waits for the disk.
        return prefs.edit().putString(key, value).commit();
    }

    int getInt(String key) {
        return getInt(key, 0);
    }

    int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    boolean putInt(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    boolean putInteger(String key, Integer value) {
        // A null Integer throws NullPointerException on unboxing.
        return putInt(key, value);
    }

    long getLong(String key) {
        return getLong(key, 0L);
    }

    long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    boolean putLong(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    /**
     * Doubles are kept as their raw long bits, so no precision is lost.
     */
    double getDouble(String key) {
        // An absent key gives the bits of 0d, so 0.0. A key written with putLong is read here as
        // the double with those bits, since both share one key space.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(0d)));
    }

    boolean putDouble(String key, Double value) {
        // For example, 41.5 is kept as its 64 bits and reads back as exactly 41.5. A null value
        // throws on unboxing.
        return putLong(key, Double.doubleToRawLongBits(value));
    }

    boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    boolean putBoolean(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

    Set<String> getSet(String key) {
        // Returns null, not an empty set, when the key is absent.
        return prefs.getStringSet(key, null);
    }

    boolean putSet(String key, Set<String> value) {
        return prefs.edit().putStringSet(key, value).commit();
    }

    Map<String, ?> getAll() {
        return prefs.getAll();
    }

    boolean contains(String key) {
        return prefs.contains(key);
    }

    boolean remove(String key) {
        return prefs.edit().remove(key).commit();
    }

    String[] listFiles(WeakReference<Context> contextRef, FilenameFilter filter) {
        Context context = contextRef.get();
        // Returns null when the context is gone, and also when File.list fails.
        return context == null ? null : context.getFilesDir().list(filter);
    }

    String readFile(WeakReference<Context> contextRef, String fileName) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        try {
            // Reads the whole file into memory as UTF-8. A missing file ends in the IOException
            // branch, which returns null.
            return new String(Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.verbose("PIOPS rF " + e.getMessage());
            return null;
        }
    }

    boolean writeFile(WeakReference<Context> contextRef, String fileName, String body) {
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        // MODE_PRIVATE replaces any existing content rather than appending to it.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.verbose("PIOPS wF " + e.getMessage());
            return false;
        }
    }

    boolean deleteFile(WeakReference<Context> contextRef, String fileName) {
        Context context = contextRef.get();
        // Returns false when the context is gone or no such file could be deleted.
        return context != null && context.deleteFile(fileName);
    }
}
