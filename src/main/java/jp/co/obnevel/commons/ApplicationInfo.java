/*
 * Opens the Android settings screen that shows details for one installed package, given its
 * package name.
 */
package jp.co.obnevel.commons;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens system screens about an installed application.
 */
public class ApplicationInfo {

	/**
	 * Opens the system's details screen of the package, where it can be uninstalled.
	 */
	public static void showInstalledAppDetails(Context context, String packageName) {
		// The package name becomes a "package:" URI, which is how the settings action is told
		// which app to show.
		context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packageName)));
	}
}
