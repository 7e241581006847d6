/*
 * Holds one in-app campaign record as plain fields with getters and setters, and flattens it to
 * and from an Android Parcel. writeToParcel and the Parcel constructor must walk the fields in the
 * same order and with matching types, because a Parcel carries no field names. CREATOR is the hook
 * Android uses to rebuild instances on the receiving side.
 */
package in.co.cc.nsdk.fcm.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One in-app campaign: what the campaign message said, its TTL session end (epoch ms) and its
 * row in the in-app SQLite table. Parcelable, since it travels in the alarm intents' extras.
 */
public class InAppPayload implements Parcelable {

    private int keyId;
    private String messageId;
    private String campaignId;
    private String msgFrequency;
    private String triggerOn;
    private String variantId;
    private String ttl;
    private String appId;
    private String displayTime;
    private String displayWhen;
    private String displayMeridian;
    private String htmlUrl;
    /**
     * The only long among the fields; it is 0 when never set, and readLong/writeLong carry its
     * full 64 bits.
     */
    private long sessionTime;
    private String payloadDate;
    /**
     * Kept as a String rather than a boolean, so callers compare its text; null until set.
     */
    private String is_shown;

    public InAppPayload() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: keyId as an int, eleven
     * strings, sessionTime as a long, then two more strings. Swapping two string reads would not
     * fail; each value would silently land in the other's field.
     */
    protected InAppPayload(Parcel in) {
        keyId = in.readInt();
        messageId = in.readString();
        campaignId = in.readString();
        msgFrequency = in.readString();
        triggerOn = in.readString();
        variantId = in.readString();
        ttl = in.readString();
        appId = in.readString();
        displayTime = in.readString();
        displayWhen = in.readString();
        displayMeridian = in.readString();
        htmlUrl = in.readString();
        sessionTime = in.readLong();
        payloadDate = in.readString();
        is_shown = in.readString();
    }

    /**
     * Any field added to the class must be written here and read in the Parcel constructor at the
     * same position. writeString accepts null, so unset strings come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keyId);
        dest.writeString(messageId);
        dest.writeString(campaignId);
        dest.writeString(msgFrequency);
        dest.writeString(triggerOn);
        dest.writeString(variantId);
        dest.writeString(ttl);
        dest.writeString(appId);
        dest.writeString(displayTime);
        dest.writeString(displayWhen);
        dest.writeString(displayMeridian);
        dest.writeString(htmlUrl);
        dest.writeLong(sessionTime);
        dest.writeString(payloadDate);
        dest.writeString(is_shown);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name when unpacking the object, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<InAppPayload> CREATOR = new Creator<InAppPayload>() {
        @Override
        public InAppPayload createFromParcel(Parcel in) {
            return new InAppPayload(in);
        }

        @Override
        public InAppPayload[] newArray(int size) {
            return new InAppPayload[size];
        }
    };

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getMsgFrequency() {
        return msgFrequency;
    }

    public void setMsgFrequency(String msgFrequency) {
        this.msgFrequency = msgFrequency;
    }

    public String getTriggerOn() {
        return triggerOn;
    }

    public void setTriggerOn(String triggerOn) {
        this.triggerOn = triggerOn;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getTtl() {
        return ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    public String getDisplayWhen() {
        return displayWhen;
    }

    public void setDisplayWhen(String displayWhen) {
        this.displayWhen = displayWhen;
    }

    public String getDisplayMeridian() {
        return displayMeridian;
    }

    public void setDisplayMeridian(String displayMeridian) {
        this.displayMeridian = displayMeridian;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public long getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(long sessionTime) {
        this.sessionTime = sessionTime;
    }

    public String getPayloadDate() {
        return payloadDate;
    }

    public void setPayloadDate(String payloadDate) {
        this.payloadDate = payloadDate;
    }

    public String getIs_shown() {
        return is_shown;
    }

    public void setIs_shown(String is_shown) {
        this.is_shown = is_shown;
    }
}
