package com.intuit.spc.authorization;

/**
 * Enumeration of the states of authorization used by clients of the authorization service.
 */
public enum AuthorizationState
{
  /**
   * Unknown authorization state; this may indicate that the server has created a new authorization state that has not yet been coded in the library.
   */
  UNKNOWN,

  /**
   * The end user should be presented an activation UX and directed to the ActivationService to receive a refresh token.
   */
  ACTIVATION_REQUIRED,

  /**
   * The end user is not signed in.
   */
  SIGNED_OUT,

  /**
   * The end user is signed in and an access token is available.
   */
  SIGNED_IN,

  /**
   * The end user is signed in but the access token is expired or otherwise invalid.
   */
  REFRESH_ACCESS_TOKEN_REQUIRED,
}
