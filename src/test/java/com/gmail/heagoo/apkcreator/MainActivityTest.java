/*
 * Checks MainActivity's navigation: each button, the settings icon and the options menu start
 * their own screens. It also checks that the location text and the send button follow whether the
 * output folder exists on storage. started clicks a view and takes the next started intent, so
 * each call consumes exactly one intent. The asserts therefore have to come in the same order as
 * the clicks.
 */
package com.gmail.heagoo.apkcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.gmail.heagoo.apkcreator.folderutil.FileExploreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Class<?> started(MainActivity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		return classOf(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Loads the class the intent targets and turns a missing class into a test failure instead of
	 * a checked exception.
	 */
	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void eachButtonStartsItsScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(MakeWallpaperActivity.class, started(activity, R.id.buttonWallpaperApp));
		assertEquals(MakeGiftAppActivity.class, started(activity, R.id.buttonMakeGiftApp));
		assertEquals(MakePhotoAppActivity.class, started(activity, R.id.buttonMakePicApp));
		assertEquals(SettingActivity.class, started(activity, R.id.config_image));

		// The menu is created and an item selected by hand, because Robolectric shows no action
		// bar to click.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		assertEquals(SettingActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));
		// In this build the pro button reads "Close".
		assertEquals("Close", ((TextView) activity.findViewById(R.id.buttonGetPro)).getText().toString());
	}

	@Test
	public void locationAndSendFollowTheOutputFolder() {
		// Storage is mounted but the output folder is not made yet, so at first the location text
		// is empty and the send button is invisible.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		TextView location = (TextView) activity.findViewById(R.id.textViewLocation);
		View send = activity.findViewById(R.id.buttonSendApp);
		assertEquals("", location.getText().toString());
		assertEquals(View.INVISIBLE, send.getVisibility());

		File folder = new File(Environment.getExternalStorageDirectory(), Constants.DIR_NAME);
		assertTrue(folder.mkdirs());
		// The folder is only looked at again when the activity resumes, so the asserts that follow
		// need this pause and resume.
		controller.pause().resume();
		// The path in the location text ends with a slash after the folder path.
		assertEquals("Created apps are located in " + folder.getPath() + "/", location.getText().toString());
		assertEquals(View.VISIBLE, send.getVisibility());

		send.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileExploreActivity.class.getName(), intent.getComponent().getClassName());
		// The send button opens the file explorer at the output folder and passes its path as
		// initFolder.
		assertEquals(folder.getPath(), intent.getStringExtra("initFolder"));
	}
}
