/*
 * Stand-in for com.polites.android.GestureImageView (no registry serves it): an ImageView that
 * shows its image at a starting scale, centred on a starting position. No gestures.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
	private float startingScale = 0;
	private float startX, startY;

	public GestureImageView(Context context) {
		super(context);
	}

	public void setStartingScale(float scale) {
		startingScale = scale;
		applyStart();
	}

	public void setStartingPosition(float x, float y) {
		startX = x;
		startY = y;
		applyStart();
	}

	// Until a scale is given the image keeps ImageView's default fit
	private void applyStart() {
		Drawable drawable = getDrawable();
		if (drawable == null || startingScale <= 0) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(startingScale, startingScale);
		matrix.postTranslate(startX - drawable.getIntrinsicWidth() * startingScale / 2,
				startY - drawable.getIntrinsicHeight() * startingScale / 2);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}
}
