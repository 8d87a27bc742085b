package com.gmail.heagoo.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files into thumbnails no larger than a given size.
 */
public class ImageZoomer {

	/**
	 * Decodes the file, scaled down (never up) to fit width x height with its aspect ratio kept.
	 * Returns null when the file cannot be decoded.
	 */
	public Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// The smaller ratio keeps the decoded image at least as large as the box on one side
		int sample = Math.min(options.outWidth / width, options.outHeight / height);
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.max(sample, 1);
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null) {
			return null;
		}

		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		int w = Math.max(1, (int) (bitmap.getWidth() * scale));
		int h = Math.max(1, (int) (bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
