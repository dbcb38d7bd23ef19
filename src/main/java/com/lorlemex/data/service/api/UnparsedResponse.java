package com.lorlemex.data.service.api;

import org.json.JSONObject;

public class UnparsedResponse {

    JSONObject json;

    /**
     * @return the json
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * @param json the json to set
     */
    public void setJson(JSONObject json) {
        this.json = json;
    }

    public UnparsedResponse(JSONObject json) {
        super();
        this.json = json;
    }
}
