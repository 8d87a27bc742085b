package com.gmail.heagoo.apkcreator.folderutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the entries of one folder that pass the filter: folders first, then files, each sorted
 * by name, with ".." on top while the folder is below the root path.
 */
public class ResListAdapter extends BaseAdapter {

	public static class FileRecord {
		public String fileName;
		public boolean isDir;

		FileRecord(String fileName, boolean isDir) {
			this.fileName = fileName;
			this.isDir = isDir;
		}
	}

	private String rootPath;
	private FilenameFilter filter;
	private String curPath;
	private List<FileRecord> records = new ArrayList<FileRecord>();

	public ResListAdapter(Context ctx, String rootPath, FilenameFilter filter) {
		this(ctx, rootPath, rootPath, filter);
	}

	public ResListAdapter(Context ctx, String rootPath, String initPath, FilenameFilter filter) {
		this.rootPath = new File(rootPath).getPath();
		this.filter = filter;
		openDirectory(initPath);
	}

	/**
	 * Lists the folder at path. Returns false, and keeps the current list, when it is not a
	 * readable folder. Going up from a folder in "/" gives "", which is taken as "/".
	 */
	public boolean openDirectory(String path) {
		File dir = new File(path.isEmpty() ? "/" : path);
		String[] names = dir.isDirectory() ? dir.list(filter) : null;
		if (names == null) {
			return false;
		}
		Arrays.sort(names);

		List<FileRecord> dirs = new ArrayList<FileRecord>();
		List<FileRecord> files = new ArrayList<FileRecord>();
		String dirPath = dir.getPath();
		String rootPrefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
		if (!dirPath.equals(rootPath) && dirPath.startsWith(rootPrefix)) {
			dirs.add(new FileRecord("..", true));
		}
		for (String name : names) {
			boolean isDir = new File(dir, name).isDirectory();
			(isDir ? dirs : files).add(new FileRecord(name, isDir));
		}
		dirs.addAll(files);

		records = dirs;
		curPath = dirPath;
		notifyDataSetChanged();
		return true;
	}

	/**
	 * Copies the records, in list order, into out (when it is not null), and returns the path of
	 * the open folder.
	 */
	public String getData(List<FileRecord> out) {
		if (out != null) {
			out.addAll(records);
		}
		return curPath;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows take the theme of the window that shows the list, a dialog's or an activity's
			convertView = LayoutInflater.from(parent.getRootView().getContext()).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(records.get(position).fileName);
		return convertView;
	}
}
