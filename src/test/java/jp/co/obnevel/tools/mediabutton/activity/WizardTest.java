/*
 * Tests the Wizard screen with Robolectric. The test1 row follows the sticky headset-plug
 * broadcast, the test2 row becomes enabled once a media-button broadcast arrives, and two buttons
 * start the Usage tutorial and the app's details page in Settings. Receivers deliver on the main
 * looper, so each check idles it before reading the views.
 */
package jp.co.obnevel.tools.mediabutton.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.obnevel.tools.mediabutton.R;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void headsetPlugShowsInTest1() {
        // The sticky broadcast is sent before the activity is built, so a receiver registered
        // during create gets the current state, plugged, at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Wizard wizard = Robolectric.buildActivity(Wizard.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView test1 = wizard.findViewById(R.id.test1_result);
        assertEquals(app.getString(R.string.test1_result_enable), test1.getText().toString());
        assertTrue(test1.isEnabled());

        // A newer sticky broadcast with state 0 reaches the receiver that is already registered,
        // and the row turns disabled.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.test1_result_disable), test1.getText().toString());
        assertTrue(!test1.isEnabled());
    }

    @Test
    public void mediaButtonPassesTest2() {
        Wizard wizard = Robolectric.buildActivity(Wizard.class).setup().get();
        TextView test2 = wizard.findViewById(R.id.test2_result);
        // The row starts disabled until a media-button event arrives.
        assertTrue(!test2.isEnabled());
        long now = SystemClock.uptimeMillis();
        // The broadcast is ordered, and its null permission lets any receiver get it. It carries a
        // single HEADSETHOOK down event.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0)), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.test2_result_enable), test2.getText().toString());
        assertTrue(test2.isEnabled());
    }

    @Test
    public void buttonsOpenTutorialAndAppDetails() {
        Wizard wizard = Robolectric.buildActivity(Wizard.class).setup().get();
        wizard.findViewById(R.id.success_btn).performClick();
        Intent usage = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Usage.class.getName(), usage.getComponent().getClassName());
        assertEquals(Usage.ACTION_TUTORIAL, usage.getAction());

        wizard.findViewById(R.id.uninstall_btn).performClick();
        Intent details = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The package URI uses the app's own package, so the details page is this app's.
        assertEquals(Uri.parse("package:jp.co.obnevel.tools.mediabutton"), details.getData());
    }
}
