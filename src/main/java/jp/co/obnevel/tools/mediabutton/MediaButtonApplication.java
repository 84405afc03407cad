/*
 * An Application subclass whose only work is the GAA setup call at process start.
 */
package jp.co.obnevel.tools.mediabutton;

import android.app.Application;

import jp.co.obnevel.commons.GAA;

/**
 * Starts analytics once per process, before any screen tracks its page.
 */
public class MediaButtonApplication extends Application {

    /**
     * Placeholder web property ID.
     */
    public static final String UA = "UA-00000000-0";

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs after super.onCreate. GAA is given the UA property and the ten-minute
        // interval.
        GAA.init(UA, GAA.INTERVAL_TEN_MINUTES, this);
    }
}
