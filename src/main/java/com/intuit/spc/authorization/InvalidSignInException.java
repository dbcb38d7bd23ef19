package com.intuit.spc.authorization;

/**
 * InvalidSignInException is the type of exception thrown when sign in fails due to invalid credentials.
 * 
 * InvalidSignInException should be caught when attempting to sign in.
 */
public class InvalidSignInException extends AuthorizationException
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new InvalidSignInException.
   * @param innerException The exception that caused the sign in failure.
   * @return A new InvalidSignInException.
   */
  public static InvalidSignInException createInvalidSignInException(Exception innerException)
  {
    // Fixed user-facing text; the inner exception is kept only as the cause and its details are
    // not copied.
    String errorMessage = "Your User ID or password was entered incorrectly. Please try again.";
    return new InvalidSignInException(errorMessage, innerException);
  }

  /**
   * Constructs a new InvalidSignInException object with the specified message and inner exception.
   * @param message The message associated with the exception.
   * @param ex The inner exception.
   */
  public InvalidSignInException(String message, Exception ex)
  {
    super(message, ex);
  }
}
