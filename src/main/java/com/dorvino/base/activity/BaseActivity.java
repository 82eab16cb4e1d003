/*
 * The main earning screen. It credits one cent per rewarded ad, shows the balance as dollars and
 * cents, runs a withdrawal form, shows waiting and no-network banners over a blurred screenshot of
 * the screen, and counts down to the end of the day once no ads are left. A tap on the coin button
 * clears can_process_clicks and calls showNextAd. The reward callback getRewarded then goes
 * through playButtonAnimation to pennyEarnedTimer, and pennyEarned adds the cent, saves it and
 * lets clicks through again. Test.CASE is shared with the debug buttons; any value other than NONE
 * sends coin taps to test behaviour instead of ads.
 */
package com.dorvino.base.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvino.base.R;
import com.dorvino.base.receiver.ConnectionReceiver;
import com.dorvino.base.utils.Anim;
import com.dorvino.base.utils.Blur;
import com.dorvino.base.utils.Prefs;
import com.dorvino.base.utils.Test;
import com.dorvino.base.utils.Utils;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.supersonicads.sdk.SSAFactory;

/**
 * Implements the click listener itself, so every view registered in setupViews is routed through
 * the single onClick dispatcher by its id.
 */
public class BaseActivity extends AdsActivity implements View.OnClickListener
{
	private static final boolean SKIP_ANIMATION = true;
	private static final boolean SKIP_WAITING_ANIMATION = true;

	/**
	 * Obtained in initSupersonic; onResume and onPause forward to it only when it is not null.
	 */
	private Supersonic mMediationAgent;

	/**
	 * The activity itself, used as the Context for preferences, toasts, dialogs and Utils calls.
	 */
	private Context context = BaseActivity.this;
	private View debug_panel;
	private ImageView coin;
	private WebView terms_web_view;
	private View title;
	private ImageView get_coin;
	private TextView tv_dollar_sign;
	private TextView tv_earned;
	private TextView tv_subtitle;
	private TextView tv_hit_hint;
	private ImageView bg_normal;
	private ImageView bg_top;
	private ImageView bg_bottom;
	private ImageView bg_top_left_under;
	private ImageView bg_top_left_over;
	private ImageView bg_top_right_under;
	private ImageView bg_top_right_over;
	private TextView tv_withdraw;
	private TextView tv_check_connection_label;
	private TextView tv_waiting_label;
	private TextView tv_come_back_label;
	private TextView tv_come_back_time;
	private View view_withdraw;
	private View lay_withdraw;
	private View lay_bottom;
	private View lay_button;
	private View lay_top;
	private View lay_titles;
	private View lay_come_back;
	private ImageView penny_earned_bg;
	private TextView penny_earned_label;
	private View penny_earned_view;
	private View no_network_banner;
	private View waiting_banner;
	private ImageView waiting_icon;
	private View banner;
	private View banner_overlay;
	private AnimationDrawable button_animation = null;
	private AnimationDrawable waiting_animation = null;
	private ImageView banner_back;

	private boolean was_first_click = false;
	/**
	 * Starts true. prepareAnimation sets it, playButtonAnimation checks it, and the waiting-icon
	 * polling timer watches it.
	 */
	private boolean animation_ready = true;
	/**
	 * Balance in whole cents, loaded in onCreate. Every change is written back with
	 * Utils.setBalance and then shown through updateEarned or pennyEarned.
	 */
	private int cents_earned;
	/**
	 * Cleared by clickGetCoin before an ad is requested. Restored by pennyEarned,
	 * userDeclinedToViewAd, and onResume from hasMoreAds.
	 */
	private boolean can_process_clicks = true; // can click button (run animation or show ad)
	/**
	 * One-shot timer built in init; it must exist before any reward or the ADD_MONEY test case
	 * starts it.
	 */
	private CountDownTimer pennyEarnedTimer;
	/**
	 * Non-null only while polling for animation_ready, so a second poll is never started alongside
	 * a running one.
	 */
	private CountDownTimer animation_ready_timer = null;
	private CountDownTimer come_back_timer = null;
	/**
	 * Last value given to updateHasAdsState. withdrawalCloseClick replays it so that closing the
	 * email form brings back the end-of-day look if the day has ended.
	 */
	private boolean has_more_ads_saved = true;

	private View lay_process_withdrawal;

	private EditText edit_email;

	/**
	 * Created once on first resume and reused; registered in onResume and unregistered in onPause.
	 */
	BroadcastReceiver network_state_receiver = null;

