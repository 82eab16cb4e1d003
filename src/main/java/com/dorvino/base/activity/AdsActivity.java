/*
 * Base for activities that earn through rewarded video. onCreate takes the shared SDK instance,
 * registers this activity as its listener and starts loading; from then on, SDK callbacks drive
 * the abstract hooks. showNextAd is the entry point: past today's limit it reports that no ads are
 * left, with an ad ready it shows it, and otherwise it calls waitingForAds. The daily count lives
 * in Prefs as a day number plus a count.
 */
package com.dorvino.base.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dorvino.base.R;
import com.dorvino.base.utils.Prefs;
import com.dorvino.base.utils.Test;
import com.dorvino.base.utils.Utils;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import java.util.Calendar;

/**
 * Rewarded ads: shows them on request, counts today's rewards and tells the subclass what happens
 * through the hooks below.
 */
public abstract class AdsActivity extends Activity implements RewardedVideoListener
{
	private Supersonic mAdsAgent;
	/**
	 * Cleared when an ad opens and set when it rewards, so onRewardedVideoAdClosed can tell a
	 * skipped ad from a watched one.
	 */
	private boolean was_rewarded = false;
	// what updateHasAdsState was last told; the layout starts in the normal state
	private boolean has_more_ads_reported = true;

	protected abstract void waitingForAds();

	protected abstract void readyForShow();

	protected abstract boolean isWaitingForAd();

	protected abstract void userDeclinedToViewAd();

	protected abstract void getRewarded();

	protected abstract void updateHasAdsState(boolean has_more_ads);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAdsAgent = SupersonicFactory.getInstance();
		mAdsAgent.setRewardedVideoListener(this);
		mAdsAgent.initRewardedVideo(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only a change is reported, so a resume after the permission dialog keeps the email form.
		boolean has_more_ads = hasMoreAds();
		if (has_more_ads != has_more_ads_reported)
		{
			reportHasAdsState(has_more_ads);
		}
	}

	protected boolean hasMoreAds()
	{
		// With ads_per_day at 10, a stored count of 10 gives false; the NO_MORE_ADS debug case
		// forces false regardless of the count.
		return Test.CASE != Test.TestCase.NO_MORE_ADS
				&& getAdsWatchedToday() < getResources().getInteger(R.integer.ads_per_day);
	}

	protected void showNextAd()
	{
		if (!hasMoreAds())
		{
			// Goes through reportHasAdsState so the next onResume sees no change and does not
			// report it again.
			reportHasAdsState(false);
		}
		else if (mAdsAgent.isRewardedVideoAvailable())
		{
			mAdsAgent.showRewardedVideo();
		}
		else
		{
			// The ad is then shown by onVideoAvailabilityChanged, but only if isWaitingForAd still
			// answers true when it loads.
			waitingForAds();
		}
	}

	private void reportHasAdsState(boolean has_more_ads)
	{
		has_more_ads_reported = has_more_ads;
		updateHasAdsState(has_more_ads);
	}

	/**
	 * Today as one number, so the count starts again at local midnight.
	 */
	private static int today()
	{
		Calendar now = Calendar.getInstance();
		// DAY_OF_YEAR never exceeds 366, so multiplying the year by 1000 keeps any two days from
		// giving the same number.
		return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
	}

	private int getAdsWatchedToday()
	{
		// A count saved on another day reads as 0, so the limit resets at midnight without
		// anything clearing KEY_ADS_COUNT.
		return Prefs.getInt(this, "KEY_ADS_DAY", 0) == today() ? Prefs.getInt(this, "KEY_ADS_COUNT", 0) : 0;
	}

	@Override
	public void onVideoAvailabilityChanged(boolean available)
	{
		Utils.dlog("onVideoAvailabilityChanged - " + available);
		if (available && isWaitingForAd())
		{
			readyForShow();
			mAdsAgent.showRewardedVideo();
		}
	}

	@Override
	public void onRewardedVideoAdOpened()
	{
		was_rewarded = false;
	}

	@Override
	public void onRewardedVideoAdRewarded()
	{
		was_rewarded = true;
		// The count is written before the day. In the other order, the first reward of a new day
		// would pair the new day with yesterday's count.
		Prefs.putInt(this, "KEY_ADS_COUNT", getAdsWatchedToday() + 1);
		Prefs.putInt(this, "KEY_ADS_DAY", today());
		getRewarded();
	}

	@Override
	public void onRewardedVideoAdClosed()
	{
		if (!was_rewarded)
		{
			userDeclinedToViewAd();
		}
	}

	@Override
	public void onRewardedVideoShowFail()
	{
		// A failed show goes to the same hook as a skipped ad.
		userDeclinedToViewAd();
	}
}
