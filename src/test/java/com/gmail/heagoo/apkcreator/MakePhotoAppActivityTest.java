/*
 * Checks MakePhotoAppActivity, which sorts pictures into groups and makes a picture app from them.
 * The tests pick single pictures from the gallery, take a whole folder through the folder dialog,
 * choose an icon, view and delete a picture, and make and inspect the apk. Each picture group is a
 * picture_list_layout inside content_layout. It holds its pictures plus two more views, the last
 * of which is the folder button, so the expected child counts are written as pictures + 2. pick
 * and receiveResult answer the request the activity started last, so a click that starts a request
 * must be answered before the next one.
 */
package com.gmail.heagoo.apkcreator;

import static com.gmail.heagoo.apkcreator.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakePhotoAppActivityTest {
	private MakePhotoAppActivity activity;
	private File sd;

	@Before
	public void setUp() {
		sd = mountStorage();
		activity = Robolectric.setupActivity(MakePhotoAppActivity.class);
	}

	/**
	 * Defaults to a 40 x 30 picture.
	 */
	private static File image(File dir, String name, Bitmap.CompressFormat format) throws Exception {
		return image(dir, name, format, 40, 30);
	}

	private static File image(File dir, String name, Bitmap.CompressFormat format, int width, int height)
			throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid colour, so the encoded file holds a real picture.
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
		return file;
	}

	// Taps the named row of the dialog's file list
	private static void tapRow(Dialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.file_list);
		// listed returns the names in adapter order, so the index found is also the position
		// passed to performItemClick. A missing name fails with that name in the message.
		int row = listed(list).indexOf(name);
		assertTrue(name + " is not listed", row >= 0);
		list.performItemClick(null, row, row);
	}

	// Takes the pictures of the named folder into the group, through the group's folder button
	private void addFolder(int index, String name) throws Exception {
		int before = group(index).getChildCount();
		// The folder button is the group's last child.
		group(index).getChildAt(before - 1).performClick();
		Dialog folderDialog = ShadowDialog.getLatestDialog();
		tapRow(folderDialog, name);
		folderDialog.findViewById(R.id.confirm).performClick();
		// Waits up to 100 rounds of 50 ms for the group to grow. If nothing is added it returns
		// quietly, and the caller's count assertion is what fails.
		for (int i = 0; i < 100 && group(index).getChildCount() == before; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private LinearLayout group(int index) {
		LinearLayout content = (LinearLayout) activity.findViewById(R.id.content_layout);
		// Each child of content_layout is one group. Its picture_list_layout holds the pictures
		// and the group's buttons.
		return (LinearLayout) content.getChildAt(index).findViewById(R.id.picture_list_layout);
	}

	@Test
	public void createMakesThePictureApp() throws Exception {
		File gallery = image(new File(sd, "DCIM"), "beach.jpg", Bitmap.CompressFormat.JPEG);
		File folder = new File(sd, "trip");
		for (String name : new String[] { "a.jpg", "b.jpeg", "c.jpg" }) {
			image(folder, name, Bitmap.CompressFormat.JPEG);
		}
		File icon = image(new File(sd, "icons"), "star.png", Bitmap.CompressFormat.PNG);
		// other.jpg sits beside star.png to show that the icon dialog leaves out files that are
		// not .png.
		image(new File(sd, "icons"), "other.jpg", Bitmap.CompressFormat.JPEG);

		((EditText) activity.findViewById(R.id.target_app_name)).setText("Holiday");
		// Group 1: one picture from the gallery
		group(0).getChildAt(0).performClick();
		pick(activity, gallery);
		// Group 2: the pictures of a folder
		activity.findViewById(R.id.buttonAddPicGroup).performClick();
		addFolder(1, "trip");
		// The three files a.jpg, b.jpeg and c.jpg all count, so both .jpg and .jpeg are taken.
		assertEquals("3 pictures are selected.", ShadowToast.getTextOfLatestToast());
		assertEquals(3 + 2, group(1).getChildCount());
		// Adding group 2 leaves the gallery picture of group 1 where it was.
		assertEquals(1 + 2, group(0).getChildCount());
		// The icon dialog lists folders and .png files only
		activity.findViewById(R.id.target_app_icon).performClick();
		Dialog iconDialog = ShadowDialog.getLatestDialog();
		tapRow(iconDialog, "icons");
		assertEquals(List.of("..", "star.png"), listed((ListView) iconDialog.findViewById(R.id.file_list)));
		tapRow(iconDialog, "star.png");

		activity.findViewById(R.id.buttonCreateApk).performClick();
		waitForMaking();
		assertTrue(succeeded());

		File apk = new File(sd, "ApkCreator/Pictures.apk");
		// The photo app keeps its label at offset 0x5a62 of resources.arsc, unlike the gift and
		// wallpaper apps.
		assertMade(apk, SettingActivity.getPicPackagePath(activity), 0x5a62, "Holiday");
		// The icon is copied into the apk byte for byte.
		assertArrayEquals(readAll(new FileInputStream(icon)), entry(apk, "res/drawable-hdpi/ic_launcher.png"));
		assertEquals("Columns=3\nHeight=120", new String(entry(apk, "assets/grid.txt"), "UTF-8"));
		String[] overall = new String(entry(apk, "assets/overall.txt"), "UTF-8").split("\n");
		// overall.txt lists the cover marker, bg.jpg and the "Group 1:" header. Then come group
		// 1's one picture at index 3, "Group 2:" at 4 and its three pictures at 5 to 7, for 3 + 1
		// + 1 + 3 = 8 lines.
		assertEquals(List.of("__XYZCOVER:", "bg.jpg", "Group 1:"), List.of(overall).subList(0, 3));
		assertEquals("Group 2:", overall[4]);
		assertEquals(8, overall.length);
		for (String picture : new String[] { overall[3], overall[5], overall[6], overall[7] }) {
			// Each picture named in overall.txt must be a non-empty asset.
			assertTrue(picture, entry(apk, "assets/" + picture).length > 0);
		}
		// Only the pro build marks the made app as pro
		assertNull(new ZipFile(apk).getEntry("assets/pro"));
	}

	@Test
	public void aPictureOfThumbnailSizeIsShown() throws Exception {
		// An eighth of the 320 px wide screen, so zooming leaves its size as it is
		image(new File(sd, "small"), "forty.jpg", Bitmap.CompressFormat.JPEG, 40, 40);
		// The folder path adds the picture through the same dialog as in the first test.
		addFolder(0, "small");
		assertEquals(1 + 2, group(0).getChildCount());

		View screen = activity.getWindow().getDecorView();
		// Drawing the whole window must go through with the small picture in place.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aPictureWithNoFilePathIsNotTaken() throws Exception {
		File shared = image(new File(sd, "Download"), "shared.jpg", Bitmap.CompressFormat.JPEG);
		group(0).getChildAt(0).performClick();
		// A documents app answer has no file path, so the group keeps only its two other views.
		pick(activity, DOCUMENTS, shared);
		assertEquals(0 + 2, group(0).getChildCount());

		ImageView cover = (ImageView) activity.findViewById(R.id.iv_cover_image);
		Drawable before = cover.getDrawable();
		cover.performClick();
		pick(activity, DOCUMENTS, shared);
		// assertSame shows that the cover's drawable is not replaced at all.
		assertSame(before, cover.getDrawable());
	}

	@Test
	public void aViewedPictureCanBeDeleted() throws Exception {
		File first = image(new File(sd, "DCIM"), "one.jpg", Bitmap.CompressFormat.JPEG);
		File second = image(new File(sd, "DCIM"), "two.jpg", Bitmap.CompressFormat.JPEG);
		group(0).getChildAt(0).performClick();
		pick(activity, first);
		group(0).getChildAt(1).performClick();
		// With one picture in, the next pick is started from the child after it.
		pick(activity, second);

		group(0).getChildAt(0).performClick();
		Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
		// Tapping a shown picture opens ImageViewActivity with that picture's path.
		assertEquals(first.getPath(), view.getStringExtra("imageFilePath"));
		// Result 100 is the viewer's delete answer and removes the picture from the group.
		shadowOf(activity).receiveResult(view, 100, null);
		assertEquals(1 + 2, group(0).getChildCount());

		// The picture left is the second one, now first
		group(0).getChildAt(0).performClick();
		view = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(second.getPath(), view.getStringExtra("imageFilePath"));
	}
}
