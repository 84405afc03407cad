/*
 * Writes log lines to Android's log under one tag, each prefixed with the caller's simple class
 * name. v and d emit only after init has found the application flagged debuggable; i, w and e
 * always emit. writeExternal appends a timestamped comma-separated line to log.txt on external
 * storage, but only when that storage is mounted. dump renders a throwable's stack trace, followed
 * by each cause's trace, into a string.
 */
package jp.co.obnevel.commons;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {
	
	private static final int LEVEL = 4;

	private static final String TAG = "Obnevel";

	private static boolean isDebug=false;

	private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final boolean writeExternal = false;
	
	public static void v(Class klass, String msg) {
		if (isDebug) Log.v(TAG, format(klass, msg));
	}

	public static void d(Class klass, String msg) {
		if (isDebug) Log.d(TAG, format(klass, msg));
	}

	public static void i(Class klass, String msg) {
		Log.i(TAG, format(klass, msg));
	}

	public static void w(Class klass, String msg) {
		Log.w(TAG, format(klass, msg));
	}

	public static void e(Class klass, String msg) {
		Log.e(TAG, format(klass, msg));
	}

	public static String format(Class klass, String msg) {
		// Pads the class name to at least ten characters and never truncates it; Foo gives "@Foo
		// :hi" and MainActivity gives "@MainActivity:hi".
		return String.format("@%-10s:%s", klass.getSimpleName(), msg);
	}
	
	/**
	 * turns on debug logging when the application is debuggable
	 */
	public static void init(Context context) {
		PackageManager manager;
		ApplicationInfo appInfo;
		try {
		    manager = context.getPackageManager();
		    appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
		    // isDebug is only ever set to true here, so a later init never turns debug output off
		    // again.
		    if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) 
		        isDebug = true;

		} catch (PackageManager.NameNotFoundException e) {}		
	}
	
	public static boolean isDebug() {
		return isDebug;
	}
	
	public static void writeExternal(String message) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
			// Opens in append mode, so the file grows with each call; try-with-resources closes it
			// even when write fails.
			try (OutputStreamWriter io = new OutputStreamWriter(new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/log.txt"), true))) {
				Calendar now = Calendar.getInstance();
				// Each line holds the local timestamp, the tag and the message, separated by
				// commas.
				io.write(String.format("%s,%s,%s\n", FORMAT.format(now.getTime()), TAG, message));
			}catch(FileNotFoundException e) { 
			}catch(IOException e) { 
			}
		}
	}
	
	public static String dump(Throwable e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		Log.getStackTraceString(e);
		Throwable cause = e.getCause();
		// Walks the cause chain until getCause returns null, appending each cause's trace in turn.
		while (cause != null) {
		    cause.printStackTrace(printWriter);
		    cause = cause.getCause();
		}
		// Closing flushes the PrintWriter into the StringWriter before its text is read.
		printWriter.close();
		return result.toString();
	}
}
