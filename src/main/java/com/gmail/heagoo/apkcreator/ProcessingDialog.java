package com.gmail.heagoo.apkcreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

/**
 * Non-cancelable progress dialog that runs process() off the UI thread, then afterProcess() on
 * the UI thread. When process() throws, its message is shown and afterProcess() is skipped.
 */
public class ProcessingDialog {

	public interface ProcessingInterface {
		void process() throws Exception;

		void afterProcess();
	}

	private Activity activity;
	private ProcessingInterface processor;
	private ProgressDialog dialog;

	public ProcessingDialog(Activity activity, ProcessingInterface processor) {
		this.activity = activity;
		this.processor = processor;
	}

	public void show() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage("Processing, please wait...");
		dialog.setCancelable(false);
		dialog.show();

		new Thread() {
			@Override
			public void run() {
				Exception error = null;
				try {
					processor.process();
				} catch (Exception e) {
					error = e;
				}
				final Exception failure = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (failure == null) {
							processor.afterProcess();
						} else {
							Toast.makeText(activity, failure.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
}
