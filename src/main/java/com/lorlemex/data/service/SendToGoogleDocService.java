/*
 * Posts URL-encoded form fields to a given URL. It reports only whether the request completed
 * without an exception.
 */
package com.lorlemex.data.service;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendToGoogleDocService {

	public ResponseDto sendFeedbackToGoogleSpreadsheet(String url,List<NameValuePair> params) {
		ResponseDto responseDto = new ResponseDto();
		// A new HTTP client is made for each call and is not reused.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Content-type","application/x-www-form-urlencoded; charset=\"UTF-8\"");
		try {
			// The entity is encoded in UTF-8, matching the charset named in the header.
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpclient.execute(httppost);
			// Success is set whenever execute returns, whatever HTTP status the server sent. The
			// response body is not read.
			responseDto.setStatus(MintResponseStatus.OPERATION_SUCCESS);
		}catch (ClientProtocolException e) {
			responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
		} catch (IOException e) {
			responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
		}
		return responseDto;
	}
}
