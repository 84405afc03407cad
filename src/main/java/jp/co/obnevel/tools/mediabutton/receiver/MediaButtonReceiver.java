/*
 * Intercepts headset-hook media button broadcasts while the feature preference is on and no call
 * is active, and hands them to KeyEventService. Events carrying a true
 * KeyEventUtils.EXTRA_CUSTOMIZED flag, or other key codes, are left to propagate.
 */
package jp.co.obnevel.tools.mediabutton.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import jp.co.obnevel.tools.mediabutton.KeyEventUtils;
import jp.co.obnevel.tools.mediabutton.R;
import jp.co.obnevel.tools.mediabutton.service.KeyEventService;

public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing preference counts as enabled.
		boolean mIsEnabled = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(
				context.getString(R.string.enable_key), true);
		// While ringing or in a call the broadcast passes through untouched.
		boolean isPhoneIdle = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE;

		if (mIsEnabled && isPhoneIdle) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				KeyEvent event = (KeyEvent) extra
						.get(Intent.EXTRA_KEY_EVENT);
				if (!extra
						.getBoolean(KeyEventUtils.EXTRA_CUSTOMIZED)
						&& (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK)) {
					// Only the initial down or up (repeat 0) and the first long-press repeat
					// (repeat 1) are forwarded; later repeats are dropped.
					if (event.getRepeatCount() == 0
							|| event.getRepeatCount() == 1) {
						Intent mIntent = new Intent(context,
								KeyEventService.class);
						mIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
						context.startService(mIntent);
					}
					// Aborts even for dropped repeats, so later receivers never see these hook
					// events.
					abortBroadcast();
				}
			}
		}
	}
}
