package com.lorlemex.core.util;

import java.util.HashMap;

public class MintLatencyTracker {

	/**
	 * Refresh Latency, in seconds.
	 */
	public static final String REFRESH = "refresh";
	/**
	 * Login to overview
	 */
	public static final String LOGIN_TO_OVERVIEW = "loginToOverview";

	public static final String UPDATE_TXN = "updateTxn";
	public static final String MANUAL_TXN = "manualTxn";
	public static final String UPLOAD_ATTACHMENT = "uploadAttachment";
	public static final String DOWNLOAD_ATTACHMENT = "downloadAttachment";
	public static final String DELETE_ATTACHMENT = "deleteAttachment";


	/**
	 * The last ping time per name, in milliseconds. It is a plain static HashMap, so access is not
	 * synchronized and must stay on one thread.
	 */
	private static HashMap<String, Long> interactionNames = new HashMap<String, Long>();

	/**
	 * Time an operation. Ping will initially return 0.0, since we have nothing to
	 * reference. Next calls to ping will return the difference in time, in seconds,
	 * since the previous ping with the same identifier.
	 *
	 * @param interactionName identifier of the timed operation
	 */
	public static double ping(String interactionName) {
		long time = System.currentTimeMillis();
		Long t1 = interactionNames.get(interactionName);
		double ret = 0;
		if (t1 == null) {
			ret = 0;
		} else {
			// Elapsed seconds since the last ping. For example, pings at 1000 ms and 3500 ms give
			// 2.5.
			ret = (time - t1)/1000.0;
		}
		// The stored time is always overwritten, so each call starts a new interval for that name.
		interactionNames.put(interactionName, time);
		return ret;
	}

	/**
	 * This does nothing; the arguments are ignored.
	 */
	public static void recordNRMetric(String name, String category, double value) {
    }
}
