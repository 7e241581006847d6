/* Stand-in for the AppNext SDK's Appnext class (not served by any registry): init records the
 * application context; a null context is refused with an exception. */
package com.appnext.base;

import android.content.Context;

public class Appnext {

    private static volatile Context sContext;

    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Appnext.init: context is null");
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The application context given to init (null before). */
    public static Context getContext() {
        return sContext;
    }
}
