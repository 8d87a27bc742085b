/*
 * Checks SettingActivity's stored settings. Its static getters create random package names on the
 * first read and keep them, and names typed in its preference dialogs are checked and trimmed
 * before they are stored. The first test uses the getters alone, without the screen. The second
 * drives each preference through its own dialog, as a user does.
 */
package com.gmail.heagoo.apkcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void firstReadStoresRandomNamesWithOneSuffix() {
		Context ctx = RuntimeEnvironment.getApplication();
		String pic = SettingActivity.getPicPackagePath(ctx);
		// The suffix is four lowercase letters, taken from the picture app's name.
		Matcher m = Pattern.compile("apkcreator\\.pic\\.([a-z]{4})").matcher(pic);
		assertTrue(pic, m.matches());
		String suffix = m.group(1);
		// The gift and wallpaper names share that one suffix.
		assertEquals("apkcreator.gift." + suffix, SettingActivity.getGiftPackagePath(ctx));
		assertEquals("apkcreator.wallpaper." + suffix, SettingActivity.getWallpaperPackagePath(ctx));
		// Stored: later reads give the same names
		assertEquals(pic, SettingActivity.getPicPackagePath(ctx));
		// With nothing stored, the signing key name is "testkey".
		assertEquals("testkey", SettingActivity.getSignKeyName(ctx));
	}

	// Types into the preference's own dialog and presses OK, as a user does
	private static void typeName(SettingActivity activity, String key, String text) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		EditTextPreference pref = (EditTextPreference) activity.findPreference(key);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Finds the preference's row in the list adapter and clicks it, which opens the
			// preference's dialog.
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The text goes into the dialog's own EditText before OK, as typing would.
		pref.getEditText().setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the looper so that whatever OK posted, such as a toast, has run before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void namesAreCheckedAndStoredTrimmed() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		String gift = SettingActivity.getGiftPackagePath(activity);

		typeName(activity, "picapk_package_name", "  my.pics  ");
		assertEquals("my.pics", SettingActivity.getPicPackagePath(activity));
		// The summary also shows the trimmed name.
		assertEquals("my.pics", activity.findPreference("picapk_package_name").getSummary().toString());

		typeName(activity, "wallpaperapk_package_name", " my.walls");
		assertEquals("my.walls", SettingActivity.getWallpaperPackagePath(activity));

		// Only blanks: after trimming the name is empty, and it is refused with a toast.
		typeName(activity, "giftapk_package_name", "   ");
		assertEquals("Package name cannot be empty.", ShadowToast.getTextOfLatestToast());
		assertEquals(gift, SettingActivity.getGiftPackagePath(activity));

		// This name is refused by the validity check.
		typeName(activity, "giftapk_package_name", "my.gift2");
		assertEquals("Invalid package name.", ShadowToast.getTextOfLatestToast());
		assertEquals(gift, SettingActivity.getGiftPackagePath(activity));
		// After a refusal both the stored name and the preference's text keep the old value.
		assertEquals(gift, ((EditTextPreference) activity.findPreference("giftapk_package_name")).getText());

		// The signing key list is kept off the screen
		assertEquals(null, activity.findPreference("sigCategory"));
	}
}
