package in.co.cc.nsdk.fcm.payload;

import java.util.ArrayList;
import java.util.List;

/**
 * What a shown push notification draws, kept in ComplexPreferences under its notification id so
 * that a carousel or banner can be redrawn: title, message, layout type (text, image, carousel or
 * animated_banner) and image URLs.
 */
public class NotificationPayload {

    String title;
    String message;
    String layoutType;
    /**
     * Starts empty. Gson uses the implicit no-arg constructor, so the list stays empty when the
     * JSON has no images.
     */
    List<String> images = new ArrayList<String>();

    public List<String> getImages() {
        return images;
    }

    public String getlayoutType() {
        return layoutType;
    }
}
