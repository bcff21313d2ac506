/*
 * Static helpers that write to android.util.Log under one tag; v and vp both log at verbose level.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {
    private static final String TAG = "MRGService";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void vp(String message) {
        Log.v(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    // Logs "Class.method" of the method that called function().
    public static void function() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // trace[0] is function itself, so trace[1] is its caller; the length check guards against
        // a trace the runtime has shortened.
        if (trace.length > 1) {
            Log.v(TAG, trace[1].getClassName() + "." + trace[1].getMethodName());
        }
    }
}
