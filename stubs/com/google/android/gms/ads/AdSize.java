/*
 * Stand-in for Google Mobile Ads' AdSize (an ad service, not rebuilt here): the banner size.
 */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
