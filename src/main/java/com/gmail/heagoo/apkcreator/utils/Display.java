/*
 * Reads the screen width and height in pixels from the context's display metrics, for sizing
 * pictures on screen.
 */
package com.gmail.heagoo.apkcreator.utils;

import android.content.Context;

/**
 * Screen size in pixels.
 */
public class Display {

	public static int getWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}
}
