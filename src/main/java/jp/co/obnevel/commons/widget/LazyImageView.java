/*
 * An ImageView that loads images from http or https URLs, with a per-URL file cache on external
 * storage. setImageURL skips a URL it already has, tries restoreDrawable, and otherwise starts a
 * LazyLoadImageTask that later calls storeDrawable with the download. Cache files live under
 * Android/data, in a folder for the package and this class, are named from the URL, and expire
 * after TTL by modification time, removed when next read. When external storage isn't mounted
 * nothing is cached and every load downloads again.
 */
package jp.co.obnevel.commons.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

import jp.co.obnevel.commons.Logger;
import jp.co.obnevel.commons.task.LazyLoadImageTask;

import org.apache.commons.lang.StringUtils;

public class LazyImageView extends ImageView {

	public static final long TTL = 86400 * 7 * 1000; // 7 days

	/**
	 * Longest name a file system takes, 255, less ".jpg".
	 */
	private static final int MAX_NAME = 251;

	/**
	 * Set before any loading starts, so calling again with the same URL while a download runs does
	 * nothing.
	 */
	String currentUrl;

	public LazyImageView(Context context) {
		super(context);
	}

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageURL(String url) {
		if(!StringUtils.equals(currentUrl, url)) {
			this.currentUrl = url;

			// The case-insensitive "http" prefix also covers https; any other value, null
			// included, clears the image.
			if(StringUtils.startsWithIgnoreCase(url, "http")) {
				Drawable drawable = restoreDrawable(url);
				if(drawable != null) {
					super.setImageDrawable(drawable);
				} else {
					new LazyLoadImageTask(this).execute(url);
				}
			} else {
				super.setImageDrawable(null);
			}
		}
	}

	public void storeDrawable(String url, Drawable drawable) {
		// A failed download gives null, which is not cached.
		if(drawable == null) { return; }

		String filename = externalCacheFile(url);
		if(filename != null) {
			try {
				Bitmap bm = ((BitmapDrawable) drawable).getBitmap();

				File f = new File(filename);
				FileOutputStream os = new FileOutputStream(f);

				// Always re-encoded as JPEG at quality 75, matching the ".jpg" names.
				bm.compress(Bitmap.CompressFormat.JPEG, 75, os);
				os.close();
			} catch (IOException e) {
				Logger.e(getClass(), Logger.dump(e));
			}
		}
	}

	public Drawable restoreDrawable(String url) {
		try {
			String filename = externalCacheFile(url);
			if(filename != null) {
				File file = new File(filename);
				// A file written 8 days ago is older than now minus 7 days, so it is deleted and
				// null triggers a fresh download; a missing file reports 0 and takes the same
				// path.
				if(file.lastModified() < (System.currentTimeMillis() - TTL)) {
					file.delete();
				} else {
					try (InputStream is = new FileInputStream(file)) {
						return Drawable.createFromStream(is, "src");
					}
				}
			}
		} catch (IOException e) {
		}

		return null;
	}

	public String externalCacheDir() {
		String dir = null;

		// Returns null unless media is mounted; the folder is created on each call if absent.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			StringBuilder builder = new StringBuilder()
					.append(Environment.getExternalStorageDirectory())
					.append("/Android/data/")
					.append(getContext().getPackageName())
					.append("/")
					.append(this.getClass().getSimpleName());
			File file = new File(builder.toString());
			file.mkdirs();
			dir = file.getAbsolutePath();
		}

		return dir;
	}

	public String externalCacheFile(String url) {
		String dir = externalCacheDir();
		if(dir != null) {
			// The URL-encoded URL is the filename, so each URL maps to one file; one too long for a
			// file name is replaced by the URL's SHA-1. ".jpg" is added unless it already ends in
			// "jpg".
			String filename = URLEncoder.encode(url);
			if(filename.length() > MAX_NAME) {
				try {
					// Hex SHA-1 of at most 40 characters; BigInteger drops leading zeros, so it
					// can be shorter.
					filename = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))).toString(16);
				} catch (Exception e) {
					return null;
				}
			}
			if(!StringUtils.endsWithIgnoreCase(filename, "jpg")) {
				filename += ".jpg";
			}
			return dir + "/" + filename;
		} else {
			return null;
		}
	}
}
