package com.intuit.spc.authorization;

/**
 * Enumeration of error codes used in authorization code processing and token processing.
 * See RFC 6749 section 4.1.2.1 for error codes used in authorization code processing and section 5.2 for error codes used in token processing.
 */
public enum AuthorizationServerError
{
  /**
   * Unknown error code; this may indicate that the server has created a new error code that has not yet been coded in the library.
   */
  UNKNOWN,

  /**
   * The resource owner or authorization server denied the request. E.g. incorrect username/password.
   */
  ACCESS_DENIED,

  /**
   * The request requires higher privileges than provided by the access token.
   */
  INSUFFICIENT_SCOPE,

  /**
   * Client authentication failed (e.g. unknown client, no client authentication included, or unsupported authentication method).
   * The authorization server may return an HTTP 401 (Unauthorized) status code to indicate which HTTP authentication schemes are supported.
   * If the client attempted to authenticate via the "Authorization" request header field, the authorization server must respond with an HTTP 401 (Unauthorized) status code, and include the "WWW-Authenticate" response header field matching the authentication scheme used by the client.
   */
  INVALID_CLIENT,

  /**
   * The provided authorization grant (e.g. authorization code, resource owner credentials) or refresh token is invalid, expired, revoked, does not match the redirection URI used in the authorization request, or was issued to another client.
   */
  INVALID_GRANT,

  /**
   * The request is missing a required parameter, includes an unsupported parameter value (other than grant type), repeats a parameter, includes multiple credentials, utilizes more than one mechanism for authenticating the client, or is otherwise malformed.
   */
  INVALID_REQUEST,

  /**
   * The requested scope is invalid, unknown, or malformed.
   */
  INVALID_SCOPE,

  /**
   * The access token provided is expired, revoked, malformed, or invalid for other reasons.
   */
  INVALID_TOKEN,

  /**
   * The authorization server encountered an unexpected condition that prevented it from fulfilling the request.
   * (This error code is needed because a 500 (Internal Server Error) HTTP status code cannot be returned to the client via an HTTP redirect.)
   */
  SERVER_ERROR,

  /**
   * The authorization server is currently unable to handle the request due to a temporary overloading or maintenance of the server.
   * (This error code is needed because a 503 (Service Unavailable) HTTP status code cannot be returned to the client via an HTTP redirect.)
   */
  TEMPORARILY_UNAVAILABLE,

  /**
   * The authenticated client is not authorized to use this authorization grant type.
   */
  UNAUTHORIZED_CLIENT,

  /**
   * The authorization grant type is not supported by the authorization server.
   */
  UNSUPPORTED_GRANT_TYPE,

  /**
   * The authorization server does not support obtaining an access token using this method.
   */
  UNSUPPORTED_RESPONSE_TYPE,
}
