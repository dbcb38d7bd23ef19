/*
 * Carries the result of an account status request: a login id, an MFA request id, any error
 * payload as a JSON object and a credentials string. The fields are package-private, so code in
 * this package can set them directly as well as through the accessors.
 */
package com.lorlemex.data.dto;

import org.json.JSONObject;

public class AccountStatusDto {
    long fiLoginId;
    long mfaRequestId;
    /**
     * Stays null until setErrorContent is called, since nothing else here fills it.
     */
    JSONObject errorContent;
    String blobCredentials;

    public JSONObject getErrorContent() {
        return errorContent;
    }

    public void setErrorContent(JSONObject errorContent) {
        this.errorContent = errorContent;
    }

    public long getMfaRequestId() {
        return mfaRequestId;
    }

    public void setMfaRequestId(long mfaRequestId) {
        this.mfaRequestId = mfaRequestId;
    }

    public long getFiLoginId() {
        return fiLoginId;
    }

    public void setFiLoginId(long fiLoginId) {
        this.fiLoginId = fiLoginId;
    }

    public String getBlobCredentials() {
        return blobCredentials;
    }

    public void setBlobCredentials(String blobCredentials) {
        this.blobCredentials = blobCredentials;
    }
}
