/*
 * Tests the features that talk to a local StubServer: the feedback form posted by PostForm, and
 * the QR code that the tell-a-friend dialog loads into a LazyImageView. Each test starts the
 * server and marks external storage as mounted. Dialogs are opened the way a tap would open them.
 * The server replies arrive asynchronously, so await polls the main looper until the toast or
 * image appears. StubServer.lastForm holds the last form posted, for the checks.
 */
package jp.co.obnevel.tools.mediabutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.obnevel.commons.task.PostForm;
import jp.co.obnevel.commons.widget.LazyImageView;
import jp.co.obnevel.tools.mediabutton.activity.Preferences;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The server is started before each test, and some tests stop it to make the sends fail.
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper until done, or for ten seconds at the most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the ten-second limit. If done never becomes true, the loop just
        // ends and the caller's assertion fails instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the dialog of a Preferences row, as a tap on it does. */
    AlertDialog open(int key) {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference preference = screen.findPreference(app.getString(key));
        // The row's click listener is called directly, and getLatestDialog then returns the dialog
        // it showed.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void fillInFeedback(String message) {
        // The toasts are reset so the one checked afterwards belongs to this send.
        ShadowToast.reset();
        AlertDialog dialog = open(R.string.send_feedback_key);
        ((EditText) dialog.findViewById(R.id.msg_form)).setText(message);
        ((EditText) dialog.findViewById(R.id.mail_form)).setText("me@example.com");
        // The positive button submits the form.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    String sendFeedback(String message) throws InterruptedException {
        fillInFeedback(message);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackIsPostedToTheForm() throws Exception {
        StubServer.lastForm = null;
        assertEquals(app.getString(R.string.thanks), sendFeedback("Works well"));
        // Fields are posted as entry.N.single: the message, the mail address and the package name,
        // then entry.3 with 1 and later entries whose values are not fixed. lastForm doubles as
        // the failure message.
        assertTrue(StubServer.lastForm, StubServer.lastForm.startsWith("{entry.0.single=Works well, "
                + "entry.1.single=me@example.com, entry.2.single=jp.co.obnevel.tools.mediabutton, "
                + "entry.3.single=1, entry.4.single="));
        assertTrue(StubServer.lastForm.contains("entry.9.single="));
    }

    @Test
    public void feedbackErrors() throws Exception {
        StubServer.lastForm = null;
        // An empty message posts nothing and shows no toast, even after half a second of looper
        // time.
        fillInFeedback("");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(StubServer.lastForm);

        // A PostForm with no fields ends in the send_error toast.
        new PostForm(app, "key", List.<BasicNameValuePair>of()).execute();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.send_error), ShadowToast.getTextOfLatestToast());

        // When the server is down, a normal feedback send fails with the same toast.
        StubServer.stop();
        assertEquals(app.getString(R.string.send_error), sendFeedback("Works well"));
    }

    @Test
    public void tellAFriendShowsTheQrCodeAndSharesTheLink() throws Exception {
        AlertDialog dialog = open(R.string.tell_a_friend_key);
        assertEquals("Media Button", ((TextView) dialog.findViewById(R.id.app_label)).getText().toString());
        assertEquals(app.getPackageName(), ((TextView) dialog.findViewById(R.id.app_pkg)).getText().toString());
        LazyImageView qr = dialog.findViewById(R.id.qr);
        // The loading drawable shows until the 250x250 code arrives.
        assertEquals(R.drawable.loading, shadowOf(qr.getDrawable()).getCreatedFromResId());
        await(() -> shadowOf(qr.getDrawable()).getCreatedFromResId() != R.drawable.loading);
        Drawable code = qr.getDrawable();
        assertTrue(code.getIntrinsicWidth() == 250 && code.getIntrinsicHeight() == 250);

        // Tapping the code opens a VIEW intent whose referrer carries utm_medium=click. The share
        // below carries utm_medium=send, which keeps the two sources apart.
        qr.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getQueryParameter("referrer").contains("utm_medium=click"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ACTION_SEND activity is seen only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT)).getQueryParameter("referrer")
                .contains("utm_medium=send"));

        // The next open shows the cached file at once, with no server.
        StubServer.stop();
        LazyImageView again = open(R.string.tell_a_friend_key).findViewById(R.id.qr);
        // -1 means the drawable was not made from a resource. It is therefore the cached bitmap
        // and not the loading placeholder.
        assertEquals(-1, shadowOf(again.getDrawable()).getCreatedFromResId());
        assertEquals(250, again.getDrawable().getIntrinsicWidth());
    }
}