	/**
	 * Defines app status
	 */
	private enum BottomState
	{
		NORMAL, // "Hit it to earn pennies"
		COMEBACK, // "Come back in:" or "No more coins for today"
		/**
		 * Reached only through withdrawalClick when canWithdraw holds; it hides the hint and the
		 * withdraw button.
		 */
		ENTER_EMAIL
	// processing withdrawal
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Reset before setupViews so the screen starts on the normal, ad-driven path rather than a
		// debug case.
		Test.CASE = Test.TestCase.NONE;
		// Loaded before setupViews because setupViews calls updateEarned, which formats this
		// value.
		cents_earned = Utils.getBalance(context);

		setupViews();
		// Must run after setupViews; it builds pennyEarnedTimer, which the reward path and the
		// ADD_MONEY test case start.
		init();
	}

	private void init()
	{
		int penny_earned_delay = getResources().getInteger(R.integer.penny_earned_delay);
		// Duration and tick interval are both the delay, so only onFinish matters: it credits the
		// penny that many milliseconds after start.
		pennyEarnedTimer = new CountDownTimer(penny_earned_delay, penny_earned_delay) {
			@Override
			public void onTick(long millisUntilFinished)
			{
			}

			@Override
			public void onFinish()
			{
				pennyEarned();
			}
		};

		initSupersonic();
	}

	private void initSupersonic()
	{
		mMediationAgent = SupersonicFactory.getInstance();
		// Reports the app start once per onCreate.
		SSAFactory.getAdvertiserInstance().reportAppStarted(this);
	}

	private void setupViews()
	{
		get_coin = findViewById(R.id.get_coin);
		tv_dollar_sign = findViewById(R.id.tv_dollar_sign);
		tv_earned = findViewById(R.id.tv_earned);
		tv_subtitle = findViewById(R.id.subtitle);
		title = findViewById(R.id.title);
		tv_hit_hint = findViewById(R.id.hit_hint);
		tv_withdraw = findViewById(R.id.tv_withdraw_label);
		tv_check_connection_label = findViewById(R.id.check_connection_label);
		tv_waiting_label = findViewById(R.id.waiting_label);

		lay_withdraw = findViewById(R.id.lay_withdraw);
		view_withdraw = findViewById(R.id.view_withdrawal);
		penny_earned_view = findViewById(R.id.penny_earned_view);
		no_network_banner = findViewById(R.id.no_network_banner);
		banner = findViewById(R.id.banner);
		banner_overlay = findViewById(R.id.banner_overlay);
		banner_back = findViewById(R.id.banner_back);
		waiting_banner = findViewById(R.id.waiting_banner);
		waiting_icon = findViewById(R.id.waiting_icon);
		coin = findViewById(R.id.coin);
		debug_panel = findViewById(R.id.debug_panel);
		bg_normal = findViewById(R.id.background);
		bg_top = findViewById(R.id.background_top);
		bg_bottom = findViewById(R.id.background_bottom);
		bg_top_left_under = findViewById(R.id.background_top_left_under);
		bg_top_left_over = findViewById(R.id.background_top_left_over);
		bg_top_right_under = findViewById(R.id.background_top_right_under);
		bg_top_right_over = findViewById(R.id.background_top_right_over);

		lay_come_back = findViewById(R.id.lay_come_back);
		tv_come_back_label = findViewById(R.id.come_back_label);
		tv_come_back_time = findViewById(R.id.come_back_time);

		penny_earned_bg = findViewById(R.id.penny_earned_bg);
		penny_earned_label = findViewById(R.id.penny_earned_label);

		lay_process_withdrawal = findViewById(R.id.lay_process_withdrawal);
		edit_email = findViewById(R.id.edit_email);
		terms_web_view = findViewById(R.id.terms_web_view);

		// Each listener here sends clicks to onClick, which switches on the view id.
		get_coin.setOnClickListener(this);
		findViewById(R.id.debug_tc_animation).setOnClickListener(this);
		findViewById(R.id.debug_tc_waiting).setOnClickListener(this);
		findViewById(R.id.debug_tc_no_connection).setOnClickListener(this);
		findViewById(R.id.debug_tc_add_money).setOnClickListener(this);
		findViewById(R.id.debug_tc_no_more_ads).setOnClickListener(this);
		findViewById(R.id.debug_tc_skip).setOnClickListener(this);
		lay_withdraw.setOnClickListener(this);
		findViewById(R.id.icon_close).setOnClickListener(this);
		findViewById(R.id.button_withdrawal).setOnClickListener(this);

		findViewById(R.id.terms).setOnClickListener(this);

		// FONTS
		Utils.setTypeface(context, tv_dollar_sign, R.string.typeface_pf_din_text_pro_light);
		Utils.setTypeface(context, tv_earned, R.string.typeface_pf_din_text_pro_medium);
		Utils.setTypeface(context, tv_subtitle, R.string.typeface_pf_din_text_pro_light);
		Utils.setTypeface(context, tv_hit_hint, R.string.typeface_pf_din_text_pro_regular);
		Utils.setTypeface(context, tv_withdraw, R.string.typeface_pf_din_text_pro_regular);
		Utils.setTypeface(context, tv_check_connection_label, R.string.typeface_pf_din_text_pro_regular);
		Utils.setTypeface(context, tv_waiting_label, R.string.typeface_pf_din_text_pro_regular);
		Utils.setTypeface(context, tv_come_back_label, R.string.typeface_pf_din_text_pro_regular);
		Utils.setTypeface(context, tv_come_back_time, R.string.typeface_pf_din_text_pro_thin);
		Utils.setTypeface(context, findViewById(R.id.button_withdrawal), R.string.typeface_pf_din_text_pro_regular);
		Utils.setTypeface(context, edit_email, R.string.typeface_pf_din_text_pro_regular);

		Utils.restrictText(tv_earned);
		Utils.restrictText(tv_come_back_time);


		// 0 state no banner
		penny_earned_view.setVisibility(View.GONE);
		waiting_banner.setVisibility(View.GONE);
		no_network_banner.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);
		coin.setVisibility(View.GONE);

