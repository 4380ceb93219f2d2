package com.vellavex.smartbreastcare;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small settings, such as the bound device's name and address, in SharedPreferences.
 */
public class CacheUtils {

	/**
	 * Renaming this file loses every saved value, including the bound device.
	 */
	private static final String CACHE_FILE_NAME = "smartbreastcare";

	/**
	 * defValue is returned when the key was never set.
	 */
	public static String getValue(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	// commit() writes at once, so a value set here reads back on the next getValue
	public static void setValue(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
	}
}
