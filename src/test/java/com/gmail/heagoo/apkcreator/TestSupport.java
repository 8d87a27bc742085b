package com.gmail.heagoo.apkcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListView;

import com.android.apksig.ApkVerifier;
import com.gmail.heagoo.apkcreator.folderutil.ResListAdapter;
import com.gmail.heagoo.apkcreator.utils.IOUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * What the screen tests share: storage with a gallery that hands out its files, file lists,
 * waiting for MakingDialog, and reading the made apk.
 */
public class TestSupport {
	static final String GALLERY = "test.gallery";
	static final String DOCUMENTS = "test.documents";

	/** The picker app: content://test.gallery/PATH gives the file PATH and its _data column. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
			cursor.addRow(new Object[] { 1, uri.getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A documents app: its rows have no _data column, and their second column is the type. */
	public static class Documents extends Gallery {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "document_id", "mime_type", "_display_name" });
			cursor.addRow(new Object[] { uri.getPath(), getType(uri), uri.getLastPathSegment() });
			return cursor;
		}
	}

	/** Mounts external storage, installs the gallery and the documents app, and returns the storage folder. */
	static File mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Gallery.class, GALLERY);
		Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
		return Environment.getExternalStorageDirectory();
	}

	/** The names that a file list shows, in order. */
	public static List<String> listed(ListView list) {
		List<ResListAdapter.FileRecord> rows = new ArrayList<ResListAdapter.FileRecord>();
		((ResListAdapter) list.getAdapter()).getData(rows);
		List<String> names = new ArrayList<String>();
		for (ResListAdapter.FileRecord row : rows) {
			names.add(row.fileName);
		}
		return names;
	}

	/** The picker's answer to the activity's last request. */
	static void pick(Activity activity, File file) {
		pick(activity, GALLERY, file);
	}

	/** The answer of the picker app that serves the authority. */
	static void pick(Activity activity, String authority, File file) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(Intent.ACTION_GET_CONTENT.equals(request.getAction()));
		Intent result = new Intent().setData(Uri.parse("content://" + authority + file.getPath()));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}

	/** Lets the UI thread run until MakingDialog shows its result, and returns the dialog. */
	static AlertDialog waitForMaking() throws InterruptedException {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View result = dialog.findViewById(R.id.resultLayout);
		for (int i = 0; i < 600 && result.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return dialog;
	}

	static boolean succeeded() {
		return "Succeed!".equals(ShadowToast.getTextOfLatestToast());
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(in, out);
		in.close();
		return out.toByteArray();
	}

	static byte[] entry(File apk, String name) throws Exception {
		try (ZipFile zip = new ZipFile(apk)) {
			return readAll(zip.getInputStream(zip.getEntry(name)));
		}
	}

	/**
	 * The made apk is signed (v1 and v2), has the package name from the settings, and holds the
	 * label in its resources.arsc at the maker's offset.
	 */
	static void assertMade(File apk, String packageName, int labelOffset, String label) throws Exception {
		ApkVerifier.Result result = new ApkVerifier.Builder(apk).build().verify();
		assertTrue(result.getErrors().toString(), result.isVerified());
		assertTrue(result.isVerifiedUsingV1Scheme() && result.isVerifiedUsingV2Scheme());
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		assertEquals(packageName, pm.getPackageArchiveInfo(apk.getPath(), 0).packageName);
		String field = new String(entry(apk, "resources.arsc"), labelOffset, 64, "UTF-8");
		assertEquals(label, field.replace("\0", ""));
	}
}
