/*
 * Robolectric tests that drive BaseActivity through its views. Each test stores a balance and
 * builds a fresh activity with launch, taps views by id, and advances the main looper's fake clock
 * with idle. That lets the ad stub's 1000 ms load, the penny delay and the countdown run without
 * real waiting. Work done on background threads is awaited with waitFor instead, which sleeps on
 * the real clock.
 */
package com.dorvino.base;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.base.activity.BaseActivity;
import com.dorvino.base.utils.Prefs;
import com.dorvino.base.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.util.function.BooleanSupplier;

import withdrawal.WithdrawalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read from resources so the tests follow whatever delay the app is configured with.
	 */
	private final int penny_delay = app.getResources().getInteger(R.integer.penny_earned_delay);
	private ActivityController<BaseActivity> controller;
	private BaseActivity activity;

	private void launch(int cents)
	{
		Utils.setBalance(app, cents);
		// The balance is written first so that onCreate, run here by setup together with start and
		// resume, reads it.
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
	}

	private void idle(long ms)
	{
		// Moves the fake clock forward and runs every task that falls due; idle(0) runs only what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tap(int id)
	{
		activity.findViewById(id).performClick();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return activity.findViewById(id).isShown();
	}

	// for the app's background tasks
	private void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 250 times, 20 ms apart (about 5 s of real time), running the main looper
		// each time so results posted back from background threads are delivered.
		for (int i = 0; i < 250 && !done.getAsBoolean(); ++i)
		{
			Thread.sleep(20);
			idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	private void assertBlurredBanner(int id) throws InterruptedException
	{
		assertTrue(shown(id));
		// The banner's background image appears only once the blurred picture is ready.
		waitFor(() -> ((ImageView) activity.findViewById(R.id.banner_back)).getDrawable() != null);
	}

	@Test
	public void launchShowsTheSavedBalance()
	{
		launch(2507);
		assertEquals("25.07", text(R.id.tv_earned));
		assertEquals(1f, activity.findViewById(R.id.lay_withdraw).getAlpha(), 0);
		launch(2499);
		assertEquals("24.99", text(R.id.tv_earned));
		// 2499 cents is below the 2500 needed to withdraw, so the withdraw button is dimmed.
		assertEquals(0.5f, activity.findViewById(R.id.lay_withdraw).getAlpha(), 0);
	}

	@Test
	public void tapWithAnAdReadyEarnsAPenny()
	{
		launch(0);
		// 1000 ms matches the stub's load delay.
		idle(1000); // the SDK's first ad is ready
		tap(R.id.get_coin);
		tap(R.id.get_coin); // ignored while the penny is pending, so no second ad is asked for
		assertFalse(shown(R.id.waiting_banner));
		idle(penny_delay);
		assertEquals("0.01", text(R.id.tv_earned));
		assertEquals(1, Utils.getBalance(app));
		assertTrue(shown(R.id.penny_earned_view));
		// Showing used up the ad, and the stub needs another 1000 ms to load the next one.
		idle(1000);
		tap(R.id.get_coin);
		idle(penny_delay);
		assertEquals("0.02", text(R.id.tv_earned));
	}

	@Test
	public void tapBeforeAnAdIsReadyWaitsForIt() throws Exception
	{
		launch(0);
		// No idle before the tap, so no ad is ready yet and the activity has to wait for one.
		tap(R.id.get_coin);
		assertBlurredBanner(R.id.waiting_banner);
		idle(1000);
		assertFalse(shown(R.id.banner));
		idle(penny_delay);
		assertEquals("0.01", text(R.id.tv_earned));
	}

	@Test
	public void declinedAdGivesNoPennyAndFreesTheCoin()
	{
		launch(0);
		// With no ad ready the tap leaves the activity waiting. Calling opened and then closed
		// directly leaves was_rewarded false, so the close counts as a decline.
		tap(R.id.get_coin);
		// the SDK: an ad opened and closed without a reward
		activity.onRewardedVideoAdOpened();
		activity.onRewardedVideoAdClosed();
		// Cleared so the first log line is the one from the next tap, which proves the coin
		// handler runs again.
		ShadowLog.clear();
		tap(R.id.get_coin);
		assertEquals("clickGetCoin", ShadowLog.getLogsForTag("dorvino").get(0).msg);
		assertEquals(0, Utils.getBalance(app));
	}

	@Test
	public void dailyLimitShowsTheCountdownUntilANewDay() throws Exception
	{
		launch(0);
		int per_day = app.getResources().getInteger(R.integer.ads_per_day);
		for (int i = 0; i < per_day; ++i)
		{
			// Each round waits for the stub to load a fresh ad, so every tap earns a reward until
			// the count reaches the limit.
			idle(1000);
			tap(R.id.get_coin);
		}
		idle(penny_delay);
		tap(R.id.get_coin);
		assertTrue(shown(R.id.lay_come_back));
		assertEquals(app.getString(R.string.no_more_penny), text(R.id.penny_earned_label));
		assertEquals(app.getColor(R.color.title_no_more), ((TextView) activity.findViewById(R.id.tv_earned)).getCurrentTextColor());

		// The countdown is compared with the seconds to midnight by the device clock, allowing 2 s
		// of drift.
		idle(0);
		String time = text(R.id.come_back_time);
		assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d"));
		int left = LocalTime.parse(time).toSecondOfDay();
		assertEquals(86400 - LocalTime.now().toSecondOfDay(), left, 2);
		// A real second must pass because the remaining time comes from the real clock; idle only
		// makes the countdown redraw.
		Thread.sleep(1000);
		idle(1000);
		assertTrue(LocalTime.parse(text(R.id.come_back_time)).toSecondOfDay() < left);

		tap(R.id.get_coin);
		idle(1000 + penny_delay);
		assertEquals(per_day, Utils.getBalance(app));

		// 0 never equals today(), so the count reads as 0 and onResume sees the state change back
		// to having ads.
		Prefs.putInt(app, "KEY_ADS_DAY", 0); // the count was saved on an earlier day
		controller.pause().resume();
		assertTrue(shown(R.id.hit_hint));
		assertFalse(shown(R.id.lay_come_back));
		tap(R.id.get_coin);
		idle(penny_delay);
		assertEquals(per_day + 1, Utils.getBalance(app));

		// The day key now holds today, so restoring the count puts the activity back at its limit
		// on resume.
		Prefs.putInt(app, "KEY_ADS_COUNT", per_day);
		controller.pause().resume();
		TextView come_back_time = activity.findViewById(R.id.come_back_time);
		controller.pause().stop().destroy();
		// After destroy, the view is cleared and 2 s of idling must leave it empty, which shows no
		// timer task still writes to it.
		come_back_time.setText("");
		idle(2000);
		assertEquals("", come_back_time.getText().toString()); // no countdown left running
	}

	@Test
	public void lostNetworkShowsTheBanner() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(cm);
		// Kept to restore the shadow's default connected network later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		launch(0);
		network.setActiveNetworkInfo(null);
		// The broadcast the system sends when connectivity changes.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertBlurredBanner(R.id.no_network_banner);
		network.setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertFalse(shown(R.id.banner));

		// Going offline while paused sends no broadcast, so the resumed activity must check the
		// network itself.
		network.setActiveNetworkInfo(null);
		controller.pause().resume();
		idle(500);
		assertTrue(shown(R.id.no_network_banner));
	}

	@Test
	public void termsOpenAndBackClosesThem()
	{
		launch(0);
		tap(R.id.terms);
		WebView web = activity.findViewById(R.id.terms_web_view);
		assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.isShown());
		// The first back only closes the terms; the second finishes the activity.
		activity.onBackPressed();
		assertFalse(web.isShown());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void debugCasesChangeTheScreen()
	{
		launch(0);
		tap(R.id.debug_tc_no_connection);
		assertTrue(shown(R.id.no_network_banner));
		tap(R.id.debug_tc_waiting);
		assertTrue(shown(R.id.waiting_banner));
		assertFalse(shown(R.id.no_network_banner));
		idle(1000); // an ad is ready, but this case keeps waiting
		assertTrue(shown(R.id.waiting_banner));
		tap(R.id.debug_tc_no_more_ads);
		assertTrue(shown(R.id.lay_come_back));
	}

	@Test
	public void debugAddMoneyReachesTheWithdrawal()
	{
		launch(0);
		tap(R.id.debug_tc_add_money);
		// The case stores 2499 at once; the display then reaches 25.00, the 2500 cents that lets
		// the withdrawal form open.
		assertEquals(2499, Utils.getBalance(app));
		idle(penny_delay);
		assertEquals("25.00", text(R.id.tv_earned));
		tap(R.id.lay_withdraw);
		assertTrue(shown(R.id.lay_process_withdrawal));
	}

	@Test
	public void debugAnimationEarnsWithoutAdsUntilSkip()
	{
		launch(0);
		tap(R.id.debug_tc_animation);
		assertEquals("Just keep clicking!", ShadowToast.getTextOfLatestToast());
		tap(R.id.get_coin); // no ad is ready yet
		assertFalse(shown(R.id.waiting_banner));
		idle(penny_delay);
		assertEquals("0.01", text(R.id.tv_earned));

		launch(0);
		tap(R.id.debug_tc_animation);
		tap(R.id.debug_tc_skip);
		tap(R.id.get_coin);
		assertTrue(shown(R.id.waiting_banner)); // back on the ad path
	}

	@Test
	public void thrownCoinCrossesTheSurfaceAndHides()
	{
		launch(0);
		ImageView coin = activity.findViewById(R.id.coin);
		int width = activity.findViewById(R.id.throw_surface).getWidth();
		activity.throwCoin(R.drawable.coin);
		assertTrue(coin.isShown());
		idle(600);
		// Checked to within 1 pixel of the surface's laid-out width.
		assertEquals(width * 0.9f, coin.getX(), 1);
		assertFalse(coin.isShown());

		activity.throwCoinGrowing(R.drawable.coin);
		assertTrue(coin.isShown());
		idle(780);
		assertEquals(width * 0.81f, coin.getX(), 1);
		assertFalse(coin.isShown());
	}

	@Test
	public void withdrawalReachesTheServer() throws Exception
	{
		File ledger = File.createTempFile("ledger", ".txt");
		// Listens on the port named in withdrawal_url, so Utils posts to this server, which writes
		// to a temporary ledger.
		HttpServer server = WithdrawalServer.start(Uri.parse(app.getString(R.string.withdrawal_url)).getPort(), ledger);
		try
		{
			// Granted beforehand so the tap sends the request straight away.
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			launch(2507);
			tap(R.id.lay_withdraw);
			assertEquals(app.getString(R.string.email_placeholder), text(R.id.edit_email));
			((TextView) activity.findViewById(R.id.edit_email)).setText("me@example.com");
			tap(R.id.button_withdrawal);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			waitFor(() -> text(R.id.tv_earned).equals("0.07"));
			assertEquals(7, Utils.getBalance(app));
			// Each ledger line is the time in milliseconds, the email and the amount, which is why
			// a space comes before the email.
			assertTrue(new String(Files.readAllBytes(ledger.toPath())).contains(" me@example.com 2500"));
			assertEquals(app.getString(R.string.withdrawal_successful), ShadowToast.getTextOfLatestToast());
			assertFalse(shown(R.id.lay_process_withdrawal));

			// A later visit offers the email that was used last.
			launch(2500);
			tap(R.id.lay_withdraw);
			assertEquals("me@example.com", text(R.id.edit_email));
		}
		finally
		{
			// Stopped even when an assertion fails, so the port is freed for other tests.
			server.stop(0);
		}
	}

	@Test
	public void withdrawalRefusals() throws Exception
	{
		launch(2499);
		tap(R.id.lay_withdraw);
		assertFalse(shown(R.id.lay_process_withdrawal));

		launch(2507);
		tap(R.id.lay_withdraw);
		TextView email = activity.findViewById(R.id.edit_email);
		// Both strings fail isGoodEmailAddress, so the toast appears and the form stays open.
		for (String bad : new String[] { "abc", "" })
		{
			email.setText(bad);
			tap(R.id.button_withdrawal);
			assertEquals(app.getString(R.string.error_bad_email_address), ShadowToast.getTextOfLatestToast());
			assertTrue(shown(R.id.lay_process_withdrawal));
		}

		email.setText("me@example.com");
		tap(R.id.button_withdrawal);
		// Without the permission the tap only requests it and shows no progress dialog.
		assertEquals(Manifest.permission.READ_PHONE_STATE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(ShadowDialog.getLatestDialog());
		controller.pause().resume(); // back from the permission dialog
		assertTrue(shown(R.id.lay_process_withdrawal));

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		tap(R.id.button_withdrawal); // no server is listening
		// The request fails, so the balance stays at 2507.
		waitFor(() -> app.getString(R.string.withdrawal_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("25.07", text(R.id.tv_earned));
		assertEquals(2507, Utils.getBalance(app));

		tap(R.id.icon_close);
		assertTrue(shown(R.id.hit_hint));
		// With no ads left, closing the form leads to the come-back screen instead of the hint.
		tap(R.id.debug_tc_no_more_ads);
		tap(R.id.lay_withdraw);
		tap(R.id.icon_close);
		assertTrue(shown(R.id.lay_come_back));
	}
}
