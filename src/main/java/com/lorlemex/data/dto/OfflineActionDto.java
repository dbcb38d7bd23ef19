package com.lorlemex.data.dto;

import java.util.Map;

/**
 * Represents an offline action that can be saved in the action list.
 */
public class OfflineActionDto {

    /**
     * The time stamp the action happened.
     */
    public long timeStamp;

    /**
     * The URL of the action.
     */
    public String URL;

    /**
     * The request parameters of the action.
     */
    public Map<String, String> parameters;

    /**
     * The user id for the action.
     */
    public Long userId;

    /**
     * Default Constructor.
     */
    public OfflineActionDto() {
        // NO-OP
    }

    /**
     * Constructor.
     * 
     * @param timestamp The time stamp the action happened.
     * @param url The URL of the action.
     * @param params The request parameters of the action.
     * @param userid The user id for the action.
     */
    public OfflineActionDto(final long timestamp, final String url, final Map<String, String> params,
            final Long userid) {
        // Stores the map reference as given; later changes by the caller show up here.
        timeStamp = timestamp;
        URL = url;
        parameters = params;
        userId = userid;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String uRL) {
        URL = uRL;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Unboxes the Long field, so this throws NullPointerException when userId was never set.
     */
    public long getUserId() {
        return userId;
    }

    /**
     * Boxes into the Long field, so values set here are never null.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }
}
