package in.co.cc.nsdk.fcm.payload;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * A preferences file that keeps objects as their Gson JSON, each under a key.
 */
public class ComplexPreferences {

    /**
     * One Gson serves every instance; it holds no per-call state between toJson and fromJson.
     */
    private static final Gson GSON = new Gson();
    private final SharedPreferences preferences;

    public ComplexPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putObject(String key, Object object) {
        // apply() writes to disk in the background; a getObject right after already sees the new
        // JSON.
        preferences.edit().putString(key, GSON.toJson(object)).apply();
    }

    /**
     * The object kept under the key, or null if there is none.
     */
    public <T> T getObject(String key, Class<T> cls) {
        String json = preferences.getString(key, null);
        // A missing key gives null without parsing anything.
        return json == null ? null : GSON.fromJson(json, cls);
    }

    public void removeObject(String key) {
        preferences.edit().remove(key).apply();
    }
}
