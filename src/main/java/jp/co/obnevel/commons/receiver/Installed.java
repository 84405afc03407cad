package jp.co.obnevel.commons.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;

import jp.co.obnevel.commons.GAA;

/**
 * Passes the URL-decoded install referrer, prefixed with "/installed?", to GAA.p.
 */
public class Installed extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		GAA.p(context, "/installed?" + URLDecoder.decode(referrer));
	}
}
