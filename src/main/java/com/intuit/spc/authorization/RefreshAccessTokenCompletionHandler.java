package com.intuit.spc.authorization;

import java.util.Collection;

/**
 * A RefreshAccessTokenCompletionHandler provides a callback to be notified after the authorization service attempts to refresh the access token.
 */
public interface RefreshAccessTokenCompletionHandler
{
  /**
   * Callback for when the authorization service completes an attempt to refresh the access token.
   * 
   * @param scopes The list of scopes that were verified as refreshed; null if the access token was not refreshed successfully.
   * @param ex An exception instance if the authorization service failed to refresh the access token; null otherwise.
   */
  public void refreshAccessTokenCompleted(Collection<String> scopes, Exception ex);
}