		debug_panel.setVisibility(View.GONE);
		findViewById(R.id.debug_panel).setVisibility(View.GONE);

		// Initial layout of the bottom area; updateHasAdsState may later switch it to COMEBACK.
		setBottomState(BottomState.NORMAL);

		// Subclasses can supply a title padding by overriding getTitlePadding; the default is all
		// zeros.
		Rect tp = getTitlePadding();
		title.setPadding(tp.left, tp.top, tp.right, tp.bottom);

		// Shows the loaded balance and sets the withdraw button opacity from it.
		updateEarned();

		switch (Test.CASE)
		{
			case ADD_MONEY:
			case TEST_ANIMATION:
			case TEST_WAITING:
			case NO_CONNECTION:
			case NO_MORE_ADS:
				break;

			case NONE:
				break;
		}
	}

	private boolean canWithdraw()
	{
		// 2500 cents, displayed by updateEarned as 25.00.
		return cents_earned >= 2500;
	}

	/**
	 * Only dims the withdraw layout to half opacity; it stays clickable, and withdrawalClick
	 * checks canWithdraw again.
	 */
	private void updateWithdraw()
	{
		if (canWithdraw())
		{
			lay_withdraw.setAlpha(1.0f);
		}
		else
		{
			lay_withdraw.setAlpha(0.5f);
		}
	}

	// override methods
	@Override
	protected void waitingForAds()
	{
		// Called by the ad base class while no ad is ready; shows the waiting banner.
		waiting(true);
	}

	@Override
	protected void readyForShow()
	{
		// Hides the waiting banner once an ad can be shown.
		waiting(false);
	}

	@Override
	protected boolean isWaitingForAd()
	{
		// True only when both the banner container and the waiting banner are visible, and never
		// during the TEST_WAITING debug case.
		return Test.CASE != Test.TestCase.TEST_WAITING &&
				(banner.getVisibility() == View.VISIBLE && waiting_banner.getVisibility() == View.VISIBLE);
	}

	@Override
	protected void userDeclinedToViewAd()
	{
		// No reward follows a declined ad, so the gate is reopened here instead of in pennyEarned.
		can_process_clicks = true;
	}

	@Override
	protected void getRewarded()
	{
		// Reward path: playButtonAnimation starts pennyEarnedTimer, and that timer's onFinish
		// credits the cent.
		playButtonAnimation();
	}

	private void clickGetCoin()
	{
		// In any debug case the click is handled here and the method returns without touching
		// can_process_clicks or requesting an ad.
		if (Test.CASE != Test.TestCase.NONE)
		{
			switch (Test.CASE)
			{
				case ADD_MONEY:
					break; // not possible, cause button invisible

				case NO_MORE_ADS:
				case NONE:
				case NO_CONNECTION:
					break;

				case TEST_ANIMATION:
					getRewarded();
					break;

				case TEST_WAITING:
					waiting(true);
					break;
			}

			return;
		}

		if (!can_process_clicks)
		{
			Utils.dlog("clickGetCoin - SKIPPED!");
			return;
		}

		// Cleared before showNextAd, so more taps are ignored until a reward, a decline or a
		// resume reopens the gate.
		can_process_clicks = false;
		Utils.dlog("clickGetCoin");

		showNextAd();
	}

	/**
	 * returns url of next animation to be displayed.
	 * 
	 * @return null, if no need to load animation
	 */
	protected String getNextAnimation()
	{
		// Default fixed name; subclasses may override to supply another.
		return "button_animation.png";
	}

	/**
	 * override to skip animation loading
	 */
	protected boolean needRefreshAnimation()
	{
		// Default false; subclasses may override.
		return false;
	}

	private void prepareAnimation()
	{
		Utils.elog("preparing animation...");

		new AsyncTask<String, String, String>()
		{
			@Override
			protected String doInBackground(String... params)
			{
				// Returning null makes onPostExecute take the success branch, which shows the hint
				// and marks the animation ready.
				return null;
			}

			@Override
			protected void onPostExecute(String error)
			{
				if (error != null)
				{
					Toast.makeText(context, "(DEBUG) " + error, Toast.LENGTH_LONG).show();
				}
				else
				{
					Anim.showView(tv_hit_hint);
					animation_ready = true;
					Utils.elog("animation ready!");

					// Only the TEST_ANIMATION case is rewarded right away; TEST_WAITING only gets
					// the ready flag, which ends the waiting-icon poll.
					if (Test.CASE == Test.TestCase.TEST_ANIMATION)
					{
						getRewarded();
					}
				}
			}
		}.execute();
	}

	private void playButtonAnimation()
	{
		// When the animation is not ready, the reward only logs and no penny is credited.
		if (!animation_ready)
		{
			Utils.elog("NEED TO REWARD BUT ANIMATION IS NOT READY YET!");
		}
		else
		{
			int delay = getResources().getInteger(R.integer.button_animation_delay);
			// A zero resource value is raised to 1 ms so the timer always gets a positive
			// duration.
			if (delay == 0)
			{
				delay = 1;
			}
			new CountDownTimer(delay, delay) {
				@Override
				public void onTick(long millisUntilFinished)
				{
				}

				@Override
				public void onFinish()
				{
				}
			}.start();

			// The cent arrives penny_earned_delay milliseconds later, through pennyEarned.
			pennyEarnedTimer.start();
		}
	}

	private void pennyEarned()
	{
		// Flashes the "penny earned" view, then credits, saves and redisplays the balance.
		Anim.showHide(penny_earned_view);

		cents_earned++;
		Utils.setBalance(context, cents_earned);
		updateEarned();

		// Reopens the coin button after a completed reward.
		can_process_clicks = true;

		Utils.elog("penny earned!");
	}

	private void updateEarned()
	{
		// Splits cents into dollars and two-digit cents: 2499 shows as "24.99" and 7 as "0.07".
		tv_earned.setText(String.format("%d.%02d", cents_earned / 100, cents_earned % 100));
		updateWithdraw();
	}

	/**
	 * Hides the debug panel and stores the chosen case in Test.CASE, which clickGetCoin and
	 * isWaitingForAd read afterwards.
	 */
	private void testCaseClick(Test.TestCase tc)
	{
		debug_panel.setVisibility(View.GONE);

		Test.CASE = tc;

		switch (tc)
		{
			case ADD_MONEY:
				// Reset to NONE so the coin button goes back to the ad path. The 2499 added here
				// plus the cent from pennyEarnedTimer raise a zero balance to 2500, exactly the
				// withdrawal threshold.
				Test.CASE = Test.TestCase.NONE;
				cents_earned += 2499;
				Utils.setBalance(context, cents_earned);
				pennyEarnedTimer.start();
				break;

			case NO_MORE_ADS:
				showNextAd();
				break;

			case NONE:
				// nothing happens
				break;

			case NO_CONNECTION:
				showNoNetworkBanner();
				break;

			case TEST_ANIMATION:
				Toast.makeText(context, "Just keep clicking!", Toast.LENGTH_SHORT).show();
				break;

			case TEST_WAITING:
				// Shows the waiting banner and runs prepareAnimation, which sets animation_ready
				// and lets the icon poll start the waiting animation.
				waiting(true);
				prepareAnimation();
				break;
		}
	}

	private void withdrawalClick()
	{
		if (canWithdraw())
		{
			// Prefills the saved withdrawal email, or the placeholder string when none is stored.
			edit_email
					.setText(Prefs.getStringDef(context, "KEY_PAYPAL_EMAIL", getString(R.string.email_placeholder)));
			setBottomState(BottomState.ENTER_EMAIL);
		}
	}

	private void withdrawalCloseClick()
	{
		setBottomState(BottomState.NORMAL);
		// Reapplies the last ads state, so an ended day brings back COMEBACK instead of leaving
		// NORMAL shown.
		updateHasAdsState(has_more_ads_saved);
	}

	/**
	 * Sends a request only when the balance allows it, the email passes Utils.isGoodEmailAddress,
	 * and Utils.checkAndRequestPermission returns true; otherwise this tap ends without a request.
	 */
	private void withdrawalProcess()
	{
		if (canWithdraw())
		{
			final String paypal = edit_email.getText().toString();
			if (Utils.isGoodEmailAddress(paypal))
			{
				if (Utils.checkAndRequestPermission(this, "android.permission.READ_PHONE_STATE"))
				{
					new AsyncTask<String, Object, Boolean>()
					{
						// Non-cancelable progress dialog, shown in onPreExecute and cancelled in
						// onPostExecute whatever the result.
						ProgressDialog pd = new ProgressDialog(context);

						@Override
						protected void onPreExecute()
						{
							pd.setCancelable(false);
							pd.setMessage(getString(R.string.loading));
							pd.show();
						}

						@Override
						protected void onPostExecute(Boolean success)
						{
							if (success)
							{
								// Deducts exactly the 2500-cent threshold and saves the email only
								// after a successful request.
								cents_earned -= 2500;
								Utils.setBalance(context, cents_earned);
								updateEarned();
								// Returns the bottom area to its normal or end-of-day state.
								withdrawalCloseClick();
								Prefs.putString(context, "KEY_PAYPAL_EMAIL", paypal);
								Toast.makeText(context, getString(R.string.withdrawal_successful), Toast.LENGTH_LONG)
										.show();
							}
							else
							{
								Toast.makeText(context, getString(R.string.withdrawal_failed), Toast.LENGTH_LONG)
										.show();
							}

							// Any exception while cancelling the dialog is swallowed, so the
							// result toast is still shown.
							try
							{
								pd.cancel();
							}
							catch (Exception e)
							{
							}
						}

						@Override
						protected Boolean doInBackground(String... params)
						{
							// Runs off the UI thread; params[0] is the email passed to execute.
							return Utils.sendWithdrawalRequestSync(context, params[0]);
						}
					}.execute(paypal);
				}
			}
			else
			{
				Toast.makeText(context, getString(R.string.error_bad_email_address), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void termsClick()
	{
		// Loads a page bundled in the app's assets; onBackPressed hides it again.
		terms_web_view.loadUrl("file:///android_asset/terms.html");
		terms_web_view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed()
	{
		// While the terms page is visible, Back only hides it and does not leave the activity.
		if (terms_web_view.getVisibility() == View.VISIBLE)
		{
			terms_web_view.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.get_coin)
		{
			clickGetCoin();
		}
		else if (v.getId() == R.id.debug_tc_animation)
		{
			testCaseClick(Test.TestCase.TEST_ANIMATION);
		}
		else if (v.getId() == R.id.debug_tc_waiting)
		{
			testCaseClick(Test.TestCase.TEST_WAITING);
		}
		else if (v.getId() == R.id.debug_tc_no_connection)
		{
			testCaseClick(Test.TestCase.NO_CONNECTION);
		}
		else if (v.getId() == R.id.debug_tc_add_money)
		{
			testCaseClick(Test.TestCase.ADD_MONEY);
		}
		else if (v.getId() == R.id.debug_tc_no_more_ads)
		{
			testCaseClick(Test.TestCase.NO_MORE_ADS);
		}
		else if (v.getId() == R.id.debug_tc_skip)
		{
			testCaseClick(Test.TestCase.NONE);
		}
		else if (v.getId() == R.id.lay_withdraw)
		{
			withdrawalClick();
		}
		else if (v.getId() == R.id.icon_close)
		{
			withdrawalCloseClick();
		}
		else if (v.getId() == R.id.button_withdrawal)
		{
			withdrawalProcess();
		}
		else if (v.getId() == R.id.terms)
		{
			termsClick();
		}
	}

	@Override
	protected void onResume()
	{
		// The receiver catches later broadcasts; the 500 ms timer checks the connection directly
		// once, in case no broadcast arrives.
		super.onResume();
		registerNetworkStateReceiver();

		// recheck after 0.5s
		new CountDownTimer(500, 500) {
			@Override
			public void onTick(long millisUntilFinished)
			{
			}

			@Override
			public void onFinish()
			{
				networkStateChanged(ConnectionReceiver.isNetworkAvailable(context));
			}
		}.start();

		// After returning to the screen, clicks are allowed only if more ads remain, and any
		// waiting banner left from before is removed.
		can_process_clicks = hasMoreAds(); // can show only if has more ads
		waiting(false);
		if (mMediationAgent != null)
		{
			mMediationAgent.onResume(this);
		}
	}

	private void updateComeBackTime()
	{
		int sec_to_day_end = Utils.getSecondsToTheDayEnd();

		// Splits the seconds into hours, minutes and seconds: 3725 gives "01:02:05".
		String time = String.format("%02d:%02d:%02d", sec_to_day_end % 216000 / 3600, sec_to_day_end % 3600 / 60,
				sec_to_day_end % 60);
		tv_come_back_time.setText(Utils.getTimeSpan(context, time));
	}

	private void startComeBackTimer()
	{
		// Cancels any running countdown first, so only one timer updates the label.
		stopComeBackTimer();

		int sec_to_day_end = Utils.getSecondsToTheDayEnd();
		// Ticks every second until the end of the day, redrawing the remaining time each time.
		come_back_timer = new CountDownTimer(sec_to_day_end * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished)
			{
				updateComeBackTime();
			}

			@Override
			public void onFinish()
			{
				stopComeBackTimer();
			}
		}.start();
	}

	private void stopComeBackTimer()
	{
		if (come_back_timer != null)
		{
			come_back_timer.cancel();
			come_back_timer = null;
		}
	}

	/**
	 * switches current UI state (normal, start/finish day, etc)
	 */
	@Override
	protected void updateHasAdsState(boolean has_more_ads)
	{
		// Saved for withdrawalCloseClick. The branch swaps every background, the button image, the
		// colours and the penny banner between the normal and the no-more-ads look.
		has_more_ads_saved = has_more_ads;

		if (has_more_ads)
		{
			// day started
			tv_dollar_sign.setTextColor(getResources().getColor(R.color.title_normal));
			tv_earned.setTextColor(getResources().getColor(R.color.title_normal));
			tv_subtitle.setTextColor(getResources().getColor(R.color.subtitle_normal));
			get_coin.setImageResource(R.drawable.button_static);
			bg_normal.setImageResource(R.drawable.bg_normal);
			bg_top.setImageResource(R.drawable.bg_top);
			bg_bottom.setImageResource(R.drawable.bg_bottom);
			bg_top_left_under.setImageResource(R.drawable.bg_top_left_under);
			bg_top_left_over.setImageResource(R.drawable.bg_top_left_over);
			bg_top_right_under.setImageResource(R.drawable.bg_top_right_under);
			bg_top_right_over.setImageResource(R.drawable.bg_top_right_over);
			setBottomState(BottomState.NORMAL);
			penny_earned_bg.setImageResource(R.drawable.bg_penny_earned);
			penny_earned_label.setText(getString(R.string.penny_earned));
			penny_earned_label.setTextColor(getResources().getColor(R.color.penny_earned_label));
			penny_earned_view.setVisibility(View.GONE);

			stopComeBackTimer();
		}
		else
		{
			// day ended
			tv_dollar_sign.setTextColor(getResources().getColor(R.color.title_no_more));
			tv_earned.setTextColor(getResources().getColor(R.color.title_no_more));
			tv_subtitle.setTextColor(getResources().getColor(R.color.subtitle_no_more));
			get_coin.setImageResource(R.drawable.button_no_more_ads);
			bg_normal.setImageResource(R.drawable.bg_normal_no_more_ads);
			bg_top.setImageResource(R.drawable.bg_top_no_more_ads);
			bg_bottom.setImageResource(R.drawable.bg_bottom_no_more_ads);
			bg_top_left_under.setImageResource(R.drawable.bg_top_left_under_no_more_ads);
			bg_top_left_over.setImageResource(R.drawable.bg_top_left_over_no_more_ads);
			bg_top_right_under.setImageResource(R.drawable.bg_top_right_under_no_more_ads);
			bg_top_right_over.setImageResource(R.drawable.bg_top_right_over_no_more_ads);
			setBottomState(BottomState.COMEBACK);
			penny_earned_bg.setImageResource(R.drawable.bg_no_more_penny);
			penny_earned_label.setText(getString(R.string.no_more_penny));
			penny_earned_label.setTextColor(getResources().getColor(R.color.no_more_penny));
			// When ads are exhausted the penny view stays visible as a fixed "no more" label
			// instead of a flash.
			penny_earned_view.setVisibility(View.VISIBLE);

			// Cleared so an old time is not shown before the first tick.
			tv_come_back_time.setText("");
			startComeBackTimer();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with the registration in onResume.
		unregisterNetworkStateReceiver();
		if (mMediationAgent != null)
		{
			mMediationAgent.onPause(this);
		}
	}

	private void waiting(boolean show)
	{
		Utils.dlog("waiting - " + show);
		// Acts only on a change: it hides a visible banner when show is false and shows a hidden
		// one when show is true. Repeated calls with the same value do nothing.
		if (waiting_banner.getVisibility() == View.VISIBLE)
		{
			if (!show)
			{
				waiting_banner.setVisibility(View.GONE);
				// Hides the shared container too, and stops the icon animation if it is running.
				banner.setVisibility(View.GONE);

				if (waiting_icon.getDrawable() instanceof AnimationDrawable)
				{
					((AnimationDrawable) waiting_icon.getDrawable()).stop();
				}
			}
		}
		else
		{
			if (show)
			{
				showWaitingBanner();
			}
		}
	}

	private void networkStateChanged(boolean is_network_available)
	{
		Utils.dlog("networkStateChanged - " + is_network_available);

		// Same change-only pattern as waiting: a false value shows the no-network banner once, and
		// a true value hides it and the container.
		if (no_network_banner.getVisibility() == View.VISIBLE)
		{
			if (is_network_available)
			{
				no_network_banner.setVisibility(View.GONE);
				banner.setVisibility(View.GONE);
			}
		}
		else
		{
			if (!is_network_available)
			{
				showNoNetworkBanner();
			}
		}
	}

	private Bitmap screenShot(View view)
	{
		// The view must already be laid out, because Bitmap.createBitmap throws on zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	private void showNoNetworkBanner()
	{
		showBanner(no_network_banner, R.color.no_network_overlay);
	}

	private void showWaitingBanner()
	{
		showBanner(waiting_banner, R.color.waiting_overlay);

		// An animation drawable starts at once; otherwise animation_ready is polled until the
		// animation can start.
		if (waiting_icon.getDrawable() instanceof AnimationDrawable)
		{
			((AnimationDrawable) waiting_icon.getDrawable()).start();
		}
		else
		{
			startWaitingForAnimationPreparedTimer();
		}
	}

	private void startWaitingForAnimationPreparedTimer()
	{
		if (animation_ready_timer == null)
		{
			// Polls every 200 ms for up to 10 s. When animation_ready turns true it cancels itself
			// and starts the icon animation, but only if the waiting banner is still showing.
			animation_ready_timer = new CountDownTimer(10000, 200) {
				@Override
				public void onTick(long millisUntilFinished)
				{
					if (animation_ready)
					{
						if (animation_ready_timer != null)
						{
							animation_ready_timer.cancel();
							animation_ready_timer = null;
							// if no connection not shown yet
							if (waiting_banner.getVisibility() == View.VISIBLE && waiting_icon.getDrawable() != null
									&& waiting_icon.getDrawable() instanceof AnimationDrawable)
							{
								((AnimationDrawable) waiting_icon.getDrawable()).start();
							}
						}
					}
				}

				@Override
				public void onFinish()
				{
					// Cleared on timeout so a later waiting banner can start a new poll.
					animation_ready_timer = null;
				}
			}.start();
		}
	}

	/**
	 * Shows banner b over a blurred copy of the screen. The UI thread captures the screen, a
	 * background thread blurs it, and the blurred image is faded in.
	 */
	private void showBanner(final View b, final int color_res)
	{
		new AsyncTask<Object, Object, Bitmap>()
		{
			long started;
			Bitmap screen = null;

			@Override
			protected void onPostExecute(Bitmap bmp)
			{
				Utils.dlog("(TS) - SCREEN CAPTURE FINISHED, time == " + (System.currentTimeMillis() - started) + " (ms)");

				banner_back.setImageBitmap(bmp);
				banner_back.setVisibility(View.VISIBLE);
				Anim.showView(banner_back);
			}

			@Override
			protected Bitmap doInBackground(Object... params)
			{
				started = System.currentTimeMillis();
				// Blurs the screenshot taken in onPreExecute; onPostExecute puts the result on
				// banner_back.
				return Blur.fastblur(context, screen, 14);
			}

			@Override
			protected void onPreExecute()
			{
				Utils.dlog("(TS) - SCREEN CAPTURE STARTED");
				// Both banners are hidden first, so only b is visible and showing one banner
				// replaces the other.
				no_network_banner.setVisibility(View.GONE);
				waiting_banner.setVisibility(View.GONE);
				banner_back.setVisibility(View.GONE);
				banner.setVisibility(View.VISIBLE);
				banner_overlay.setVisibility(View.VISIBLE);

				b.setVisibility(View.VISIBLE);
				banner_overlay.setBackgroundColor(getResources().getColor(color_res));
				banner_back.setImageBitmap(null);

				// Captured on the UI thread before doInBackground, because views must be drawn on
				// the main thread.
				screen = screenShot(findViewById(R.id.root));
			}
		}.execute();
	}

	private void registerNetworkStateReceiver()
	{
		if (network_state_receiver == null)
		{

			network_state_receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// A broadcast without the extra counts as no network.
					networkStateChanged(intent.getBooleanExtra("EXTRA_STATE", false));
				}
			};
		}

		// Listens only for this custom action, which carries the network state in its extra.
		registerReceiver(network_state_receiver, new IntentFilter("ACTION_SEND_NETWORK_STATE"));
	}

	private void unregisterNetworkStateReceiver()
	{
		try
		{
			// Swallows the exception thrown when the receiver was never registered.
			unregisterReceiver(network_state_receiver);
		}
		catch (Exception e)
		{
			// nothing
		}
	}

	public void throwCoin(int coin_res)
	{
		// Default throw with no scaling of position or duration.
		throwCoin(coin_res, 1, 1, 1);
	}

	private void throwCoin(int coin_res, float mulX, float mulY, float mulDuration)
	{
		Animator.AnimatorListener animator_listener = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation)
			{
				coin.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				coin.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}
		};

		coin.setImageResource(coin_res);

		int width = findViewById(R.id.throw_surface).getWidth();
		int height = findViewById(R.id.throw_surface).getHeight();

		// Keyframes that ObjectAnimator spreads evenly over the duration. The first x point stays
		// at the centre and the rest scale with mulX; y rises to 0.4 of the height, then falls to
		// 1.3, beyond the bottom of the surface.
		float[] xpoints = new float[] { width * 0.5f, width * 0.7f * mulX, width * 0.75f * mulX, width * 0.8f * mulX,
				width * 0.85f * mulX, width * 0.90f * mulX };
		float[] ypoints = new float[] { height * 0.5f, height * 0.4f * mulY, height * 0.5f, height * 0.6f,
				height * 0.8f, height * 1.0f, height * 1.3f };

		// At 600 ms with mulDuration 1; throwCoinGrowing's 1.3 gives 780 ms.
		int durationX = (int) (600 * mulDuration);
		int durationY = (int) (600 * mulDuration);

		ObjectAnimator animatorX = ObjectAnimator.ofFloat(coin, View.X, xpoints);
		animatorX.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorX.setDuration(durationX);
		ObjectAnimator animatorY = ObjectAnimator.ofFloat(coin, View.Y, ypoints);
		animatorY.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorY.setDuration(durationY);

		// listener goes on the longer animation
		if (durationX > durationY)
		{
			animatorX.addListener(animator_listener);
		}
		else
		{
			animatorY.addListener(animator_listener);
		}

		coin.setVisibility(View.VISIBLE);

		animatorX.start();
		animatorY.start();
	}

	public void throwCoinGrowing(int coin_res)
	{
		// Runs the scaled throw, 780 ms long, together with a 1000 ms grow animation on the same
		// coin view.
		throwCoin(coin_res, 0.9f, 0.8f, 1.3f);

		Animation animation = AnimationUtils.loadAnimation(context, R.anim.coin_grow);
		animation.setDuration(1000);
		coin.startAnimation(animation);

	}

	@Override
	protected void onDestroy()
	{
		// Stops the countdown before teardown so it no longer updates views after the activity is
		// destroyed.
		stopComeBackTimer();
		freeMemory();
		super.onDestroy();
	}

	private void clearAllImages(ViewGroup vg)
	{
		// Walks the view tree depth-first, clearing the drawable of every ImageView it finds.
		for (int i = 0; i < vg.getChildCount(); ++i)
		{
			View v = vg.getChildAt(i);
			if (v instanceof ImageView)
			{
				((ImageView) v).setImageDrawable(null);
			}
			else if (v instanceof ViewGroup)
			{
				clearAllImages((ViewGroup) v);
			}
		}
	}

	private void freeMemory()
	{
		Utils.elog("[onDestroy] - freeMemory");

		// Clears every image under the root layout; runs only from onDestroy.
		clearAllImages(findViewById(R.id.root));

		button_animation = null;
		waiting_animation = null;

		System.gc();
	}

	protected Rect getTitlePadding()
	{
		// Hook for subclasses; onCreate applies the returned padding to the title view.
		return new Rect(0, 0, 0, 0);
	}

	private void setBottomState(BottomState state)
	{
		// Hides all four bottom views first, so each state shows only its own set: NORMAL shows
		// the hint and withdraw button, ENTER_EMAIL the email form, COMEBACK the countdown and
		// withdraw button.
		view_withdraw.setVisibility(View.GONE);
		tv_hit_hint.setVisibility(View.GONE);
		lay_process_withdrawal.setVisibility(View.GONE);
		lay_come_back.setVisibility(View.GONE);

		switch (state)
		{
			case NORMAL:
				tv_hit_hint.setVisibility(View.VISIBLE);
				view_withdraw.setVisibility(View.VISIBLE);
				break;
			case ENTER_EMAIL:
				lay_process_withdrawal.setVisibility(View.VISIBLE);
				break;
			case COMEBACK:
				lay_come_back.setVisibility(View.VISIBLE);
				view_withdraw.setVisibility(View.VISIBLE);
				break;
		}
	}

}
