/*
 * Draws a grid of eight media controls, sends the matching media key event or volume change when a
 * cell is tapped, and blinks a cell when a matching broadcast comes back. RESOURCES holds one row
 * per command. PORTRAIT_CMD or LANDSCAPE_CMD maps each grid slot, counted row by row, to a
 * RESOURCES row, and that one slot order links the built views, the items list and the receiver's
 * lookup. The receiver is registered only between onResume and onPause. An intent with
 * ACTION_TUTORIAL adds an overlay that steps through four messages.
 */
package jp.co.obnevel.tools.mediabutton.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnevel.commons.GAA;
import jp.co.obnevel.tools.mediabutton.KeyEventUtils;
import jp.co.obnevel.tools.mediabutton.R;

public class Usage extends Activity {

    public static final String ACTION_TUTORIAL = "ACTION_TUTORIAL";

    /**
     * Each row is icon drawable, label string, beep illustration and key code. The row index is
     * the command number used everywhere else, and -1 marks the two volume rows, which change the
     * volume directly instead of sending a key.
     */
    public static final int[][] RESOURCES = {
        {R.drawable.ic_media_play,     R.string.usage_operation_play,   R.drawable.ic_usage_play,  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE},
        {R.drawable.ic_media_next,     R.string.usage_operation_next,   R.drawable.ic_usage_next,  KeyEvent.KEYCODE_MEDIA_NEXT},
        {R.drawable.ic_media_head,     R.string.usage_operation_head,   R.drawable.ic_usage_head,  KeyEvent.KEYCODE_MEDIA_PREVIOUS},
        {R.drawable.ic_media_previous, R.string.usage_operation_prev,   R.drawable.ic_usage_prev,  KeyEvent.KEYCODE_MEDIA_PREVIOUS},
        {R.drawable.ic_media_ff,       R.string.usage_operation_ffw,    R.drawable.ic_usage_ffw,   KeyEvent.KEYCODE_MEDIA_FAST_FORWARD},
        {R.drawable.ic_media_rew,      R.string.usage_operation_rewind, R.drawable.ic_usage_rew,   KeyEvent.KEYCODE_MEDIA_REWIND},
        {R.drawable.ic_volume_up,      R.string.usage_operation_up,     R.drawable.ic_usage_up,    -1},
        {R.drawable.ic_volume_down,    R.string.usage_operation_down,   R.drawable.ic_usage_down,  -1},
    };

    // Portrait
    static final int[] PORTRAIT_CMD = {2,0,3,1,5,4,7,6};

    // Landscape
    static final int[] LANDSCAPE_CMD = {5,0,4,7,3,2,1,6};

    static final int[] TUTORIAL_MSG = {
        R.string.tutorial_1,
        R.string.tutorial_2,
        R.string.tutorial_3,
        R.string.tutorial_4
    };

    /**
     * Views in slot order, so items.get(i) is the cell showing command cmds[i] for the current
     * orientation; the receiver relies on this to pick the cell to blink.
     */
    List<View> items;
    IntentFilter filter;
    BroadcastReceiver receiver;
    AlphaAnimation animation;

