package com.intuit.spc.authorization;

import android.os.Debug;
import android.util.Log;

/**
 * Encapsulates logging for the component, controlling whether logging is enabled and writing log messages to logcat.
 */
public class Logger
{
  private static final String LOG_TAG = "Authorization";
  private static final Logger sLogger = new Logger();
  
  /**
   * Logging is off until a level is set, except errors and warnings while a debugger is attached.
   */
  private LogLevel mLogLevel = LogLevel.NONE;
  
  /**
   * Gets the global logger for this component.
   * @return The logger.
   */
  public static Logger getInstance()
  {
    return sLogger;
  }

  /**
   * LogLevel is an enumeration specifying the log verbosity.
   */
  public enum LogLevel
  {
    /**
     * The log should be disabled.
     */
    NONE,

    /**
     * The log should output errors only.
     */
    ERROR,

    /**
     * The log should output warnings and errors.
     */
    WARN,

    /**
     * The log should output info-level messages, warnings, and errors.
     */
    INFO,

    /**
     * The log should output debug-level messages, info-level messages, warnings, and errors.
     */
    DEBUG,

    /**
     * The log should output verbose-level messages, debug-level messages, info-level messages, warnings, and errors.
     */
    VERBOSE,

    /**
     * The log should output sensitive information-level messages, verbose-level messages, debug-level messages, info-level messages, warnings, and errors.
     */
    SENSITIVE,
  }
  
  /**
   * Gets the log level.
   * 
   * @return The log level.
   */
  public LogLevel getLogLevel()
  {
    return mLogLevel;
  }
  
  /**
   * Sets the log level.
   * 
   * @param logLevel The log level.
   */
  public void setLogLevel(LogLevel logLevel)
  {
    mLogLevel = logLevel;
  }
  
  public void log(Exception ex)
  {
    logError(ex);
  }
  
  public void logError(String message)
  {
    log(LogLevel.ERROR, message);
  }
  
  public void logInfo(String message)
  {
    log(LogLevel.INFO, message);
  }
  
  public void logDebug(String message)
  {
    log(LogLevel.DEBUG, message);
  }

  public void logVerbose(String message)
  {
    log(LogLevel.VERBOSE, message);
  }
  
  /**
   * Logs that the caller's method was called with the specified arguments.
   * 
   * @param args A mapping of argument names, followed by argument values.
   */
  public void logMethod(Object... args)
  {
    // Building the message walks the stack, so the cost is paid only when INFO output would be
    // written.
    if (isLoggable(LogLevel.INFO))
    {
      StringBuilder logMessage = new StringBuilder();

      StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
      if (stackTraceElements.length >= 4)
      {
        // Log the method name.
        StackTraceElement callerStackTraceElement = stackTraceElements[3];
        logMessage.append(callerStackTraceElement.getMethodName());
      }
      else
      {
        logMessage.append("<Unknown method>");
      }

      // Log each of the arguments.
      for (int index = 0; index < args.length; index = index + 2)
      {
        String variableName = (String)args[index];
        Object value = args[index + 1];
        logMessage.append(" " + variableName + ": '" + value + "'");
      }

      // Output the log message.
      logInfo(logMessage.toString());
    }
  }
  
  public void logSensitive(String message)
  {
    log(LogLevel.SENSITIVE, message);
  }
  
  /**
   * Checks whether the specified log level is currently loggable.
   * @param logLevel The log level tested for "loggability".
   * @return Whether the specified level is loggable at the current log level.
   */
  public boolean isLoggable(LogLevel logLevel)
  {
    // Relies on enum declaration order: a level is loggable when it is declared at or before the
    // current level, so SENSITIVE enables everything and NONE only itself.
    return mLogLevel.ordinal() >= logLevel.ordinal();
  }

  private void logError(Throwable ex)
  {
    try
    {
      // An attached debugger forces errors out even when logging is disabled.
      if (isLoggable(LogLevel.ERROR) || Debug.isDebuggerConnected())
      {
        Log.e(LOG_TAG, ex.getMessage(), ex);
      }
    }
    catch (Exception ex2)
    {
      Log.e(LOG_TAG, ex2.getMessage(), ex2);
    }
  }
  
  private void log(LogLevel level, String message)
  {
    try
    {
      // Errors and warnings reach logcat while debugging whatever the level; with a matching level
      // they are written a second time below.
      if ((level == LogLevel.ERROR || level == LogLevel.WARN) && Debug.isDebuggerConnected())
      {
        Log.e(LOG_TAG, message);
      }
      
      if (isLoggable(level))
      {
        switch (level)
        {
          case ERROR:
            Log.e(LOG_TAG, message);
            
            break;
            
          case WARN:
            Log.w(LOG_TAG, message);
            
            break;
            
          case INFO:
            Log.i(LOG_TAG, message);
            
            break;
            
          case DEBUG:
            Log.d(LOG_TAG, message);
            
            break;
            
          case VERBOSE:
            Log.v(LOG_TAG, message);
            
            break;
            
          // Sensitive messages go to the verbose channel, but are written only when the level is
          // SENSITIVE.
          case SENSITIVE:
            Log.v(LOG_TAG, message);
            
            break;

          default:
            // Do nothing; we're either logging to NONE or to an unknown log level.
        }
      }
    }
    catch (Exception ex)
    {
      // Failures while logging are swallowed so logging never throws back into the caller.
      Log.e(LOG_TAG, ex.getMessage(), ex);
    }
  }
}
