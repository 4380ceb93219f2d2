package com.vellavex.proindicator;

import android.content.Context;

/**
 * Finds resource ids by name in the app's own R class, so this package needs no import of it.
 */
public class ResourceUtil {

	public static int getIdByName(Context context, String className, String name) {
		return (Integer) getField(context, className, name);
	}

	public static int[] getIdsByName(Context context, String className, String name) {
		return (int[]) getField(context, className, name);
	}

	/**
	 * A missing class or field throws RuntimeException, and a field of the wrong type throws
	 * ClassCastException; callers get no default.
	 */
	private static Object getField(Context context, String className, String name) {
		try {
			// Nested classes are named with $, so "id" means <package>.R$id.
			Class<?> r = Class.forName(context.getPackageName() + ".R$" + className);
			return r.getField(name).get(null);
		} catch (Exception e) {
			throw new RuntimeException("No resource " + className + "." + name, e);
		}
	}
}
