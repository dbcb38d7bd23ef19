/*
 * Maps the successfulLogin object of a login response onto a LoginData through Gson, returning it
 * as the data of an OPERATION_SUCCESS ResponseDto.
 */
package com.lorlemex.data.service.api;

import android.util.Log;

import com.google.gson.Gson;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginParser extends BaseParser{
	@Override
    public ResponseDto onSuccess(JSONObject json){
    	ResponseDto rsp = new ResponseDto();
    	 try{
		    	// If successfulLogin is missing or is not an object, getJSONObject throws. The
		    	// catch then replaces the response with a fresh OPERATION_FAILED one carrying a
		    	// message and exception text.
		    	String loginRelatedData = json.getJSONObject("successfulLogin").toString();
		    	rsp.setStatus(MintResponseStatus.OPERATION_SUCCESS);
		     	Gson gson = new Gson();
		    	LoginData ld = gson.fromJson(loginRelatedData, LoginData.class);
		    	rsp.setData(ld);
		    	
	        } catch (JSONException e) {
	            String msg = "Parsing exception: LoginParser";
	            Log.e("com.lorlemex.data", msg);
	            rsp = new ResponseDto();
	            rsp.setException("Parsing exception");
	            rsp.setMessage(msg);
	            rsp.setStatus(MintResponseStatus.OPERATION_FAILED);
	        }
    	 
    	 return rsp;
    }
}
