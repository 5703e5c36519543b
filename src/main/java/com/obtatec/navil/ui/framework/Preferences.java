package com.obtatec.navil.ui.framework;

import java.util.Map;

/**
 * Typed key-value storage. Each get without a default is meant only for keys known to be set.
 */
public interface Preferences
{

	/** Returns the value as a boolean. If the value is not set, defValue is returned instead. */
	public boolean getBoolean(String key, boolean defValue);

	/** Convenience method if you are sure the value is set. */
	public boolean getBoolean(String key);

	/**
	 * Returns all stored entries, keyed by name.
	 */
	public Map<String, ?> get();

	/** Returns the value as an integer. If the value is not set, defValue is returned instead. */
	public int getInteger(String key, int defValue);

	/** Convenience method if you are sure the value is set. */
	public int getInteger(String key);

	/** Returns the value as a long. If the value is not set, defValue is returned instead. */
	public long getLong(String key, long defValue);

	/** Convenience method if you are sure the value is set. */
	public long getLong(String key);

	/** Returns the value as a float. If the value is not set, defValue is returned instead. */
	public float getFloat(String key, float defValue);

	/** Convenience method if you are sure the value is set. */
	public float getFloat(String key);

	/** Returns the value as a string. If the value is not set, defValue is returned instead. */
	public String getString(String key, String defValue);

	/** Convenience methods if you are sure the value is set. */
	public String getString(String key);

	/** Stores a value as a boolean. */
	public void putBoolean(String key, boolean val);

	/** Stores a value as an integer. */
	public void putInteger(String key, int val);

	/** Stores a value as a long. */
	public void putLong(String key, long val);

	/** Stores a value as a float. */
	public void putFloat(String key, float val);

	/** Stores a value as a string. */
	public void putString(String key, String val);

	/** Stores the parameters in this object. For each entry in the Map, it does the
	 * same as the equivalent functions. */
	public void put(Map<String, ?> vals);

	/** Returns true if the preferences contains the given key, false otherwise. */
	public boolean contains(String key);

	/** Removes the value for the given key. */
	public void remove(String key);

	/** Removes all values. */
	public void clear();

	public void flush();

}
