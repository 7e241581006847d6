/* Stand-in for Fabric's Fabric class (not served by any registry): with(context, kits...) sets Fabric
 * up once per process with the kits given; later calls return the same instance and keep its kits.
 * getKit finds a kit it was given by class. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static volatile Fabric sInstance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (context == null) throw new IllegalArgumentException("context is null");
        if (sInstance == null) {
            List<Kit> list = new ArrayList<Kit>();
            if (kits != null) {
                for (Kit kit : Arrays.asList(kits)) if (kit != null) list.add(kit);
            }
            sInstance = new Fabric(list);
        } else {
            Log.d("Fabric", "already set up; kits ignored");
        }
        return sInstance;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /** The kit of that class given to with(), or null (also before with()). */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        Fabric fabric = sInstance;
        // Fabric itself throws IllegalStateException here rather than returning null.
        if (fabric == null) return null;
        for (Kit kit : fabric.kits) {
            if (kitClass.isInstance(kit)) return kitClass.cast(kit);
        }
        return null;
    }
}
