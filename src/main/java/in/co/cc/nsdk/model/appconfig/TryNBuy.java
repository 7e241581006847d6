/*
 * Gson model of the "try and buy" settings: an on/off flag, counts, price, multiplier, a nested
 * Messages object and string identifiers, each read from the JSON key named in its annotation.
 */
package in.co.cc.nsdk.model.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TryNBuy {

    @Expose
    @SerializedName("enable")
    public boolean enable;

    @Expose
    @SerializedName("free_number")
    public int freeNumber;

    @Expose
    @SerializedName("purchasewindowcount")
    public int purchasewindowcount;

    @Expose
    @SerializedName("trail_type")
    public String trailType;



    @Expose
    @SerializedName("messages")
    public Messages messages;


    @Expose
    @SerializedName("price")
    public int price;

    @Expose
    @SerializedName("multiplier")
    public int multiplier;

    /**
     * The JSON key, not the field name, decides what lands here: sourceEvent receives content_id,
     * contentId receives cms_id and cmsId receives source_event.
     */
    @Expose
    @SerializedName("content_id")
    public String sourceEvent;

    @Expose
    @SerializedName("cms_id")
    public String contentId;

    @Expose
    @SerializedName("source_event")
    public String cmsId;

}
