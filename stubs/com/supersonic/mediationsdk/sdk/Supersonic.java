// Stand-in for the Supersonic ad mediation SDK, which no registry serves. It shows no real ad: an
// ad is "ready" a moment after init, and showing it reports it opened, rewarded and closed.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Supersonic
{
	private static final long LOAD_MS = 1000;

	private Handler handler;
	private RewardedVideoListener listener;
	private boolean available;

	public void setRewardedVideoListener(RewardedVideoListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Starts loading anew; the first ad is ready a moment later.
	 */
	public void initRewardedVideo(Activity activity)
	{
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}
		handler = new Handler(Looper.getMainLooper());
		available = false;
		load();
	}

	public boolean isRewardedVideoAvailable()
	{
		return available;
	}

	public void showRewardedVideo()
	{
		if (!available)
		{
			listener.onRewardedVideoShowFail();
			return;
		}
		available = false;
		// All three callbacks run at once inside this call, whereas a real ad reports them while
		// the video plays and when the user closes it.
		listener.onRewardedVideoAdOpened();
		listener.onRewardedVideoAdRewarded();
		listener.onRewardedVideoAdClosed();
		load();
	}

	public void onPause(Activity activity)
	{
	}

	public void onResume(Activity activity)
	{
	}

	private void load()
	{
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				available = true;
				listener.onVideoAvailabilityChanged(true);
			}
		}, LOAD_MS);
	}
}
