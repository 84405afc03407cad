/*
 * Stand-in for the analytics SDK's tracker, which no package registry serves. It has only the
 * members this app calls, and logs each call with android.util.Log instead of sending anything.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		Log.i(TAG, "start " + accountId);
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "start " + accountId + " every " + dispatchPeriod + " s");
	}

	/**
	 * This stub returns true for any index, name and value, whereas the SDK's tracker can return
	 * false when a variable is not set.
	 */
	public boolean setCustomVar(int index, String name, String value, int scope) {
		Log.i(TAG, "setCustomVar " + index + " " + name + "=" + value + " scope " + scope);
		return true;
	}

	public void trackPageView(String pageUrl) {
		Log.i(TAG, "trackPageView " + pageUrl);
	}
}
