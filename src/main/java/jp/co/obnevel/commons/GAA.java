/*
 * Wraps the Google Analytics tracker so app code can log page views given only a Context. An init
 * method builds an instance and starts the tracker. It then calls afterInit, which records the
 * app's version code as custom variable 1 and registers the instance in a static map keyed by
 * package name. The static p methods look that instance up by the context's package name and hand
 * the page to _p, which strips the package name before tracking. If no instance is registered for
 * a package, p does nothing; that is the case when the GAA_KEY preference was off at init.
 */
package jp.co.obnevel.commons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for google analytics api
 */
public class GAA {

	public static final String GAA_KEY = "jp.co.obnevel.commons.GAA";
	
	/**
	 * 600, meant as a dispatch period for the three-argument init.
	 */
	public static final int INTERVAL_TEN_MINUTES = 60 * 10;
	
	public static final int CUSTOM_VERSIONCODE = 1;
		
	/**
	 * One registered instance per package name; a later successful init for the same package
	 * replaces the earlier one.
	 */
	private static final Map<String, GAA> map = new HashMap<String, GAA>();
	
	private GoogleAnalyticsTracker tracker;
	
	private Context cxt;
	
	/**
	 * tracking is enabled unless the GAA_KEY preference is turned off
	 */
	private GAA(Context context) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GAA_KEY, true))
			this.tracker = GoogleAnalyticsTracker.getInstance();
	}

	public static void init(String ua, Context context) {
		GAA gaa = new GAA(context);
		if (gaa.tracker != null) {
			gaa.tracker.start(ua, context);
			gaa.afterInit(context);
		}
	}
	
	public static void init(String ua, int dispatchPeriod, Context context) {
		GAA gaa = new GAA(context);
		if (gaa.tracker != null) {
			gaa.tracker.start(ua, dispatchPeriod, context);
			gaa.afterInit(context);
		}
	}	
	
	private void afterInit(Context context) {
		if (tracker != null) {
			// If the package lookup fails, the custom variable is skipped but the instance is
			// still registered below.
			try {
				tracker.setCustomVar(CUSTOM_VERSIONCODE,
						"VersionCode", 
						String.valueOf(context.getPackageManager()
								.getPackageInfo(context.getPackageName(), 0).versionCode),
						1);
			} catch (PackageManager.NameNotFoundException e) {
			}
			cxt = context;
			map.put(context.getPackageName(), this);
		}
	}
	
	public void _p(Object c) {
		if (tracker != null) {
			String page = null;
			if (c instanceof String) 
				page = (String) c;
			else
				page = c.getClass().getName();
			// replaceFirst treats the package name as a regex; with package "jp.co.app", class
			// "jp.co.app.ui.Main" is tracked as ".ui.Main".
			tracker.trackPageView(page.replaceFirst(cxt.getPackageName(), ""));	
		}
	}
	
	public static void p(Context context) {
		p(context, context.getClass().getName());
	}
	
	public static void p(Context context, String page) {
		GAA i = map.get(context.getPackageName());
		if (i != null) i._p(page);
	}

}
