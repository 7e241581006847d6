/* Stand-in for the AppNext SDK's Appnext class (not served by any registry): init accepts the context;
 * a null context is refused with an exception. */
package com.appnext.base;

import android.content.Context;

public class Appnext {

    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Appnext.init: context is null");
    }
}
