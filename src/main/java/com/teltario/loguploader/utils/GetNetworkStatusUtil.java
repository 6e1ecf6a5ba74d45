/*
 * Decides whether the network is usable by running the system ping command twice, waiting up to 3
 * seconds for each reply, against one fixed host. It reads the command's output line by line. Each
 * non-empty line is logged and appended to the debug log through HistoryFile. A line counts as a
 * successful reply when it contains a "ttl=N" field followed by a "time=...ms" field. The host
 * counts as reachable only if both pings produced such a line.
 */
package com.teltario.loguploader.utils;

import android.content.Context;
import android.util.Log;

import com.teltario.loguploader.HistoryFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Check network status
 * 
 */
public class GetNetworkStatusUtil {

	private static final String TAG = "GetNetworkStatusUtil";

	private Context mContext;

	/**
	 * Static, so every instance shares the HistoryFile created by the most recently constructed
	 * GetNetworkStatusUtil.
	 */
	private static HistoryFile mHistoryFile;

	public GetNetworkStatusUtil(Context context) {
		mContext = context;

		mHistoryFile = new HistoryFile(mContext);
	}

	/** The total ping times */
	private static final int PING_TIMES = 2;

	/** The host to ping. */
	private static final String IP = "www.baidu.com";

	/** Timeout in seconds. */
	private static final int TIMEOUT = 3;

	/**
	 * Blocks the calling thread until ping exits, which can take several seconds, so it should not
	 * run on the UI thread. Any exception, such as exec failing, yields false.
	 */
	public boolean isReachable() {
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		BufferedReader bufferedReader = null;

		String line = "";
		// we use linux ping cmd here
		String pings = "ping" + "  -c " + PING_TIMES + " -W " + TIMEOUT + " " + IP;
		int successCount = 0;
		boolean result = false;

		try {
			process = runtime.exec(pings);
			if (process == null)
				return false;

			InputStream stream = process.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(stream));

			while ((line = bufferedReader.readLine()) != null) {
				if (!"".equals(line)) {
					Log.d(TAG, "Ping result:" + line);
					mHistoryFile.writeDebugLog("Ping result:" + line);
					// Summary lines such as the packet totals contain no "ttl=", so they add 0 and
					// only the per-reply lines count.
					successCount += getCheckResult(line);
				}
			}

			Log.d(TAG, "connectedCount:" + successCount);

			// With two pings, two reply lines give 2 and return true. One lost packet gives 1 and
			// returns false.
			if (successCount == PING_TIMES)
				result = true;
		} catch (Exception ex) {
			Log.d(TAG, "Network is unavailable:", ex);

			ex.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The process is destroyed even after a normal exit, so no ping child process is left
			// behind.
			if (process != null)
				process.destroy();
		}

		return result;
	}

	/**
	 * Determine the ping return state so as to determine the state of the
	 * network connection.
	 * 
	 */
	private int getCheckResult(String text) {
		Log.d(TAG, "Check Result:" + text);

		// The match is case-insensitive and needs only whitespace between the ttl and time fields.
		// For example, "64 bytes from x: icmp_seq=1 ttl=52 time=31.4 ms" matches.
		Pattern pattern = Pattern.compile("(ttl=\\d+)(\\s+)(time=.*?ms)", Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(text);

		if (matcher.find())
			return 1;

		return 0;
	}

}
