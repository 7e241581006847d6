/* Stand-in for the InMobi SDK's InMobiSdk (not served by any registry): accepts the log level it is
 * given (it changes nothing here). */
package com.inmobi.sdk;

public final class InMobiSdk {

    public enum LogLevel { DEBUG }

    private InMobiSdk() {
    }

    public static void setLogLevel(LogLevel logLevel) {
    }
}
