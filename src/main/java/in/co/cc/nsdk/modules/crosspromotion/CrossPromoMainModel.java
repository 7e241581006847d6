/*
 * Plain holder for one campaign, filled through setters. Its two lists tie it to the spots it runs
 * in and the images it promotes. A CrossPromoResponseObserver receives a list of these together
 * with a game spot name, and each spot entry carries a getGameSpotName value a caller can compare
 * with that name.
 */
package in.co.cc.nsdk.modules.crosspromotion;

import java.util.ArrayList;

/*
    One cross promotion campaign: its spots and the images to show
 */

public class CrossPromoMainModel {

    private String campaignName;
    private String campaignDesription;
    private String campaignStatus;
    private String campaignLayout;
    private String campaignFrequency;
    private String campaignFormat;
    /**
     * A String rather than a boolean, so callers compare its text.
     */
    private String autoShuffle;
    /**
     * Null until setSpotItems is called, as is imagesItems, so callers must check before
     * iterating.
     */
    private ArrayList<CrossPromoSpotModel> spotItems;
    private ArrayList<CrossPromoImagesModel> imagesItems;

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public void setCampaignDesription(String campaignDesription) {
        this.campaignDesription = campaignDesription;
    }

    public void setCampaignStatus(String campaignStatus) {
        this.campaignStatus = campaignStatus;
    }

    public void setCampaignLayout(String campaignLayout) {
        this.campaignLayout = campaignLayout;
    }

    public void setCampaignFrequency(String campaignFrequency) {
        this.campaignFrequency = campaignFrequency;
    }

    public String getCampaignFormat() {
        return campaignFormat;
    }

    public void setCampaignFormat(String campaignFormat) {
        this.campaignFormat = campaignFormat;
    }

    public String getAutoShuffle() {
        return autoShuffle;
    }

    public void setAutoShuffle(String autoShuffle) {
        this.autoShuffle = autoShuffle;
    }

    /**
     * Returns the stored list itself, not a copy, as getImagesItems does, so changes a caller
     * makes show up in this model.
     */
    public ArrayList<CrossPromoSpotModel> getSpotItems() {
        return spotItems;
    }

    public void setSpotItems(ArrayList<CrossPromoSpotModel> spotItems) {
        this.spotItems = spotItems;
    }

    public ArrayList<CrossPromoImagesModel> getImagesItems() {
        return imagesItems;
    }

    public void setImagesItems(ArrayList<CrossPromoImagesModel> imagesItems) {
        this.imagesItems = imagesItems;
    }
}
