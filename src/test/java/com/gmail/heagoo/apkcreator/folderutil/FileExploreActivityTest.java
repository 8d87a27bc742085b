/*
 * Drives the file browser activity under Robolectric over a test storage tree. It checks which
 * entries the list shows and that item clicks move into and out of folders while the title follows
 * the current path. It also checks that the storage root offers no parent entry and that clicking
 * an APK starts a view intent for it.
 */
package com.gmail.heagoo.apkcreator.folderutil;

import static com.gmail.heagoo.apkcreator.TestSupport.listed;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.heagoo.apkcreator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExploreActivityTest {

	@Test
	public void browsesFoldersAndInstallsApks() throws Exception {
		// A mounted state lets the external storage directory take the folders created below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "ApkCreator");
		new File(folder, "sub").mkdirs();
		new File(folder, "sub/c.apk").createNewFile();
		new File(folder, "a.apk").createNewFile();
		new File(folder, "b.txt").createNewFile();

		// The initFolder extra sets the folder the activity opens on, and setup() takes the
		// activity through its lifecycle to resumed.
		Intent intent = new Intent().putExtra("initFolder", folder.getPath());
		FileExploreActivity activity = Robolectric.buildActivity(FileExploreActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.file_list);
		TextView title = (TextView) activity.findViewById(R.id.title);
		// b.txt is missing, so only folders and .apk files are listed: ".." comes first, then
		// folders before files, which is why sub precedes a.apk.
		assertEquals(List.of("..", "sub", "a.apk"), listed(list));

		// Position 1 is sub; after entering it the title shows the folder's full path.
		list.performItemClick(null, 1, 1);
		assertEquals(folder.getPath() + "/sub", title.getText().toString());
		assertEquals(List.of("..", "c.apk"), listed(list));
		list.performItemClick(null, 0, 0);
		assertEquals(folder.getPath(), title.getText().toString());

		// At the root of the storage there is no way further up
		list.performItemClick(null, 0, 0);
		assertEquals("ApkCreator", listed(list).get(0));

		// At the root, position 0 is ApkCreator, so this goes back into it. There, position 2 is
		// a.apk, as in the first listing.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(folder, "a.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
