/*
 * Runs a two-step hardware check: one receiver reports whether a headset is plugged in, and
 * another marks media-button input as working once any media-button broadcast arrives. Both
 * receivers are registered only between onResume and onPause. A welcome dialog is shown while the
 * welcome flag is still true, and onPause clears that flag, which also stops Usage from
 * redirecting here on later launches. The two buttons open Usage in tutorial mode or the system
 * details page for this package.
 */
package jp.co.obnevel.tools.mediabutton.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import jp.co.obnevel.commons.ApplicationInfo;
import jp.co.obnevel.commons.GAA;
import jp.co.obnevel.tools.mediabutton.R;

public class Wizard extends Activity {
    IntentFilter headsetFilter;
    BroadcastReceiver headsetReceiver;
    IntentFilter mediaFilter;
    BroadcastReceiver mediaReceiver;

    public static final String WELCOME = "welcome";

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        GAA.p(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard);

        headsetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Headset-plug broadcasts carry a state extra: 1 shows the enabled result and any
                // other value the disabled one; intents without the extra leave the text
                // unchanged.
                if (intent != null && intent.hasExtra("state")) {
                    TextView test1 = (TextView)findViewById(R.id.test1_result);
                    if (intent.getIntExtra("state", 0) == 1) {
                        test1.setText(R.string.test1_result_enable);
                        test1.setEnabled(true);
                    } else {
                        test1.setText(R.string.test1_result_disable);
                        test1.setEnabled(false);
                    }
                }
            }
        };
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetFilter.setPriority(Integer.MAX_VALUE);
        mediaReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any media-button broadcast counts as success, whatever key or action it carries,
                // and the result is never switched back.
                TextView test2 = (TextView)findViewById(R.id.test2_result);
                test2.setText(R.string.test2_result_enable);
                test2.setEnabled(true);
            }
        };
        mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mediaFilter.setPriority(Integer.MAX_VALUE);

        this.findViewById(R.id.success_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(
                        new Intent(v.getContext(), Usage.class)
                        .setAction(Usage.ACTION_TUTORIAL));
            }
        });

        this.findViewById(R.id.uninstall_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationInfo.showInstalledAppDetails(v.getContext(), getPackageName());
            }
        });

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(WELCOME, true)) {
            // show dialog
            new AlertDialog.Builder(this)
            .setTitle(R.string.welcome)
            .setMessage(R.string.welcome_wizard)
            .setPositiveButton(android.R.string.ok, null)
            .show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(headsetReceiver, headsetFilter);
        registerReceiver(mediaReceiver, mediaFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(mediaReceiver);
        // Clearing the flag on every pause, not only after success, means leaving this screen once
        // ends the first-run flow; commit writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putBoolean(WELCOME, false).commit();
    }
}
