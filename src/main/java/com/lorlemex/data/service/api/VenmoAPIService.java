/*
 * Sends the app's Venmo calls through one helper, performRequest: the OAuth token exchange and
 * refresh, the friend list with its paging, and payments. performRequest checks the network, sends
 * a form-encoded POST or a query-string GET, reads the body, and passes it with the status code to
 * a parser chosen for each call. The parsers save what they read into VenmoUserData or
 * VenmoFriendDao, and each public call then reworks the status by looking at the error message.
 * The stored tokens and expiry time are shared: calls that need a token check the expiry first,
 * and after an "OAuth" error they refresh the token.
 */
package com.lorlemex.data.service.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.VenmoUserData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VenmoAPIService
{
	/**
	 * This method abstract all the common tasks in initiating a HTTP Post/Get data request
	 * Parser is the response parser you want to use
	 * True -> POST request
	 * False -> GET request
	 */
	public static ResponseDto performRequest(String url, Map<String, String> paramsMap, BaseParser parser, boolean post)
	{
		// When there is no active network, or it is neither connected nor connecting, no request
		// is sent and a fresh ResponseDto with NO_CONNECTION_DETECTED is returned.
		ConnectivityManager manager = (ConnectivityManager)App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info == null || !info.isConnectedOrConnecting())
		{
			ResponseDto response = new ResponseDto();
        	response.setStatus(MintResponseStatus.NO_CONNECTION_DETECTED);
        	return response;
		}
        
		// The connect timeout and the socket read timeout are each 60000 ms, which is 60 seconds,
		// so a stalled server can block the calling thread for up to a minute per wait.
		HttpParams parameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(parameters, 60000);
		HttpConnectionParams.setSoTimeout(parameters, 60000);
		DefaultHttpClient httpClient = new DefaultHttpClient(parameters);
		
		// paramsMap must not be null. Its entries become pairs in HashMap iteration order, which
		// is not the order they were put in.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    for(Map.Entry<String, String> entry : paramsMap.entrySet())
		{
	        nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		// Declared outside the try so the finally block can abort it on every path, after the body
		// has been read or an exception has cut the exchange short.
		HttpUriRequest requestMethod = null;
		ResponseDto response = null;
		try {
    		HttpResponse httpResponse;
    		if(post)
    		{
    			requestMethod = preparePostRequest(url, nvps);
        		httpResponse = httpClient.execute(requestMethod);
    		}
    		else
    		{
    			requestMethod = prepareGetRequest(url, nvps);
        		httpResponse = httpClient.execute(requestMethod);
    		}
        	
        	/* Check the status code of the HTTP Response and send it to the parser with the response */
        	int reqStatus = httpResponse.getStatusLine().getStatusCode();
        	// The whole body is read into a string before parsing, and the parser gets it together
        	// with the status code.
        	final String responseString = request(httpResponse);

        	response = parser.parseJSONResponse(responseString, reqStatus);
        } catch (SocketTimeoutException e) {
        	Log.e("com.lorlemex.data", "Socket Timeout exception: " + DataUtils.getStackTrace(e));
        	response = new ResponseDto();
        	response.setStatus(MintResponseStatus.NO_CONNECTION_DETECTED);
        } catch (Throwable t) {
        	// Any other failure, including a runtime exception thrown by a parser, is also
        	// reported as NO_CONNECTION_DETECTED.
        	Log.e("com.lorlemex.data", "Request exception: " + DataUtils.getStackTrace(t));
        	response = new ResponseDto();
        	response.setStatus(MintResponseStatus.NO_CONNECTION_DETECTED);
        } finally {
        	if(requestMethod != null)
        		requestMethod.abort();
        }
        return response;
	}
	
    /**
     * This method is used for getting input stream from the HttpResponse, storing into a 
     * string and sending the string content to be parsed
     */
    public static String request(HttpResponse response){
        // If the entity or stream cannot be read, the parser receives the literal text "Error"
        // instead of a body. Every line gets "\n" appended, and bytes are decoded with the
        // platform default charset.
        String result = "Error";
        try{
            InputStream in = response.getEntity().getContent(); 
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            in.close();
            result = builder.toString();
        }
        catch (Exception e){
            return result;
        }
        return result;
    } 
	
    /**
     * Prepare the venmo first time connection request
     */
	public static ResponseDto getVenmoPrimaryData(String authorizationCode)
	{
		// A POST with the authorization code, client id and secret trades the code for tokens, and
		// VenmoPrimaryDataParser stores the reply.
		String url = App.getDelegate().getBaseUrl() + "venmo/v1/oauth/access_token";
		Map<String, String> paramsMap = new HashMap<String, String>();
		try{
			paramsMap.put("code", authorizationCode);
			paramsMap.put("client_secret", "YOUR_CLIENT_SECRET");
			paramsMap.put("client_id", "YOUR_CLIENT_ID");
		} catch (Exception e){
	        e.printStackTrace();
	    }
		
		ResponseDto response = performRequest(url, paramsMap, new VenmoPrimaryDataParser(), true);
		
		// Only the service's error replies carry a message; other failures, such as no connection, keep their status.
		if(response.getStatus() != MintResponseStatus.OPERATION_SUCCESS && response.getMessage() != null)
		{
			String message = response.getMessage();
			// "Auth" also matches any message containing "OAuth", so such errors become
			// VENMO_REFRESH_FAILED; any other message becomes OPERATION_FAILED.
			if(message.contains("Auth"))
				response.setStatus(MintResponseStatus.VENMO_REFRESH_FAILED);
			else 
	            response.setStatus(MintResponseStatus.OPERATION_FAILED);
		}
		return response;
	}
	
	/**
	 * Prepare the venmo access token refresh request
	 */
	public static ResponseDto refreshVenmoAccessToken()
	{
		// Uses the same endpoint as the first connection but sends the stored refresh token in
		// place of a code. checkVenmoAccessToken and wasRefreshSuccessful both call this, so it
		// must not call either of them back.
		String url = App.getDelegate().getBaseUrl() + "venmo/v1/oauth/access_token";
		Map<String, String> paramsMap = new HashMap<String, String>();
		try{
			paramsMap.put("client_id", "YOUR_CLIENT_ID");
			paramsMap.put("client_secret", "YOUR_CLIENT_SECRET");
			paramsMap.put("refresh_token", VenmoUserData.getString("_venmorefreshtoken"));
		} catch (Exception e){
	        e.printStackTrace();
	    }
		
		ResponseDto response = performRequest(url, paramsMap, new VenmoRefreshDataParser(), true);
		
		if(response.getStatus() != MintResponseStatus.OPERATION_SUCCESS && response.getMessage() != null)
		{
			String message = response.getMessage();
			// Only a lowercase "refresh" maps to VENMO_REFRESH_FAILED; either failed status makes
			// wasRefreshSuccessful return false.
			if(message.contains("refresh"))
				response.setStatus(MintResponseStatus.VENMO_REFRESH_FAILED);
			else 
	            response.setStatus(MintResponseStatus.OPERATION_FAILED);
		}
		return response;
	}
	
	/**
	 * Prepare the venmo get friends list request
	 */
	public static ResponseDto getVenmoFriends()
	{
		// Ends in "?" because prepareGetRequest appends the query directly, e.g. ".../friends?"
		// plus "access_token=x" gives ".../friends?access_token=x".
		String url = App.getDelegate().getBaseUrl() + "venmo/v1/users/" + Long.toString(VenmoUserData.getLong(VenmoUserData.getString("venmoid"))) + "/friends?";
		Map<String, String> paramsMap = new HashMap<String, String>();
		// Checked before the token is read into paramsMap, so a refresh here gives this request
		// the new token.
		checkVenmoAccessToken();
		try{
			paramsMap.put("access_token", VenmoUserData.getString("_venmoaccesstoken"));
		} catch (Exception e){
	        e.printStackTrace();
	    }
		
		// When a next link exists, VenmoFriendsListParser fetches every later page before this
		// returns, so the status is the one from the last page fetched.
		ResponseDto response = performRequest(url, paramsMap, new VenmoFriendsListParser(), false);
		
		if(response.getStatus() != MintResponseStatus.OPERATION_SUCCESS && response.getMessage() != null)
		{
			String message = response.getMessage();
			if(message.contains("OAuth"))
			{
				// After a successful refresh the whole call runs again from the first page, so the
				// first page is stored again.
				if(wasRefreshSuccessful())
					response = getVenmoFriends();
				else
					response.setStatus(MintResponseStatus.VENMO_REFRESH_FAILED);
			}
			else 
	            response.setStatus(MintResponseStatus.OPERATION_FAILED);
		}
		return response;
	}
	
	/**
	 * Get more friends in the response spans multiple pages
	 */
	public static ResponseDto getMoreVenmoFriends(String url)
	{
		// Paging links bring their own query, so a trailing "&" lets the token be added as one
		// more parameter, e.g. "...?after=20" becomes "...?after=20&access_token=x".
		if(!url.endsWith("&"))
			url += "&";
		Map<String, String> paramsMap = new HashMap<String, String>();
		checkVenmoAccessToken();
		try{
			paramsMap.put("access_token", VenmoUserData.getString("_venmoaccesstoken"));
		} catch (Exception e){
	        e.printStackTrace();
	    }
		
		ResponseDto response = performRequest(url, paramsMap, new VenmoFriendsListPaginationParser(), false);
		
		if(response.getStatus() != MintResponseStatus.OPERATION_SUCCESS && response.getMessage() != null)
		{
			String message = response.getMessage();
			if(message.contains("OAuth"))
			{
				if(wasRefreshSuccessful())
					response = getMoreVenmoFriends(url);
				else
					response.setStatus(MintResponseStatus.VENMO_REFRESH_FAILED);
			}
			else 
	            response.setStatus(MintResponseStatus.OPERATION_FAILED);
		}
		return response;
	}
	
	/**
	 * Prepare the request for making venmo payment requests
	 */
	public static ResponseDto makeVenmoPaymentOrCharge(long userID, String note, double amount, String audience)
	{
		// The "?" stays in the POST URL with an empty query, because the parameters travel in the
		// form body.
		String url = App.getDelegate().getBaseUrl() + "venmo/v1/payments?";
		Map<String, String> paramsMap = new HashMap<String, String>();
		checkVenmoAccessToken();
		try{
			paramsMap.put("access_token", VenmoUserData.getString("_venmoaccesstoken"));
			paramsMap.put("user_id", Long.toString(userID));
			paramsMap.put("note", note);
			// Double.toString sends the amount as Java prints it, e.g. 12.5 as "12.5" and 0.0001
			// as "1.0E-4".
			paramsMap.put("amount", Double.toString(amount));
			if(audience != null)
				paramsMap.put("audience", audience);
		} catch (Exception e){
	        e.printStackTrace();
	    }
		
		ResponseDto response = performRequest(url, paramsMap, new VenmoPaymentParser(), true);

		if(response.getStatus() != MintResponseStatus.OPERATION_SUCCESS && response.getMessage() != null)
		{
			String message = response.getMessage();
			if(message.contains("OAuth"))
			{
				// The payment is not resent after an OAuth error. A good refresh still returns
				// OPERATION_FAILED, leaving any repeat to the caller.
				if(wasRefreshSuccessful())
					response.setStatus(MintResponseStatus.OPERATION_FAILED);
				else
					response.setStatus(MintResponseStatus.VENMO_REFRESH_FAILED);
			}
			else 
	            response.setStatus(MintResponseStatus.OPERATION_FAILED);
		}
		return response;
	}
	
	/**
	 * Prepares a HTTP GET request if request type is GET
	 */
	private static HttpGet prepareGetRequest(String url, List<NameValuePair> nvps) throws UnsupportedEncodingException
	{
		// The pairs are UTF-8 URL-encoded and joined with "&", then appended to url as is, so url
		// must already end in "?" or "&".
		String paramString = URLEncodedUtils.format(nvps, "utf-8");
		String fullUrl = url + paramString;
		HttpGet getMethod = new HttpGet(fullUrl);
		return getMethod;
	}
	
	/**
	 * Prepares a HTTP POST request if request type is POST
	 */
	private static HttpPost preparePostRequest(String url, List<NameValuePair> nvps) throws UnsupportedEncodingException
	{
		HttpPost postMethod = new HttpPost(url);
		UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
		postMethod.setEntity(p_entity);
		return postMethod;
	}
	
	/**
	 * Check if the venmo access token is expired, if it is, refresh
	 */
	private static void checkVenmoAccessToken()
	{
		// The stored expiry is epoch milliseconds, already set 300 seconds early. The refresh
		// result is not checked here, so on failure the old token is still read and sent.
		long now = System.currentTimeMillis();
		long expires = VenmoUserData.getLong(VenmoUserData.getString("venmoexpiresin"));
		if(now >= expires)
			refreshVenmoAccessToken();
	}
	
	/**
	 * Refreshing succeeded?
	 */
	private static boolean wasRefreshSuccessful()
	{
		// Each call runs a full refresh. Only a real success keeps OPERATION_SUCCESS after
		// refreshVenmoAccessToken remaps the status.
		ResponseDto response = refreshVenmoAccessToken();
		return response.getStatus() == MintResponseStatus.OPERATION_SUCCESS;
	}

}
