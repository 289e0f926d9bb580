package com.sonyericsson.conversations.backup;

/**
 * A bean class holds sms attributes
 */
public class SmsModel {

    //Attributes to SMS

    /** Address of the message */
    private String mAddress;

    /** Date */
    private String mDate;

    /** Protocol value */
    private String mProtocol;

    /** Read value of the sms */
    private String mRead;

    /** Status to the message */
    private String mStatus;

    /** Type of message */
    private String mType;

    /** reply path present value */
    private String mPathPresent;

    /** body */
    private String mBody;

    /** service center id */
    private String mServiceCenter;

    /** locked */
    private String mLocked;

    /** seen */
    private String mSeen;

    /**
     * @return the mAddress
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * @return the mDate
     */
    public String getDate() {
        return mDate;
    }

    /**
     * @return the mProtocol
     */
    public String getProtocol() {
        return mProtocol;
    }

    /**
     * @return the mRead
     */
    public String getRead() {
        return mRead;
    }

    /**
     * @return the mStatus
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @return the mType
     */
    public String getType() {
        return mType;
    }

    /**
     * @return the mPathPresent
     */
    public String getPathPresent() {
        return mPathPresent;
    }

    /**
     * @return the mBody
     */
    public String getBody() {
        return mBody;
    }

    /**
     * @return the mServiceCenter
     */
    public String getServiceCenter() {
        return mServiceCenter;
    }

    /**
     * @return the mLocked
     */
    public String getLocked() {
        return mLocked;
    }

    /**
     * @return the mSeen
     */
    public String getSeen() {
        return mSeen;
    }

    /**
     * @param address the mAddress to set
     */
    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * @param date the mDate to set
     */
    public void setDate(String date) {
        this.mDate = date;
    }

    /**
     * @param protocol the mProtocol to set
     */
    public void setProtocol(String protocol) {
        this.mProtocol = protocol;
    }

    /**
     * @param read the mRead to set
     */
    public void setRead(String read) {
        this.mRead = read;
    }

    /**
     * @param status the mStatus to set
     */
    public void setStatus(String status) {
        this.mStatus = status;
    }

    /**
     * @param type the mType to set
     */
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * @param replyPathPresent the mPathPresent to set
     */
    public void setPathPresent(String replyPathPresent) {
        this.mPathPresent = replyPathPresent;
    }

    /**
     * @param body the mBody to set
     */
    public void setBody(String body) {
        this.mBody = body;
    }

    /**
     * @param serviceCenter the mServiceCenter to set
     */
    public void setServiceCenter(String serviceCenter) {
        this.mServiceCenter = serviceCenter;
    }

    /**
     * @param locked the mLocked to set
     */
    public void setLocked(String locked) {
        this.mLocked = locked;
    }

    /**
     * @param seen the mSeen to set
     */
    public void setSeen(String seen) {
        this.mSeen = seen;
    }
}
