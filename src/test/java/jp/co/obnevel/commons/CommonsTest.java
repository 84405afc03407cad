/*
 * Robolectric tests of the shared library code: analytics page tracking, Logger, Params, the
 * StateManager radio and sync toggles, the custom preferences, LazyImageView's disk cache and
 * FastScrollListener. Analytics is observed only through log lines tagged GoogleAnalyticsTracker,
 * which tracked() turns into a list of page names. The tests use the single shared Application as
 * their Context and call the static helpers directly or build real activities. GAA keeps state in
 * a static map, so the tracking-off test clears that map itself before it starts analytics again.
 */
package jp.co.obnevel.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.obnevel.commons.StateManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.obnevel.commons.preference.RatingBarPreference;
import jp.co.obnevel.commons.preference.SeekBarPreference;
import jp.co.obnevel.commons.preference.TimePickerPreference;
import jp.co.obnevel.commons.receiver.Installed;
import jp.co.obnevel.commons.widget.FastScrollListener;
import jp.co.obnevel.commons.widget.LazyImageView;
import jp.co.obnevel.tools.mediabutton.activity.Preferences;
import jp.co.obnevel.tools.mediabutton.activity.Usage;
import jp.co.obnevel.tools.mediabutton.activity.Wizard;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest {

    final Application app = RuntimeEnvironment.getApplication();

    List<String> tracked() {
        List<String> pages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            if (item.msg.startsWith("trackPageView ")) {
                // 14 is the length of "trackPageView ", so only the page path is kept.
                pages.add(item.msg.substring(14));
            }
        }
        return pages;
    }

    @Test
    public void screensAndInstallReferrerAreTracked() {
        // Setting up each activity tracks its class name relative to the package, such as
        // ".activity.Usage".
        Robolectric.buildActivity(Usage.class).setup();
        Robolectric.buildActivity(Wizard.class).setup();
        Robolectric.buildActivity(Preferences.class).setup();
        // The referrer arrives URL-encoded and is tracked decoded under "/installed?". With no
        // referrer extra at all, "/installed?" is still tracked with an empty query.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dad%26utm_medium%3Dweb"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        // Broadcasts are queued on the main looper, so idling it runs the receivers before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(".activity.Usage", ".activity.Wizard", ".activity.Preferences",
                "/installed?utm_source=ad&utm_medium=web", "/installed?"), tracked());
    }

    @Test
    public void nothingIsTrackedWithTrackingOff() throws Exception {
        // A new process: nothing started yet, and the preference off.
        Field map = GAA.class.getDeclaredField("map");
        // The field's value is a static Map. Clearing it makes GAA act as if init had never run.
        map.setAccessible(true);
        ((Map<?, ?>) map.get(null)).clear();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(GAA.GAA_KEY, false).commit();
        // The application's onCreate runs again so that initialisation happens with the preference
        // off.
        app.onCreate();
        Robolectric.buildActivity(Wizard.class).setup();
        // The Installed receiver is called directly, which covers the referrer path as well as the
        // activity path.
        new Installed().onReceive(app, new Intent().putExtra("referrer", "a"));
        assertEquals(List.of(), tracked());
    }

    @Test
    public void logger() throws Exception {
        // Short class names are padded to ten characters after "@". Longer ones, such as
        // CommonsTest on the next check, appear whole.
        assertEquals("@Params    :hi", Logger.format(Params.class, "hi"));
        Logger.init(app);
        // These calls log nothing under the Obnevel tag while the package is not debuggable, so
        // "shown" is entry 0 below.
        Logger.d(getClass(), "hidden");
        Logger.v(getClass(), "hidden");
        // The import of android.content.pm.ApplicationInfo takes precedence over this package's
        // own ApplicationInfo class, so this is the platform flag. Logger reads it again on the
        // next init.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Logger.init(app);
        Logger.d(getClass(), "shown");
        assertEquals("@CommonsTest:shown", ShadowLog.getLogsForTag("Obnevel").get(0).msg);

        // The dump starts with the outer throwable and its message, and each cause starts a new
        // line in the same form.
        String dump = Logger.dump(new RuntimeException("outer", new IllegalStateException("inner")));
        assertTrue(dump.startsWith("java.lang.RuntimeException: outer"));
        assertTrue(dump.contains("\njava.lang.IllegalStateException: inner"));

        File log = new File(Environment.getExternalStorageDirectory(), "log.txt");
        // With storage removed, writeExternal creates no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Logger.writeExternal("gone");
        assertFalse(log.exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each call appends one line made of a timestamp, the Obnevel tag and the message,
        // separated by commas.
        Logger.writeExternal("one");
        Logger.writeExternal("two");
        List<String> lines = Files.readAllLines(log.toPath());
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,Obnevel,one"));
        assertTrue(lines.get(1).endsWith(",Obnevel,two"));
    }

    @Test
    public void params() {
        Params params = new Params();
        // Values are form-encoded, so a space becomes "+" and "&" becomes %26.
        params.put("q", "a b&c");
        assertEquals("q=a+b%26c", params.toString());
        // put replaces the earlier "q" rather than adding a second pair, and a null value leaves
        // nothing after "=".
        params.put("q", null);
        assertEquals("q=", params.toString());
        // quote wraps the text in double quotes and drops the quotes inside it.
        assertEquals("\"ab\"", Params.quote("a\"b"));
    }

    @Test
    public void stateManager() {
        // Robolectric's default connectivity reports an active network that is not Wi-Fi.
        assertTrue(isNetworkConnected(app));
        assertFalse(isWifiConnected(app));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(isWifiConnected(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(isNetworkConnected(app));
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The kill helpers return whether they changed anything. OPEN on a radio that is already
        // enabled returns false, and so does a second KILL on Bluetooth.
        assertFalse(killWifi(app, OPEN));
        assertTrue(killWifi(app, KILL));
        assertFalse(isWifiActive(app));
        assertTrue(killWifi(app, OPEN));
        assertTrue(isWifiActive(app));

        // Bluetooth is switched through the default adapter, which is why isBluetoothActive takes
        // no context.
        BluetoothAdapter.getDefaultAdapter().enable();
        assertTrue(killBluetooth(app, KILL));
        assertFalse(isBluetoothActive());
        assertFalse(killBluetooth(app, KILL));
        assertTrue(killBluetooth(app, OPEN));
        assertTrue(isBluetoothActive());

        ContentResolver.setMasterSyncAutomatically(true);
        assertTrue(killSync(app, KILL));
        assertFalse(isSyncActive());
        assertTrue(killSync(app, OPEN));
        assertTrue(isSyncActive());

        assertTrue(isWirelessActive(app));
        assertTrue(killWireless(app, KILL));
        assertFalse(isWirelessActive(app));
        // Airplane mode changes are announced with this action. It is the first broadcast recorded
        // in this test.
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(killWireless(app, OPEN));
        assertTrue(isWirelessActive(app));

        // These checks expect disconnected after 1 then -2, and also after 2 then 0.
        updateBluetoothConnections(app, 1);
        assertTrue(isBluetoothConnected(app));
        updateBluetoothConnections(app, -2);
        assertFalse(isBluetoothConnected(app));
        updateBluetoothConnections(app, 2);
        updateBluetoothConnections(app, 0);
        assertFalse(isBluetoothConnected(app));
    }

    @Test
    public void preferencesPersistAndRefuse() {
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Empty attribute sets make each preference use its defaults in code, such as the seek
        // bar's 0 to 100 range.
        RatingBarPreference rating = new RatingBarPreference(activity, Robolectric.buildAttributeSet().build());
        SeekBarPreference seek = new SeekBarPreference(activity, Robolectric.buildAttributeSet().build());
        TimePickerPreference time = new TimePickerPreference(activity, Robolectric.buildAttributeSet().build());
        // The default time is given as unpadded "H:m", and the summary pads the minutes to two
        // digits.
        time.setDefaultValue("9:5");
        for (Preference preference : new Preference[] {rating, seek, time}) {
            // The simple class names serve as keys, and the SharedPreferences checks below read
            // them back.
            preference.setKey(preference.getClass().getSimpleName());
            screen.addPreference(preference);
        }

        // A null convertView makes getView inflate a new row and bind it, which attaches the
        // preference's listeners.
        RatingBar bar = rating.getView(null, activity.getListView()).findViewById(R.id.pref_ratingbar);
        bar.setRating(3);
        assertEquals(3f, rating.getSharedPreferences().getFloat("RatingBarPreference", 0), 0);
        // A listener that returns false vetoes every later change, so the stored value stays at
        // the last one accepted.
        rating.setOnPreferenceChangeListener((p, value) -> false);
        bar.setRating(4);
        assertEquals(3f, rating.getSharedPreferences().getFloat("RatingBarPreference", 0), 0);

        SeekBar seekBar = seek.getView(null, activity.getListView()).findViewById(R.id.pref_seekbar);
        assertEquals(100, seekBar.getMax());
        seekBar.setProgress(30);
        assertEquals(30, seek.getSharedPreferences().getInt("SeekBarPreference", 0));
        seek.setOnPreferenceChangeListener((p, value) -> false);
        seekBar.setProgress(40);
        assertEquals(30, seek.getSharedPreferences().getInt("SeekBarPreference", 0));
        // A freshly bound view is set from currentValue, so it shows the accepted 30 and not the
        // refused 40.
        assertEquals(30, ((SeekBar) seek.getView(null, activity.getListView()).findViewById(R.id.pref_seekbar)).getProgress());

        assertEquals("9:05", time.getSummary());
        // onTimeChanged stores "hour:minute" unpadded, so 21 and 7 become "21:7" while the summary
        // reads "21:07".
        time.onTimeChanged(null, 21, 7);
        assertEquals("21:7", time.getSharedPreferences().getString("TimePickerPreference", null));
        assertEquals("21:07", time.getSummary());
        time.setOnPreferenceChangeListener((p, value) -> false);
        time.onTimeChanged(null, 22, 0);
        assertEquals("21:7", time.getSharedPreferences().getString("TimePickerPreference", null));

        // No default and nothing persisted: the dialog opens at midnight.
        new TimePickerPreference(activity, null) {{ onBindDialogView(onCreateDialogView()); }};
    }

    @Test
    public void lazyImageViewCachesUntilTtl() {
        // LazyImageView caches on external storage, which must read as mounted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LazyImageView view = new LazyImageView(app);
        String url = "http://example.com/a.png";
        view.storeDrawable(url, new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // externalCacheFile maps the URL to the file that storeDrawable wrote.
        File file = new File(view.externalCacheFile(url));
        assertTrue(file.exists());
        // A cache file within its TTL is loaded at once, giving the 4x4 bitmap.
        view.setImageURL(url);
        assertEquals(4, view.getDrawable().getIntrinsicWidth());

        // This ages the file one second past TTL. The next view deletes it and shows the loading
        // drawable.
        file.setLastModified(System.currentTimeMillis() - LazyImageView.TTL - 1000);
        LazyImageView next = new LazyImageView(app);
        next.setImageURL(url);
        assertFalse(file.exists());
        assertEquals(R.drawable.loading, shadowOf(next.getDrawable()).getCreatedFromResId());

        // A file: URL sets no drawable, so it reads back null.
        view.setImageURL("file:///a.png");
        assertNull(view.getDrawable());
    }

    @Test
    public void fastScrollAboveFiftyItems() {
        AtomicBoolean fast = new AtomicBoolean();
        // The subclass only records the flag that FastScrollListener sets.
        ListView list = new ListView(app) {
            @Override
            public void setFastScrollEnabled(boolean enabled) {
                fast.set(enabled);
            }
        };
        // 51 items turn fast scroll on and 50 turn it off, so the cut-off is more than 50.
        for (int items : new int[] {51, 50}) {
            list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new Integer[items]));
            // Scroll state 0 is SCROLL_STATE_IDLE.
            new FastScrollListener().onScrollStateChanged(list, 0);
            assertEquals(items > 50, fast.get());
        }
    }
}
