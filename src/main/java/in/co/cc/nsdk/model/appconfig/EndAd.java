/*
 * Gson model mapping five JSON keys to string fields, so values such as sec_delay stay text after
 * parsing.
 */
package in.co.cc.nsdk.model.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EndAd {

    @Expose
    @SerializedName("id")
    public String id ;

    @Expose
    @SerializedName("type")
    public String type ;

    @Expose
    @SerializedName("sec_delay")
    public String secDelay ;

    @Expose
    @SerializedName("did_failed_cache")
    public String didFailedToCache;

    @Expose
    @SerializedName("par_id")
    public String parID;

}
