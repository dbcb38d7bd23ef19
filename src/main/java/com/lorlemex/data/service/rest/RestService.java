/*
 * Sends JSON-based GET, PUT and POST calls with the Apache HTTP client and turns each reply into a
 * ResponseDto through a BaseService. Each public make*Request method first asks the App delegate
 * whether it is in unit-test mode. In that mode the delegate supplies the reply text and no
 * network is used. Otherwise the method builds the request and hands it to performRequest, which
 * checks connectivity, adds headers, builds a client with setupHttpClient, reads the body with
 * request and lets the service parse it. Every failure path caught here returns a ResponseDto
 * carrying a MintResponseStatus instead of throwing.
 */
package com.lorlemex.data.service.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.RelaxedSslHttpClient;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestService {

    public static String getApiVersion(){
        return "/v1";
    }

    /**
     * Skips HTTP: the delegate returns body text for the URL and method, which is parsed as a JSON
     * object and given to the service with a fixed status of 200. The parameters are not used, and
     * a JSON or interruption failure yields null instead of a ResponseDto.
     */
    private static ResponseDto makeUnitTestRequest(String url, Map<String,?> parameters,BaseService service, String method) {

       String response=App.getDelegate().makeRequest(url, method, service);
        ResponseDto rdto = null;
        try {
            rdto = service.parseResponseByService(200, new JSONObject(response));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return rdto;
    }

    public static ResponseDto makeGetRequest(String url, Map<String,?> parameters, final BaseService service) {

        ResponseDto rdto;
        if (App.getDelegate().isUnitTest()){
            rdto = makeUnitTestRequest(url,parameters,service, "GET");
        }else {
            // Builds the query string; for example {q: "a b", n: 2} gives "?q=a+b&n=2", with pair
            // order following the map's iteration. Names are appended unencoded and values go
            // through String.valueOf, so a null value becomes "null". A null map adds nothing, and
            // an empty map leaves a bare "?".
            String stringParameters = "";
            if (parameters != null) {
                stringParameters += "?";
                try {
                    for (NameValuePair p : convertParamsToNVP(parameters)) {
                        String param = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        // A length above 1 means at least one pair already follows the leading
                        // "?", so an ampersand separator is needed.
                        if (stringParameters.length() > 1) {
                            stringParameters += "&" + param;
                        } else {
                            stringParameters += param;
                        }
                    }
                    Log.i("credit", "GET: url is " + url + " and param string is " + convertParamsToNVP(parameters).toString());
                } catch (UnsupportedEncodingException e) {
                    Log.e("com.lorlemex.data", "Request exception: " + e);
                    rdto = new ResponseDto();
                    rdto.setStatus(MintResponseStatus.OPERATION_FAILED);
                    return rdto;
                }
            }else{
                Log.i("credit", "GET: url is " + url + " and param string is null");
            }
            // performRequest receives the bare url, so only the base and not the query is seen by
            // the "qal" check in setupHttpClient.
            HttpGet get = new HttpGet(url + stringParameters);
            rdto = performRequest(get, url,service);
        }
        return rdto;
    }

    public static ResponseDto makePutRequest(String url, Map<String,?> parameters, BaseService service) {

        ResponseDto rdto;
        if (App.getDelegate().isUnitTest()){
            rdto = makeUnitTestRequest(url,parameters,service, "PUT");
        }else {
            HttpPut put = new HttpPut(url);
            if (parameters != null){
                try {
                    // The parameters travel as a UTF-8 JSON body built by convertToJson. A List
                    // value whose elements are not Maps throws ClassCastException, which is not
                    // caught here.
                    StringEntity url_entity = new StringEntity(convertToJson(parameters).toString(), HTTP.UTF_8);
                    put.setEntity(url_entity);
                    Log.i("credit","PUT: url is "+url+" and param string is "+convertToJson(parameters).toString());
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    Log.e("com.lorlemex.data", "Request exception: "+e);
                    rdto = new ResponseDto();
                    rdto.setStatus(MintResponseStatus.OPERATION_FAILED);
                    return rdto;
                }
            }else{
                Log.i("credit", "PUT: url is " + url + " and param string is null");
            }
            rdto = performRequest(put, url,service);
        }

        return rdto;
    }

    public static ResponseDto makePostRequest(String url, Map<String,?> parameters,BaseService baseService) {

        ResponseDto rdto;
        if (App.getDelegate().isUnitTest()){
           rdto = makeUnitTestRequest(url,parameters,baseService, "POST");
        }else {
            HttpPost post = new HttpPost(url);
            if (parameters != null) {
                try {
                    // Same JSON body as makePutRequest; only UnsupportedCharsetException is turned
                    // into OPERATION_FAILED.
                    StringEntity url_entity = new StringEntity(convertToJson(parameters).toString(), HTTP.UTF_8);
                    post.setEntity(url_entity);
                    Log.i("credit", "POST: url is " + url + " and param string is " + convertToJson(parameters).toString());
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    Log.e("com.lorlemex.data", "Request exception: " + e);
                    rdto = new ResponseDto();
                    rdto.setStatus(MintResponseStatus.OPERATION_FAILED);
                    return rdto;
                }
            } else {
                Log.i("credit", "POST: url is " + url + " and param string is null");
            }

            rdto =  performRequest(post, url, baseService);
        }
       return rdto;
    }

    /**
     * Runs one request and returns a ResponseDto. The status is NO_CONNECTION_DETECTED when no
     * network is up, UNEXPECTED_CONTENT_TYPE for a text/json reply, SERVER_UNAVAILABLE on a socket
     * timeout and OPERATION_FAILED on any other throwable. Otherwise the result is whatever
     * service.parseResponse builds from the status code and body.
     */
    private static ResponseDto performRequest(HttpUriRequest request, String url, BaseService service) {

        Context context = App.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager)context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getActiveNetworkInfo returns null when no network is active, so null counts as offline
        // just like a network that is not connecting.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if(ni==null || !ni.isConnectedOrConnecting()) {
            Log.e("com.lorlemex.data", "Returning NO_CONNECTION_DETECTED for "+url);
            ResponseDto responseDto = new ResponseDto();
            responseDto.setStatus(MintResponseStatus.NO_CONNECTION_DETECTED);
            return responseDto;
        }

        WebService.checkOauthAuthorizationAndAddHeaders(context, request);

        request.addHeader("Content-type", "application/json");

        try {
            DefaultHttpClient httpClient = setupHttpClient(url);
            HttpResponse reply = httpClient.execute(request);
            Header[] headers = reply.getHeaders("Content-Type");
            int status = reply.getStatusLine().getStatusCode();
            // Only the first Content-Type header is examined; a missing header leaves contentType
            // null, which passes the check.
            String contentType = headers == null || headers.length == 0 ? null : headers[0].getValue();
            if("text/json".equals(contentType)){
                Log.e("com.lorlemex.data", "Unexpected response type ");
                ResponseDto responseDto = new ResponseDto();
                responseDto.setStatus(MintResponseStatus.UNEXPECTED_CONTENT_TYPE);
                return responseDto;
            }

            // The body is read fully into a string inside the try, so parsing is done before the
            // finally block aborts the request.
            String responseString = request(reply);
            ResponseDto responseDto = service.parseResponse(status, responseString);
            return responseDto;
        } catch (SocketTimeoutException socketTimeoutException) {
            ResponseDto responseDto = new ResponseDto();
            responseDto.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
            return responseDto;
        } catch (Throwable t) {
            Log.e("com.lorlemex.data", "Request exception: "+DataUtils.getStackTrace(t));
        } finally {
            // abort runs on every exit path, including the early returns inside the try, and
            // releases the connection.
            request.abort();
        }
        // Reached only after the generic Throwable catch, since every other path returns inside
        // the try.
        ResponseDto responseDto = new ResponseDto();
        responseDto.setStatus(MintResponseStatus.OPERATION_FAILED);
        return responseDto;
    }

    /**
     * Flattens the map into name/value pairs, turning each value into text with String.valueOf;
     * the map must not be null.
     */
    private static List<NameValuePair> convertParamsToNVP(Map<String,?> parameters) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (Map.Entry<String,?> entry:parameters.entrySet()) {
            nvps.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return nvps;
    }

    /**
     * Reads the whole entity line by line with the platform default charset and appends a newline
     * after each line, so a body of "{}" comes back as "{}\n". Any exception, including a missing
     * entity, is swallowed, and the literal "Error" is returned instead.
     */
    public static String request(HttpResponse response){
        String result = "Error";
        InputStream in;
        try {
            in = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null){
                str.append(line + "\n");
            }
            in.close();
            result = str.toString();
        } catch(Exception e){
        }
        return result;
    }


    /**
     * Converts the map recursively for a JSON body. Nested Maps become JSONObjects, Lists become
     * JSONArrays whose elements must each be a Map, and every other value is stored as is.
     * Example: {a: {b: 1}, c: [{d: 2}]} becomes {"a":{"b":1},"c":[{"d":2}]}.
     */
    private static JSONObject convertToJson(Map<String,?> map)
    {
        Map<String,Object> finalMap = new HashMap<String,Object>();
       for (String key:map.keySet()){
           Object o = map.get(key);
           if (o instanceof Map){
                o = convertToJson((Map<String,?>)o);
           } else if (o instanceof List){
               JSONArray valueArray = new JSONArray();
               for (Object value:(List)o){
                   valueArray.put(convertToJson((Map<String,?>)value));
               }
               o = valueArray;
           }
           finalMap.put(key,o);
       }
        return new JSONObject(finalMap);
    }

    /**
     * Chooses RelaxedSslHttpClient when the url contains "qal" and otherwise a DefaultHttpClient
     * built over params. It then attaches the stored pod cookie when one exists. Connect and read
     * timeouts of 60000 ms are written to params.
     */
    private static DefaultHttpClient setupHttpClient(String url){
        HttpParams params = new BasicHttpParams();
        DefaultHttpClient httpClient;

        if(url.contains("qal")) {
            httpClient = new RelaxedSslHttpClient();
        } else {
            httpClient = new DefaultHttpClient(params);
        }

        // The cookie store receives a cookie only when MintSharedPreferences holds one; otherwise
        // requests go out without it.
        Cookie cookie=MintSharedPreferences.getPodCookie();
        if (cookie!=null){
            httpClient.getCookieStore().addCookie(cookie);
        }

        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        return httpClient;
    }

}
