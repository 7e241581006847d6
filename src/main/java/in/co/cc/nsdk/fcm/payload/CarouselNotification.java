package in.co.cc.nsdk.fcm.payload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.fcm.FCMAnalyticsBroadcastReceiver;
import in.co.cc.nsdk.utils.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws an SDK push notification from its NotificationPayload: text, image (its tap opens the
 * deep link), carousel (prev/next buttons) or animated banner (steps through its images on the
 * shared handler). Its tap, dismissal and buttons reach FCMAnalyticsBroadcastReceiver with the
 * INTENT_IDENTIFIER bundle that receiver reads. Images are cached in the getDir(id + "_noti")
 * directory that the receiver removes.
 */
public class CarouselNotification {

    private static final String TAG = "CarouselNotification";
    private static final long BANNER_FRAME_MILLIS = 3000L;

    /**
     * One main-looper handler serves all animated banners, so frames run on the main thread
     * whatever thread show ran on.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    private final Map<String, String> data;

    public CarouselNotification(Context context, NotificationPayload payload, Map<String, String> data) {
        // Only data is kept; context and payload are passed in again on each call.
        this.data = data;
    }

    /**
     * Builds the payload from a push's data map (title, message, layoutType, images as a JSON
     * array of URLs), keeps it under the notification id, fetches its images and shows it.
     */
    public static void show(Context context, int notificationId, Map<String, String> data) {
        try {
            NotificationPayload payload = new NotificationPayload();
            payload.title = data.get("title");
            payload.message = data.get("message");
            // A missing layoutType means a plain text notification, and missing images mean an
            // empty list.
            payload.layoutType = data.containsKey("layoutType") ? data.get("layoutType") : "text";
            JSONArray images = new JSONArray(data.containsKey("images") ? data.get("images") : "[]");
            for (int i = 0; i < images.length(); i++) {
                payload.images.add(images.getString(i));
                // Every image is fetched into the cache before the first draw, so later frames and
                // carousel steps find it on disk.
                getImage(context, notificationId, i, images.getString(i));
            }
            // Stored before the first draw, because a banner's next frame runs only while this
            // entry exists.
            NAZARASDK.FirebaseNSDK.getComplexPreference().putObject(notificationId + "", payload);
            new CarouselNotification(context, payload, data)
                    .startDisplayNotification(context, notificationId, true, 0, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows (or redraws) the notification at the image index, wrapped into the image list.
     *
     * @param alert false on a redraw, so that it makes no sound again
     */
    public void startDisplayNotification(final Context context, final int notificationId, boolean alert,
                                         int imageIndex, final NotificationPayload payload) {
        String layoutType = payload.getlayoutType();
        int count = payload.getImages().size();
        // This wraps any index into 0..count-1: with 3 images, -1 gives 2 and 4 gives 1. With no
        // images the index stays 0.
        final int index = count == 0 ? 0 : (imageIndex % count + count) % count;
        Log.e(TAG, "Showing notification " + notificationId + " (" + layoutType + ") at image " + index);

        String channelId = context.getString(ViewUtil.getResId(context, "default_notification_channel_id", "string"));
        // Channels exist from API 26 (O). Creating one again with the same id is allowed, so every
        // draw does it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(ViewUtil.getResId(context, "default_notification_channel_des", "string")),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // setAutoCancel removes the notification on tap. setOnlyAlertOnce(!alert) keeps redraws
        // under the same id silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ViewUtil.getResId(context, "small_notification_icon", "drawable"))
                .setColor(ContextCompat.getColor(context, ViewUtil.getResId(context, "push_color", "color")))
                .setContentTitle(payload.title)
                .setContentText(payload.message)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!alert)
                .setContentIntent(receiverIntent(context, notificationId, 0, FCMAnalyticsBroadcastReceiver.ACTION_PUSH_OPEN,
                        "image".equalsIgnoreCase(layoutType) ? "image_deeplink" : layoutType, null, index))
                .setDeleteIntent(receiverIntent(context, notificationId, 1, FCMAnalyticsBroadcastReceiver.ACTION_PUSH_DELETE,
                        layoutType, null, index));

        // Text layouts and failed fetches get the big text style instead of a picture.
        Bitmap image = count == 0 || "text".equalsIgnoreCase(layoutType) ? null
                : getImage(context, notificationId, index, payload.getImages().get(index));
        if (image != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(payload.message));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(payload.message));
        }
        if ("carousel".equalsIgnoreCase(layoutType)) {
            // The index sent is already stepped; the receiver wraps it past either end.
            builder.addAction(0, "Prev", receiverIntent(context, notificationId, 2, FCMAnalyticsBroadcastReceiver.ACTION_PUSH_OPEN,
                    "buttons_click", "prev", index - 1));
            builder.addAction(0, "Next", receiverIntent(context, notificationId, 3, FCMAnalyticsBroadcastReceiver.ACTION_PUSH_OPEN,
                    "buttons_click", "next", index + 1));
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());

        if ("animated_banner".equalsIgnoreCase(layoutType)) {
            // Message 0 on the shared handler; dismissing the banner removes it. A banner opened
            // (its payload removed) draws no further frame.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NAZARASDK.FirebaseNSDK.getComplexPreference().getObject(notificationId + "", NotificationPayload.class) != null) {
                        startDisplayNotification(context, notificationId, false, index + 1, payload);
                    }
                }
            }, BANNER_FRAME_MILLIS);
        }
    }

    private PendingIntent receiverIntent(Context context, int notificationId, int slot, String action,
                                         String pushType, String button, int index) {
        Bundle bundle = new Bundle();
        bundle.putString("FCM_JSON_PAYLOAD", new JSONObject(data).toString());
        bundle.putString("MESSAGE_ID", data.get("messageId"));
        bundle.putInt(AppConstants.NOTIFICATION_ID, notificationId);
        bundle.putString("push_type", pushType);
        // openType defaults to native, and DEEP_LINK and open_endpoint both carry openEndpoint.
        bundle.putString("open_type", data.containsKey("openType") ? data.get("openType") : "native");
        bundle.putString("open_endpoint", data.get("openEndpoint"));
        bundle.putString(AppConstants.DEEP_LINK, data.get("openEndpoint"));
        bundle.putString("button", button);
        bundle.putInt(AppConstants.INDEX, index);
        Intent intent = new Intent(context, FCMAnalyticsBroadcastReceiver.class);
        intent.setAction(action);
        intent.putExtra("INTENT_IDENTIFIER", bundle);
        // FLAG_UPDATE_CURRENT swaps in the new extras on a redraw, so the buttons carry the
        // current index. FLAG_IMMUTABLE exists from API 23 (M).
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // One request code per notification and slot (open, delete, prev, next)
        return PendingIntent.getBroadcast(context, notificationId * 4 + slot, intent, flags);
    }

    /**
     * The image at the index, from the notification's cache directory or else fetched into it;
     * null for an empty URL or a failed fetch.
     */
    private static Bitmap getImage(Context context, int notificationId, int index, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The file is named by image index, so show's prefetch at index i and a later draw at i
        // share one file.
        File file = new File(context.getDir(notificationId + "_noti", Context.MODE_PRIVATE), index + ".img");
        try {
            // An existing file is reused without checking the URL again.
            if (!file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Both streams close and the connection is dropped even when the copy fails.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copied in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            // decodeFile returns null for bytes that are not an image.
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            // A half-written file is removed so the next call fetches again instead of reading it.
            file.delete();
            return null;
        }
    }
}
