package com.intuit.spc.authorization;

/**
 * A SignOutListener can be subscribed to receive sign out events.
 */
public interface SignOutListener
{
  /**
   * Called with no arguments, so a listener cannot tell which user was signed out.
   */
  public void signedOut();
}
