/*
 * Static logging facade over android.util.Log with one method per severity. Each method drops a
 * null tag or message, then compares the shared level with its own severity by enum ordinal and
 * writes only when the level is at or past it. The level and the remote flag are static state set
 * by initLogLevel and setRemoteLogging, and while the remote flag is on no message reaches Log.
 */
package com.zentetor.flirone.sdk.log;

import android.util.Log;

public class Logme
{
    public static boolean ALLOW_STACK_TRACE = true;

    /**
     * Starts at ALL, the highest ordinal, so every severity is written until initLogLevel lowers
     * it.
     */
    private static Logme.LogLevel sLogLevel = Logme.LogLevel.ALL;
    private static boolean sUseRemoteLogging;

    public static void d(String tag, String message)
    {
        if ((tag == null) || (message == null)) {
            return;
        }
        // With level DEBUG (ordinal 3), e, w and d pass while v (4) and i (5) are skipped; NONE
        // (0) blocks all five methods.
        if (sLogLevel.ordinal() >= LogLevel.DEBUG.ordinal())
        {
            if (sUseRemoteLogging)
            {
                return;
            }
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message)
    {
        if ((tag == null) || (message == null)) {
            return;
        }
        if (sLogLevel.ordinal() >= LogLevel.ERROR.ordinal())
        {
            if (sUseRemoteLogging)
            {
                return;
            }
            Log.e(tag, message);
        }
    }

    public static void i(String tag, String message)
    {
        if ((tag == null) || (message == null)) {
            return;
        }
        if (sLogLevel.ordinal() >= LogLevel.INFO.ordinal())
        {
            if (sUseRemoteLogging)
            {
                return;
            }
            Log.i(tag, message);
        }
    }

    public static void initLogLevel(LogLevel level)
    {
        sLogLevel = level;
    }

    public static void setRemoteLogging(boolean useRemoteLogging)
    {
        sUseRemoteLogging = useRemoteLogging;
    }

    public static enum LogLevel
    {
        /**
         * Declaration order sets the ordinals the methods compare, and INFO comes after VERBOSE,
         * so a VERBOSE level still skips i calls.
         */
        NONE, ERROR, WARNING, DEBUG, VERBOSE, INFO, ALL;

        private LogLevel() {}
    }

    public static void v(String tag, String message)
    {
        if ((tag == null) || (message == null)) {
            return;
        }
        if (sLogLevel.ordinal() >= LogLevel.VERBOSE.ordinal())
        {
            if (sUseRemoteLogging)
            {
                return;
            }
            Log.v(tag, message);
        }
    }

    public static void w(String tag, String message)
    {
        if ((tag == null) || (message == null)) {
            return;
        }
        if (sLogLevel.ordinal() >= LogLevel.WARNING.ordinal())
        {
            if (sUseRemoteLogging)
            {
                return;
            }
            Log.w(tag, message);
        }
    }
}
