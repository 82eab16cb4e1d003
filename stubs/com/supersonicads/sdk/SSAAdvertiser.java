// Stand-in for the Supersonic advertiser SDK, which no registry serves: there is no ad network to
// report app starts to, so it reports nothing.
package com.supersonicads.sdk;

import android.content.Context;

public class SSAAdvertiser
{
	public void reportAppStarted(Context context)
	{
	}
}
