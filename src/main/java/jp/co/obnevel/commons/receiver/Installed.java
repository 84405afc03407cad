package jp.co.obnevel.commons.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;

import jp.co.obnevel.commons.GAA;

import org.apache.commons.lang.StringUtils;

/**
 * Passes the URL-decoded install referrer, prefixed with "/installed?", to GAA.p; a missing
 * referrer passes as empty.
 */
public class Installed extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		GAA.p(context, "/installed?" + URLDecoder.decode(StringUtils.defaultString(referrer)));
	}
}
