// Stand-in for the LogUtils library (com.apkfuns.logutils), which no registry serves.
// Writes an object's text to android.util.Log, tagged with the calling class's simple name, as the
// config allows (optionally framed by border lines).
package com.apkfuns.logutils;

import android.util.Log;

public final class LogUtils {

    private static final String BORDER = "--------------------------------------------";
    private static final LogConfig CONFIG = new LogConfig();

    private LogUtils() {
    }

    public static LogConfig getLogConfig() {
        return CONFIG;
    }

    public static void d(Object object) {
        print(Log.DEBUG, object);
    }

    public static void e(Object object) {
        print(Log.ERROR, object);
    }

    private static void print(int priority, Object object) {
        if (!CONFIG.allowLog) {
            return;
        }
        String message = String.valueOf(object);
        if (CONFIG.showBorders) {
            message = BORDER + "\n" + message + "\n" + BORDER;
        }
        Log.println(priority, callerTag(), message);
    }

    /** The simple name of the class that called d() or e(), without any inner-class suffix. */
    private static String callerTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (!className.equals(LogUtils.class.getName())) {
                String simple = className.substring(className.lastIndexOf('.') + 1);
                int inner = simple.indexOf('$');
                return inner > 0 ? simple.substring(0, inner) : simple;
            }
        }
        return "LogUtils";
    }
}
