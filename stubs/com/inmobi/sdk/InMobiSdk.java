/* Stand-in for the InMobi SDK's InMobiSdk (not served by any registry): keeps the log level it is
 * given. */
package com.inmobi.sdk;

public final class InMobiSdk {

    public enum LogLevel { DEBUG }

    private static volatile LogLevel sLogLevel;

    private InMobiSdk() {
    }

    public static void setLogLevel(LogLevel logLevel) {
        sLogLevel = logLevel;
    }

    public static LogLevel getLogLevel() {
        return sLogLevel;
    }
}
