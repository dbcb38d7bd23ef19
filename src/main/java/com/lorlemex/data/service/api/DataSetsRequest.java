/*
 * Asks for all data sets using a body that holds only the inherited request name mapped to an
 * empty string, such as {"<name>": ""}.
 */
package com.lorlemex.data.service.api;

public class DataSetsRequest extends APIRequest {
    static final String REQUEST_NAME = "getAllDataSets";

    public DataSetsRequest() {
        super(REQUEST_NAME);
    }

    @Override
    public String toJSON() {
        StringBuilder sb = new StringBuilder("{");

        sb.append('"').append(name).append("\": ").append("\"").append("\"").append("}");
        return sb.toString();
    }

}
