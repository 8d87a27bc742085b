/*
 * Checks MakeWallpaperActivity: a picked picture shows as a thumbnail, and create makes a signed
 * wallpaper apk that holds the picture file unchanged. Without a usable picture, create only shows
 * a toast. setUp mounts storage with TestSupport's picker apps, and pick answers the request the
 * activity started last.
 */
package com.gmail.heagoo.apkcreator;

import static com.gmail.heagoo.apkcreator.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeWallpaperActivityTest {
	private MakeWallpaperActivity activity;
	private File sd;

	@Before
	public void setUp() {
		sd = mountStorage();
		activity = Robolectric.setupActivity(MakeWallpaperActivity.class);
	}

	@Test
	public void createMakesTheWallpaperApp() throws Exception {
		File picture = new File(sd, "sea.jpg");
		// A 60 x 100 picture, small enough that its thumbnail keeps its full 100 px height.
		Bitmap bitmap = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff2080c0);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		activity.findViewById(R.id.iv_wallpaper_image).performClick();
		pick(activity, picture);
		Drawable thumbnail = ((ImageView) activity.findViewById(R.id.iv_wallpaper_image)).getDrawable();
		assertEquals(100, ((BitmapDrawable) thumbnail).getBitmap().getHeight());
		((EditText) activity.findViewById(R.id.target_app_name)).setText("Sea");
		activity.findViewById(R.id.buttonCreateApk).performClick();
		// Making runs until MakingDialog shows its result, and succeeded then reads the latest
		// toast.
		waitForMaking();
		assertTrue(succeeded());

		File apk = new File(sd, "ApkCreator/Wallpaper.apk");
		// Same label offset, 929, as the gift app.
		assertMade(apk, SettingActivity.getWallpaperPackagePath(activity), 929, "Sea");
		// The apk holds the picked file's own bytes, not the thumbnail.
		assertArrayEquals(readAll(new FileInputStream(picture)), entry(apk, "res/drawable-nodpi/wallpaper.jpg"));
	}

	@Test
	public void createNeedsAPicture() {
		// A picture from a documents app has no file path to take
		activity.findViewById(R.id.iv_wallpaper_image).performClick();
		// The pick leaves the activity with no picture.
		pick(activity, DOCUMENTS, new File(sd, "Download/sea.jpg"));
		((EditText) activity.findViewById(R.id.target_app_name)).setText("Sea");
		activity.findViewById(R.id.buttonCreateApk).performClick();
		assertEquals("No picture selected!", ShadowToast.getTextOfLatestToast());
		// No MakingDialog is shown, and no apk file is written.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(new File(sd, "ApkCreator/Wallpaper.apk").exists());
	}
}
