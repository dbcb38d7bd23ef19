/*
 * Carries one service reply from the parsing code to its caller. Fields are package-private so
 * code in this package can set them directly, and every field starts null. Each call fills only
 * the parts its reply has, so callers must null-check the Integer getters before unboxing them.
 */
package com.lorlemex.data.dto;

import org.json.JSONObject;

/**
 * The outcome of a service call: its status and, by call, its data, message, exception text, the
 * unparsed reply, the version state (0 current, 1 deprecated, 2 obsolete) and poll progress.
 */
public class ResponseDto {
    MintResponseStatus status;
    /**
     * Untyped; each caller casts it to the type its own call returns.
     */
    Object data;
    String message;
    String exception;
    /**
     * The raw reply, kept alongside the parsed fields for callers that need keys not mapped into
     * this object.
     */
    JSONObject unparsedJSON;
    /**
     * Boxed, so null means no version state was set, which is distinct from 0 (current).
     */
    Integer versionStatus;
    /**
     * Read together with the total below as poll progress, for example 3 of 5 logins done; both
     * are null until set.
     */
    Integer numFiLoginsDoneRefreshing;
    Integer numTotalFiLoginsRefreshing;

    public MintResponseStatus getStatus() {
        return status;
    }

    public void setStatus(MintResponseStatus status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public JSONObject getUnparsedJSON() {
        return unparsedJSON;
    }

    public void setUnparsedJSON(JSONObject unparsedJSON) {
        this.unparsedJSON = unparsedJSON;
    }

    public Integer getVersionStatus() {
        return versionStatus;
    }

    public void setVersionStatus(Integer versionStatus) {
        this.versionStatus = versionStatus;
    }

    public Integer getNumFiLoginsDoneRefreshing() {
        return numFiLoginsDoneRefreshing;
    }

    public void setNumFiLoginsDoneRefreshing(Integer numFiLoginsDoneRefreshing) {
        this.numFiLoginsDoneRefreshing = numFiLoginsDoneRefreshing;
    }

    public Integer getNumTotalFiLoginsRefreshing() {
        return numTotalFiLoginsRefreshing;
    }

    public void setNumTotalFiLoginsRefreshing(Integer numTotalFiLoginsRefreshing) {
        this.numTotalFiLoginsRefreshing = numTotalFiLoginsRefreshing;
    }
}
