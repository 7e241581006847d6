package in.co.cc.nsdk.modules.crosspromotion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordedex.mopub.utils.GeneralUtil;

/*
    Checks used by cross promotion: network state and installed games
 */

public class CrossPromoUtils {

    // True, if a network is connected or connecting
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both read as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Connecting counts as online, so a request made now may still find no link.
        return info != null && info.isConnectedOrConnecting();
    }

    // True, if the game with this package is installed on the device
    public static boolean isAppInstalled(Context context, String packageName) {
        return GeneralUtil.isAppInstalled(context, packageName);
    }
}
