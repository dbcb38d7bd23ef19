package com.intuit.spc.authorization;

import com.intuit.spc.authorization.internal.transactions.AuthorizationServerErrorParser;

/**
 * An AuthorizationException describes an unsuccessful attempt to authorize with the authorization server.
 * 
 * AuthorizationException provides an indication as to the error associated with the exception.
 * AuthorizationException also provides details for the error.
 * 
 * AuthorizationException should be caught when making a network call, or calling code that depends on a network call.
 */
public class AuthorizationException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Boxed so a missing status code can be told apart from any real code by null.
   */
  private Integer mHttpStatusCode;
  private AuthorizationServerError mServerError;
  private String mServerErrorText;

  private String mServerErrorDescription;
  private String mServerErrorUri;
  private String mServerErrorReason;
  private String mServerErrorReasonDetail;
  private String mState;

  
  /**
   * Constructs a new AuthorizationException object.
   * @param message The message associated with the exception.
   */
  public AuthorizationException(String message)
  {
    super(message);
  }

  /**
   * Constructs a new AuthorizationException object.
   * @param message The message associated with the exception; may be localized for display to an end user.
   * @param ex The exception that was the cause of this exception.
   */
  public AuthorizationException(String message, Exception ex)
  {
    super(message, ex);
  }

  /**
   * Constructs a new AuthorizationException object.
   * @param message The message associated with the exception; may be localized for display to an end user.
   * @param httpStatusCode The HTTP status code of the error response; see RFC 2616.
   * @param serverError The error code of the error response; see RFC 6749 section 4.1.2.1 for error codes used in authorization code processing and section 5.2 for error codes used in token processing.
   * @param authorizationServerError An AuthorizationServerError code parsed from serverError, or null if a value cannot be determined for serverError.
   * @param serverErrorDescription A human-readable UTF-8 encoded description of the error that occurred from the error response; intended for the developer and not end users.
   * @param serverErrorReason Additional error information about the error response.
   * @param serverErrorReasonDetail Further error information corresponding to the additional error information specified in the reason parameter.
   */
  public AuthorizationException(String message, Integer httpStatusCode, String serverError, AuthorizationServerError authorizationServerError, String serverErrorDescription, String serverErrorReason, String serverErrorReasonDetail)
  {
    super(message);

    mHttpStatusCode = httpStatusCode;
    // Keeps the raw server string alongside the parsed value so codes unknown to the enum are not
    // lost.
    mServerErrorText = serverError;
    mServerError = authorizationServerError;
    mServerErrorDescription = serverErrorDescription;
    mServerErrorReason = serverErrorReason;
    mServerErrorReasonDetail = serverErrorReasonDetail;
  }
  
  /**
   * Constructs a new AuthorizationException object.
   * @param message The message associated with the exception; may be localized for display to an end user.
   * @param serverError The error code of the error response; see RFC 6749 section 4.1.2.1 for error codes used in authorization code processing and section 5.2 for error codes used in token processing.
   * @param serverErrorDescription A human-readable UTF-8 encoded description of the error that occurred from the error response; intended for the developer and not end users.
   * @param serverErrorUri A URI identifying a human-readable page with information about the error from the error response.
   * @param state The opaque value sent in the authorization request; see RFC 6749 section 4.1.2.1.
   */
  public AuthorizationException(String message, String serverError, String serverErrorDescription, String serverErrorUri, String state)
  {
    super(message);

    mServerErrorText = serverError;
    // Unlike the constructor above, the enum value is derived here from the raw text rather than
    // supplied by the caller.
    mServerError = AuthorizationServerErrorParser.parse(serverError);
    mServerErrorDescription = serverErrorDescription;
    mServerErrorUri = serverErrorUri;
    mState = state;
  }

  /**
   * Gets the HTTP status code of the error response; see RFC 2616.
   * 
   * @return The HTTP status code, or null if the server did not return a status code.
   */
  public Integer getHttpStatusCode()
  {
    return mHttpStatusCode;
  }

  /**
   * Setters are protected so only subclasses such as AccountLockoutException can fill in server
   * details after construction.
   */
  protected void setHttpStatusCode(Integer httpStatusCode)
  {
    mHttpStatusCode = httpStatusCode;
  }

  /**
   * Gets the error code of the error response; see RFC 6749 section 4.1.2.1 for error codes used in authorization code processing and section 5.2 for error codes used in token processing.
   * 
   * @return The error code of the error response parsed from the server's response, or `AuthorizationServerError.UNKNOWN` if the server returned an unknown value, or null if the server did not return a value.
   */
  public AuthorizationServerError getServerError()
  {
    return mServerError;
  }

  protected void setServerError(AuthorizationServerError error)
  {
    mServerError = error;
  }

  /**
   * Gets the error code of the error response; see RFC 6749 section 4.1.2.1 for error codes used in authorization code processing and section 5.2 for error codes used in token processing.
   * 
   * @return The error code of the error response exactly as it was received from the server, or null if the server did not return a value.
   */
  public String getServerErrorText()
  {
    return mServerErrorText;
  }

  protected void setServerErrorText(String errorText)
  {
    mServerErrorText = errorText;
  }

  /**
   * Gets a human-readable UTF-8 encoded description of the error that occurred from the error response; intended for the developer and not end users.
   * 
   * @return A human-readable UTF-8 encoded description of the error that occurred from the error response, or null if the server did not return a value.
   */
  public String getServerErrorDescription()
  {
    return mServerErrorDescription;
  }

  protected void setServerErrorDescription(String errorDescription)
  {
    mServerErrorDescription = errorDescription;
  }

  /**
   * Gets the URI identifying a human-readable page with information about the error from the error response.
   * 
   * @return The error URI from the error response, or null if the server did not return a value.
   */
  public String getServerErrorUri()
  {
    return mServerErrorUri;
  }

  protected void setServerErrorUri(String errorUri)
  {
    mServerErrorUri = errorUri;
  }

  /**
   * Gets additional error information about the error response.
   * 
   * @return Additional error information about the error response, or null if the server did not return a value.
   */
  public String getServerErrorReason()
  {
    return mServerErrorReason;
  }

  protected void setServerErrorReason(String errorReason)
  {
    mServerErrorReason = errorReason;
  }

  /**
   * Gets further error information corresponding to the additional error information specified in the reason parameter.
   * 
   * @return Further error information about the error response, or null if the server did not return a value.
   */
  public String getServerErrorReasonDetail()
  {
    return mServerErrorReasonDetail;
  }

  /**
   * AccountLockoutException reads this value as a lockout duration in seconds.
   */
  protected void setServerErrorReasonDetail(String errorReasonDetail)
  {
    mServerErrorReasonDetail = errorReasonDetail;
  }

  /**
   * Gets the opaque value sent in the authorization request; see RFC 6749 section 4.1.2.1.
   * 
   * @return The opaque value sent in the authorization request that was returned by the server, or null if the server did not return a value.
   */
  public String getState()
  {
    return mState;
  }

  protected void setState(String state)
  {
    mState = state;
  }
}
