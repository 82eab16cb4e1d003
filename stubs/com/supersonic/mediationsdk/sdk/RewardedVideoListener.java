// Stand-in for the Supersonic ad mediation SDK (see Supersonic.java): what it reports to the app.
package com.supersonic.mediationsdk.sdk;

public interface RewardedVideoListener
{
	void onVideoAvailabilityChanged(boolean available);

	void onRewardedVideoAdOpened();

	void onRewardedVideoAdRewarded();

	void onRewardedVideoAdClosed();

	void onRewardedVideoShowFail();
}
