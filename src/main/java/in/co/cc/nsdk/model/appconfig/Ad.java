/*
 * Gson model that holds the "incentive" list, which stays empty when that key is absent.
 */
package in.co.cc.nsdk.model.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Ad {

    @Expose
    @SerializedName("incentive")
    public List<Incentive> incentive = new ArrayList<>();

}
