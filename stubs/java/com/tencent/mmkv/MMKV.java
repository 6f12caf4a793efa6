// Stand-in for Tencent MMKV (the served AAR needs an Android-only native library): the called members over SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    private static Context appContext;
    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Calling this before initialize fails with a NullPointerException, whereas MMKV throws an
     * IllegalStateException.
     */
    public static MMKV mmkvWithID(String mmapID) {
        return new MMKV(appContext.getSharedPreferences("mmkv_" + mmapID, Context.MODE_PRIVATE));
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    /**
     * This always returns true and writes through apply(), which finishes in the background,
     * whereas MMKV's encode writes at once and returns whether the native write succeeded.
     */
    private boolean save(SharedPreferences.Editor editor) {
        editor.apply();
        return true;
    }

    public boolean encode(String key, String value) {
        return save(prefs.edit().putString(key, value));
    }

    public boolean encode(String key, int value) {
        return save(prefs.edit().putInt(key, value));
    }

    public boolean encode(String key, long value) {
        return save(prefs.edit().putLong(key, value));
    }

    public boolean encode(String key, boolean value) {
        return save(prefs.edit().putBoolean(key, value));
    }

    public String decodeString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return decodeString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return decodeInt(key, defaultValue);
    }

    public MMKV putString(String key, String value) {
        encode(key, value);
        return this;
    }

    public void removeValueForKey(String key) {
        save(prefs.edit().remove(key));
    }
}
