/*
 * Reads and toggles device connectivity: network, Wi-Fi, Bluetooth, master sync and airplane mode.
 * Each kill method takes KILL or OPEN and checks the current state first. It returns true only
 * when it actually requested a change. STAY, or any other value, changes nothing. Bluetooth
 * connection status is not queried from the adapter. Instead it is a counter kept in default
 * shared preferences, adjusted through updateBluetoothConnections.
 */
package jp.co.obnevel.commons;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class StateManager {
	/**
	 * Preference key under which the Bluetooth connection count is stored.
	 */
	public static String bluetooth_count_key = "bluetooth_count_key";
	
	public static final int KILL = -1;
	
	public static final int OPEN = 1;
	
	public static final int STAY = 0;
	
	public static boolean isNetworkConnected(Context ctx) {
		boolean ret = false;
		try {
	        ConnectivityManager cmg = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cmg.getActiveNetworkInfo();
	        // Any exception, including a null NetworkInfo when no network is active, leaves the
	        // result false.
	        ret = ni.isConnected();
		} catch (Exception e) {}
        
		return ret;
	}
	
	public static boolean isWifiConnected(Context ctx) {
		boolean ret = false;
		try {
	        ConnectivityManager cmg = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cmg.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        ret = ni.isConnected();
        } catch (Exception e) {}		
		return ret;
	}	
	
	public static boolean isBluetoothConnected(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(bluetooth_count_key, 0) > 0;
	}
	
	public static void updateBluetoothConnections(Context ctx, int change) {
		// A nonzero change is added to the stored count, but zero resets it; stored 2 with change
		// -1 gives 1, and stored 0 with change -1 gives -1.
		if (change != 0) change += PreferenceManager.getDefaultSharedPreferences(ctx).getInt(bluetooth_count_key, 0);
		// Clamps so the count never goes below zero, turning the -1 above into 0.
		change = change < 0 ? 0 : change;
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(bluetooth_count_key, change).commit();		
	}

	public static boolean killSync(Context ctx, int when) {
		boolean act = false;
		// State is read once before both branches, so at most one branch fires per call.
		boolean masterSyncAutomatically = isSyncActive();
		if (KILL == when && masterSyncAutomatically) {
			ContentResolver.setMasterSyncAutomatically(false);
			act = true;
		}
		if (OPEN == when && !masterSyncAutomatically) {
			ContentResolver.setMasterSyncAutomatically(true);	
			act = true;
		}
		return act;
	}
	
	public static boolean isSyncActive() {
		return ContentResolver.getMasterSyncAutomatically();
	}

	public static boolean killBluetooth(Context ctx, int when) {
		boolean act = false;
		// Null when the device has no Bluetooth, in which case nothing happens and false is
		// returned.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			boolean active = isBluetoothActive();
		    if (KILL == when && active) {
		    	// enable and disable only start an asynchronous change, so true means the request
		    	// was made, not that it finished.
		    	mBluetoothAdapter.disable();
		    	act = true;
		    }
		    if (OPEN == when && !active) {
		        mBluetoothAdapter.enable();
		        act = true;
		    }			
		}
		return act;
	}
	
	public static boolean isBluetoothActive() {
		boolean active = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
		    if(mBluetoothAdapter.isEnabled())
		    	active = true;
		}
		return active;		
	}
	
	public static boolean killWifi(Context ctx, int when) {
		boolean kill = false;
		WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			// Reads enabled state through isWifiActive, which asks the WifiManager again.
			boolean active = isWifiActive(ctx);
			if (KILL == when && active) {
				wm.setWifiEnabled(false);
				kill = true;
			}
			if (OPEN == when && !active) {
				wm.setWifiEnabled(true);
				kill = true;
			}				
		} 
		return kill;
	}
	
	public static boolean isWifiActive(Context ctx) {
		boolean isActive = false;
		WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			isActive = wm.isWifiEnabled();
		} 
		return isActive;
	}

	public static boolean killWireless(Context ctx, int when) {
		boolean act = false;
		boolean active = isWirelessActive(ctx);
		if (KILL == when && active) {
			// KILL turns airplane mode on; the setting is written first, then a broadcast with a
			// boolean "state" extra announces the change.
			Settings.System.putInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", true);
			ctx.sendBroadcast(intent);
			act = true;
		}
		if (OPEN == when && !active) {
			// OPEN clears the setting and broadcasts a false state.
			Settings.System.putInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", false);
			ctx.sendBroadcast(intent);			
			act = true;
		}
		return act;		
	}
	
	public static boolean isWirelessActive(Context ctx) {
		// Wireless counts as active when airplane mode is off; a missing setting defaults to 0,
		// which also counts as active.
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0;
	}
}
