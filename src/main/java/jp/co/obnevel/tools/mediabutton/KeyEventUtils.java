/*
 * Converts a recorded sequence of headset-hook key events into synthetic media-button broadcasts
 * or music volume steps. broadcastMediaButton counts the presses in the stack and chooses the
 * command. sendKey builds a fresh KeyEvent whose key code comes from Usage.RESOURCES and passes it
 * to broadcastKeyEvent. broadcastKeyEvent tags the intent with EXTRA_CUSTOMIZED and the command
 * number. Volume steps are also announced with a VOLUME_ADJUST broadcast that carries the command.
 */
package jp.co.obnevel.tools.mediabutton;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.Stack;

import jp.co.obnevel.tools.mediabutton.activity.Usage;

/**
 * Turns a headset press sequence into media key events or music volume changes. Commands are the
 * row numbers of Usage.RESOURCES: 0 play/pause, 1 next, 2 head, 3 previous, 4 fast forward,
 * 5 rewind, 6 volume up, 7 volume down.
 */
public class KeyEventUtils {

    public static final String EXTRA_COMMAND = "jp.co.obnevel.tools.mediabutton.extra.COMMAND";

    /**
     * Marks the key events this app sends, so MediaButtonReceiver lets them pass.
     */
    public static final String EXTRA_CUSTOMIZED = "jp.co.obnevel.tools.mediabutton.extra.CUSTOMIZED";

    public static final String VOLUME_ADJUST = "jp.co.obnevel.tools.mediabutton.action.VOLUME_ADJUST";

    public static void broadcastKeyEvent(int keyCode, int command, KeyEvent event, Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
        intent.putExtra(EXTRA_CUSTOMIZED, true);
        intent.putExtra(EXTRA_COMMAND, command);
        // The broadcast is ordered, so receivers get it one after another by priority. A null
        // permission lets any receiver get it.
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * The stack holds one down per press, a long press's down having repeat count 1, and the ups.
     * n clicks give command n - 1, sent once the sequence is over. A long last press after k clicks
     * gives command 4 + k: fast forward and rewind send their down at the long press and their up
     * after the release; the volume commands change the music volume at the long press. Any other
     * sequence sends nothing.
     */
    public static void broadcastMediaButton(Stack<KeyEvent> stack, Context context) {
        int presses = 0;
        boolean isLong = false;
        // Any down that comes after a long one ends the method without sending, so ".-." does
        // nothing.
        for (KeyEvent event : stack) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (isLong) {
                    return;
                }
                presses++;
                isLong = event.getRepeatCount() == 1;
            }
        }
        // peek reads the last event without removing it. Callers must pass a non-empty stack,
        // because peek throws EmptyStackException on an empty one.
        boolean released = stack.peek().getAction() == KeyEvent.ACTION_UP;
        if (isLong) {
            // Examples: a lone long press gives command 4 (fast forward), ".-" gives 5 (rewind),
            // "..-" gives 6 and "...-" gives 7.
            int command = 3 + presses;
            if (command == 4 || command == 5) {
                // The held state of the button is mirrored: the down is sent at the long press and
                // the up is sent on the call after release.
                sendKey(command, released ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, context);
            } else if ((command == 6 || command == 7) && !released) {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        command == 6 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                context.sendBroadcast(new Intent(VOLUME_ADJUST).putExtra(EXTRA_COMMAND, command));
            }
        } else if (released && presses >= 1 && presses <= 4) {
            int command = presses - 1;
            // Previous is Head pressed twice.
            for (int i = command == 3 ? 2 : 1; i > 0; --i) {
                sendKey(command, KeyEvent.ACTION_DOWN, context);
                sendKey(command, KeyEvent.ACTION_UP, context);
            }
        }
    }

    private static void sendKey(int command, int action, Context context) {
        // Down time and event time are both now, and the repeat count is 0.
        long when = SystemClock.uptimeMillis();
        // Column 3 of each row holds the key code. The tests expect 85, 87 and 88 for commands 0
        // to 2, 88 again for 3, then 90 and 89 for 4 and 5.
        int key = Usage.RESOURCES[command][3];
        broadcastKeyEvent(key, command, new KeyEvent(when, when, action, key, 0), context);
    }
}
