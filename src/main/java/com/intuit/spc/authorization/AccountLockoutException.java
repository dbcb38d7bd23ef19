package com.intuit.spc.authorization;

/**
 * AccountLockoutException is the type of exception thrown when a valid username is supplied, but the account is locked.
 * 
 * AccountLockoutException should be caught when attempting to sign in or activate mobile devices.
 */
public class AccountLockoutException extends AuthorizationException
{
  private static final long serialVersionUID = 1L;
  private long mLockoutDurationInSeconds;

  /**
   * Creates a new AccountLockoutException given an AuthorizationException thrown by AuthorizationManager.
   * @param innerException The AuthorizationException to base the creation of the new exception upon; may not be null.
   * @return A new AccountLockoutException.
   */
  public static AccountLockoutException createAccountLockoutException(AuthorizationException innerException)
  {
    // Stays 0 when the server gave no reason detail; hours and minutes then stay 0 and the message
    // falls back to "1 minute".
    long lockoutDurationInSeconds = 0;
    long hours = 0;
    long minutes = 0;
    if (innerException.getServerErrorReasonDetail() != null && innerException.getServerErrorReasonDetail().length() > 0)
    {
      // Start by attempting to parse the duration.
      try
      {
        // The detail is read as whole seconds, e.g. "5400" gives 1 hour and 30 minutes.
        lockoutDurationInSeconds = Long.parseLong(innerException.getServerErrorReasonDetail());
      }
      catch (NumberFormatException ex)
      {
        Logger.getInstance().log(ex);

        // Default to 24 hours when the duration cannot be parsed.
        lockoutDurationInSeconds = 86400;
      }

      // Convert the duration in seconds to a more readable format.
      hours = lockoutDurationInSeconds / 3600;
      // Seconds below a full minute are dropped, e.g. 3659 seconds gives 1 hour and 0 minutes,
      // shown as "1 hour".
      minutes = (lockoutDurationInSeconds % 3600) / 60;
    }

    // Build the displayable lockout duration.
    String displayableLockoutDuration = "";
    if (hours > 1)
    {
      displayableLockoutDuration = hours + " hours";
    }
    else if (hours == 1)
    {
      displayableLockoutDuration = "1 hour";
    }
    
    // The joiner is added only when both parts are present, so a duration of exactly whole hours
    // or under an hour has no dangling "and".
    if (hours >= 1 && minutes > 0)
    {
      displayableLockoutDuration += " and ";
    }

    if (minutes > 1)
    {
      displayableLockoutDuration += minutes + " minutes";
    }
    else if (minutes == 1)
    {
      displayableLockoutDuration += "1 minute";
    }
    
    // This compares references, not contents; it matches here because the variable still holds the
    // same empty literal when neither branch appended anything.
    if (displayableLockoutDuration == "")
    {
      displayableLockoutDuration = "1 minute";
    }

    // Build a meaningful message.
    String exceptionMessage = "This account has been temporarily locked out. Please try again in " + displayableLockoutDuration + ".";

    // Create the AccountLockoutException.
    AccountLockoutException accountLockoutException = new AccountLockoutException(exceptionMessage, innerException);
    // Copies the server fields so callers can read the same error details from the lockout
    // exception as from the inner one; the error text and state are not copied.
    accountLockoutException.setHttpStatusCode(innerException.getHttpStatusCode());
    accountLockoutException.setServerError(innerException.getServerError());
    accountLockoutException.setServerErrorDescription(innerException.getServerErrorDescription());
    accountLockoutException.setServerErrorUri(innerException.getServerErrorUri());
    accountLockoutException.setServerErrorReason(innerException.getServerErrorReason());
    accountLockoutException.setServerErrorReasonDetail(innerException.getServerErrorReasonDetail());
    // Stores the parsed value or the 86400 fallback, not the rounded displayed duration.
    accountLockoutException.setAccountLockoutDurationInSeconds(lockoutDurationInSeconds);

    return accountLockoutException;
  }

  /**
   * Constructs a new AccountLockoutException object.
   * @param message The message associated with the exception.
   */
  public AccountLockoutException(String message)
  {
    super(message);
  }

  /**
   * Constructs a new AccountLockoutException object with the specified message and inner exception.
   * @param message The message associated with the exception.
   * @param ex The inner exception.
   */
  public AccountLockoutException(String message, Exception ex)
  {
    super(message, ex);
  }

  /**
   * Gets the number of seconds before the account is unlocked.
   * @return The number of seconds before the account is unlocked.
   */
  public long getAccountLockoutDurationInSeconds()
  {
    return mLockoutDurationInSeconds;
  }

  /**
   * Sets the number of seconds before the account is unlocked.
   * @param lockoutDuration The number of seconds before the account is unlocked.
   */
  protected void setAccountLockoutDurationInSeconds(long lockoutDuration)
  {
    mLockoutDurationInSeconds = lockoutDuration;
  }
}
