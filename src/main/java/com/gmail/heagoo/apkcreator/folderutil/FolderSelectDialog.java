/*
 * Provides a folder picker dialog that lists only directories. It starts at
 * SDCard.getRootDirectory() and shows the current path in a label. Taps on directories navigate,
 * and the label changes only when the adapter actually opened the target. Confirm reports the
 * adapter's current directory through FolderSelectInterface.folderSeclected and then dismisses.
 * Close dismisses without reporting. Files are never listed, so a tap can only navigate.
 */
package com.gmail.heagoo.apkcreator.folderutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.heagoo.apkcreator.R;
import com.gmail.heagoo.apkcreator.utils.SDCard;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FolderSelectDialog extends Dialog implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private FolderSelectInterface folderSelectInf;
	private ResListAdapter fileListAdapter;
	private TextView curFolderTv;

	@SuppressLint("InflateParams")
	public FolderSelectDialog(Activity activity, String title,
			FolderSelectInterface folderSelectInf) {
		super(activity, R.style.Dialog_No_Border);
		this.folderSelectInf = folderSelectInf;

		View view = activity.getLayoutInflater().inflate(
				R.layout.dlg_folderselect, null, false);

		TextView titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setText(title);

		ListView fileList = (ListView) view.findViewById(R.id.file_list);
		String curDir = SDCard.getRootDirectory();
		// The filter accepts directories only, so every listed record is a folder or a navigation
		// entry.
		fileListAdapter = new ResListAdapter(activity,"/", curDir,
				new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						File f = new File(dir, filename);
						return f.isDirectory();
					}

				});
		fileList.setAdapter(fileListAdapter);
		fileList.setOnItemClickListener(this);

		Button closeBtn = (Button) view.findViewById(R.id.close);
		closeBtn.setOnClickListener(this);

		Button confirmBtn = (Button) view.findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);

		curFolderTv = (TextView) view.findViewById(R.id.tv_folder_path);
		// Shows the starting directory before any navigation, matching the directory given to the
		// adapter.
		setCurrentFolder(curDir);
		setContentView(view);
	}

	protected void close() {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Get directory, and record index
		List<ResListAdapter.FileRecord> fileList = new ArrayList<ResListAdapter.FileRecord>();
		String oldDir = fileListAdapter.getData(fileList);

		// Get selected item
		ResListAdapter.FileRecord rec = fileList.get(position);
		if (rec == null) {
			return;
		}

		if (rec.isDir) {
			String targetPath;
			if (rec.fileName.equals("..")) { // go back
				int pos = oldDir.lastIndexOf('/');
				// Parent path by cutting at the last '/'. For example, "/sdcard/Music" becomes
				// "/sdcard".
				targetPath = oldDir.substring(0, pos);
			} else {
				targetPath = oldDir + "/" + rec.fileName;
			}
			boolean ret = fileListAdapter.openDirectory(targetPath);
			// The label follows the adapter only on a successful open, so it keeps showing the
			// directory that confirm will report.
			if (ret) {
				setCurrentFolder(targetPath);
			}
		}
	}

	private void setCurrentFolder(String targetPath) {
		curFolderTv.setText(targetPath);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.close) {
			close();
		} else if (viewId == R.id.confirm) {
			// getData is called only for its returned current directory, so the reported folder is
			// whatever the adapter last opened, not the label text.
			String folderPath = fileListAdapter.getData(null);
			folderSelectInf.folderSeclected(folderPath);
			close();
		}
	}

}
