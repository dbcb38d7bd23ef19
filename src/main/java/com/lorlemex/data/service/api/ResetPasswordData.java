/*
 * Gson target for a reset-password result, where getUserID and setUserID read and write the
 * responseBoolean field.
 */
package com.lorlemex.data.service.api;

public class ResetPasswordData {

    String responseBoolean;

    public String getUserID() {
        return responseBoolean;
    }

    public void setUserID(String userID) {
        this.responseBoolean = userID;
    }
}
