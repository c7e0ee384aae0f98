package com.ixdalio.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Base of the app's native screens: alerts and messages that may be asked for from any thread.
 */
public class BaseActivity extends Activity {

	/**
	 * Posts to the main looper. NotifyInfoActivity uses it from its loader thread.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	public void showAlert(final String title, final String message) {
		showMessage(title, message, null);
	}

	/**
	 * An alert whose OK button finishes the activity.
	 */
	public void showAlertAndExit(final String message) {
		showMessage(null, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	/**
	 * A short toast.
	 */
	public void showMessage(final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A dialog whose OK button runs onOk (may be null).
	 */
	public void showMessage(final String title, final String message, final DialogInterface.OnClickListener onOk) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				new AlertDialog.Builder(BaseActivity.this)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(onOk == null)
					.setPositiveButton(android.R.string.ok, onOk)
					.show();
			}
		});
	}
}
