/*
 * Shows an alert that counts down five seconds and then runs a callback, unless the user cancels
 * first. Title and message are kept in fields, so they can be set before show builds the dialog or
 * are passed on to it afterwards. The timer is the shared state: the cancel button and the cancel
 * listener both stop and clear it, so onFinish runs only when the countdown is not interrupted.
 */
package com.ixdalio.mogoroad.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;

import com.ixdalio.mogoroad.R;

public class CountDownDialog implements DialogInterface {

  private Handler handler;
  private String message;
  private String title;

  private AlertDialog dialog;
  private Activity activity;

  /**
   * Non-null only while a countdown runs; it is cleared when the user cancels or when the count
   * ends.
   */
  private CountDownTimer mCountDownTimer;
  
  private Runnable onCancel;
  
  private Runnable onFinish;

  public CountDownDialog(Activity activity, Runnable onFinish) {
    
    this.activity = activity;
    this.onFinish = onFinish;

    handler = new Handler();
  }
  
  public void setTitle(String title) {
    this.title = title;
    if (dialog != null)
      dialog.setTitle(title);
  }
  
  public void setMessage(String message) {
    this.message = message;
    if (dialog != null)
      dialog.setMessage(message);
  }

  /**
   * A second call returns at once, so each instance builds and shows at most one dialog and starts
   * one timer.
   */
  public void show() {

    if (dialog != null)
      return;

    dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.icondial).setTitle(title).setMessage(message).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        if (mCountDownTimer != null)
          mCountDownTimer.cancel();
        mCountDownTimer = null;
      }
    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (mCountDownTimer != null)
          mCountDownTimer.cancel();
        mCountDownTimer = null;
      }
    }).create();
    // Five seconds with a tick each second; each tick is posted through the handler, which is tied
    // to the looper of the thread that built this object.
    mCountDownTimer = new CountDownTimer(5000, 1000) {

      public void onTick(final long millisUntilFinished) {
        // Integer division drops the remainder: with 3200 ms left, "$" becomes "3". The message
        // must be set before ticks run.
        handler.post(new Runnable() {
          public void run() {

            // "$" in the message is replaced by the remaining seconds
            String messageCurrent = message.replace("$", (millisUntilFinished / 1000) + "");
            dialog.setMessage(messageCurrent);

          }
        });
      }

      public void onFinish() {
        try {
          // Inside the anonymous timer this cancel() is the timer's own method, not this dialog's.
          cancel();
        } catch (Exception ex) {
          // error no worries
        }
        mCountDownTimer = null;
        onFinish.run();
      }
    }.start();
    dialog.show();

  }

  @Override
  public void cancel() {
    // AlertDialog.cancel fires the cancel listener, which stops the countdown.
    if (dialog != null)
      dialog.cancel();
    
  }

  /**
   * Dismissing does not fire the cancel listener, so a running countdown goes on and onFinish
   * still runs.
   */
  @Override
  public void dismiss() {
    if (dialog != null)
      dialog.dismiss();
    
  }

}
