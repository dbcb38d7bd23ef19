/*
 * Runs data refresh and sign-in requests in the background as an Android started service and
 * passes their outcome to registered UI callbacks. onStartCommand picks a task by intent action,
 * and the task runs on the shared worker pool and calls WebService. The task then posts task codes
 * through one static handler bound to the main thread. That handler reads the code from the
 * message bundle, saves the status message and refreshing flag, and notifies each Callback in the
 * app delegate's list. The service stops itself once its task ends, or at once when no task
 * started.
 */
package com.lorlemex.data.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lorlemex.data.R;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.WorkerThreads;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("Registered")
public class MintService extends Service {

    /**
     * These are the intent actions that onStartCommand recognises. A register start must carry the
     * username and password extras.
     */
    public static final String ACTION_REFRESH = "com.lorlemex.data.service.MintService.refresh";
    public static final String ACTION_REGISTER = "com.lorlemex.data.service.MintService.register";

    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";

    // Constants for messages sent to registered callbacks
    public static final int UPDATE_STATUS_BAR = 1;
    /**
     * Task codes travel in the message bundle under "task", not in Message.what. A code with no
     * case in ServiceHandler.handleMessage goes to the default Handler behaviour.
     */
    public static final int REFRESH_COMPLETE = 2;
    public static final int UPDATE_PROGRESS = 3;
    public static final int NO_CONNECTION = 4;
    public static final int VERSION_OBSOLETE = 5;
    public static final int VERSION_DEPRECATED = 6;
    public static final int SERVER_UNAVAILABLE = 7;
    public static final int INVALID_TOKEN_DATA_DELETED = 8;
    public static final int UNEXPECTED_CONTENT_TYPE = 9;
    public static final int RESPONSE_ERROR = 10;
    public static final int RESPONSE_SUCCESS = 11;
    public static final int COMMUNICATION_ERROR = 12;
    public static final int FAILED_REGISTRATION = 14;
    
    /**
     * Shared by every instance and passed to WebService during a refresh. Messages posted from
     * worker threads are handled on the main thread.
     */
    private static final Handler mHandler = new ServiceHandler();


