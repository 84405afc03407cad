/*
 * Builds a tell-a-friend dialog whose QR code links to the app's Market page carrying a campaign
 * referrer. The referrer parameters go into the market link, which in turn goes into a Chart API
 * QR request shown by a LazyImageView. The referrer and market Params are shared by two handlers:
 * tapping the QR opens the link with medium "click", and Send shares it as text with medium
 * "send". Each handler sets utm_medium and then re-puts the referrer into market before building
 * its URL.
 */
package jp.co.obnevel.commons.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.obnevel.commons.Params;
import jp.co.obnevel.commons.R;

public class TellAFriend {

	public static final String URL_CHART = "https://chart.googleapis.com/chart?";
	public static final String URL_MARKET = "http://market.android.com/details?";

	public static AlertDialog create(final Context context) {
		final Params referrer = new Params();
		final Params market = new Params();

		View view = LayoutInflater.from(context).inflate(R.layout.tell, null);

		// "qr" is the medium for the link encoded in the image.
		referrer.put("utm_source", "app");
		referrer.put("utm_campaign", "tell_a_friend");
		referrer.put("utm_medium", "qr");

		market.put("id", context.getApplicationContext().getPackageName());
		market.put("referrer", referrer.toString());

		Params chart = new Params();
		// Chart API fields: QR type, a 250x250 pixel image, error-correction level L with no
		// margin, and the market link as content.
		chart.put("cht", "qr");
		chart.put("chs", "250x250");
		chart.put("chld", "L|0");
		chart.put("chl", URL_MARKET + market.toString());

		// The chart URL starts with https, so LazyImageView downloads and caches it.
		LazyImageView QR = (LazyImageView) view.findViewById(R.id.qr);
		QR.setImageURL(URL_CHART + chart.toString());
		QR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				referrer.put("utm_medium", "click");
				market.put("referrer", referrer.toString());
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_MARKET + market.toString())));
			}
		});

		TextView app_label = (TextView) view.findViewById(R.id.app_label);
		app_label.setText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		TextView app_pkg = (TextView) view.findViewById(R.id.app_pkg);
		app_pkg.setText(context.getPackageName());

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.tell_a_friend)
				.setIcon(context.getApplicationInfo().loadIcon(context.getPackageManager()))
				.setView(view)
				.setPositiveButton(context.getString(R.string.send_message), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						referrer.put("utm_medium", "send");
						market.put("referrer", referrer.toString());

						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, URL_MARKET + market.toString());
						// The app label serves as both the share title and the subject.
						i.putExtra(Intent.EXTRA_TITLE, context.getApplicationInfo().loadLabel(context.getPackageManager()));
						i.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()));
						context.startActivity(i);
					}
				})
				.create();

		return dialog;
	}
}
