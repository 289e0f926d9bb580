/*
 * Plain holder for one contact's details, with public mutable fields and no behaviour. Every field
 * starts at its Java default, so the id is 0 and each string and list is null until a caller
 * assigns one.
 */
package com.sonyericsson.conversations.model;

import java.util.ArrayList;

/**
 * Class that holds contact's detailed infomation, include name, arrays of phone/email/street/website/etc.
 */
public final class SmsContact {
    public long                 mContactId;
    public String               mName;
    public String               mNickname;
    public String               mOrganizationWork;
    public String               mOrganizationOther;
    public String               mOrganizationCustom;
    public String               mNotes;
    public String               mBirthday;
    /**
     * Repeatable details are lists, so a contact can carry several values under the same label.
     */
    public ArrayList<String>    mAnniversarys;

    public ArrayList<String>    mEventOthers;
    public ArrayList<String>    mEventCustoms;

    /**
     * Phone numbers are split into one list per label kind. A caller that wants every number must
     * read all nine lists.
     */
    public ArrayList<String>    mPhoneHomes;
    public ArrayList<String>    mPhoneMobiles;
    public ArrayList<String>    mPhoneWorks;
    public ArrayList<String>    mPhoneOthers;
    public ArrayList<String>    mPhoneCustoms;
    public ArrayList<String>    mPhoneWorkfaxs;
    public ArrayList<String>    mPhoneHomefaxs;
    public ArrayList<String>    mPhoneMains;
    public ArrayList<String>    mPhonePagers;

    /**
     * Instant messaging handles get one list per service plus a custom list.
     */
    public ArrayList<String>    mImAims;
    public ArrayList<String>    mImMsns;
    public ArrayList<String>    mImYahoos;
    public ArrayList<String>    mImSkypes;
    public ArrayList<String>    mImGoogletalks;
    public ArrayList<String>    mImIcqs;
    public ArrayList<String>    mImJabbers;
    public ArrayList<String>    mImQqs;
    public ArrayList<String>    mImCustoms;
    /**
     * Unlike the instant messaging entries above, this holds a single value.
     */
    public String               mInternetcall;

    /**
     * Email and postal addresses follow the same one-list-per-label pattern as phones.
     */
    public ArrayList<String>    mEmailHomes;
    public ArrayList<String>    mEmailWorks;
    public ArrayList<String>    mEmailOthers;
    public ArrayList<String>    mEmailMobiles;
    public ArrayList<String>    mEmailCustoms;

    public ArrayList<String>    mPostalHomes;
    public ArrayList<String>    mPostalWorks;
    public ArrayList<String>    mPostalOthers;
    public ArrayList<String>    mPostalCustoms;

    public ArrayList<String>    mWebsites;
}
