/*
 * Downloads modified transactions for a set of accounts through repeated paged requests, and keeps
 * its progress in the incremental status stored in shared preferences. refreshTransactions builds
 * one Request with one RequestArguments and refreshes the arguments before each call. It
 * serializes them with Gson and sends them through WebService.pullAsyncTransaction. An inner loop
 * keeps calling while responses complete and the stored status reports earlier transactions, and
 * an outer loop allows up to MAX_ERROR_RETRIES passes. getModTimeFactor shifts the start of the
 * modified window by how long ago the last sync happened. Progress and failure text goes to the
 * caller's Handler.
 */
package com.lorlemex.data.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.lorlemex.data.R;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.IncrementalStatus;
import com.lorlemex.data.util.MintSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SyncTxnTask {
    /**
     * Caps both the number of outer passes and the run of consecutive failed calls; the failure
     * counter resets on every completed call, so only back-to-back failures count.
     */
    private static final int MAX_ERROR_RETRIES = 3;

    // MAX_SYNC_TIME in milli seconds
    private static final long MAX_SYNC_TIME = 5 * 60 * 1000;

    /**
     * Smallest page size for later calls in a pass when the server has not asked for a specific
     * size; a pass's first call asks for 200.
     */
    private static final int DEFAULT_INCREMENTAL_TRANSACTION_MAXCOUNT = 600;

    private static final int SECONDS_IN_MINUTE = 60;
    private static final int SECONDS_IN_HOUR = 60 * SECONDS_IN_MINUTE;
    private static final long SECONDS_IN_DAY = 24 * SECONDS_IN_HOUR;

    /**
     * Gson serializes these fields into the request body; service and task are fixed, and id is
     * regenerated before every call.
     */
    private static class Request {
        String service = "MintUserMobileService";
        String task = "getModifiedTransactions";
        RequestArguments args;
        String id;
    }

    /**
     * modifiedFrom is set at most once before the loops, while visibleDateFrom, visibleDateTo and
     * maxCount are rewritten before every call; Gson leaves out null fields by default.
     */
    private static class RequestArguments {
        long[] accountIDs;
        int maxCount;
        Long modifiedFrom;
        Long visibleDateFrom;
        Long visibleDateTo;
    }

    static SimpleDateFormat SDF = new SimpleDateFormat("hh:mm dd MMM yyyy", Locale.getDefault());

    /**
     * Returns a millisecond offset for the last modifiedTo: more than 86400 seconds since the last
     * sync gives +3,600,000, more than 3600 seconds gives -300,000, otherwise -60,000. Example: a
     * sync 7200 seconds ago falls in the middle band, so the window starts five minutes before the
     * last modifiedTo.
     */
    static int getModTimeFactor(IncrementalStatus incStatus) {
        // Negated so the elapsed time compares as a positive number of seconds against the
        // thresholds below.
        long secondsSinceLastSync = -incStatus.getTimeIntervalSinceNow();
        int factor = -1 * SECONDS_IN_MINUTE * 1000; // minus 1min

        if (secondsSinceLastSync > SECONDS_IN_DAY) { // 1 day from now
            factor = 1000 * SECONDS_IN_HOUR; // plus 1hour
        } else if (secondsSinceLastSync > SECONDS_IN_HOUR) { // 1 hour from now
            factor = -1 * 5 * SECONDS_IN_MINUTE * 1000; // minus 5min
        }
        return factor;
    }

    /**
     * Returns the last call's status, or early results: DownloadCompleted when there are no
     * accounts, NO_CONNECTION_DETECTED without a network, and USER_HAS_LOGGED_OUT when the logout
     * lock is set. A null accountIds means every account known to AccountDao.
     */
    public static MintResponseStatus refreshTransactions(Handler handler, List<Long> accountIds) {
        int numberOfErrorRetries = 0;
        int repeatCount = 0;
        boolean keepRepeating = true;
        ResponseDto respDto = null;
        MintResponseStatus returnCode = null;
        Long visibleDateFrom = null;
        int maxCount = 0;

        if (accountIds == null) {
            accountIds = AccountDao.getInstance().getAllAccountIds();
        }

        // Unboxes into a primitive array for the JSON body; a null id in the list would throw
        // here.
        final long[] allAccountIds = new long[accountIds.size()];

        int index = 0;
        for (Long acctId : accountIds) {
            allAccountIds[index++] = acctId;
        }
        final Context context = App.getInstance();

        // An empty account set counts as a completed download and makes no server call.
        if ((allAccountIds == null) || (allAccountIds.length == 0)) {
            WebService.sendHandlerMessage(
                    handler,
                    3,
                    context.getString(R.string.mint_transactions_no_accounts),
                    false);
            return MintResponseStatus.DownloadCompleted;
        } else if (!DataUtils.checkNetworkConnection()) {
            WebService.sendHandlerMessage(handler, 3,
                    context.getString(R.string.mint_transactions_network_down), false);
            return MintResponseStatus.NO_CONNECTION_DETECTED;
        }
        WebService.sendHandlerMessage(handler, 3,
                context.getString(R.string.mint_download_transactions), true);

        Request request = new Request();
        RequestArguments args = new RequestArguments();
        request.args = args;
        args.accountIDs = allAccountIds;
        Gson gson = new Gson();
        int modTimeFactor = 0;
        IncrementalStatus incStatus = MintSharedPreferences.getIncrementalStatus();
        // A start window is built only when no modifiedFrom is stored: after an earlier sync it is
        // the last modifiedTo plus the factor, and on a first sync only a visible-date lower bound
        // is sent.
        if (incStatus.getModifiedFrom() == null) {
            Long lastModifiedTo = incStatus.getModifiedTo();
            if (lastModifiedTo != null) {
                modTimeFactor = getModTimeFactor(incStatus);
                args.modifiedFrom = lastModifiedTo + modTimeFactor;
            } else {
                // first sync
                Calendar cal = Calendar.getInstance();
                // Steps back one month, then moves to day 1 at 00:00:00, so a run in mid-March
                // starts at the beginning of February; milliseconds keep their current value.
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                visibleDateFrom = cal.getTimeInMillis();
            }
        }

        boolean hasEarlierTransactions = true;
        // A stored start time is reused so a resumed sync keeps measuring from its first start.
        Date syncStart = incStatus.getSyncStart();
        if (syncStart == null) {
            syncStart = new Date();
            incStatus.setSyncStart(syncStart);
        }

        MintSharedPreferences.setIncrementalStatus(incStatus);
        int requestedCount = 0;
        int prevMaxCount = 0;
        while (keepRepeating && repeatCount < MAX_ERROR_RETRIES) {
            int callIndex = 0;
            repeatCount++;
            do {
                callIndex++;
                HashMap<String, String> map = new HashMap<String, String>();
                App.Delegate appDelegate = App.getDelegate();
                // Reading the status and building the request happen under the logout lock, so a
                // logout cannot change them halfway; the network call below runs outside it.
                synchronized (appDelegate.getLogoutLock()) {
                    if (appDelegate.getLogoutLock().equals(Boolean.TRUE)) {
                        return MintResponseStatus.USER_HAS_LOGGED_OUT;
                    }
                    incStatus = MintSharedPreferences.getIncrementalStatus();
                    // visibleDateFrom is non-null only on the run's first call, while
                    // visibleDateTo is read from the stored status again on every call.
                    Long lastModifiedFrom = visibleDateFrom;
                    Long lastModifiedTo = incStatus.getVisibleDateFrom();
                    hasEarlierTransactions = incStatus.getHasEarlierTransactions();

                    // the first call of each pass asks for fewer transactions
                    if (requestedCount > 0) {
                        prevMaxCount = requestedCount;
                    } else if (callIndex == 1) {
                        prevMaxCount = 200;
                    } else if (prevMaxCount < DEFAULT_INCREMENTAL_TRANSACTION_MAXCOUNT) {
                        prevMaxCount = DEFAULT_INCREMENTAL_TRANSACTION_MAXCOUNT;
                    }

                    args.maxCount = prevMaxCount;

                    if (lastModifiedFrom != null) {
                        args.visibleDateFrom = Long.valueOf(lastModifiedFrom);
                    } else {
                        args.visibleDateFrom = null;
                    }
                    if (lastModifiedTo != null) {
                        args.visibleDateTo = Long.valueOf(lastModifiedTo);
                    } else {
                        args.visibleDateTo = null;
                    }

                    // Current epoch milliseconds times ten, as a decimal string.
                    request.id = "" + new Date().getTime() * 10;

                    // The request is sent wrapped in a one-element JSON array.
                    String json = gson.toJson(new Request[]{
                        request
                    });

                    map.put("input", json);
                    if (args.modifiedFrom != null) {
                        logDate("Modified From:", new Date(args.modifiedFrom.longValue()));
                    }
                }

                respDto = WebService.pullAsyncTransaction(map);
                returnCode = respDto.getStatus();

                // Any status other than DownloadCompleted ends the inner loop. The fourth
                // consecutive failure stops the outer loop.
                if (!MintResponseStatus.DownloadCompleted.equals(returnCode)) {
                    numberOfErrorRetries += 1;

                    switch (returnCode) {
                        case USER_HAS_LOGGED_OUT:
                            return MintResponseStatus.USER_HAS_LOGGED_OUT;
                        case DownloadInsufficientMaxCount:
                            // The server's reported count plus a margin of 50 becomes the page
                            // size for all later calls.
                            requestedCount = (Integer)respDto.getData() + 50;
                            break;
                    }
                    if (numberOfErrorRetries > MAX_ERROR_RETRIES) {
                        keepRepeating = false;
                    }
                } else {
                    synchronized (appDelegate.getLogoutLock()) {
                        // This check is stricter than the one before the call: any lock value
                        // other than FALSE aborts.
                        if (!appDelegate.getLogoutLock().equals(Boolean.FALSE)) {
                            return MintResponseStatus.USER_HAS_LOGGED_OUT;
                        }
                        incStatus = MintSharedPreferences.getIncrementalStatus();
                        hasEarlierTransactions = incStatus.getHasEarlierTransactions();
                        numberOfErrorRetries = 0;
                    }
                }
                // Cleared so the first-sync lower bound goes only with the first call.
                visibleDateFrom = null;
            } while (MintResponseStatus.DownloadCompleted.equals(returnCode)
                    && hasEarlierTransactions);

            // A completed pass ends the sync if it finished within MAX_SYNC_TIME of syncStart.
            // Otherwise the start time is reset and saved, and another pass runs if repeatCount
            // allows. Example: a pass finishing six minutes after the start triggers another pass.
            if (MintResponseStatus.DownloadCompleted.equals(returnCode)) {
                if (new Date().getTime() - syncStart.getTime() < MAX_SYNC_TIME) {
                    break;
                }
                syncStart = new Date();
                incStatus.setSyncStart(syncStart);
                MintSharedPreferences.setIncrementalStatus(incStatus);
            }
        }
        if (!MintResponseStatus.DownloadCompleted.equals(returnCode)) {
            WebService.sendHandlerMessage(handler, 3, context
                    .getString(R.string.mint_download_transactions_failed), false);
        }
        // The per-run fields are cleared, while modifiedTo is left for the next run's window.
        // Early returns above skip this reset.
        incStatus.setSyncStart(null);
        incStatus.setModifiedFrom(null);
        incStatus.setVisibleDateFrom(null);
        MintSharedPreferences.setIncrementalStatus(incStatus);

        return returnCode;
    }

    /**
     * Writes the date and its epoch milliseconds to the debug log.
     */
    private static void logDate(String tag, Date d) {
        SimpleDateFormat myformat = new SimpleDateFormat("MMM:dd HH:mm  yyyy", Locale.getDefault());
        String format2 = myformat.format(d) + " :" + d.getTime();
        Log.d("123", tag + ":" + format2);
    }
}
