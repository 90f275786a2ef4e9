/*
 * Static logging helpers that all write under one tag. Each message passes through String.valueOf,
 * so a null message logs as the text null rather than throwing. function() finds its caller by
 * walking the stack trace of a new Throwable.
 */
package games.my.mrgs;

import android.util.Log;

/**
 * SDK logging facade over android.util.Log; every message goes under one tag.
 */
public final class MRGSLog {

    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Verbose message, for details too noisy for the debug level.
     */
    public static void vp(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    /**
     * Logs the name of the method that called it.
     */
    public static void function() {
        Log.d(TAG, callerName(false));
    }

    /**
     * Logs the calling method; with withClassName it is prefixed by the caller's simple class name.
     */
    public static void function(boolean withClassName) {
        Log.d(TAG, callerName(withClassName));
    }

    private static String callerName(boolean withClassName) {
        // The first frame whose class is not MRGSLog is the caller; skipping by class covers
        // callerName and both function overloads alike. For method bar in class com.x.Foo,
        // withClassName gives Foo#bar and otherwise just bar.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(MRGSLog.class.getName())) {
                if (!withClassName) {
                    return element.getMethodName();
                }
                String className = element.getClassName();
                return className.substring(className.lastIndexOf('.') + 1) + "#" + element.getMethodName();
            }
        }
        // Reached only if every frame belongs to MRGSLog, in which case an empty message is
        // logged.
        return "";
    }
}
