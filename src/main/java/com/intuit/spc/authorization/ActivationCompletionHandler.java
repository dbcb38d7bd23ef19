package com.intuit.spc.authorization;

/**
 * An ActivationCompletionHandler provides a callback to be notified after the authorization service attempts to sign in/activate.
 */
public interface ActivationCompletionHandler
{
  /**
   * Callback for when the authorization service completes an attempt to activate/sign in.
   * 
   * @param ex An exception instance if the authorization service failed to activate/sign in; null otherwise.
   */
  public void activationCompleted(Exception ex);
}