    int tutorialIdx = 0;
    LinearLayout tutorial;
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On first run, while the welcome flag is still true (its default), the wizard is opened
        // instead; finish() does not return early, so the rest of onCreate still runs before this
        // activity closes.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Wizard.WELCOME, true)) {
            startActivity(new Intent(this, Wizard.class));
            finish();
        }
        GAA.p(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(KeyEventUtils.VOLUME_ADJUST);
        // The highest priority puts this receiver ahead of others for ordered broadcasts of these
        // actions.
        filter.setPriority(Integer.MAX_VALUE);
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extra = intent.getExtras();
                if (extra == null) {
                    return;
                } else if (!KeyEventUtils.VOLUME_ADJUST.equals(intent.getAction())) {
                    KeyEvent event = (KeyEvent)extra.get(Intent.EXTRA_KEY_EVENT);
                    if (event == null
                            || !extra.getBoolean(KeyEventUtils.EXTRA_CUSTOMIZED)
                            || event.getAction() == KeyEvent.ACTION_DOWN) {
                        return;
                    }
                }
                // Example: in portrait a command of 2 (Head) is found at PORTRAIT_CMD index 0, so
                // the top-left cell blinks; with no command extra getInt gives 0, Play/Pause.
                int command = extra.getInt(KeyEventUtils.EXTRA_COMMAND);
                boolean land = getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                int[] cmds = land ? LANDSCAPE_CMD : PORTRAIT_CMD;
                for (int i = 0; i < cmds.length; ++i) {
                    if (cmds[i] == command) {
                        items.get(i).startAnimation(animation);
                        return;
                    }
                }
            }

        };

        animation = new AlphaAnimation(1.0f, 0.0f);
        // The cycle interpolator swings the fade three times within the 1000 ms duration, so the
        // cell blinks rather than fading out once; one instance is shared by every cell.
        animation.setInterpolator(new CycleInterpolator(3.0f));
        animation.setDuration(1000);

        items = new ArrayList<View>();
        TableLayout table = (TableLayout)findViewById(R.id.usage_table);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        boolean land = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Portrait lays the eight cells out as 4 rows of 2 and landscape as 2 rows of 4, matching
        // the length of each slot table.
        int rows = land ? 2 : 4;
        int cols = land ? 4 : 2;

        for (int i = 0; i < rows; ++i) {
            // row
            TableRow row = (TableRow)inflater.inflate(R.layout.usage_row, table, false);
            for (int j = 0; j < cols; ++j) {
                // item
                View view = inflater.inflate(R.layout.usage_icon, row, false);
                // Slot i*cols+j picks the command; for example, landscape row 1, column 2 is slot
                // 6, which LANDSCAPE_CMD maps to 1, Next.
                int cmd = land
                        ? LANDSCAPE_CMD[i * cols + j]
                        : PORTRAIT_CMD[i * cols + j];
                ((ImageView)view.findViewById(R.id.usage_row_icon))
                    .setImageResource(RESOURCES[cmd][0]);
                ((TextView)view.findViewById(R.id.usage_row_operation))
                    .setText(RESOURCES[cmd][1]);
                ((ImageView)view.findViewById(R.id.usage_row_beep))
                    .setImageResource(RESOURCES[cmd][2]);
                // The command number is stored as the view id so onClicked can read it back as a
                // RESOURCES row.
                view.setId(cmd);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClicked(v, false);
                    }
                });
                // Returning false from the long click leaves the press unhandled, so the platform
                // also calls onClick on release; onClicked therefore sees a long press as isLong
                // true followed by isLong false.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onClicked(v, true);
                        return false; // Disable Vibration
                    }
                });
                row.addView(view);
                items.add(view);
            }
            table.addView(row);
        }

        Intent intent = getIntent();
        if (intent != null && ACTION_TUTORIAL.equals(intent.getAction())) {
            startTutorial();
        }
    }

    protected void onClicked(View view, boolean isLong){
        // The view id is the command, so position is a RESOURCES row, not the grid slot.
        int position = view.getId();
        long when = SystemClock.uptimeMillis();
        int key = RESOURCES[position][3];
        Context ctx = view.getContext();
        switch (position) {
        case 3: // Previous
            // Trace: a short tap on Previous (row 3) sends KEYCODE_MEDIA_PREVIOUS down and up
            // here, then case 2 sends the pair again, two presses in all; a long press sends
            // nothing in either case.
            if (!isLong) {
                KeyEventUtils.broadcastKeyEvent(key, position,
                        new KeyEvent(when, when, KeyEvent.ACTION_DOWN, key, 0), ctx);
                KeyEventUtils.broadcastKeyEvent(key, position,
                        new KeyEvent(when, when, KeyEvent.ACTION_UP, key, 0), ctx);
            }
            // falls through: pressed once more than Head
        case 0: // Play/Pause
        case 1: // Next
        case 2: // Head
            // A long press sends nothing here; the onClick that follows on release sends the
            // single down/up pair, both events stamped with the same uptime.
            if (isLong) break;
            KeyEventUtils.broadcastKeyEvent(key, position,
                    new KeyEvent(when, when, KeyEvent.ACTION_DOWN, key, 0), ctx);
            // short click
            KeyEventUtils.broadcastKeyEvent(key, position,
                    new KeyEvent(when, when, KeyEvent.ACTION_UP, key, 0), ctx);
            break;
        case 4: // Forward
        case 5: // Rewind
            // Seek keys are split in two: the long press sends only ACTION_DOWN to start seeking,
            // and the click that follows on release sends only ACTION_UP; a plain tap sends just
            // the up event.
            if (isLong) {
                KeyEventUtils.broadcastKeyEvent(key, position,
                        new KeyEvent(when, when, KeyEvent.ACTION_DOWN, key, 0), ctx);
            } else {
                KeyEventUtils.broadcastKeyEvent(key, position,
                        new KeyEvent(when, when, KeyEvent.ACTION_UP, key, 0), ctx);
            }
            break;
        case 6: // Volume Up
            // Volume rows ignore the key code (-1) and raise or lower the music stream directly,
            // showing the system volume UI.
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            break;
        case 7: // Volume Down
            audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lasts only while the activity is in the foreground and must stay paired
        // with the unregister in onPause, which throws if the receiver is not registered.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Returns true only for the two handled items, so any other item reports as not handled
        // regardless of what the superclass returned.
        boolean ret = false;
        switch (item.getItemId()) {
        case R.id.menu_preference:
            startActivity(new Intent(this, Preferences.class));
            ret = true;
            break;
        case R.id.menu_test:
            startActivity(new Intent(this, Wizard.class));
            ret = true;
            break;
        }
        return ret;
    }

    private void startTutorial() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frame = (FrameLayout)findViewById(R.id.frame);
        // The overlay is inflated without attaching and is added to the frame at the end, after
        // both button listeners are set.
        tutorial = (LinearLayout)inflater.inflate(R.layout.tutorial, frame, false);
        tutorial.findViewById(R.id.tutorial_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping back from the first message (index 0 to -1) closes the whole activity;
                // otherwise the previous message is shown.
                tutorialIdx--;
                if (tutorialIdx < 0) {
                    finish();
                } else if (tutorialIdx >= 0 && tutorialIdx < TUTORIAL_MSG.length) {
                    ((TextView)tutorial.findViewById(R.id.tutorial_msg)).setText(TUTORIAL_MSG[tutorialIdx]);
                }
            }
        });
        tutorial.findViewById(R.id.tutorial_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Past the last message (index 4 of 4 entries) the overlay slides down instead of
                // changing text, and the index is not reset.
                tutorialIdx++;
                if (tutorialIdx >= TUTORIAL_MSG.length) {
                    Animation slideDownAnimation = AnimationUtils.loadAnimation(v.getContext(),
                            R.anim.slide_down);
                    slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hiding only when the animation ends keeps the overlay visible while
                            // it slides.
                            tutorial.setVisibility(View.GONE);
                        }

                    });
                    tutorial.setAnimation(slideDownAnimation);
                } else if (tutorialIdx >= 0 && tutorialIdx < TUTORIAL_MSG.length) {
                    ((TextView)tutorial.findViewById(R.id.tutorial_msg)).setText(TUTORIAL_MSG[tutorialIdx]);
                }
            }
        });
        frame.addView(tutorial);
    }
}
