/* Part of the stand-ins (not a vendor class): the placeholder ad screen shared by the MoPub, AppNext
 * and Mintegral stand-ins. A plain android.app.Dialog on the activity: a solid-coloured body with the
 * word "Ad" and a "Close" button. A click on the body reports clicked; Close, back (when allowed) or any
 * other dismissal reports closed. A video ad "plays" for PLAYBACK_MILLIS on the main looper; when it
 * reaches its end it reports playback ended and then closes itself. */
package com.nordedex.stubs.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PlaceholderAd {

    /** What the ad screen reports to the stand-in that showed it (always on the main looper). */
    public interface Listener {
        void onClicked();

        /** Only for a video ad that played to its end; called before onClosed(true). */
        void onPlaybackEnded();

        void onClosed(boolean playedToEnd);
    }

    /** Length of the simulated video playback. */
    public static final long PLAYBACK_MILLIS = 3000;

    private static final String TAG = "PlaceholderAd";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Listener listener;
    private Dialog dialog;
    private boolean playedToEnd;
    private boolean closed;
    private final Runnable endOfPlayback = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            playedToEnd = true;
            listener.onPlaybackEnded();
            finish();
        }
    };

    private PlaceholderAd(Listener listener) {
        this.listener = listener;
    }

    /** Runs the task later on the main looper (how the stand-ins deliver load results). */
    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /**
     * Puts the placeholder on the activity. Returns null (nothing shown) when there is no usable
     * activity or the dialog cannot be shown. Call on the main thread.
     */
    public static PlaceholderAd show(Activity activity, int color, boolean video, boolean backCloses, Listener listener) {
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "No usable activity to show the ad on: " + activity);
            return null;
        }
        PlaceholderAd ad = new PlaceholderAd(listener);
        try {
            ad.open(activity, color, video, backCloses);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not show the placeholder ad", e);
            return null;
        }
        return ad;
    }

    /** Takes the ad off the screen; reports closed like the Close button does. */
    public void close() {
        finish();
    }

    private void finish() {
        if (closed) return;
        closed = true;
        MAIN.removeCallbacks(endOfPlayback);
        if (dialog.isShowing()) dialog.dismiss();
        listener.onClosed(playedToEnd);
    }

    private void open(Activity activity, int color, boolean video, boolean backCloses) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        body.setBackgroundColor(color);
        body.setTag("ad_body");
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closed) listener.onClicked();
            }
        });

        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(48);
        label.setGravity(Gravity.CENTER);
        body.addView(label);

        Button close = new Button(activity);
        close.setText("Close");
        close.setTag("ad_close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        body.addView(close);

        dialog.setContentView(body);
        dialog.setCancelable(backCloses);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (video) MAIN.postDelayed(endOfPlayback, PLAYBACK_MILLIS);
    }
}
