/*
 * Drives the headset button path from the broadcast to the sent keys. hook() sends the ordered
 * media-button broadcast a phone would send, then feeds every service start it causes into one
 * KeyEventService and builds a new instance once the last one has stopped itself. press() turns a
 * pattern of clicks and long presses into such events, with timed gaps on the main looper.
 * keysSent from UsageTest then reads back what was sent. Looper time is part of each scenario,
 * because keys are sent only after the idle that follows a sequence.
 */
package jp.co.obnevel.tools.mediabutton;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_HEADSETHOOK;
import static jp.co.obnevel.tools.mediabutton.activity.UsageTest.keysSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import jp.co.obnevel.tools.mediabutton.activity.Preferences;
import jp.co.obnevel.tools.mediabutton.service.KeyEventService;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default shared preferences, where the tests set the enable, beep and speed
     * keys.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    KeyEventService service;

    /** The key codes of the media-button broadcasts that get past MediaButtonReceiver. */
    final List<Integer> passed = new ArrayList<>();

    /**
     * Robolectric gives back-to-back ordered broadcasts to one receiver with the wrong pending
     * result and then fails; a receiver ahead of all others passes on what it gets, one at a time.
     * Another one, behind MediaButtonReceiver, notes what it lets pass.
     */
    @Before
    public void listen() {
        for (int priority : new int[] {Integer.MAX_VALUE, 0}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
            filter.setPriority(priority);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Finishing the pending result passes the ordered broadcast on to the next
                    // receiver by priority.
                    PendingResult result = goAsync();
                    if (priority == 0) {
                        // 79 in the expectations below is KEYCODE_HEADSETHOOK.
                        passed.add(((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
                    }
                    if (result != null) {
                        result.finish();
                    }
                }
            }, filter);
        }
    }

    void idle(long millis) {
        // idleFor moves the looper clock forward, so messages the service posts with a delay run
        // in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends the ordered media-button broadcast of one key event, as the phone does, and runs the services it starts. */
    void hook(int action, int repeat, int key) {
        long now = SystemClock.uptimeMillis();
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(now, now, action, key, repeat)), null);
        // idle(0) delivers the broadcast. Robolectric only records service starts, so each
        // recorded start is replayed here by hand.
        idle(0);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // A service that stopped itself is replaced, as the system would create a new instance
            // for the next start.
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(KeyEventService.class).create().get();
            }
            // Every start is replayed with flags 0 and start id 1.
            service.onStartCommand(started, 0, 1);
        }
    }

    void hook(int action, int repeat) {
        hook(action, repeat, KEYCODE_HEADSETHOOK);
    }

    /** Presses the headset button, '.' a click and '-' a long press; returns the keys sent. */
    String press(String presses, long wait) {
        for (char press : presses.toCharArray()) {
            hook(ACTION_DOWN, 0);
            if (press == '-') {
                // A long press is a second down with repeat 1, half a second after the first,
                // which is the shape broadcastMediaButton treats as long.
                idle(500);
                hook(ACTION_DOWN, 1);
            }
            idle(50);
            hook(ACTION_UP, 0);
            // With 100 ms between them, presses still form one sequence, as "..", read as next,
            // shows. The final idle lets the sequence end.
            idle(100);
        }
        idle(wait);
        // Each event is reported as "action keycode command" and volume steps as "volume N".
        // Reading them drains them, so each call returns only new output.
        return keysSent(app);
    }

    String press(String presses) {
        return press(presses, 1000);
    }

    @Test
    public void pressesBecomeMediaKeysOrVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music starts at 3, so one raise gives 4 and two lowers give 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertEquals("0 85 0, 1 85 0", press("."));
        assertEquals("0 87 1, 1 87 1", press(".."));
        assertEquals("0 88 2, 1 88 2", press("..."));
        // Four clicks mean previous: key 88 goes down and up twice with command 3.
        assertEquals("0 88 3, 1 88 3, 0 88 3, 1 88 3", press("...."));
        assertEquals("", press("....."));
        // One click, then a long press, gives rewind, command 5. Its down comes at the long press
        // and its up after release, all within this one call.
        assertEquals("0 89 5, 1 89 5", press(".-"));

        // When the button is held, the fast-forward down is sent at once. Nothing follows while it
        // stays held, and the up comes only after release.
        hook(ACTION_DOWN, 0);
        hook(ACTION_DOWN, 1);
        assertEquals("0 90 4", keysSent(app));
        idle(1000);
        assertEquals("", keysSent(app));
        hook(ACTION_UP, 0);
        idle(1000);
        assertEquals("1 90 4", keysSent(app));

        // Two clicks, then a long press, raise the volume one step. This is reported through
        // VOLUME_ADJUST as "volume 6".
        assertEquals("volume 6", press("..-"));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("volume 7", press("...-"));
        assertEquals("volume 7", press("...-"));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void receiverTakesOnlyHeadsetHookWhenEnabledAndIdle() {
        // A key other than the headset hook passes untouched.
        hook(ACTION_DOWN, 0, KeyEvent.KEYCODE_MEDIA_NEXT);
        // An event marked EXTRA_CUSTOMIZED passes even though it is a headset hook. The recorded
        // code is the event's 79, not the 85 argument.
        KeyEventUtils.broadcastKeyEvent(85, 0, new KeyEvent(ACTION_DOWN, KEYCODE_HEADSETHOOK), app);
        idle(0);
        // With the app disabled, the headset hook passes and no service starts.
        prefs.edit().putBoolean(app.getString(R.string.enable_key), false).commit();
        hook(ACTION_DOWN, 0);
        prefs.edit().putBoolean(app.getString(R.string.enable_key), true).commit();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The headset hook also passes while a call is ringing or off hook.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        hook(ACTION_DOWN, 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        hook(ACTION_DOWN, 0);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, 79, 79, 79, 79), passed);
        assertNull(service);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Only when the app is enabled and the phone idle is the hook consumed: passed stays at 5
        // and a service now exists.
        hook(ACTION_DOWN, 0);
        assertEquals(5, passed.size());
        assertTrue(service != null);
    }

    @Test
    public void serviceIgnoresEventsOutOfOrder() {
        // A stray up, a repeat without a first down and a second down without an up all leave no
        // trace. Only one click results, and press("") waits for it.
        hook(ACTION_UP, 0);
        hook(ACTION_DOWN, 1);
        hook(ACTION_DOWN, 0);
        hook(ACTION_DOWN, 0);
        hook(ACTION_UP, 0);
        assertEquals("0 85 0, 1 85 0", press(""));
    }

    @Test
    public void serviceBeepsAtTheBeepVolume() {
        // The beep volume defaults to 0, so a long press plays no tone.
        press(".-");
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        prefs.edit().putInt(app.getString(R.string.beep_key), 50).commit();
        // At beep volume 50, ".-" plays one BEEP and then one PROMPT.
        press(".-");
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, ShadowToneGenerator.getPlayedTones().get(1).type());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    SeekBar seekBar(Preferences screen, int key) {
        return screen.findPreference(app.getString(key)).getView(null, screen.getListView())
                .findViewById(R.id.pref_seekbar);
    }

    @Test
    public void preferencesSteerTheService() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        assertTrue(screen.findPreference(app.getString(R.string.enable_key)) instanceof CheckBoxPreference);
        // Opening the screen writes the defaults: beep 0 and speed 300.
        assertEquals(0, prefs.getInt(app.getString(R.string.beep_key), -1));
        assertEquals(300, prefs.getInt(app.getString(R.string.speed_key), -1));

        // Moving the beep bar stores 40 and starts the service with VOLUME_CHANGED.
        seekBar(screen, R.string.beep_key).setProgress(40);
        assertEquals(40, prefs.getInt(app.getString(R.string.beep_key), -1));
        assertEquals(KeyEventService.VOLUME_CHANGED, shadowOf(app).peekNextStartedService().getAction());
        // The key-code-0 event only makes hook() replay the queued VOLUME_CHANGED start. 300 ms
        // later the service has stopped itself.
        hook(ACTION_UP, 0, 0);
        idle(300);
        assertTrue(shadowOf(service).isStoppedBySelf());
        press(".");
        // Now that the beep volume is above 0, a single click plays one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // Progress 900 is stored as 1000, so the speed bar's min is 100. Unlike the beep bar, it
        // starts no service.
        seekBar(screen, R.string.speed_key).setProgress(900);
        assertEquals(1000, prefs.getInt(app.getString(R.string.speed_key), -1));
        assertNull(shadowOf(app).getNextStartedService());
        // With speed 1000, nothing has been sent 800 ms after the click, and the keys arrive
        // during the following 2000 ms.
        assertEquals("", press(".", 800));
        idle(2000);
        assertEquals("0 85 0, 1 85 0", keysSent(app));
    }
}
