/*
 * Decodes an error response body as UTF-8 JSON and keeps its fields for HttpTransaction. "error"
 * is required, so getString makes the constructor throw when it is absent. The other fields use
 * optString and become an empty string when absent, never null.
 */
package com.intuit.spc.authorization.internal.transactions;

import org.json.JSONObject;

/**
 * Describes the JSON-encoded error response returned by authorization and token management requests.
 */
public class ServerErrorResponse
{
    public ServerErrorResponse(byte[] content) throws Exception
    {
        // The bytes are always decoded as UTF-8, whatever charset the response declared.
        String utf8EncodedString = new String(content, "UTF8");

        JSONObject jsonObject = new JSONObject(utf8EncodedString);

        mError = jsonObject.getString("error");
        mErrorDescription = jsonObject.optString("error_description");
        // The x_ fields are extension fields passed on with the error. HttpTransaction hands them
        // to the exception as reason and reason detail.
        mErrorReason = jsonObject.optString("x_error_reason");
        mErrorReasonDetail = jsonObject.optString("x_error_reason_detail");
        mErrorUri = jsonObject.optString("error_uri");
    }

    private String mError;
    private String mErrorDescription;
    private String mErrorReason;
    private String mErrorReasonDetail;
    private String mErrorUri;

    public String getError()
    {
        return mError;
    }

    public String getErrorDescription()
    {
        return mErrorDescription;
    }

    public String getErrorReason()
    {
        return mErrorReason;
    }

    public String getErrorReasonDetail()
    {
        return mErrorReasonDetail;
    }

    public String getErrorUri()
    {
        return mErrorUri;
    }
}
