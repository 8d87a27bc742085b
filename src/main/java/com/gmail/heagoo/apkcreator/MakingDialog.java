/*
 * Modal progress dialog for a MakingThread. show() queues a first check, and the handler then
 * polls the thread every 100 ms until it reports finished. At that point it calls showInterstitial
 * through reflection on the optional ad object, swaps the progress layout for the result layout,
 * and shows either the error text or a success toast. The Close button finishes the owning
 * activity only when the thread finished successfully.
 */
package com.gmail.heagoo.apkcreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.heagoo.common.RefInvoke;

public class MakingDialog implements DialogInterface.OnClickListener {
	private Activity ctx;
	
	private MakingThread thread;

	AlertDialog.Builder builder;

	private LinearLayout makingLayout, resultLayout;
	
	private TextView resultText;
	
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so the view updates below
	 * run on the thread that builds this dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0: {
				if (thread.isFinished()) {
					
					// Only when an ad object was supplied; the method is looked up by class and
					// name at run time and called with no arguments.
					if (adManager != null) {
						RefInvoke.invokeMethod(
								"com.gmail.heagoo.apkcreator.free.InterestAdManager",
								"showInterstitial", adManager, null, null);						
					}
					
					makingLayout.setVisibility(View.INVISIBLE);
					resultLayout.setVisibility(View.VISIBLE);
					// On failure the error stays visible in the result layout; on success only a
					// short toast appears.
					if (!thread.isSucceed()) {
						resultText.setText("Error: " + thread.getErrorMessage());
					} else {
						Toast.makeText(ctx, "Succeed!", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Poll again until the making thread finishes
					Message m = new Message();
					m.what = 0;
					// Re-queues itself every 100 ms for as long as the thread is unfinished, even
					// after the dialog is dismissed.
					handler.sendMessageDelayed(m, 100);
				}
			} break;
			}
		}
	};
	
	/**
	 * Typed as Object and used only through the reflective call, so this class needs no
	 * compile-time ad type.
	 */
	private Object adManager;
	
	public MakingDialog(Activity activity, MakingThread makingThread, Object inadManager) {
		ctx = activity;
		thread = makingThread;
		adManager = inadManager;
		
		builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.app_name);
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dlg_making, null);
		makingLayout = (LinearLayout)view.findViewById(R.id.makingLayout);
		resultLayout = (LinearLayout)view.findViewById(R.id.resultLayout);
		resultText = (TextView)view.findViewById(R.id.textViewResult);
		// Hidden until the polling sees the thread finish.
		resultLayout.setVisibility(View.INVISIBLE);
		
		builder.setView(view);
		// Not cancelable, so only the Close button dismisses it.
		builder.setCancelable(false);
		builder.setNegativeButton("Close", this);		
	}

	/**
	 * The button dismisses the dialog in every case, but the activity closes only after a
	 * successful build; during a build or after a failure the user stays on the activity.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Close the main activity
		if (thread.isFinished() && thread.isSucceed()) {
			ctx.finish();
		}
	}
	
	public void show() {
		// The first poll is queued before the dialog appears.
		handler.sendEmptyMessage(0);
		builder.show();
	}
}
