/*
 * Starts the app from its launch intent, so it runs whichever activity the manifest marks for
 * launch, and saves that first screen as a PNG. The test makes no assertions and only fails on an
 * exception, so it serves as a way to look at the screen.
 */
package com.gmail.heagoo.apkcreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, in Robolectric, and writes the first screen to
 * target/start-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// A device with storage, on which apps were already made
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the output folder made, the first screen shows the location text and the send
		// button.
		new File(Environment.getExternalStorageDirectory(), Constants.DIR_NAME).mkdirs();

		Context ctx = RuntimeEnvironment.getApplication();
		// Asks the package manager for the manifest's launch intent instead of naming the
		// activity.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// visible() attaches the window so that the decor view gets a size. The idle then runs
		// work posted during start.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project folder under mvn.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(launcher.getSimpleName() + " started; its screen is in " + png.getAbsolutePath());
	}
}
