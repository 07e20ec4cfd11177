package me.obbemex.asymptote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BugFormTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own started Activity for its
   * dialogs.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** Shows the form from a worker thread and runs the main looper until it is open. */
  private AlertDialog show(String email) throws InterruptedException {
    Thread worker = new Thread(() -> BugForm.show(activity, "Bug", "What happened?",
        "Steps", "Your email", email, "Send", "Cancel"));
    worker.start();
    // Joining first makes sure show has posted its work before idle runs. Otherwise idle could
    // find nothing, and getLatestDialog could return null or an older dialog.
    worker.join();
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  private static LinearLayout form(AlertDialog dialog) {
    // The child indexes used below assume this order: 0 is the prompt, 1 is the report and 2 is
    // the email.
    return (LinearLayout) shadowOf(dialog).getView();
  }

  private static void fill(AlertDialog dialog, String report, String email) {
    ((EditText) form(dialog).getChildAt(1)).setText(report);
    ((EditText) form(dialog).getChildAt(2)).setText(email);
  }

  private static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    // Idling lets the work posted by the click run before any take.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void showOpensTheFormOnTheMainThread() throws Exception {
    AlertDialog dialog = show("me@example.org");
    assertTrue(dialog.isShowing());
    assertEquals("Bug", shadowOf(dialog).getTitle().toString());
    LinearLayout form = form(dialog);
    assertEquals("What happened?", ((TextView) form.getChildAt(0)).getText().toString());
    EditText report = (EditText) form.getChildAt(1);
    assertEquals("Steps", report.getHint().toString());
    assertEquals(3, report.getMinLines());
    assertEquals(8, report.getMaxLines());
    assertTrue(report.isFocused());
    EditText email = (EditText) form.getChildAt(2);
    assertEquals("Your email", email.getHint().toString());
    assertEquals("me@example.org", email.getText().toString());
    assertEquals("Send", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
  }

  @Test
  public void sendReturnsTheReportAndEmailOnce() throws Exception {
    AlertDialog dialog = show("me@example.org");
    fill(dialog, "It crashed.\nTwice.", "you@example.org");
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    // The newline inside the report stays in the result unchanged.
    assertEquals("send\u001FIt crashed.\nTwice.\u001Fyou@example.org", BugForm.take());
    assertNull(BugForm.take());
  }

  @Test
  public void cancelAndBackReturnCancelWithTheFields() throws Exception {
    AlertDialog dialog = show("");
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    // An empty email and an untouched report give two empty fields, so the string ends with two
    // separators.
    assertEquals("cancel\u001F\u001F", BugForm.take());

    dialog = show("me@example.org");
    fill(dialog, "Lost", "me@example.org");
    // The back key also counts as cancel and still returns whatever the fields hold.
    dialog.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertEquals("cancel\u001FLost\u001Fme@example.org", BugForm.take());
  }

  @Test
  public void takeIsNullWhileOpenAndShowClearsAnOldResult() throws Exception {
    AlertDialog dialog = show("me@example.org");
    // take is null while the form is still open.
    assertNull(BugForm.take());
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    // Opening a new form discards the earlier send result before anyone takes it.
    show("me@example.org");
    assertNull(BugForm.take());
  }
}
