/*
 * Drives ImageViewActivity under Robolectric with native graphics, once with a picture file and
 * once with an entry inside a zip, and checks what it shows and the result it gives back. show
 * builds the activity from the intent and then waits for the picture view to appear in the layout
 * or for the activity to finish. Both tests depend on that wait before they look at the layout.
 * png makes the encoded picture that both tests write out, one to a plain file and one into a zip
 * entry.
 */
package com.gmail.heagoo.apkcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.polites.android.GestureImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewActivityTest {

	/**
	 * A blank 20 x 10 bitmap encoded as PNG; its width of 20 is what the first test expects the
	 * shown drawable to keep.
	 */
	private static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static ImageViewActivity show(Intent intent) throws InterruptedException {
		ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout);
		// The loop allows for the picture being added after setup returns. It sleeps 20 ms and
		// idles the main looper up to 100 times, about 2 seconds in all, and stops early once the
		// layout has a child or the activity is finishing.
		for (int i = 0; i < 100 && layout.getChildCount() == 0 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void showsAFileAndDeleteReturns100() throws Exception {
		File file = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png());
		}
		ImageViewActivity activity = show(new Intent().putExtra("imageFilePath", file.getPath()));
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout);
		GestureImageView image = (GestureImageView) layout.getChildAt(0);
		// The drawable keeps the 20 px width of the saved PNG, so the picture is shown unscaled.
		assertEquals(20, image.getDrawable().getIntrinsicWidth());

		activity.findViewById(R.id.buttonDeletePic).performClick();
		// Deleting finishes with result code 100, the code that MakePhotoAppActivityTest sends
		// back to drop the viewed picture from its group.
		assertEquals(100, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showsAZipEntryOrClosesWhenItCannot() throws Exception {
		File zip = File.createTempFile("pics", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a/b.png"));
			out.write(png());
		}
		Intent intent = new Intent().putExtra("zipFilePath", zip.getPath()).putExtra("entryName", "a/b.png");
		ImageViewActivity activity = show(intent);
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layout)).getChildCount());
		activity.findViewById(R.id.buttonClose).performClick();
		assertTrue(activity.isFinishing());
		// Closing sets no result, so the code stays 0 (RESULT_CANCELED).
		assertEquals(0, shadowOf(activity).getResultCode());

		// The same intent now names an entry the zip does not hold, and the activity has to finish
		// instead of showing anything.
		intent.putExtra("entryName", "missing.png");
		assertTrue(show(intent).isFinishing());
	}
}
