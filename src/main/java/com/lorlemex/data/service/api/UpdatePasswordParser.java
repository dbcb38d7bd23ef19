/*
 * Interprets the reply to a migrateUserToIAM request. A true boolean entry marks the user as
 * migrated in shared preferences and yields USER_SUCCESSFULLY_REGISTERED_WITH_IAM; any other
 * readable reply yields USER_NOT_REGISTERED.
 */
package com.lorlemex.data.service.api;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.MintSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordParser extends BaseParser {

	@Override
	public ResponseDto onSuccess(JSONObject json) throws JSONException {
		ResponseDto response = new ResponseDto();
		// SERVER_UNAVAILABLE remains the status only when handleNewPassword throws, for example
		// when the boolean entry holds a value that getBoolean cannot read.
		MintResponseStatus status = MintResponseStatus.SERVER_UNAVAILABLE;
		try {
			status = handleNewPassword(json, App.getInstance());
		}
		catch (JSONException jse) {
			Log.e("com.lorlemex.data", "Error parsing data or user has logged out", jse);
		}

		response.setStatus(status);
		return response;
	}
	
	private static MintResponseStatus handleNewPassword(JSONObject jsonObject, Context context) throws JSONException {
		// An absent key and a false value both give USER_NOT_REGISTERED and leave preferences
		// untouched.
		MintResponseStatus status = MintResponseStatus.USER_NOT_REGISTERED;
		if(jsonObject.has("boolean")) {
			boolean response = jsonObject.getBoolean("boolean");
			if(response) {
				// response is always true at this point, so this parser only ever sets the stored
				// flag and never clears it.
				MintSharedPreferences.setUserMigratedToIAM(response);
				status = MintResponseStatus.USER_SUCCESSFULLY_REGISTERED_WITH_IAM;
			}
		}
		return status;
	}
}
