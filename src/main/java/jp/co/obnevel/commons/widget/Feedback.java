/*
 * Builds a feedback dialog that shows the app's label and package and holds message and mail
 * fields. On Send with a non-empty message, generateData collects the typed text plus package and
 * device build details, and PostForm posts them to the form named by formKey, which then shows the
 * outcome as a toast.
 */
package jp.co.obnevel.commons.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnevel.commons.R;
import jp.co.obnevel.commons.task.PostForm;

import org.apache.commons.lang.StringUtils;
import org.apache.http.message.BasicNameValuePair;

public class Feedback {
	public static AlertDialog create(final Context context, final String formKey) {
		View view = LayoutInflater.from(context).inflate(R.layout.feedback, null);

		// A second layout fills text1 with the app label and text2 with the package name, then
		// goes into the app_info container.
		View app_info = LayoutInflater.from(context).inflate(R.layout.two_line_text, null);
		TextView label = (TextView) app_info.findViewById(android.R.id.text1);
		label.setText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		TextView pkg = (TextView) app_info.findViewById(android.R.id.text2);
		pkg.setText(context.getPackageName());
		LinearLayout info_container = (LinearLayout) view.findViewById(R.id.app_info);
		info_container.addView(app_info);

		// Final so the Send handler reads whatever is typed when the button is pressed, not at
		// creation.
		final EditText msg = (EditText) view.findViewById(R.id.msg_form);
		final EditText mail = (EditText) view.findViewById(R.id.mail_form);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.send_feedback)
				.setIcon(context.getApplicationInfo().loadIcon(context.getPackageManager()))
				.setView(view)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty message sends nothing and shows no toast; the mail field may
						// stay empty.
						if (StringUtils.isNotEmpty(msg.getText().toString())) {
							new PostForm(context, formKey, generateData(context, msg, mail)).execute(new Void[0]);
						}
					}
				})
				.create();

		return dialog;
	}

	public static List<BasicNameValuePair> generateData(Context context, EditText msg, EditText mail) {
		List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
		// The entry.N.single names follow the form's question order: 0 message, 1 mail, 2 package,
		// 3 version code, then 4 to 9 release, SDK level, brand, fingerprint, model and product.
		data.add(new BasicNameValuePair("entry.0.single", msg.getText().toString()));
		data.add(new BasicNameValuePair("entry.1.single", mail.getText().toString()));
		try {
			// If the app's own package lookup fails, entries 2 and 3 are left out and the rest is
			// still sent.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			data.add(new BasicNameValuePair("entry.2.single", packageInfo.packageName));
			data.add(new BasicNameValuePair("entry.3.single", String.valueOf(packageInfo.versionCode)));
		} catch (PackageManager.NameNotFoundException e) {}
		data.add(new BasicNameValuePair("entry.4.single", android.os.Build.VERSION.RELEASE));
		data.add(new BasicNameValuePair("entry.5.single", String.valueOf(android.os.Build.VERSION.SDK_INT)));
		data.add(new BasicNameValuePair("entry.6.single", android.os.Build.BRAND));
		data.add(new BasicNameValuePair("entry.7.single", android.os.Build.FINGERPRINT));
		data.add(new BasicNameValuePair("entry.8.single", android.os.Build.MODEL));
		data.add(new BasicNameValuePair("entry.9.single", android.os.Build.PRODUCT));

		return data;
	}
}
