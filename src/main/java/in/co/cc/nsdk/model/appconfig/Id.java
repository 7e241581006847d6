/*
 * Gson model that exposes one read-only string taken from the JSON key "key".
 */
package in.co.cc.nsdk.model.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Id {

    public String getKey() {
        return key;
    }

    @Expose
    @SerializedName("key")
    private String key ;

}
