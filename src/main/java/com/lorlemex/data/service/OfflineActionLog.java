/*
 * Replays actions that were stored while offline. Each stored request is sent again and removed
 * from storage once the send returns, and then a data refresh starts.
 */
package com.lorlemex.data.service;

import com.lorlemex.data.dto.OfflineActionDto;
import com.lorlemex.data.mm.dao.OfflineActionDao;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.WorkerThreads;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class OfflineActionLog {

	private static ArrayList<OfflineActionDto> requestList;
	private static volatile boolean processing = false;

	public static void processRequestList() {
		// The flag is cleared once the last queued task finishes, so it blocks overlapping replays.
		if(!processing) {
			OfflineActionLog.processing = true;
			OfflineActionLog.requestList = OfflineActionDao.getAllOfflineActions();
			final AtomicInteger remaining = new AtomicInteger(requestList.size());
			// Each action is sent on the worker pool, so sends may run in parallel and in any
			// order.
			for (final OfflineActionDto action : requestList) {
				WorkerThreads.executors.execute(new Runnable() {
					@Override
					public void run() {
						try {
							WebService.makeRequest(action.getURL(), action.getParameters(), true);
							// If the send throws, the delete is skipped and the action stays
							// stored for a later replay. The counter still counts down.
							OfflineActionDao.deleteActionById(action.getTimeStamp());
						} finally {
							if (remaining.decrementAndGet() == 0) {
								OfflineActionLog.processing = false;
							}
						}
					}
				});
			}
			if (requestList.isEmpty()) {
				OfflineActionLog.processing=false;
			}
			// The refresh starts right away and does not wait for the queued sends to finish.
			DataUtils.initiateRefresh(App.getInstance());
		}
	}
}
