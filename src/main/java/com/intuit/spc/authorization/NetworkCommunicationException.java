package com.intuit.spc.authorization;

/**
 * NetworkCommunicationException is thrown when a network failure occurs.
 * 
 * NetworkCommunicationException should be caught when making a network call, or calling code that depends on a network call.
 */
public class NetworkCommunicationException extends Exception
{
  /**
   * Not an AuthorizationException, so callers must catch it separately from server-reported
   * errors.
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructs a new NetworkCommunicationException.
   * @param message The message associated with the exception.
   */
  public NetworkCommunicationException(String message)
  {
    super(message);
  }

  /**
   * Constructs a new NetworkCommunicationException.
   * @param message The message associated with the exception.
   * @param throwable The exception that was the cause of this exception.
   */
  public NetworkCommunicationException(String message, Throwable throwable)
  {
    // Takes any Throwable as the cause, unlike AuthorizationException, which accepts only an
    // Exception.
    super(message, throwable);
  }
}
