/*
 * Re-broadcasts every broadcast it receives, without checking its action, as
 * ACTION_SEND_NETWORK_STATE with a boolean EXTRA_STATE. isNetworkAvailable is static so other code
 * can ask directly.
 */
package com.dorvino.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hands each connectivity change on to the app as ACTION_SEND_NETWORK_STATE, which BaseActivity
 * listens for while resumed.
 */
public class ConnectionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.sendBroadcast(new Intent("ACTION_SEND_NETWORK_STATE").putExtra("EXTRA_STATE",
				isNetworkAvailable(context)));
	}

	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network gives null, read as offline; a network that is still connecting also
		// counts as offline.
		return info != null && info.isConnected();
	}
}
