package com.intuit.spc.authorization;

import java.util.Map;

/**
 * A CheckAuthorizationCompletionHandler provides a callback to be notified after the authorization service attempts to check the current authorization state and obtain authorization headers.
 */
public interface CheckAuthorizationCompletionHandler
{
  /**
   * Callback for when the authorization service completes an attempt to check the current authorization state and/or obtain authorization headers.
   * 
   * @param authorizationState The current authorization state; if the authorization state could not be verified, ACTIVATION_REQUIRED will be passed and an appropriate exception will be passed.
   * @param headers Authorization headers that can be used to make a request to an integrated service; null if tokens were not refreshed successfully.
   * @param ex An exception instance if the authorization and/or headers could not be obtained for the authorization state; null otherwise.
   */
  public void checkAuthorizationCompleted(AuthorizationState authorizationState, Map<String, String> headers, Exception ex);
}
