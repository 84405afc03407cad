/*
 * Tests the Usage screen and the launch path with Robolectric. Each test other than the launcher
 * one stores the welcome flag, builds Usage with a chosen intent action, and then drives clicks,
 * broadcasts or menu items. It reads the results from the application's recorded broadcasts, the
 * AudioManager, the main looper and the queue of started activities. keysSent drains the recorded
 * broadcasts on every call, so each assertion sees only what the action just before it sent.
 */
package jp.co.obnevel.tools.mediabutton.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.obnevel.tools.mediabutton.KeyEventUtils;
import jp.co.obnevel.tools.mediabutton.R;
import jp.co.obnevel.tools.mediabutton.Start;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {

    final Application app = RuntimeEnvironment.getApplication();

    void welcomed() {
        // commit() writes synchronously, so the flag is stored before the activity below is built
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Wizard.WELCOME, false).commit();
    }

    Usage usage(String action) {
        welcomed();
        // setup() runs the activity through create, start, resume and visible, so the grid's views
        // exist for findViewById. A null action gives the plain grid, and Usage.ACTION_TUTORIAL
        // gives the tutorial overlay.
        return Robolectric.buildActivity(Usage.class, new Intent(app, Usage.class).setAction(action)).setup().get();
    }

    /**
     * The customized media-button and volume broadcasts sent since the last call, as "action key
     * command" and "volume command".
     */
    public static String keysSent(Application app) {
        List<String> keys = new ArrayList<>();
        // Every broadcast the application sent since the last clear is listed here, in the order
        // it was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Volume broadcasts report only their command. Media-button broadcasts count only when
            // EXTRA_CUSTOMIZED is true, so other broadcasts are skipped. For example, a press of
            // key 85 for command 0 gives "0 85 0, 1 85 0", because ACTION_DOWN is 0 and ACTION_UP
            // is 1.
            if (KeyEventUtils.VOLUME_ADJUST.equals(intent.getAction())) {
                // A missing command shows as -1.
                keys.add("volume " + intent.getIntExtra(KeyEventUtils.EXTRA_COMMAND, -1));
            } else if (event != null && intent.getBooleanExtra(KeyEventUtils.EXTRA_CUSTOMIZED, false)) {
                keys.add(event.getAction() + " " + event.getKeyCode() + " "
                        + intent.getIntExtra(KeyEventUtils.EXTRA_COMMAND, -1));
            }
        }
        // Clearing the list means the next call reports only newer broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return String.join(", ", keys);
    }

    @Test
    public void launcherShowsWizardOnceThenTheGrid() throws Exception {
        // No welcome flag is stored here, so the first launch must stop at the wizard and its
        // welcome dialog.
        ActivityController<? extends Activity> first = Start.launch();
        assertEquals(Wizard.class, first.get().getClass());
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals(app.getString(R.string.welcome_wizard), shadowOf(welcome).getMessage());
        // The second launch must reach Usage although this test sets no preference, so running the
        // wizard once is what lets later launches skip it.
        first.pause().stop().destroy();

        Activity grid = Start.launch().get();
        assertEquals(Usage.class, grid.getClass());
        // Grid cells use their command index, 0 to 7, as view IDs, and RESOURCES[command][1] holds
        // the label of the cell's operation.
        for (int command = 0; command < 8; ++command) {
            TextView label = grid.findViewById(command).findViewById(R.id.usage_row_operation);
            assertEquals(app.getString(Usage.RESOURCES[command][1]), label.getText().toString());
        }
    }

    @Test
    public void cellsSendTheirKeysOrChangeTheVolume() {
        Usage usage = usage(null);
        // Commands 0 to 2 send one down/up pair each, for keys 85, 87 and 88. Command 3 sends two
        // pairs of key 88.
        String[] expected = {"0 85 0, 1 85 0", "0 87 1, 1 87 1", "0 88 2, 1 88 2",
            "0 88 3, 1 88 3, 0 88 3, 1 88 3"};
        for (int command = 0; command < 4; ++command) {
            usage.findViewById(command).performClick();
            assertEquals(expected[command], keysSent(app));
        }
        // Commands 4 and 5 split a press in two: a long click sends only the down event, and a
        // later click sends only the up event. The key code comes from RESOURCES[command][3].
        for (int command = 4; command < 6; ++command) {
            View cell = usage.findViewById(command);
            int key = Usage.RESOURCES[command][3];
            cell.performLongClick();
            assertEquals("0 " + key + " " + command, keysSent(app));
            cell.performClick();
            assertEquals("1 " + key + " " + command, keysSent(app));
        }
        AudioManager audio = (AudioManager) usage.getSystemService(Application.AUDIO_SERVICE);
        // Starting from 3, one click of cell 6 raises the volume to 4, and two clicks of cell 7
        // lower it to 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        usage.findViewById(6).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        usage.findViewById(7).performClick();
        usage.findViewById(7).performClick();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume cells change the AudioManager directly and broadcast nothing, not even a
        // VOLUME_ADJUST, which keysSent would report.
        assertEquals("", keysSent(app));
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers queued on the main looper, so their effects show before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The key code is always 85. Only the action, the customized flag and the command vary.
     */
    Intent key(int action, boolean customized, int command) {
        long now = SystemClock.uptimeMillis();
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, 85, 0))
                .putExtra(KeyEventUtils.EXTRA_CUSTOMIZED, customized)
                .putExtra(KeyEventUtils.EXTRA_COMMAND, command);
    }

    @Test
    public void matchingCellBlinksInBothOrientations() {
        for (String qualifiers : new String[] {"port", "land"}) {
            // The qualifiers are set before the build, so each pass inflates that orientation's
            // layout.
            RuntimeEnvironment.setQualifiers(qualifiers);
            Usage usage = usage(null);
            List<Integer> blinked = new ArrayList<>();
            // The listener records every cell whose current animation is the one that just
            // started, which tells which cell blinked.
            usage.animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    for (View cell : usage.items) {
                        if (cell.getAnimation() == animation) {
                            blinked.add(cell.getId());
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Only the customized ACTION_UP with command 5 and the volume broadcast with command 7
            // blink. The customized down and the uncustomized up blink nothing, which gives [5,
            // 7].
            send(key(KeyEvent.ACTION_DOWN, true, 1));
            send(key(KeyEvent.ACTION_UP, false, 1));
            send(key(KeyEvent.ACTION_UP, true, 5));
            send(new Intent(KeyEventUtils.VOLUME_ADJUST).putExtra(KeyEventUtils.EXTRA_COMMAND, 7));
            assertEquals(List.of(5, 7), blinked);
        }
    }

    @Test
    public void tutorialPagesAndSlidesAway() {
        // With this action the overlay opens on page 0, and each tap on next moves one page
        // through TUTORIAL_MSG.
        Usage usage = usage(Usage.ACTION_TUTORIAL);
        TextView msg = usage.findViewById(R.id.tutorial_msg);
        View next = usage.findViewById(R.id.tutorial_next);
        View back = usage.findViewById(R.id.tutorial_back);
        for (int page = 1; page < 4; ++page) {
            next.performClick();
            assertEquals(app.getString(Usage.TUTORIAL_MSG[page]), msg.getText().toString());
        }
        // Going back from the fourth page shows R.string.tutorial_3, the text of the third page.
        back.performClick();
        assertEquals(app.getString(R.string.tutorial_3), msg.getText().toString());
        // The first tap returns to the last page, and the second goes past it and starts the
        // slide-away. Idling for a second lets the overlay end up GONE while the activity keeps
        // running.
        next.performClick();
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, usage.tutorial.getVisibility());
        assertTrue(!usage.isFinishing());

        // On the first page, back finishes the activity instead of turning a page.
        usage = usage(Usage.ACTION_TUTORIAL);
        usage.findViewById(R.id.tutorial_back).performClick();
        assertTrue(usage.isFinishing());
    }

    @Test
    public void menuOpensPreferencesAndWizard() {
        Usage usage = usage(null);
        // clickMenuItem returns true when the activity handles the item. getNextStartedActivity
        // takes the intent off the queue, so the second check sees only the wizard.
        assertTrue(shadowOf(usage).clickMenuItem(R.id.menu_preference));
        assertEquals(Preferences.class.getName(),
                shadowOf(usage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(usage).clickMenuItem(R.id.menu_test));
        assertEquals(Wizard.class.getName(),
                shadowOf(usage).getNextStartedActivity().getComponent().getClassName());
    }
}
