package jp.co.obnevel.tools.mediabutton;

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

import jp.co.obnevel.commons.preference.SeekBarPreference;
import jp.co.obnevel.tools.mediabutton.activity.Preferences;
import jp.co.obnevel.tools.mediabutton.service.KeyEventService;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    KeyEventService service;

    /**
     * Robolectric gives back-to-back ordered broadcasts to one receiver with the wrong pending
     * result and then fails; a receiver ahead of all others passes on what it gets, one at a time.
     */
    @Before
    public void passOrderedBroadcastsOneByOne() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(Integer.MAX_VALUE);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PendingResult result = goAsync();
                if (result != null) {
                    result.finish();
                }
            }
        }, filter);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the services started so far, as the system would. */
    void runServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(KeyEventService.class).create().get();
            }
            service.onStartCommand(started, 0, 1);
        }
    }

    /** Sends the headset's ordered media-button broadcast, as the phone does. */
    void hook(int action, int repeat, int key) {
        long now = SystemClock.uptimeMillis();
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(now, now, action, key, repeat)), null);
        idle(0);
        runServices();
    }

    /** Presses the headset button: '.' a click, '-' a long press. */
    void press(String presses) {
        for (char press : presses.toCharArray()) {
            hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_HEADSETHOOK);
            if (press == '-') {
                idle(500);
                hook(KeyEvent.ACTION_DOWN, 1, KeyEvent.KEYCODE_HEADSETHOOK);
            }
            idle(50);
            hook(KeyEvent.ACTION_UP, 0, KeyEvent.KEYCODE_HEADSETHOOK);
            idle(100);
        }
    }

    String afterPress(String presses) {
        press(presses);
        idle(1000);
        return String.join(", ", keysSent(app));
    }

    @Test
    public void pressesBecomeMediaKeysOrVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertEquals("0 85 0, 1 85 0", afterPress("."));
        assertEquals("0 87 1, 1 87 1", afterPress(".."));
        assertEquals("0 88 2, 1 88 2", afterPress("..."));
        assertEquals("0 88 3, 1 88 3, 0 88 3, 1 88 3", afterPress("...."));
        assertEquals("", afterPress("....."));
        assertEquals("0 89 5, 1 89 5", afterPress(".-"));

        hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        hook(KeyEvent.ACTION_DOWN, 1, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("0 90 4", String.join(", ", keysSent(app)));
        idle(1000);
        assertEquals("", String.join(", ", keysSent(app)));
        hook(KeyEvent.ACTION_UP, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        idle(1000);
        assertEquals("1 90 4", String.join(", ", keysSent(app)));

        assertEquals("volume 6", afterPress("..-"));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("volume 7", afterPress("...-"));
        assertEquals("volume 7", afterPress("...-"));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Counts the media-button broadcasts that get past MediaButtonReceiver. */
    final List<Integer> passed = new ArrayList<>();

    void listenBehindReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed.add(((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
            }
        }, filter);
    }

    @Test
    public void receiverTakesOnlyHeadsetHookWhenEnabledAndIdle() {
        listenBehindReceiver();
        hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT), passed);
        assertNull(service);
        KeyEventUtils.broadcastKeyEvent(85, 0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), app);
        idle(0);
        assertEquals(2, passed.size());
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean(app.getString(R.string.enable_key), false).commit();
        hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        prefs.edit().putBoolean(app.getString(R.string.enable_key), true).commit();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(5, passed.size());
        assertNull(service);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(5, passed.size());
        assertTrue(service != null);
    }

    @Test
    public void serviceIgnoresEventsOutOfOrder() {
        hook(KeyEvent.ACTION_UP, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        hook(KeyEvent.ACTION_DOWN, 1, KeyEvent.KEYCODE_HEADSETHOOK);
        hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        hook(KeyEvent.ACTION_DOWN, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        hook(KeyEvent.ACTION_UP, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        hook(KeyEvent.ACTION_UP, 0, KeyEvent.KEYCODE_HEADSETHOOK);
        idle(1000);
        assertEquals("0 85 0, 1 85 0", String.join(", ", keysSent(app)));
    }

    @Test
    public void serviceBeepsAtTheBeepVolume() {
        afterPress(".-");
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        prefs.edit().putInt(app.getString(R.string.beep_key), 50).commit();
        afterPress(".-");
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, ShadowToneGenerator.getPlayedTones().get(1).type());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void preferencesSteerTheService() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        assertTrue(screen.findPreference(app.getString(R.string.enable_key)) instanceof CheckBoxPreference);
        String beepKey = app.getString(R.string.beep_key);
        String speedKey = app.getString(R.string.speed_key);
        assertEquals(0, prefs.getInt(beepKey, -1));
        assertEquals(300, prefs.getInt(speedKey, -1));

        SeekBarPreference beep = (SeekBarPreference) screen.findPreference(beepKey);
        ((SeekBar) beep.getView(null, screen.getListView()).findViewById(R.id.pref_seekbar)).setProgress(40);
        assertEquals(40, prefs.getInt(beepKey, -1));
        assertEquals(KeyEventService.VOLUME_CHANGED, shadowOf(app).peekNextStartedService().getAction());
        afterPress(".");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        SeekBarPreference speed = (SeekBarPreference) screen.findPreference(speedKey);
        ((SeekBar) speed.getView(null, screen.getListView()).findViewById(R.id.pref_seekbar)).setProgress(900);
        assertEquals(1000, prefs.getInt(speedKey, -1));
        assertNull(shadowOf(app).getNextStartedService());
        press(".");
        idle(800);
        assertEquals("", String.join(", ", keysSent(app)));
        idle(2000);
        assertEquals("0 85 0, 1 85 0", String.join(", ", keysSent(app)));
    }
}
