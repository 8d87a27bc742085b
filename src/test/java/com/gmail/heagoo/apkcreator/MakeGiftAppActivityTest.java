package com.gmail.heagoo.apkcreator;

import static com.gmail.heagoo.apkcreator.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeGiftAppActivityTest {
	private MakeGiftAppActivity activity;
	private File sd;

	@Before
	public void setUp() {
		sd = mountStorage();
		activity = Robolectric.setupActivity(MakeGiftAppActivity.class);
	}

	private void next() {
		activity.findViewById(R.id.buttonNextStep).performClick();
	}

	@Test
	public void finishMakesTheGiftApp() throws Exception {
		((EditText) activity.findViewById(R.id.editTitle)).setText("Anna");
		next();
		activity.findViewById(R.id.bg_picture1).performClick();
		next();
		((EditText) activity.findViewById(R.id.editGreetings)).setText("Happy birthday, Anna!");
		activity.findViewById(R.id.radioChrismas).performClick();
		next();
		waitForMaking();
		assertTrue(succeeded());

		File apk = new File(sd, "ApkCreator/Gift.apk");
		assertMade(apk, SettingActivity.getGiftPackagePath(activity), 929, "Anna");
		assertEquals("Happy birthday, Anna!", new String(entry(apk, "assets/greeting"), "UTF-8"));
		InputStream tune = activity.getAssets().open("Jingle_Bells.mp3");
		assertArrayEquals(readAll(tune), entry(apk, "res/raw/birthday.mp3"));
	}

	@Test
	public void aMissingTuneFileShowsTheError() throws Exception {
		activity.findViewById(R.id.radioCustom).performClick();
		File gone = new File(sd, "gone.mp3");
		pick(activity, gone);
		next();
		next();
		next();
		TextView result = (TextView) waitForMaking().findViewById(R.id.textViewResult);
		assertFalse(succeeded());
		assertTrue(result.getText().toString(), result.getText().toString().startsWith("Error: " + gone.getPath()));
	}
}
