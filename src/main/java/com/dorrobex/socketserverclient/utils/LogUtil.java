/*
 * Wraps android.util.Log under one fixed tag, and adds a logger of elapsed seconds and an appender
 * to a log file. DEBUG is a constant true, so every message is passed through unchanged. IN_DEBUG,
 * set by setDebug, gates only writeToFile.
 */
package com.dorrobex.socketserverclient.utils;

import android.util.Log;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

	private static final String TAG = "uzSocketServer";
	private static final boolean DEBUG = true;

	/**
	 * Time of the previous logTimeCamp call; it starts at class load.
	 */
	static long sLastTimeCamp = System.currentTimeMillis();

	public static void log(String TAG, String msg) {
		Log.i(TAG, DEBUG ? "" + msg : "");
	}

	public static void logi(String msg) {
		Log.i(TAG, DEBUG ? "" + msg : "");
	}

	public static void logd(String msg) {
		Log.d(TAG, DEBUG ? "" + msg : "");
	}

	public static void logw(String msg) {
		Log.w(TAG, DEBUG ? "" + msg : "");
	}

	public static void loge(String msg) {
		Log.e(TAG, DEBUG ? "" + msg : "");
	}

	public static void logv(String msg) {
		Log.v(TAG, DEBUG ? "" + msg : "");
	}

	public static void logTimeCamp(String msg) {
		long now = System.currentTimeMillis();
		// Integer division truncates, so 2999 ms since the last call logs "2s".
		int n = (int) ((now - sLastTimeCamp)/1000);
		sLastTimeCamp = now;
		logv(n + "s, " + msg);
	}

	private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
	private static String nowTimeFormatStr() {
		return formatter.format(new Date());
	}

	private static boolean IN_DEBUG = true;
	public static void setDebug(boolean debug) {
		IN_DEBUG = debug;
	}
	public static final void writeToFile(String msg) {
		if (IN_DEBUG) {
			logv(msg);
			try {
				// The log file is info.log in a ".timer/" folder under the external storage path.
				String infoPath = UZUtility.getExternaStoragePath() + ".timer/";
				File logFile = new File(infoPath, "info.log");
				// The missing parent folders are created first, since FileOutputStream cannot open
				// a file in a folder that does not exist.
				if (! logFile.getParentFile().exists()) {
					logFile.getParentFile().mkdirs();
				}
				// Append mode, so each call adds one "time:message" line. Any exception is printed
				// and swallowed, so callers never see a failed write.
				FileOutputStream outputStream = new FileOutputStream(logFile, true);
				outputStream.write((nowTimeFormatStr() + ":" + msg + "\n").getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
