/*
 * Starts the app's launcher activity and prints what it shows, for the tests and for the start
 * command. launch() walks the chain of activities, and UsageTest uses it to check that the wizard
 * appears only on the first launch. start() boots StubServer first, so any network call from the
 * first screen reaches it, then prints the visible text of the activity and of any dialog shown on
 * top.
 */
package jp.co.obnevel.tools.mediabutton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The README's start command, run in Robolectric: starts the stub server, then the app's launcher
 * activity as the system would, and prints the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Starts the launcher activity that the package manager resolves from the manifest, follows
     * the activities it hands over to, and returns the one left shown.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity; the
        // loop then never runs and null is returned.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() runs the full visible lifecycle, so an activity that forwards during create
            // is already finishing here.
            controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            // Only a finishing activity hands over. One that starts another activity but stays
            // open ends the chain and is returned. A finishing activity that started nothing gives
            // null, so it is returned too.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        return controller;
    }

    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity activity = launch().get();
        System.out.println("Activity shown: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a dialog still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree, whether it is INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so button labels print too. Each text prints on one line with
        // its newlines turned into spaces. An empty TextView prints nothing, because it is not a
        // ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
