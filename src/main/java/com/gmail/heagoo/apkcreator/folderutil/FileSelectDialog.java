/*
 * Provides a file picker dialog that lists directories plus the files the caller's
 * FileSelectInterface accepts. The accept test is delegated to isTargetFile on that interface. A
 * tap on a directory opens it in the adapter. A tap on an accepted file reports its full path
 * through fileSeclected and then dismisses the dialog. The close button dismisses it without
 * reporting anything.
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

public class FileSelectDialog extends Dialog implements AdapterView.OnItemClickListener {

    private FileSelectInterface fileSelectInf;
    private ResListAdapter fileListAdapter;

    @SuppressLint("InflateParams")
    public FileSelectDialog(Activity activity, String title, FileSelectInterface fileSelectInf) {
        super(activity, R.style.Dialog_No_Border);
        this.fileSelectInf = fileSelectInf;

        View view = activity.getLayoutInflater().inflate(R.layout.dlg_fileselect, null, false);

        TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(title);

        ListView fileList = (ListView) view.findViewById(R.id.file_list);
        // Directories always pass so the user can move around. Other files are shown only when the
        // caller's isTargetFile accepts the name.
        fileListAdapter = new ResListAdapter(activity, SDCard.getRootDirectory(), new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                File f = new File(dir, filename);
                return f.isDirectory() ? true : isTargetFile(filename);
            }

        });
        fileList.setAdapter(fileListAdapter);
        fileList.setOnItemClickListener(this);

        Button closeBtn = (Button) view.findViewById(R.id.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }

        });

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
        // getData fills the records as currently listed and returns their directory. The click
        // position is an index into this list.
        String oldDir = fileListAdapter.getData(fileList);

        // Get selected item
        ResListAdapter.FileRecord rec = fileList.get(position);
        if (rec == null) {
            return;
        }

        if (rec.isDir) {
            String targetPath;
            if (rec.fileName.equals("..")) { // go back
                // ".." maps to the parent by cutting at the last '/'. For example, "/sdcard/docs"
                // becomes "/sdcard".
                int pos = oldDir.lastIndexOf('/');
                targetPath = oldDir.substring(0, pos);
            } else {
                targetPath = oldDir + "/" + rec.fileName;
            }
            // The result of openDirectory is not used, because this dialog shows no path label
            // that would need updating.
            fileListAdapter.openDirectory(targetPath);
        } else {
            // Re-checks the name so a tap on a file the caller does not accept does nothing.
            if (isTargetFile(rec.fileName)) {
                String selectedPath = oldDir + "/" + rec.fileName;
                // The path is built from the adapter's current directory, for example
                // "/sdcard/docs" plus "a.txt" gives "/sdcard/docs/a.txt". The dialog closes only
                // after the callback returns.
                fileSelectInf.fileSeclected(selectedPath);
                close();
            }
        }
    }

    private boolean isTargetFile(String fileName) {
        return fileSelectInf.isTargetFile(fileName);
    }

}
