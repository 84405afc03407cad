/*
 * Shows the app's settings screen, loaded from an XML preference resource, and wires three of its
 * entries by key. A change to the beep entry starts KeyEventService with its VOLUME_CHANGED
 * action. The tell-a-friend and feedback entries each open a dialog when tapped.
 */
package jp.co.obnevel.tools.mediabutton.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import jp.co.obnevel.commons.GAA;
import jp.co.obnevel.commons.widget.Feedback;
import jp.co.obnevel.commons.widget.TellAFriend;
import jp.co.obnevel.tools.mediabutton.R;
import jp.co.obnevel.tools.mediabutton.service.KeyEventService;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

    /* (非 Javadoc)
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        GAA.p(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
        // Only the beep entry gets this activity as its change listener, so onPreferenceChange
        // below reacts to that one key alone.
        findPreference(getString(R.string.beep_key)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.tell_a_friend_key)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TellAFriend.create(preference.getContext()).show();
                // Returning false leaves the click unconsumed, so the preference's own default
                // handling still runs after the dialog is shown.
                return false;
            }
        });
        findPreference(getString(R.string.send_feedback_key)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Feedback.create(preference.getContext(),
                        "dGNZdDVna09hczhBTzFkb2xIWDB0VkE6MQ").show();
                return false;
            }
        });

    }

    /* (非 Javadoc)
     * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Intent intent = new Intent(this, KeyEventService.class);
        intent.setAction(KeyEventService.VOLUME_CHANGED);
        startService(intent);
        // Returning true accepts the new value so the framework stores it; the service learns of
        // the change only through the intent action, not through newValue.
        return true;
    }
}
