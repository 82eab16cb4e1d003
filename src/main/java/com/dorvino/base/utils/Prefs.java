/*
 * Static wrappers over one private SharedPreferences file named "prefs". Reads return the default
 * when the key is absent. Writes use apply(), so a following read sees the value at once while the
 * disk write happens later.
 */
package com.dorvino.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings.
 */
public class Prefs
{
	private static SharedPreferences get(Context context)
	{
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	public static String getStringDef(Context context, String key, String def)
	{
		return get(context).getString(key, def);
	}

	public static void putString(Context context, String key, String value)
	{
		get(context).edit().putString(key, value).apply();
	}

	public static int getInt(Context context, String key, int def)
	{
		return get(context).getInt(key, def);
	}

	public static void putInt(Context context, String key, int value)
	{
		get(context).edit().putInt(key, value).apply();
	}
}
