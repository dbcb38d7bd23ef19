/*
 * Holds a request name and an argument map, which toJSON wraps as a single-key JSON object;
 * requestID is stored as an ordinary argument under "requestID".
 */
package com.lorlemex.data.service.api;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class APIRequest {
	String name;
	HashMap<String,Object> args = new HashMap<String,Object>();

	public APIRequest() {
		super();
	}

	public APIRequest(String name) {
		this();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getRequestID(){
		return (String) args.get("requestID");
	}
	
	public void setRequestID(final String requestID){
		args.put("requestID", requestID);
	}

	public Map<String,Object> getArgs() {
		return args;
	}

	public void addParameter(String key, Object value) {
		args.put(key,value);
	}

	// builds {"name": args}
	public String toJSON(){
		// For the name "getUser" and args {requestID="7"}, the text is {"getUser":
		// {"requestID":"7"}}; the name is appended without JSON escaping.
		Gson gson = new Gson(); 
		StringBuilder sb = new StringBuilder();   
		sb.append('{');
		sb.append('"');
		sb.append(name);
		sb.append("\": ");
		sb.append(gson.toJson(args));
		sb.append('}');
   	return sb.toString();
	}

}
