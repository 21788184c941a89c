// Stand-in for the LogUtils library (com.apkfuns.logutils), which no registry serves.
// LogUtils' settings: whether it logs at all and whether messages are framed by border lines.
package com.apkfuns.logutils;

public class LogConfig {

    boolean allowLog = true;
    boolean showBorders = false;

    public LogConfig configAllowLog(boolean allowLog) {
        this.allowLog = allowLog;
        return this;
    }

    public LogConfig configShowBorders(boolean showBorders) {
        this.showBorders = showBorders;
        return this;
    }
}
