/*
 * Requests the user profile, carrying no arguments beyond the request name.
 */
package com.lorlemex.data.service.api;

public class GetUserProfileRequest extends APIRequest {
    static final String REQUEST_NAME = "getUserProfile";

    public GetUserProfileRequest() {
        super(REQUEST_NAME);
    }
}
