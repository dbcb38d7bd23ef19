package com.lorlemex.data.service.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores server A/B test values in four private preference files and records when they were last
 * pulled.
 */
public class ABTestParser extends BaseParser {
	@Override
	public ResponseDto onSuccess(JSONObject json) throws JSONException { 
		// Throws JSONException if "values" is missing; BaseParser turns that into
		// OPERATION_FAILED.
		JSONObject ABTests = json.getJSONObject("values");
		ResponseDto response = new ResponseDto();
		return handleABTest(ABTests);

	}

	private static ResponseDto handleABTest(JSONObject jsonObject) {
		ResponseDto status = new ResponseDto();
		Context c =  App.getInstance();
		
		Iterator<?> abTestIter;
		String	testName;
		String  testValueNew;
		String  testValueOld;
		
		
		abTestIter = jsonObject.keys();
		
		SharedPreferences abTestServerValues = c.getSharedPreferences("AB_TESTING_PREFS",0);//Context.MODE_PRIVATE
        SharedPreferences.Editor serverValuesEditor = abTestServerValues.edit();
 
        SharedPreferences abTestConfigChanged = c.getSharedPreferences("AB_TESTING_PREFS_CHANGED",0);//Context.MODE_PRIVATE
        SharedPreferences.Editor configChangedEditor = abTestConfigChanged.edit();
                
        SharedPreferences abTestConfigBucketSet = c.getSharedPreferences("AB_TESTING_PREFS_BUCKET_SET",0);//Context.MODE_PRIVATE
        SharedPreferences.Editor configBucketEditor = abTestConfigBucketSet.edit();
        
		SharedPreferences abTestBuckets = c.getSharedPreferences("AB_TESTING_PREFS_BUCKETS",0);//Context.MODE_PRIVATE
        SharedPreferences.Editor abTestBucketsEditor = abTestBuckets.edit();
        
		
		while (abTestIter.hasNext()) {
			testName = (String)abTestIter.next();
			       
			try {
				// Any key whose value cannot be read aborts the whole update; the editors are
				// never committed, so nothing is saved.
				testValueNew = jsonObject.getString(testName);
				
			} catch (JSONException e) {
				testValueNew = null;
				e.printStackTrace();
				status.setStatus(MintResponseStatus.OPERATION_FAILED);		
				return status;
			}

			if(testValueNew != null){//valid value for AB test to do
				testValueOld = abTestServerValues.getString(testName, null);
				if(testValueOld != null){
					// Values are compared case-insensitively, so a change in case alone is not
					// treated as a new test value.
					if(!(testValueOld.equalsIgnoreCase(testValueNew))){
						serverValuesEditor.putString(testName, testValueNew); 					            
						configChangedEditor.putBoolean(testName, true);
						abTestBucketsEditor.putInt(testName, 1); //always keep the Bucket1 during testing phase 
					}
					else{
						//already new value got tested yet no need to modify shared pref at any key with this value
					}
				}
				else{
					//key not in shared preference file, new AB test;add this key to prefs.
					serverValuesEditor.putString(testName, testValueNew); 							
					configChangedEditor.putBoolean(testName, true);
					abTestBucketsEditor.putInt(testName, 1); //always keep the Bucket1 during testing phase 
					// The bucket-set flag starts false only for newly seen tests; changed values
					// keep their existing flag.
					configBucketEditor.putBoolean(testName, false);
				}
			}		           
		}
		// The server-values editor is committed last, together with the update timestamp.
		configChangedEditor.commit();
		abTestBucketsEditor.commit();
		configBucketEditor.commit();
		
		//set the last time when AB testing instructions were pulled off from the server		
		Calendar ABCalendar = Calendar.getInstance();
		// Wall-clock milliseconds since the epoch.
		long lastTimeUpdated = ABCalendar.getTimeInMillis(); 
		serverValuesEditor.putLong("AB_TESTING_LAST_UPDATE", lastTimeUpdated); 
		serverValuesEditor.commit();		
	
		status.setStatus(MintResponseStatus.OPERATION_SUCCESS);		
		return status;
	}
}
