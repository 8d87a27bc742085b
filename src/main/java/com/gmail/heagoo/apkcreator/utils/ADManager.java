package com.gmail.heagoo.apkcreator.utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Shows a banner ad in a layout of the activity, and passes the activity's life cycle on to it.
 */
public class ADManager {
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	private AdView adView;

	private ADManager(AdView adView) {
		this.adView = adView;
	}

	/**
	 * Puts a banner into the LinearLayout with the given id and starts loading an ad into it.
	 */
	public static ADManager init(Activity activity, int layoutId) {
		AdView adView = new AdView(activity);
		adView.setAdUnitId(AD_UNIT_ID);
		adView.setAdSize(AdSize.BANNER);

		LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
		adView.loadAd(adRequest);
		return new ADManager(adView);
	}

	public void pause() {
		adView.pause();
	}

	public void resume() {
		adView.resume();
	}

	public void destroy() {
		adView.destroy();
	}
}
