/*
 * Downloads one image for a LazyImageView on a background thread. onPreExecute shows a spinning
 * loading drawable, doInBackground fetches and decodes the URL in params[0] and hands the result
 * to the view's file cache, and onPostExecute stops the spin and shows the result.
 */
package jp.co.obnevel.commons.task;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.io.InputStream;
import java.net.URL;

import jp.co.obnevel.commons.R;
import jp.co.obnevel.commons.widget.LazyImageView;

public class LazyLoadImageTask extends AsyncTask<String, Void, Drawable> {
	private LazyImageView imageView;

	public LazyLoadImageTask(LazyImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected void onPreExecute() {
		// One full turn about the view's centre every 500 ms, repeating until onPostExecute clears
		// the animation.
		RotateAnimation rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f
		);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setDuration(500);

		imageView.setImageResource(R.drawable.loading);
		imageView.startAnimation(rotate);
	}

	@Override
	protected Drawable doInBackground(String... params) {
		try {
			URL objUrl = new URL(params[0]);
			try (InputStream is = (InputStream) objUrl.getContent()) {
				Drawable drawable = Drawable.createFromStream(is, "src");
				imageView.storeDrawable(params[0], drawable);
				return drawable;
			}
		} catch (Exception e) {
			// A bad URL, a network error or an undecodable stream all yield null, which leaves the
			// view with no image.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Drawable result) {
		imageView.setAnimation(null);
		imageView.setImageDrawable(result);
	}
}
