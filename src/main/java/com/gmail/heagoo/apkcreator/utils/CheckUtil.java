package com.gmail.heagoo.apkcreator.utils;

import android.content.Context;

public class CheckUtil {

	// The pro build is this app under its package name plus ".pro"
	private static final String PRO_PACKAGE = "com.gmail.heagoo.apkcreator.pro";

	/**
	 * True only when running as the pro build.
	 */
	public static boolean isProVersion(Context ctx) {
		return PRO_PACKAGE.equals(ctx.getPackageName());
	}
}
