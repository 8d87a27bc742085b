package com.gmail.heagoo.apkcreator.utils;

import android.content.Intent;

/**
 * Passes string parameters between activities as intent extras.
 */
public class ActivityUtil {

	public static void attachParam(Intent intent, String name, String value) {
		intent.putExtra(name, value);
	}

	/**
	 * Returns null when the parameter is absent.
	 */
	public static String getParam(Intent intent, String name) {
		return intent.getStringExtra(name);
	}
}
