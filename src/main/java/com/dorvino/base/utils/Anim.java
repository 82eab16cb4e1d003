/*
 * View helpers: showView sets the view visible and fades its alpha from 0 to 1 over 300 ms, and
 * showHide also posts a hide that runs 1500 ms after the show.
 */
package com.dorvino.base.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class Anim
{
	private static final int FADE_MS = 300;
	private static final int SHOW_MS = 1500;

	/**
	 * Makes the view visible with a short fade-in.
	 */
	public static void showView(View v)
	{
		v.setVisibility(View.VISIBLE);
		AlphaAnimation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(FADE_MS);
		v.startAnimation(fade);
	}

	/**
	 * Shows the view, then hides it again a moment later.
	 */
	public static void showHide(final View v)
	{
		showView(v);
		// Nothing removes this callback, so calling showHide again within 1500 ms still lets the
		// earlier hide take effect.
		v.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				v.setVisibility(View.GONE);
			}
		}, SHOW_MS);
	}
}
