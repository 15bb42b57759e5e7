/*
 * Mirrors each message to logcat and appends it as one line, with a millisecond timestamp, level
 * letter and tag, to MyLog.txt in the folder that holds PubParam's log file; the four level
 * methods differ only in the letter and the logcat call.
 */
package com.lb.meter.ged;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each message to android.util.Log and appends it, timestamped, to a text file in the data
 * folder that PubParam.onCreate makes.
 */
public class LogToFile {
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		write("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		write("W", tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		write("D", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		write("E", tag, msg);
	}

	/**
	 * Being synchronized also keeps lines from different threads from interleaving in the file.
	 */
	private static synchronized void write(String level, String tag, String msg) {
		PubParam app = PubParam.getInstance();
		// Before PubParam has a log file name, messages reach only logcat.
		if (app == null || app.logFileName == null)
			return;
		File file = new File(new File(app.logFileName).getParentFile(), "MyLog.txt");
		// true opens in append mode, so lines add up across calls.
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(sdf.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (Exception e) {
			// Failures are logged to logcat and not thrown to the caller.
			Log.e(tag, "LogToFile [" + file + "] Error", e);
		}
	}
}
