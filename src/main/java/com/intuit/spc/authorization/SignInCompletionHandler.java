package com.intuit.spc.authorization;

import java.util.Collection;

/**
 * A SignInCompletionHandler provides a callback to be notified after the authorization service attempts to sign in.
 */
public interface SignInCompletionHandler
{
  /**
   * Callback for when the authorization service completes an attempt to sign in.
   * 
   * @param userId The user ID that signed in; null if sign in failed.
   * @param scopes The list of scopes that were verified as signed in; null if sign in failed.
   * @param ex An exception instance if the authorization service failed to sign in; null otherwise.
   */
  public void signInCompleted(String userId, Collection<String> scopes, Exception ex);
}
