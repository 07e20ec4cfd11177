/*
 * Collects a bug report through a native Android alert dialog and hands the outcome to a caller
 * that polls for it. show clears the shared result, then posts a task to the main looper that
 * builds a label, a multi-line report field and an email field inside a themed dialog. Send,
 * Cancel and a back-press cancel each store one string through done, and take returns that string
 * once and resets it, so a caller sees null until the user acts.
 */
package me.obbemex.asymptote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Native dialog report form */
public final class BugForm {
  private BugForm()
  {
  }

  /**
   * Holds null while no answer is pending or after take has consumed it; it is written on the UI
   * thread and read from whatever thread calls take.
   */
  private static volatile String answer;

  /** take result and clear it **/
  public static synchronized String take()
  {
    // Shares the class lock with done, so the read and the reset happen as one step and an answer
    // can't land between them and be wiped.
    String r = answer;

    answer = null;

    return r;
  }

  /* result: action, report text and email, separated by U+001F */
  private static synchronized void done(boolean positive, final EditText text,
                           final EditText email)
  {
    answer = (positive ? "send" : "cancel") + "\u001F"
              + text.getText() + "\u001F" + email.getText();
  }

  /** show form **/
  public static void show(final Activity activity, final String title,
                          final String label, final String hint,
                          final String email_hint, final String email,
                          final String send, final String cancel)
  {
    // Cleared before the post, so a leftover answer from an earlier form isn't returned while this
    // one is still being built.
    answer = null;

    // Views must be made on the UI thread, so the work is posted there, and show returns before
    // the dialog appears.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {

        ContextThemeWrapper themed =
          new ContextThemeWrapper(activity,
            android.R.style.Theme_DeviceDefault_Dialog_Alert);

        // Gives the pixel size of one dp, so at density 2.0 pad becomes 40 pixels.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                          1f, activity.getResources().getDisplayMetrics());

        int pad = Math.round(20 * density);

        /* error text field */

        LinearLayout linear = new LinearLayout(themed);

        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setPadding(pad, Math.round(8 * density), pad, 0);

        TextView text_label = new TextView(themed);
        text_label.setText(label);
        text_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        linear.addView(text_label);

        /* minimum 3 lines, up to 8 (before scrolling) */

        final EditText text = new EditText(themed);
        text.setHint(hint);
        text.setInputType(InputType.TYPE_CLASS_TEXT
                          | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                          | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                          | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        text.setMinLines(3);
        text.setMaxLines(8);
        text.setGravity(Gravity.TOP | Gravity.START);

        linear.addView(text, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        /* email field */

        final EditText email_box = new EditText(themed);
        email_box.setHint(email_hint);
        // Pre-fills the email passed in; the user can still edit it before sending.
        email_box.setText(email);
        email_box.setSingleLine(true);
        email_box.setInputType(InputType.TYPE_CLASS_TEXT
                               | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email_box.setAutofillHints("emailAddress");
        email_box.setImportantForAutofill(
          View.IMPORTANT_FOR_AUTOFILL_YES);

        linear.addView(email_box, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new AlertDialog.Builder(activity,
                              android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(title)
          .setView(linear)
          .setPositiveButton(send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
              done(true, text, email_box);
            }
          })
          .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
              done(false, text, email_box);
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
              done(false, text, email_box);
            }
          }).create();

        // Outside taps are ignored, so only the two buttons or the back key close the form, and
        // each of those paths records an answer.
        dialog.setCanceledOnTouchOutside(false);

        // Opens the keyboard with the dialog and resizes the window so the fields stay visible
        // above it.
        dialog.getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();
        // Runs after show, so the keyboard starts on the report field rather than the email field.
        text.requestFocus();
      }
    });
  }
}
