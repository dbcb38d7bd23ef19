package com.intuit.spc.authorization;

/**
 * The LibraryVersion class represents the version of the Authorization library.
 */
public abstract class LibraryVersion
{
  /**
   * The library version.
   */
  private static final String VERSION = "1.1.7";


  /**
   * Gets the library version.
   * @return The library version.
   */
  public static String getVersion()
  {
    // A compile-time constant, so it changes only when the library is rebuilt.
    return VERSION;
  }

  /**
   * Constructs a new LibraryVersion object.
   */
  protected LibraryVersion()
  {
  }
}