    // In-memory state that indicates whether this process is actively refreshing
    private static final AtomicBoolean refreshInProgress = new AtomicBoolean(false);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any start other than a refresh or a register stops the service at once.
        // START_NOT_STICKY keeps the system from restarting it with a null intent after it is
        // killed.
        boolean didStart = false; // Have we started a refresh?
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_REFRESH.equals(action)) {
                refreshData();
                didStart = true;
            } else if (ACTION_REGISTER.equals(action)) {
                register(intent.getStringExtra(EXTRA_USERNAME), intent.getStringExtra(EXTRA_PASSWORD));
                didStart = true;
            }
        }

        // A started task calls stopSelf itself when its worker finishes, so only the no-task path
        // stops the service here.
        if (!didStart) {
            stopSelf();
        }

        return START_NOT_STICKY;
    }
    
    /**
     * Builds a message whose bundle holds the status text, task code and progress flag. The
     * handler reads all three back by these keys, and the message text may be null.
     */
    public static Message createMessage(Integer task, String message, boolean progress) {
    	Message msg = new Message();
    	Bundle b = new Bundle();
    	b.putString("statusMessage", message);
    	b.putInt("task", task);
    	b.putBoolean("progress", progress);
    	msg.setData(b);
    	return msg;
    }
    
    
    public void refreshData() {
        // Only one refresh per process runs at a time. A request made while one is running does
        // nothing, and the running refresh's stopSelf still stops the service.
        if (!refreshInProgress.get()) {
            refreshInProgress.set(true);

            WorkerThreads.executors.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_started");

                            Long userId = MintSharedPreferences.getUserId();
                            MintResponseStatus rs = WebService.refreshUserData(getApplicationContext(),
                            		mHandler, userId, "userInitiated", true);
                            // Only these three statuses get their own message. Any other outcome
                            // is reported only by the completion message sent below.
                            if(rs==MintResponseStatus.NO_CONNECTION_DETECTED) {
                            	mHandler.sendMessage(MintService.createMessage(NO_CONNECTION, null, false));
                            } else if(rs==MintResponseStatus.VERSION_OBSOLETE){
                            	mHandler.sendMessage(MintService.createMessage(VERSION_OBSOLETE, null, false));
                            } else if(rs==MintResponseStatus.SERVER_UNAVAILABLE){
                            	mHandler.sendMessage(MintService.createMessage(SERVER_UNAVAILABLE, null, false));
                            }
                        } catch (Exception e) {
                            Log.e("com.lorlemex.data", "Error refreshing data: ", e);
                        } finally {
                            // This runs on success, failure or exception. Listeners get the done
                            // broadcast and REFRESH_COMPLETE, and the flag is cleared so the next
                            // refresh can start.
                            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_done");
                            mHandler.sendMessage(MintService.createMessage(REFRESH_COMPLETE, null, true));
                            refreshInProgress.set(false);
                            stopSelf();
                        }
                    }
                });
        }
    }

    /**
     * Signs the user in with these credentials (as after a password reset); a refusal reaches the
     * callbacks as a login failure, and either way the progress ends.
     */
    public void register(final String username, final String password) {
        WorkerThreads.executors.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseDto response = WebService.registerUserUsingOauth(username, password, getApplicationContext(), false);
                    // Any status other than registered sends FAILED_REGISTRATION with no message
                    // text, so onLoginFailure receives null.
                    if (response.getStatus() == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {
                        DataUtils.sendBroadcast("com.lorlemex.broadcast.loggedin");
                    } else {
                        mHandler.sendMessage(MintService.createMessage(FAILED_REGISTRATION, null, false));
                    }
                } finally {
                    // UPDATE_PROGRESS with a null message and false clears the stored status
                    // message and marks refreshing off. It also makes every callback run
                    // onRefreshComplete.
                    mHandler.sendMessage(MintService.createMessage(UPDATE_PROGRESS, null, false));
                    stopSelf();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Dispatches task codes to the registered callbacks. Every helper reads the current callback
     * list from the app delegate when the message is handled.
     */
    public static class ServiceHandler extends Handler {

        public ServiceHandler() {
            super(Looper.getMainLooper());
        }

        private void onRefreshComplete() {
            List<MintService.Callback> tlist = App.getDelegate().getMintServiceCallbacks();
        	for(MintService.Callback cb: tlist) {
        		cb.onRefreshComplete();
        	}
        }
        
        private void updateProgress(String message, boolean inProgress) {
            // The status text and refreshing flag are saved to shared preferences before the
            // callbacks run. With inProgress false, each callback also gets onRefreshComplete
            // right after updateProgress.
            MintSharedPreferences.setStatusMsg(message);
            MintSharedPreferences.setRefreshing(inProgress);
            List<MintService.Callback> tlist = App.getDelegate().getMintServiceCallbacks();
            for(MintService.Callback cb: tlist) {
        		cb.updateProgress(message, inProgress);
        		if(!inProgress) {
        			cb.onRefreshComplete();
        		}
        	}
        }
        
        private void noConnection() {
            List<MintService.Callback> tlist = App.getDelegate().getMintServiceCallbacks();
        	for(MintService.Callback cb: tlist) {
        		cb.noConnectionDetected();
        	}
        }
        
        private void unexpectedContentType() {
        	List<MintService.Callback> tlist = App.getDelegate().getMintServiceCallbacks();
        	for(MintService.Callback cb: tlist) {
        		cb.communicationError(UNEXPECTED_CONTENT_TYPE);
        	}
        }
        
        private void newVersionAvailable(boolean urgent) {
        	List<MintService.Callback> tlist = App.getDelegate().getMintServiceCallbacks();
        	for(MintService.Callback cb: tlist) {
        		cb.newVersionAvailable(urgent);
        	}
        }
        
        private void onLoginFailure(String error) {
        	List<MintService.Callback> tlist = App.getDelegate().getMintServiceCallbacks();
        	for(MintService.Callback cb: tlist) {
        		cb.onLoginFailure(error);
        	}
        }

        @Override
        public void handleMessage(Message msg) {
        	Context context = App.getInstance();
        	// The task code comes from the bundle. A message without one reads as 0 and goes to
        	// the default case.
        	Integer task = msg.getData().getInt("task");
        	switch(task) {
	        	case REFRESH_COMPLETE:
	        		onRefreshComplete();
	        		break;
	        	case UPDATE_PROGRESS:
	        		boolean inProgress = msg.getData().getBoolean("progress", false);
	        		updateProgress(msg.getData().getString("statusMessage"), inProgress);
	        		break;
	        	case NO_CONNECTION:
	        		noConnection();
	        		// After the no-connection notice, a known last update clears the status
	        		// message, and otherwise the not-updated text is shown. Both paths end the
	        		// progress.
	        		Date lastUpdateDate = MintSharedPreferences.getLastUpdateDate();
	        		if(lastUpdateDate!=null) {
	        			updateProgress(null, false);
	        		} else {
	        			updateProgress(context.getString(R.string.mint_service_data_notupdated), false);
	        		}
	        		break;
	        	case VERSION_OBSOLETE:
	        		newVersionAvailable(true);
	        		break;
	        	case VERSION_DEPRECATED:
	        		newVersionAvailable(false);
	        		break;
	        	case SERVER_UNAVAILABLE:
	        		// A server-unavailable code sends no callback of its own. It only ends the
	        		// progress with the connection error text.
	        		updateProgress(context.getString(R.string.mint_service_error_connect), false);
	        		break;
	        	case UNEXPECTED_CONTENT_TYPE:
	        		unexpectedContentType();
	        		Date d = MintSharedPreferences.getLastUpdateDate();
	        		if(d!=null) {
	        			// Unlike NO_CONNECTION, a known last update here shows the last-updated
	        			// text instead of clearing the message.
	        			updateProgress(DataUtils.getLastUpdatedString(context), false);
	        		} else {
	        			updateProgress(context.getString(R.string.mint_service_data_notupdated), false);
	        		}
	        		break;
	        	case FAILED_REGISTRATION:
	        		onLoginFailure(msg.getData().getString("statusMessage"));
	        		break;
	        	default:
	        		super.handleMessage(msg);
        	}
        }
    }

    
    /**
     * Implemented by the UI parts listed by the app delegate. ServiceHandler calls these methods
     * on the main thread.
     */
    public static interface Callback {
    	public void updateProgress(String message, boolean inProgress);
    	public void onRefreshComplete();
    	public void noConnectionDetected();
    	public void newVersionAvailable(boolean urgent);
    	public void communicationError(int error);
    	public void onLoginFailure(String status);
    }
}
