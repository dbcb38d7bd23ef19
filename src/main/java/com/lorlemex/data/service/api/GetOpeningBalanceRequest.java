/*
 * Requests one account's running balance, sending endDate explicitly as null alongside the account
 * id.
 */
package com.lorlemex.data.service.api;

public class GetOpeningBalanceRequest extends APIRequest {
    static final String REQUEST_NAME = "getRunningBalance";

    public GetOpeningBalanceRequest(Long accountId) {
        super(REQUEST_NAME);
        addParameter("endDate", null);
        addParameter("accountId", accountId);
    }
}
