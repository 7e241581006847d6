/*
 * Crash handler. It reports an uncaught throwable to Crashlytics when that is enabled, prints and
 * logs its stack trace, and starts the report screen with the trace as an extra. Then it kills the
 * process. The context comes from the last Activity passed to the constructor, which
 * NordedexUnityActivity registers as the default handler.
 */
package in.co.cc.nsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import in.co.cc.nsdk.fabric.CrashlyticsManager;
import in.co.cc.nsdk.utils.ViewUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * This field is static, so a new handler replaces the Activity that earlier instances use. The
     * static methods need at least one instance to have been built first, or they dereference
     * null.
     */
    private static Activity mActivity;

    public ExceptionHandler(Activity activity) {
        ExceptionHandler.mActivity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        exception.printStackTrace();
        Log.e("EXCE_HANDLER", String.valueOf(exception.getMessage()));
        System.out.println(exception);
        // The logs are prepared and the report Activity is started before the process is killed.
        // Exit code 10 is only reached if killProcess returns.
        ExceptionHandler.prepareLogs(exception);

        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    public static void reportLogs(String logs) {
        Intent intent = new Intent();
        intent.setAction("in.co.cc.nsdk.SendLogActivity");
        intent.putExtra("logs", logs);
        mActivity.startActivity(intent);
    }

    public static void prepareLogs(Throwable exc) {
        // The flag comes from the enable_crashlytics string resource, looked up by name at
        // runtime. Only "true" counts as enabled.
        boolean isCrashlyticsEnabled = mActivity.getResources().getString(ViewUtil.getResId(mActivity, "enable_crashlytics", "string")).equals("true") ? true : false;
        if (isCrashlyticsEnabled) {
            CrashlyticsManager.getInstance().logException(exc);
        }

        // Renders the full stack trace into a String, so the same text can be printed, logged and
        // sent to the report screen.
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        exc.printStackTrace(printWriter);

        System.out.println("ExceptionHandler " + writer.toString());
        Log.e("ExceptionHandler", writer.toString());

        reportLogs(writer.toString());

    }
}
