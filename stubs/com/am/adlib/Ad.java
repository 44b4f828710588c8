// Stand-in for the ad library com.am.adlib, which no registry serves. It fetches and shows no ads:
// the banner is a plain placeholder that says "Ad", so that the app's own code runs.
package com.am.adlib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class Ad {

	public static Ad start(Activity activity) {
		return new Ad();
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public Banner createBannerWebView(Activity activity, ViewGroup frame) {
		return new Banner(activity, frame);
	}

	public static class Banner {

		private final Activity activity;
		private final ViewGroup frame;

		Banner(Activity activity, ViewGroup frame) {
			this.activity = activity;
			this.frame = frame;
		}

		/** Shows the placeholder in the frame, in place of what the frame held before. */
		public void start() {
			TextView banner = new TextView(activity);
			banner.setText("Ad");
			banner.setGravity(Gravity.CENTER);
			banner.setTextColor(Color.BLACK);
			banner.setBackgroundColor(Color.LTGRAY);
			frame.removeAllViews();
			frame.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
}
