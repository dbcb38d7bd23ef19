/*
 * Handles the account lifecycle on the device. registerNewUser signs up through WebService and, on
 * success, resets login counters and either seeds categories or pulls user data. logoutUser signs
 * out remotely and then wipes local state through logoutLocallyHelper, and isLoggedIn decides
 * whether a local-only logout has anything to do. Registration and password update set the
 * delegate's logout lock flag to false, and a full logout sets it to true.
 */
package com.lorlemex.data.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TagDao;
import com.lorlemex.data.service.api.APIHttpService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.CategoryInitHelper;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;

public class UserService {

	public static ResponseDto registerNewUser(final Activity parentActivity,String email, String password,
            String country, String postalCode) {
		final ResponseDto responseDto = WebService.registerNewUser(email, password, country, postalCode,
                parentActivity);
		// A null result from WebService is returned as is, with no local state changed.
		if (responseDto != null) {
			final MintResponseStatus status = responseDto.getStatus();
			// Only this status starts the post-registration setup; any other status is returned
			// untouched.
			if(status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED){
				MintSharedPreferences.setNumberOfLogins(0L);
				MintSharedPreferences.setNumConsecutiveSuccessLoginDays(0);
				DataUtils.sendBroadcast("com.lorlemex.broadcast.loggedin");
				App.getDelegate().setLogoutLock(false);
                // Quicken creates custom categories, Mint pulls the user data
                if(DataUtils.isQuicken()){
                    MintSharedPreferences.setCategoryInitializeValue(1);                    
                    CategoryInitHelper.createCustomCategories();
                }else{ // Mint
                    WebService.pullUserData(parentActivity, null);    
                }
				App.getDelegate().onEvent(5, parentActivity);
			}
		}
		return responseDto;
	}


	public static void deleteDatabases(Context context){
		MintDB.deleteDatabases(context);
		AbstractDao.clearDaos();
	}

	/**
	 * Does nothing unless isLoggedIn reports a signed-in user.
	 */
	public static void logoutUserLocally(Context context){
		if(isLoggedIn()) {
			logoutLocallyHelper(context);
		}
	}

    /**
     * The wipe runs in this order: in-memory category and tag data, then the databases and DAO
     * registry through deleteDatabases, then all shared preferences, then the logged-out
     * broadcast, then image files, and finally the delegate's onLogout callback. logoutUser calls
     * it directly, without the isLoggedIn check.
     */
    public static void logoutLocallyHelper(Context context) {
        // init category dao
        CategoryDao categoryDao = CategoryDao.getInstance();
        // clear categories
        categoryDao.clear();
        TagDao.getInstance().clear();
        deleteDatabases(context);
        MintSharedPreferences.clearAllPrefs();
        DataUtils.sendBroadcast("com.lorlemex.broadcast.loggedout");
        
        // delete stored image files
        String[] list = context.fileList();
        String file;
        for (String f : list) {
            file = f;
            // Only files in the app's private file list whose names end in .png, .jpg or .gif are
            // deleted; the match is case-sensitive, so "scan.PNG" is kept.
            if (file.endsWith(".png")
                    || file.endsWith(".jpg")
                    || file.endsWith(".jpg")
                    || file.endsWith(".gif")) {
                context.deleteFile(file);
            }
        }
        // we will notify app about logoff
        App.getDelegate().onLogout(context);
    }

	public static void logoutUser(Context context){
        // Calls that get the same lock object run one at a time through the remote sign-out and
        // the local wipe; the lock flag becomes true only after both finish.
        synchronized (App.getDelegate().getLogoutLock()) {
            WebService.logout();
            logoutLocallyHelper(context);
            App.getDelegate().setLogoutLock(true);
        }
	}

	public static boolean isLoggedIn(){
	    final boolean loggedIn;
	    // OAuth sign-in when supported, otherwise a stored token
	    if(App.getDelegate().supports(Features.OAUTH)){
	        loggedIn = WebService.isOauthSignedIn();
	    }else{
    		String token = MintSharedPreferences.getToken();
    		loggedIn = !TextUtils.isEmpty(token);
	    }
	    return loggedIn;
	}

	public static MintResponseStatus submitUserEmail(String email){
		return WebService.submitUserEmail(email);
	}
	
    public static ResponseDto updatePassword(Context context, String newPassword) {
        // Clears the logout lock before the server call, as successful registration does.
        App.getDelegate().setLogoutLock(false);
        ResponseDto response = new ResponseDto();

        response = APIHttpService.updatePassword(context, newPassword);
        return response;

    }
  
}
