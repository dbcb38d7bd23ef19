package com.intuit.spc.authorization;

import java.util.Map;

/**
 * Class that represents the result of checking authorization, including headers in cases where the required refresh token was received.
 */
public class CheckAuthorizationResult
{
  private AuthorizationState mAuthorizationState;
  private Map<String, String> mWebRequestAuthorizationHeaders;

  /**
   * Package-private, so results are only built inside this package; the headers map is stored as
   * given and may be null.
   */
  CheckAuthorizationResult(AuthorizationState authorizationState, Map<String, String> webRequestAuthorizationHeaders)
  {
    mAuthorizationState = authorizationState;
    mWebRequestAuthorizationHeaders = webRequestAuthorizationHeaders;
  }

  /**
   * Gets the authorization state of the application session.
   *
   * @return Authorization state of the session.
   */
  public AuthorizationState getAuthorizationState()
  {
    return mAuthorizationState;
  }

  /**
   * Gets the web requests authorization headers if the user is signed in. The return
   * object can be directly used in a web request as a part of authorization to access the APIs.
   *
   * @return Authorization headers if the user is signed in.
   */
  public Map<String, String> getWebRequestAuthorizationHeaders()
  {
    // May be null when the state is not signed in.
    return mWebRequestAuthorizationHeaders;
  }
}
