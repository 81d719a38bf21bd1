package com.zentetor.flirsdk.tools;

/**
 * Logging wrapper whose level flags are fixed once, at class load, from BuildConfigHelper.DEBUG.
 * When that value is false, every method here logs nothing.
 */
public class Log
{

  /** Prefix for entry point log messages. */
  private static final String TAG_ENTRY = "[>] ";
  /** Prefix for exit point log messages. */
  private static final String TAG_EXIT = "[<] ";

  // log level flags

  /** True when the parent module is not a debug build. */
  public static final boolean RELEASE = ! BuildConfigHelper.DEBUG;

  /** Flag for logging level of error messages. */
  public static final boolean ERROR = ! RELEASE;

  /** Flag for logging level of warning messages. */
  public static final boolean WARN = ! RELEASE;

  /** Flag for logging level of informational messages. */
  public static final boolean INFO = ! RELEASE;

  /** Flag for logging level of debug messages. */
  public static final boolean DEBUG = ! RELEASE || BuildConfigHelper.DEBUG;

  /** Flag for logging level of sometimes useful debug messages. */
  public static final boolean VERBOSE = BuildConfigHelper.DEBUG;

  /** Flag for logging level of entry point messages. */
  public static final boolean ENTRY = ! RELEASE || BuildConfigHelper.DEBUG;

  /** Flag for logging level of exit point messages. */
  public static final boolean EXIT = ! RELEASE || BuildConfigHelper.DEBUG;




  // =======================================================
  // convenience methods
  // (to print log messages without DEBUG surrounding checks)
  // =======================================================

  // log error messages

  /** Convenience method to print error messages. */
  public static void e(String tag, String message)
  {
    if (ERROR)
      android.util.Log.e(tag, message);
  }

  /** Convenience method to print error messages. */
  public static void e(String tag, String message, Throwable tr)
  {
    if (ERROR)
      android.util.Log.e(tag, message, tr);
  }

  // log warning messages

  /** Convenience method to print warning messages. */
  public static void w(String tag, String message)
  {
    if (WARN)
      android.util.Log.w(tag, message);
  }

  /** Convenience method to print warning messages. */
  public static void w(String tag, String message, Throwable tr)
  {
    if (WARN)
      android.util.Log.w(tag, message, tr);
  }

  // log informational messages

  /** Convenience method to print informational messages. */
  public static void i(String tag, String message)
  {
    if (INFO)
      android.util.Log.i(tag, message);
  }

  /** Convenience method to print informational messages. */
  public static void i(String tag, String message, Throwable tr)
  {
    if (INFO)
      android.util.Log.i(tag, message, tr);
  }

  // log debug messages

  /** Convenience method to print debug messages. */
  public static void d(String tag, String message)
  {
    // DEBUG reduces to BuildConfigHelper.DEBUG. ERROR, WARN, INFO, DEBUG and VERBOSE are therefore
    // always all on or all off together.
    if (DEBUG)
      android.util.Log.d(tag, message);
  }

  /** Convenience method to print debug messages. */
  public static void d(String tag, String message, Throwable tr)
  {
    if (DEBUG)
      android.util.Log.d(tag, message, tr);
  }

  // log verbose messages

  /** Convenience method to print verbose messages. */
  public static void v(String tag, String message)
  {
    if (VERBOSE)
      android.util.Log.v(tag, message);
  }

  /** Convenience method to print verbose messages. */
  public static void v(String tag, String message, Throwable tr)
  {
    if (VERBOSE)
      android.util.Log.v(tag, message, tr);
  }

  // log entry messages

  /** Convenience method to print entry messages. */
  public static void entry(String tag, String message)
  {
    // Entry and exit messages are gated by DEBUG, not ENTRY or EXIT. They go out at debug level
    // with a prefix, e.g. "[>] onResume".
    if (DEBUG)
      android.util.Log.d(tag, TAG_ENTRY + message);
  }

  // log exit messages

  /** Convenience method to print exit messages. */
  public static void exit(String tag, String message)
  {
    if (DEBUG)
      android.util.Log.d(tag, TAG_EXIT + message);
  }

  // =============================================================
  // END of convenience methods
  // =============================================================

}
