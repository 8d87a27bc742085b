/*
 * Provides a file browser activity that starts in the folder passed in the "initFolder" intent
 * extra and lists only directories and ".apk" files through ResListAdapter. A tap on a directory
 * asks the adapter to open it, and the title follows curFolder only when that succeeds. A tap on
 * an APK starts an ACTION_VIEW intent with the package-archive MIME type to hand it to the
 * installer. getMimeTypeByName is a separate static helper that this activity's own code does not
 * call.
 */
package com.gmail.heagoo.apkcreator.folderutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.heagoo.apkcreator.R;
import com.gmail.heagoo.apkcreator.utils.ActivityUtil;
import com.gmail.heagoo.apkcreator.utils.SDCard;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileExploreActivity extends Activity implements AdapterView.OnItemClickListener {

	private TextView titleTv;
	private String curFolder;
	private ResListAdapter fileListAdapter;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		curFolder = ActivityUtil.getParam(getIntent(), "initFolder");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_filelist);
		init();
	}

	private void init() {
		titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(curFolder);

		ListView fileList = (ListView) findViewById(R.id.file_list);
		// The filter keeps every directory so the user can navigate, and shows a file only when
		// its name ends in ".apk". The test is case-sensitive, so "app.APK" is hidden.
		fileListAdapter = new ResListAdapter(this, SDCard.getRootDirectory(),
				curFolder, new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						File f = new File(dir, filename);
						return f.isDirectory() ? true : isApkFile(filename);
					}

				});
		fileList.setAdapter(fileListAdapter);
		fileList.setOnItemClickListener(this);
	}

	protected boolean isApkFile(String filename) {
		return filename.endsWith(".apk");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Get directory, and record index
		List<ResListAdapter.FileRecord> fileList = new ArrayList<ResListAdapter.FileRecord>();
		// getData fills the list with the records currently shown and returns the directory they
		// belong to. The click position indexes into that list.
		String oldDir = fileListAdapter.getData(fileList);

		// Get selected item
		ResListAdapter.FileRecord rec = fileList.get(position);
		if (rec == null) {
			return;
		}

		if (rec.isDir) {
			String targetPath;
			if (rec.fileName.equals("..")) { // go back
				// Going up drops the last path segment. For example, "/sdcard/apps" becomes
				// "/sdcard".
				int pos = oldDir.lastIndexOf('/');
				targetPath = oldDir.substring(0, pos);
			} else {
				targetPath = oldDir + "/" + rec.fileName;
			}
			boolean ret = fileListAdapter.openDirectory(targetPath);
			// curFolder and the title change only when the adapter opened the directory, so a
			// failed open leaves both on the old folder.
			if (ret) {
				// Set
				curFolder = targetPath;
				// Update title
				titleTv.setText(curFolder);
			}
		} else {
			// The extension is checked again because the list also holds directories and any ".."
			// entry.
			if (isApkFile(rec.fileName)) {
				String filePath = oldDir + "/" + rec.fileName;

				// Install application
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filePath)),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	}

	/**
	 * Get mimetype from the file name
	 */
	public static String getMimeTypeByName(Context context,
			String strFileName/* e.g., "my book.pdf" */) {
		String type = null;
		String extension = null;
		if (strFileName != null && strFileName.length() != 0) {

			// Takes the text after the last dot: "my book.pdf" gives "pdf" and "a.tar.gz" gives
			// "gz". A name with no dot, or a null or empty name, returns null.
			int dotPosition = strFileName.lastIndexOf(".");
			if (dotPosition >= 0) {
				extension = strFileName.substring(dotPosition + 1);
			}
			if (extension != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				type = mime.getMimeTypeFromExtension(extension);
			}
		}
		return type;
	}

}
