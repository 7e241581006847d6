/*
 * Plain holder of one promoted game's fields, filled through setters; every value, including
 * priority and status, is a String and is null until set.
 */
package in.co.cc.nsdk.modules.crosspromotion;

/*
    One promoted game of a campaign: its image, the URL a click opens, priority and status
 */

public class CrossPromoImagesModel {

    private String adId;
    private String adName;
    private String packageName;
    private String adImagePath;
    private String adUrl;
    private String adVideoUrl;
    /**
     * Stored as text, not a number, so comparing two priorities as strings puts "10" before "9";
     * parse them before sorting.
     */
    private String priority;
    private String adStatus;

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAdImagePath() {
        return adImagePath;
    }

    public void setAdImagePath(String adImagePath) {
        this.adImagePath = adImagePath;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public void setAdVideoUrl(String adVideoUrl) {
        this.adVideoUrl = adVideoUrl;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getAdStatus() {
        return adStatus;
    }

    public void setAdStatus(String adStatus) {
        this.adStatus = adStatus;
    }
}
