/*
 * Serializes several API requests into one batchedRequests body, nesting each member's own toJSON
 * output in a requests array, with an optional batchID placed before it.
 */
package com.lorlemex.data.service.api;

import java.util.List;

public class BatchRequest extends APIRequest {
    static final String REQUEST_NAME = "batchedRequests";
    List<APIRequest> requests;
    String batchID;

    public BatchRequest() {
        super(REQUEST_NAME);
    }

    public BatchRequest(List<APIRequest> requests) {
        super(REQUEST_NAME);
        this.requests = requests;
    }

    @Override
    public String toJSON() {
        StringBuilder sb = new StringBuilder("{\n");
        // When no batch ID has been set, the batchID key is left out entirely.
        if(batchID != null)
            sb.append("\"batchID\": \"").append(batchID).append('"').append(",");
        sb.append("\"requests\" : [\n");
        // requests must be set through the list constructor before toJSON is called. A comma
        // follows every element except the last, so three members give "a,\nb,\nc\n".
        int count = requests.size();
        for (int k = 0; k < count; k++) {
            sb.append(requests.get(k).toJSON());
            if (k != count - 1) {
                sb.append(',');
            }
            sb.append("\n");
        }
        sb.append("]\n}");
        return sb.toString();
    }

    public void setBatchID(String batchId) {
    	batchID = batchId;
    }
}
