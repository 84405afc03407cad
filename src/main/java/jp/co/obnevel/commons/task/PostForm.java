/*
 * Sends form fields to a Google Spreadsheets form-response endpoint chosen by formKey on a
 * background thread, then shows a toast. doInBackground encodes the pairs as a UTF-8 form body and
 * runs the POST, and onPostExecute turns the response into a thanks or error message.
 */
package jp.co.obnevel.commons.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.co.obnevel.commons.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PostForm extends AsyncTask<Void, Void, HttpResponse> {

	/**
	 * The context is kept only for the toasts shown after the request.
	 */
	Context context;
	String formKey;
	List<BasicNameValuePair> data;

	public PostForm(Context context, String formKey, List<BasicNameValuePair> data) {
		this.context = context;
		this.formKey = formKey;
		this.data = data;
	}

	@Override
	protected HttpResponse doInBackground(Void... params) {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("https://spreadsheets.google.com/spreadsheet/formResponse?hl=en_US&formkey=" + formKey + "&ifq");
		try {
			post.setEntity(new UrlEncodedFormEntity(data, "utf-8"));
			return client.execute(post);
		} catch (UnsupportedEncodingException e) {
			// Every failure maps to null, which onPostExecute treats like a bad status.
			return null;
		} catch (ClientProtocolException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// Only the status line is read later, so the connection is closed here.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		// Only status 200 counts as sent; a redirect such as 302, a 500 or no response at all
		// shows send_error.
		if (result == null || HttpStatus.SC_OK != result.getStatusLine().getStatusCode()) {
			Toast.makeText(context, R.string.send_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, R.string.thanks, Toast.LENGTH_SHORT).show();
		}
	}
}
