/* Stand-in for the AppNext SDK's callback interface OnAdError (not served by any registry): told when a load or a show fails, with the error text. */
package com.appnext.core.callbacks;

public interface OnAdError {
    void adError(String error);
}
