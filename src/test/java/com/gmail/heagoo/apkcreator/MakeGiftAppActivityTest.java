/*
 * Walks MakeGiftAppActivity through its steps and checks the signed gift apk it makes. It also
 * follows camera and gallery pictures through the cropper, saves state across a rotation, and
 * covers picks with no file path and a missing tune file. setUp mounts storage with the picker
 * apps from TestSupport and creates the activity. next presses the step button, photoSource
 * answers a picture's source dialog, and pick answers the request the activity started last. Each
 * answer is fed back through receiveResult on the intent the activity just started, so every click
 * that starts a request must be followed by exactly one answer.
 */
package com.gmail.heagoo.apkcreator;

import static com.gmail.heagoo.apkcreator.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeGiftAppActivityTest {
	/**
	 * Kept besides the activity so that a test can save its instance state.
	 */
	private ActivityController<MakeGiftAppActivity> controller;
	private MakeGiftAppActivity activity;
	private File sd;

	@Before
	public void setUp() {
		sd = mountStorage();
		controller = Robolectric.buildActivity(MakeGiftAppActivity.class).setup();
		activity = controller.get();
	}

	private void next() {
		activity.findViewById(R.id.buttonNextStep).performClick();
	}

	// Answers the photo source dialog of the picture with "Take Photo" (0) or "Choose Existing" (1)
	private void photoSource(int pictureId, int item) {
		activity.findViewById(pictureId).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	// A photo of noise, which compresses as little as a camera's photos do
	private static File photo(File file, int size) throws Exception {
		int[] pixels = new int[size * size];
		Random random = new Random(size);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt();
		}
		// The camera and cropper outputs can point into folders that do not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static int shownWidth(Activity activity, int pictureId) {
		ImageView picture = (ImageView) activity.findViewById(pictureId);
		// Reads the bitmap in the view, that is the picture after any scaling the activity did,
		// not the file on storage.
		return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void finishMakesTheGiftApp() throws Exception {
		((EditText) activity.findViewById(R.id.editTitle)).setText("Anna");
		next();
		// Takes the first ready-made background.
		activity.findViewById(R.id.bg_picture1).performClick();
		next();
		((EditText) activity.findViewById(R.id.editGreetings)).setText("Happy birthday, Anna!");
		// The Christmas choice is checked below: its Jingle_Bells.mp3 asset must land in the apk
		// as res/raw/birthday.mp3.
		activity.findViewById(R.id.radioChrismas).performClick();
		next();
		// Three presses of the step button lead from the title to the making step, and making then
		// runs until MakingDialog shows its result.
		waitForMaking();
		assertTrue(succeeded());

		File apk = new File(sd, "ApkCreator/Gift.apk");
		// The gift and wallpaper apps both keep their label at offset 929 of resources.arsc.
		assertMade(apk, SettingActivity.getGiftPackagePath(activity), 929, "Anna");
		assertEquals("Happy birthday, Anna!", new String(entry(apk, "assets/greeting"), "UTF-8"));
		InputStream tune = activity.getAssets().open("Jingle_Bells.mp3");
		assertArrayEquals(readAll(tune), entry(apk, "res/raw/birthday.mp3"));
	}

	@Test
	public void aCameraAnswerWithNoUriTakesThePhotoFile() throws Exception {
		photoSource(R.id.imageView1, 0);
		// The camera request names the file to write as EXTRA_OUTPUT. The test plays the camera
		// and writes a 400 px photo there.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(taken.getPath()), 400);
		// An empty result intent stands for a camera app that gives back no URI, so the activity
		// has to fall back to the file it named.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// Larger than the 200 px target, the photo file goes on to the cropper
		assertEquals(taken, shadowOf(activity).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void threeLargePicturesOutliveARotation() throws Exception {
		// A 1200 px photo, larger than the cropper's output, so each pick goes through the
		// cropper.
		File large = photo(new File(sd, "DCIM/large.jpg"), 1200);
		int[] pictureIds = { R.id.imageView1, R.id.imageView2, R.id.imageView3 };
		for (int id : pictureIds) {
			photoSource(id, 1);
			pick(activity, large);
			// The cropper writes the picture at 0.625 of the 960 px short side
			Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
			Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// Plays the cropper by writing a photo of the requested outputX size to its output
			// file.
			photo(new File(output.getPath()), crop.getIntExtra("outputX", 0));
			// Null data: the activity has to read the cropped picture from the output file it
			// named.
			shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
		}
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// Writing the bundle into a Parcel measures it the way the system does when it passes the
		// state on.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		// Android refuses to hand on a saved state of 1 MB or more
		assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024);

		// A new activity built from the saved bundle stands for the rotation. Each of the three
		// pictures must come back at the cropped 600 px.
		MakeGiftAppActivity rotated = Robolectric.buildActivity(MakeGiftAppActivity.class).setup(state).get();
		for (int id : pictureIds) {
			assertEquals(600, shownWidth(rotated, id));
		}
	}

	@Test
	public void aPickWithNoFilePathIsNotTaken() throws Exception {
		RadioButton custom = (RadioButton) activity.findViewById(R.id.radioCustom);
		String label = custom.getText().toString();
		custom.performClick();
		// A documents app gives no _data column and so no file path. The unchanged label shows
		// that no tune was taken.
		pick(activity, DOCUMENTS, new File(sd, "Music/song.mp3"));
		assertEquals(label, custom.getText().toString());

		View background = activity.findViewById(R.id.bg_picture_customize);
		background.performClick();
		pick(activity, DOCUMENTS, new File(sd, "Pictures/sky.jpg"));
		// The custom background image stays hidden because the picked picture has no path.
		assertEquals(View.GONE, background.findViewById(R.id.BackgroundImage).getVisibility());
	}

	@Test
	public void aMissingTuneFileShowsTheError() throws Exception {
		activity.findViewById(R.id.radioCustom).performClick();
		// The file is never written, so making fails when it reads the tune.
		File gone = new File(sd, "gone.mp3");
		pick(activity, gone);
		next();
		next();
		next();
		TextView result = (TextView) waitForMaking().findViewById(R.id.textViewResult);
		assertFalse(succeeded());
		// The result text starts with "Error: " followed by the path of the missing file.
		assertTrue(result.getText().toString(), result.getText().toString().startsWith("Error: " + gone.getPath()));
	}
}
