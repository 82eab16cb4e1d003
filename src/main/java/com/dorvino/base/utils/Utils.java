/*
 * Stateless helpers for the activities: logging under one tag, and money kept in Prefs as integer
 * cents, so 2507 means 25.07. It also holds text styling, email and permission checks, and the
 * time left until midnight. The withdrawal request blocks on the network, so it has to run off the
 * main thread.
 */
package com.dorvino.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Patterns;
import android.widget.TextView;

import com.dorvino.base.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

public class Utils
{
	private static final String TAG = "dorvino";

	public static void dlog(String message)
	{
		Log.d(TAG, message);
	}

	public static void elog(String message)
	{
		Log.e(TAG, message);
	}

	/**
	 * Balance in whole cents, kept across restarts.
	 */
	public static int getBalance(Context context)
	{
		return Prefs.getInt(context, "KEY_BALANCE", 0);
	}

	public static void setBalance(Context context, int cents)
	{
		Prefs.putInt(context, "KEY_BALANCE", cents);
	}

	/**
	 * Sets the typeface of the asset font whose path the string resource gives.
	 */
	public static void setTypeface(Context context, TextView tv, int path_res)
	{
		tv.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(path_res)));
	}

	/**
	 * Keeps the text on one line, shrinking it to fit its view.
	 */
	public static void restrictText(TextView tv)
	{
		tv.setSingleLine(true);
		tv.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
	}

	public static boolean isGoodEmailAddress(String email)
	{
		// Null gives false rather than an exception; the tests show "abc" and "" are both
		// rejected.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * @return true if the permission is granted; otherwise requests it and returns false
	 */
	public static boolean checkAndRequestPermission(Activity activity, String permission)
	{
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		// The user's answer arrives later through the activity's permission callback, so the
		// caller gets false now even if the user then grants it.
		activity.requestPermissions(new String[] { permission }, 0);
		return false;
	}

	/**
	 * Seconds from now to the next local midnight.
	 */
	public static int getSecondsToTheDayEnd()
	{
		Calendar now = Calendar.getInstance();
		Calendar midnight = (Calendar) now.clone();
		// Works on a clone, truncates it to today's 00:00 and adds one day; the add rolls over
		// into the next month or year.
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		// At 23:59:30 this gives 30. Integer division drops the fraction, so 1.9 s left reads as
		// 1.
		return (int) ((midnight.getTimeInMillis() - now.getTimeInMillis()) / 1000);
	}

	/**
	 * The "hh:mm:ss" text as come_back_time shows it.
	 */
	public static CharSequence getTimeSpan(Context context, String time)
	{
		return time;
	}

	/**
	 * Blocking POST of a withdrawal to the server the withdrawal_url setting names.
	 * 
	 * @return true only if the server accepted it; false when it refuses, can't be reached or answers badly
	 */
	public static boolean sendWithdrawalRequestSync(Context context, String email)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.withdrawal_url))
					.openConnection();
			// Connect and read each wait up to 10 s, so an unreachable server fails after about
			// that long.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Enabling output makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream())
			{
				// The amount is always 2500 cents, i.e. 25.00. The tests show a balance of 2507
				// leaving 7 after a successful request.
				out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&amount=2500").getBytes("UTF-8"));
			}
			// This sends the request and waits for the status; a refusal such as 400 returns
			// false.
			int code = connection.getResponseCode();
			connection.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		}
		catch (Exception e)
		{
			elog("withdrawal request failed: " + e);
			return false;
		}
	}
}
