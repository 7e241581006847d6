package in.co.cc.nsdk.utils;

/**
 * Resource look-ups by name: the same helpers as com.nordedex.mopub.utils.GeneralUtil, whose
 * getResId this class inherits.
 */
public class ViewUtil extends com.nordedex.mopub.utils.GeneralUtil {
}
