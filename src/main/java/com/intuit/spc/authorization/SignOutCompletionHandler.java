package com.intuit.spc.authorization;

/**
 * A SignOutCompletionHandler provides a callback to be notified after the authorization service attempts to sign out/deactivate.
 */
public interface SignOutCompletionHandler
{
  /**
   * Callback for when the authorization service completes an attempt to sign out/deactivate.
   * 
   * @param ex An exception instance if the authorization service failed to deactivate; null otherwise.
   */
  public void signOutCompleted(Exception ex);
}
