/*
 * Typed key-value store contract: each getter takes a default of its own type to fall back on,
 * each putter writes one value under a key, and clear and save act on the whole store.
 */
package com.amap.location.support.storage;

public interface IKeyValueStorer {

    boolean getBoolean(String key, boolean defValue);

    float getFloat(String key, float defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    double getDouble(String key, double defValue);

    String getString(String key, String defValue);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void clear();

    void save();

}
