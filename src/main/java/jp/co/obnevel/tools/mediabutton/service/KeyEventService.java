/*
 * Groups headset-hook presses into one sequence kept on a stack and hands it to
 * KeyEventUtils.broadcastMediaButton. A first-repeat long press is broadcast at once; otherwise
 * MediaButtonHandler calls dispatchJob every delay() ms until the last release is at least delay()
 * old, then broadcasts and stops the service. Each accepted event may sound a beep through a
 * ToneGenerator, which a VOLUME_CHANGED intent rebuilds with the current volume.
 */
package jp.co.obnevel.tools.mediabutton.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.Stack;

import jp.co.obnevel.tools.mediabutton.KeyEventUtils;
import jp.co.obnevel.tools.mediabutton.R;

public class KeyEventService extends Service {

	/**
	 * Poll interval in ms when the speed preference is unset.
	 */
	private static final int DELAY = 300;
	public static final String VOLUME_CHANGED = "jp.co.obnevel.tools.mediabutton.action.VOLUME_CHANGED";
	private static MediaButtonHandler mHandler;
	/**
	 * Alternates down/up events: an odd size means a key is held, an even size means all presses
	 * are released.
	 */
	private static Stack<KeyEvent> stack;
	private ToneGenerator toneGenerator;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		stack = new Stack<KeyEvent>();
		mHandler = new MediaButtonHandler();
		// Polls every delay() ms until dispatchJob() broadcasts the sequence, or finds no press
		// to wait for, and stops the service.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0, this),
				delay());
		toneGenerator = toneGenerator(PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(getString(R.string.beep_key), 0));
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			// Only refreshes the tone generator; no key event is handled.
			if (VOLUME_CHANGED.equals(intent.getAction())) {
				if (toneGenerator != null)
					toneGenerator.release();
				toneGenerator = toneGenerator(PreferenceManager.getDefaultSharedPreferences(this)
						.getInt(getString(R.string.beep_key), 0));
				return;
			}
			KeyEvent event = (KeyEvent) intent.getExtras().get(
					Intent.EXTRA_KEY_EVENT);
			// Events that break the expected down/up alternation are ignored
			if ((event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0 && stack.size() % 2 != 0)
					|| (event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getRepeatCount() == 1 && stack.size() % 2 != 1)
					|| (event.getAction() == KeyEvent.ACTION_UP && stack
							.size() % 2 != 1)) {
				// イレギュラーパターン
			} else {
				// Replaces the held down with its repeat, keeping the size odd, e.g. [down, up,
				// down] becomes [down, up, repeat] and is broadcast immediately.
				if (event.getRepeatCount() == 1) {
					stack.pop();
					stack.push(event);
					KeyEventUtils.broadcastMediaButton(stack, this);
				} else {
					stack.push(event);
				}
				beep();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (toneGenerator != null)
			toneGenerator.release();
		super.onDestroy();
	}

	private void beep() {
		int vol = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(getString(R.string.beep_key), 0);
		if (vol > 0) {
			int tone = -1;
			// The event below an UP is its down, so size is at least 2; a short tap gives a beep,
			// a long press a prompt tone.
			if (stack.peek().getAction() == KeyEvent.ACTION_UP
					&& stack.get(stack.size() - 2).getRepeatCount() == 0) {
				tone = ToneGenerator.TONE_PROP_BEEP;
			} else if (stack.peek().getRepeatCount() == 1) {
				tone = ToneGenerator.TONE_PROP_PROMPT;
			}
			if (tone >= 0 && toneGenerator != null)
				toneGenerator.startTone(tone);
		}
	}

	private boolean dispatchJob() {

		boolean result = true;

		// With delay 300 and a last UP at uptime 1000, dispatch happens on the first poll at or
		// after 1300; returning true keeps polling.
		if (!stack.isEmpty() && stack.peek().getAction() == KeyEvent.ACTION_UP
				&& stack.peek().getEventTime() <= SystemClock.uptimeMillis()
						- delay()) {
			KeyEventUtils.broadcastMediaButton(stack, this);
			stopSelf();
			result = false;
		} else if (stack.isEmpty()) {
			stopSelf();
			result = false;
		}

		return result;
	}

	private class MediaButtonHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			KeyEventService service = (KeyEventService) msg.obj;

			if (service.dispatchJob()) {
				// 再送信
				mHandler.sendMessageDelayed(mHandler.obtainMessage(0, service),
						delay());
			}
		}
	}

	/**
	 * Read on every call, so a changed speed applies to the next poll.
	 */
	private int delay() {
		return PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(getString(R.string.speed_key), DELAY);
	}

	/**
	 * Falls back to the system stream if the music stream fails; returns null if both fail, which
	 * beep and onDestroy check.
	 */
	private ToneGenerator toneGenerator( int volume ) {
		ToneGenerator tg = null;
		try {
			tg = new ToneGenerator( AudioManager.STREAM_MUSIC, volume );
		} catch (RuntimeException e) {
			try {
				tg = new ToneGenerator( AudioManager.STREAM_SYSTEM, volume );
			} catch (RuntimeException ex) {
				// no tone generator available; beeps are skipped
			}
		}
		return tg;
	}
}
