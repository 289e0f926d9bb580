/*
 * Turns a set of contact ids into something that can be sent in a message: either labelled plain
 * text or a single vCard file. getContactsInfo loads each contact's data rows through loadContact
 * and updateSmsContactListWithCursor into SmsContact objects, then renders them field by field
 * with the two appendContactInfo overloads into CRLF-separated text. getVcardUri writes a
 * temporary vCard into the cache directory through encodeVCard, compose and copyStream, checks it
 * against a message size limit and a single-contact rule, copies it with VCardUtil and reports an
 * error code plus the copy's URI in a Bundle. The class keeps no mutable state; every method is
 * static and works only on its arguments and the contacts provider.
 */
package com.sonyericsson.conversations.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.SmsContact;
import com.sonyericsson.conversations.util.VCardUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for sending contact.
 *
 */
public final class SendContactHelper {

    /**
     * Column order matters: updateSmsContactListWithCursor reads by position, so index 0 is the
     * MIME type, 1 the main value, 2 the type code (phone, email, postal, organization, event), 3
     * DATA4 (organization title), 4 DATA5 (IM protocol) and 5 the owning contact id used to match
     * rows to contacts.
     */
    private static final String[] PROJECTION_CONTACT_SMS = new String[] {
            Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA4, Data.DATA5, Data.CONTACT_ID
    };

    /**
     * Only the lookup key is needed, because compose joins the keys of all selected contacts into
     * one multi-vCard request.
     */
    private static final String[] PROJECTION_CONTACT_MMS = new String[] {
            Contacts.LOOKUP_KEY
    };

    /**
     * Get the info of a contact.
     *
     * @param context the context.
     * @param contactIds the ids of selected contact.
     * @param destContactInfo the info of the contact.
     */
    public static void getContactsInfo(final Context context, final long[] contactIds,
            final StringBuilder destContactInfo) {
        // Returns one SmsContact per id, in the same order as contactIds, so the text lists
        // contacts in the caller's selection order; a contact with no matching data rows keeps all
        // fields null and adds nothing to its own block.
        List<SmsContact> contacts = loadContact(context, contactIds);
        for (SmsContact contact : contacts) {
            // Each contact is built in its own buffer first, so the per-field separator logic in
            // appendContactInfo only looks at this contact's text and never at earlier contacts
            // already in destContactInfo.
            StringBuilder destContactInfoPerContact = new StringBuilder();

            // Name
            appendContactInfo(destContactInfoPerContact, null, null, contact.mName);
            // Phone
            String phoneTypeTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_phone_txt);
            String homeTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_home_txt);
            // Phone numbers are written in a fixed order: home, main, mobile, work, work fax, home
            // fax, pager, other, custom; each non-empty group becomes a header line like "label -
            // subtype:" followed by its comma-separated numbers.
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, homeTxt,
                    contact.mPhoneHomes);
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, homeTxt,
                    contact.mPhoneMains);
            String mobileTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_mobile_txt);
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, mobileTxt,
                    contact.mPhoneMobiles);
            String workTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_work_txt);
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, workTxt,
                    contact.mPhoneWorks);
            String workfaxTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_phone_workfax_txt);
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, workfaxTxt,
                    contact.mPhoneWorkfaxs);
            String homefaxTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_phone_homefax_txt);
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, homefaxTxt,
                    contact.mPhoneHomefaxs);
            String pagerTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_phone_pager_txt);
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, pagerTxt,
                    contact.mPhonePagers);
            String otherTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_other_txt);
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, otherTxt,
                    contact.mPhoneOthers);
            String customTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_custom_txt);
            appendContactInfo(destContactInfoPerContact, phoneTypeTxt, customTxt,
                    contact.mPhoneCustoms);
            // Email
            String emailTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_email_txt);
            // Email groups reuse the home, work, other, mobile and custom subtype labels loaded
            // for the phone section above.
            appendContactInfo(destContactInfoPerContact, emailTxt, homeTxt,
                    contact.mEmailHomes);
            appendContactInfo(destContactInfoPerContact, emailTxt, workTxt,
                    contact.mEmailWorks);
            appendContactInfo(destContactInfoPerContact, emailTxt, otherTxt,
                    contact.mEmailOthers);
            appendContactInfo(destContactInfoPerContact, emailTxt, mobileTxt,
                    contact.mEmailMobiles);
            appendContactInfo(destContactInfoPerContact, emailTxt, customTxt,
                    contact.mEmailCustoms);
            // Im
            String imTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_txt);
            // IM addresses are grouped by protocol (read from DATA5 during loading), not by the
            // home/work type column, so each header pairs the IM label with a protocol name.
            String imGooletalkTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_googletalk_txt);
            appendContactInfo(destContactInfoPerContact, imTxt, imGooletalkTxt,
                    contact.mImGoogletalks);
            String imAimTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_aim_txt);
            appendContactInfo(destContactInfoPerContact, imTxt, imAimTxt,
                    contact.mImAims);
            String imMsnTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_msn_txt);
            appendContactInfo(destContactInfoPerContact, imTxt, imMsnTxt,
                    contact.mImMsns);
            String imYahooTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_yahoo_txt);
            appendContactInfo(destContactInfoPerContact, imTxt, imYahooTxt,
                    contact.mImYahoos);
            String imSkypeTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_skype_txt);
            appendContactInfo(destContactInfoPerContact, imTxt, imSkypeTxt,
                    contact.mImSkypes);
            String imQQTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_qq_txt);
            appendContactInfo(destContactInfoPerContact, imTxt, imQQTxt,
                    contact.mImQqs);
            String imIcqTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_icq_txt);
            appendContactInfo(destContactInfoPerContact, imTxt, imIcqTxt,
                    contact.mImIcqs);
            String imJabberTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_im_jabber_txt);
            appendContactInfo(destContactInfoPerContact, imTxt, imJabberTxt,
                    contact.mImJabbers);
            appendContactInfo(destContactInfoPerContact, imTxt, customTxt,
                    contact.mImCustoms);
            // structuredpostal
            String structuredpostalTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_structuredpostal_txt);
            // Postal addresses use the provider's DATA1 value as a single string, without
            // splitting it into street or city parts.
            appendContactInfo(destContactInfoPerContact, structuredpostalTxt, homeTxt,
                    contact.mPostalHomes);
            appendContactInfo(destContactInfoPerContact, structuredpostalTxt, workTxt,
                    contact.mPostalWorks);
            appendContactInfo(destContactInfoPerContact, structuredpostalTxt, otherTxt,
                    contact.mPostalOthers);
            appendContactInfo(destContactInfoPerContact, structuredpostalTxt, customTxt,
                    contact.mPostalCustoms);
            // organization
            String organizationTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_organization_txt);
            // Organization entries are single strings that may already have the job title appended
            // during loading.
            appendContactInfo(destContactInfoPerContact, organizationTxt, workTxt,
                    contact.mOrganizationWork);
            appendContactInfo(destContactInfoPerContact, organizationTxt, otherTxt,
                    contact.mOrganizationOther);
            appendContactInfo(destContactInfoPerContact, organizationTxt, customTxt,
                    contact.mOrganizationCustom);
            // event
            String eventBirthdayTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_event_birthday_txt);
            // Birthday and anniversary headers carry no subtype, so they print as "label:" without
            // the " - " part.
            appendContactInfo(destContactInfoPerContact, eventBirthdayTxt, null, contact.mBirthday);
            String eventAnniversaryTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_event_anniversary_txt);
            appendContactInfo(destContactInfoPerContact, eventAnniversaryTxt, null,
                    contact.mAnniversarys);
            String eventTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_event_txt);
            appendContactInfo(destContactInfoPerContact, eventTxt, otherTxt,
                    contact.mEventOthers);
            appendContactInfo(destContactInfoPerContact, eventTxt, customTxt,
                    contact.mEventCustoms);
            // note
            String noteTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_notes_txt);
            // Notes, nickname, website and SIP address also print with a single label; notes and
            // nickname hold only the last row read for the contact.
            appendContactInfo(destContactInfoPerContact, noteTxt, null, contact.mNotes);
            // nick name
            String nicknameTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_nickname_txt);
            appendContactInfo(destContactInfoPerContact, nicknameTxt, null, contact.mNickname);
            // website
            String websitetxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_website_txt);
            appendContactInfo(destContactInfoPerContact, websitetxt, null, contact.mWebsites);
            // sip address
            String sipAddressTxt = context.getResources().getString(
                    R.string.conversations_strings_sms_contact_internetcall_txt);
            appendContactInfo(destContactInfoPerContact, sipAddressTxt, null, contact.mInternetcall);


            // Blocks for different contacts are separated by an empty line ("\r\n\r\n"); the
            // separator is added only when destContactInfo already holds text, which also covers
            // text the caller put there before the call.
            String tmp = destContactInfoPerContact.toString();
            if (!"".equals(destContactInfo.toString())) {
                destContactInfo.append("\r\n\r\n");
            }
            destContactInfo.append(tmp);
        }
    }

    /**
     * Creates one empty SmsContact per id, then fills them from the Data table and, when any id is
     * a profile id, also from the profile's data rows.
     */
    private static ArrayList<SmsContact> loadContact(Context context,
            long[] contactIds) {
        // Pre-creating the entries means rows from the provider are attached only to requested
        // contacts; rows for any other contact id are dropped during matching.
        ArrayList<SmsContact> contacts = new ArrayList<SmsContact>(contactIds.length);
        for (long id : contactIds) {
            SmsContact contact = new SmsContact();
            contact.mContactId = id;
            contacts.add(contact);
        }

        ContentResolver cr = context.getContentResolver();

        // build SQL where statement
        boolean hasProfileId = false;
        // Builds a "contact_id IN (id1,id2,...)" selection by concatenating the numeric ids; for
        // ids 5 and 9 the text becomes "contact_id IN (5,9)".
        StringBuilder selection = new StringBuilder();
        selection.append(RawContacts.CONTACT_ID);
        selection.append(" IN (");
        for (long id : contactIds) {
            // ContactsContract.isProfileId tells whether an id belongs to the device owner's
            // profile, whose data lives under the profile URI rather than the normal Data table.
            if (!hasProfileId && ContactsContract.isProfileId(id)) {
                hasProfileId = true;
            }
            selection.append(id);
            selection.append(",");
        }
        // Removes the trailing comma left by the loop, so "IN (5,9," becomes "IN (5,9" before the
        // closing parenthesis.
        selection.setLength(selection.length() - 1);
        selection.append(")");

        Cursor cursor;
        // A null cursor is tolerated and simply leaves the contacts empty; the cursor is closed in
        // finally even if parsing throws.
        cursor = cr.query(Data.CONTENT_URI, PROJECTION_CONTACT_SMS, selection.toString(), null,
                null);
        if (cursor != null) {
            try {
                updateSmsContactListWithCursor(cursor, contacts);
            } finally {
                cursor.close();
            }
        }
        // The profile data query has no selection and returns every profile row; matching on the
        // contact id column inside updateSmsContactListWithCursor keeps only rows whose id is in
        // the list.
        if (hasProfileId) {
            cursor = cr.query(Uri.withAppendedPath(Profile.CONTENT_URI,
                    "data"), PROJECTION_CONTACT_SMS, null, null, null);
            if (cursor != null) {
                try {
                    updateSmsContactListWithCursor(cursor, contacts);
                } finally {
                    cursor.close();
                }
            }
        }
        return contacts;
    }

    /**
     * Walks the cursor once and copies each row's value into the matching SmsContact field chosen
     * by MIME type and, for most kinds, by the type or protocol code; list fields are created
     * lazily on their first value, so a null list means the contact had none of that kind.
     */
    private static void updateSmsContactListWithCursor(final Cursor c,
            ArrayList<SmsContact> contacts) {

        // the mime type is different representation of the
        // contact's data meaning's type
        String mimeType;

        // the contact's data itself
        String data;

        SmsContact smsContact = null;
        long contactId;

        while (c.moveToNext()) {
            // Rows with a null main value are skipped before any other column is read, so no field
            // ever receives a null entry from here.
            if (c.isNull(1)) {
                continue;
            }

            mimeType = c.getString(0);
            data = c.getString(1);
            contactId = c.getLong(5);

            smsContact = null;
            // Linear search over the requested contacts; the loop does not stop at the first hit,
            // so with a duplicated id in contactIds only the last matching entry receives the row.
            for (SmsContact cont : contacts) {
                if (contactId == cont.mContactId) {
                    smsContact = cont;
                }
            }
            // A row for a contact that was not requested is ignored.
            if (smsContact == null) {
                continue;
            }

            // get data according to the mime type
            if (mimeType.equalsIgnoreCase(
                    StructuredName.CONTENT_ITEM_TYPE)) {
                // Single-valued fields such as the name are overwritten, so if a contact has
                // several name rows the last one read wins.
                smsContact.mName = data;
            } else if (mimeType.equalsIgnoreCase(
                    Phone.CONTENT_ITEM_TYPE)) {
                // For phone rows column 2 holds Phone.TYPE; numbers with a type not listed below
                // fall into default and are dropped.
                switch (c.getInt(2)) {
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        if (smsContact.mPhoneHomes == null) {
                            smsContact.mPhoneHomes = new ArrayList<String>();
                        }
                        smsContact.mPhoneHomes.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        if (smsContact.mPhoneWorks == null) {
                            smsContact.mPhoneWorks = new ArrayList<String>();
                        }
                        smsContact.mPhoneWorks.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        if (smsContact.mPhoneOthers == null) {
                            smsContact.mPhoneOthers = new ArrayList<String>();
                        }
                        smsContact.mPhoneOthers.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                        if (smsContact.mPhoneCustoms == null) {
                            smsContact.mPhoneCustoms = new ArrayList<String>();
                        }
                        smsContact.mPhoneCustoms.add(data);
                        break;
                    // A type code of -1 is grouped with mobile numbers.
                    case -1:
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        if (smsContact.mPhoneMobiles == null) {
                            smsContact.mPhoneMobiles = new ArrayList<String>();
                        }
                        smsContact.mPhoneMobiles.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        if (smsContact.mPhoneHomefaxs == null) {
                            smsContact.mPhoneHomefaxs = new ArrayList<String>();
                        }
                        smsContact.mPhoneHomefaxs.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        if (smsContact.mPhoneWorkfaxs == null) {
                            smsContact.mPhoneWorkfaxs = new ArrayList<String>();
                        }
                        smsContact.mPhoneWorkfaxs.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                        if (smsContact.mPhoneMains == null) {
                            smsContact.mPhoneMains = new ArrayList<String>();
                        }
                        smsContact.mPhoneMains.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        if (smsContact.mPhonePagers == null) {
                            smsContact.mPhonePagers = new ArrayList<String>();
                        }
                        smsContact.mPhonePagers.add(data);
                        break;
                    default:
                        break;
                }

            } else if (mimeType.equalsIgnoreCase(
                    Email.CONTENT_ITEM_TYPE)) {
                // Email rows also use the type in column 2; types other than the five handled
                // cases are dropped.
                switch (c.getInt(2)) {
                    case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                        if (smsContact.mEmailHomes == null) {
                            smsContact.mEmailHomes = new ArrayList<String>();
                        }
                        smsContact.mEmailHomes.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                        if (smsContact.mEmailWorks == null) {
                            smsContact.mEmailWorks = new ArrayList<String>();
                        }
                        smsContact.mEmailWorks.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                        if (smsContact.mEmailOthers == null) {
                            smsContact.mEmailOthers = new ArrayList<String>();
                        }
                        smsContact.mEmailOthers.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                        if (smsContact.mEmailMobiles == null) {
                            smsContact.mEmailMobiles = new ArrayList<String>();
                        }
                        smsContact.mEmailMobiles.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                        if (smsContact.mEmailCustoms == null) {
                            smsContact.mEmailCustoms = new ArrayList<String>();
                        }
                        smsContact.mEmailCustoms.add(data);
                        break;

                    default:
                        break;
                }
            } else if (mimeType.equalsIgnoreCase(
                    Im.CONTENT_ITEM_TYPE)) {
                // For IM rows the protocol in column 4 (DATA5) selects the list, not the type
                // column; addresses with unlisted protocols are dropped.
                switch (c.getInt(4)) {
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM:
                        if (smsContact.mImCustoms == null) {
                            smsContact.mImCustoms = new ArrayList<String>();
                        }
                        smsContact.mImCustoms.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
                        if (smsContact.mImAims == null) {
                            smsContact.mImAims = new ArrayList<String>();
                        }
                        smsContact.mImAims.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                        if (smsContact.mImGoogletalks == null) {
                            smsContact.mImGoogletalks = new ArrayList<String>();
                        }
                        smsContact.mImGoogletalks.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
                        if (smsContact.mImIcqs == null) {
                            smsContact.mImIcqs = new ArrayList<String>();
                        }
                        smsContact.mImIcqs.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
                        if (smsContact.mImJabbers == null) {
                            smsContact.mImJabbers = new ArrayList<String>();
                        }
                        smsContact.mImJabbers.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
                        if (smsContact.mImMsns == null) {
                            smsContact.mImMsns = new ArrayList<String>();
                        }
                        smsContact.mImMsns.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
                        if (smsContact.mImQqs == null) {
                            smsContact.mImQqs = new ArrayList<String>();
                        }
                        smsContact.mImQqs.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
                        if (smsContact.mImSkypes == null) {
                            smsContact.mImSkypes = new ArrayList<String>();
                        }
                        smsContact.mImSkypes.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
                        if (smsContact.mImYahoos == null) {
                            smsContact.mImYahoos = new ArrayList<String>();
                        }
                        smsContact.mImYahoos.add(data);
                        break;

                    default:
                        break;
                }
            } else if (mimeType.equalsIgnoreCase(
                    StructuredPostal.CONTENT_ITEM_TYPE)) {
                // Postal rows are sorted by type; unlisted types are dropped.
                switch (c.getInt(2)) {
                    case android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                        if (smsContact.mPostalCustoms == null) {
                            smsContact.mPostalCustoms = new ArrayList<String>();
                        }
                        smsContact.mPostalCustoms.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                        if (smsContact.mPostalHomes == null) {
                            smsContact.mPostalHomes = new ArrayList<String>();
                        }
                        smsContact.mPostalHomes.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                        if (smsContact.mPostalOthers == null) {
                            smsContact.mPostalOthers = new ArrayList<String>();
                        }
                        smsContact.mPostalOthers.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                        if (smsContact.mPostalWorks == null) {
                            smsContact.mPostalWorks = new ArrayList<String>();
                        }
                        smsContact.mPostalWorks.add(data);
                        break;

                    default:
                        break;
                }
            } else if (mimeType.equalsIgnoreCase(
                            Organization.CONTENT_ITEM_TYPE)) {
                // The type is read before the title is appended, because the title changes the
                // data string but not the row's type.
                int type = c.getInt(2);
                // Appends the title (DATA4) to the company, with a space only when the company is
                // non-empty; company "Acme" and title "Engineer" give "Acme Engineer", while an
                // empty company gives just "Engineer".
                if (!c.isNull(3)) {
                    String title = c.getString(3);
                    data = data + (data.isEmpty() ? "" : " ") + title;
                }
                // Each organization type holds one string, so a later row of the same type
                // replaces the earlier one.
                switch (type) {
                    case android.provider.ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM:
                        smsContact.mOrganizationCustom = data;
                        break;

                    case android.provider.ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
                        smsContact.mOrganizationWork = data;
                        break;

                    case android.provider.ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
                        smsContact.mOrganizationOther = data;
                        break;

                    default:
                        break;
                }
            } else if (mimeType.equalsIgnoreCase(
                    Event.CONTENT_ITEM_TYPE)) {
                // Events are kept as the provider's raw DATA1 strings without date parsing.
                switch (c.getInt(2)) {
                    case android.provider.ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                        if (smsContact.mEventCustoms == null) {
                            smsContact.mEventCustoms = new ArrayList<String>();
                        }
                        smsContact.mEventCustoms.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                        if (smsContact.mAnniversarys == null) {
                            smsContact.mAnniversarys = new ArrayList<String>();
                        }
                        smsContact.mAnniversarys.add(data);
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                        // Only one birthday is kept; a second birthday row overwrites the first,
                        // while the other event types accumulate in lists.
                        smsContact.mBirthday = data;
                        break;
                    case android.provider.ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                        if (smsContact.mEventOthers == null) {
                            smsContact.mEventOthers = new ArrayList<String>();
                        }
                        smsContact.mEventOthers.add(data);
                        break;

                    default:
                        break;
                }
            } else if (mimeType.equalsIgnoreCase(
                    Note.CONTENT_ITEM_TYPE)) {
                // Notes, nickname and SIP address are single strings and keep the last row read;
                // websites accumulate in a list.
                smsContact.mNotes = data;
            } else if (mimeType.equalsIgnoreCase(
                    Nickname.CONTENT_ITEM_TYPE)) {
                smsContact.mNickname = data;
            } else if (mimeType.equalsIgnoreCase(
                    Website.CONTENT_ITEM_TYPE)) {
                if (smsContact.mWebsites == null) {
                    smsContact.mWebsites = new ArrayList<String>();
                }
                smsContact.mWebsites.add(data);
            } else if (mimeType.equalsIgnoreCase(
                    SipAddress.CONTENT_ITEM_TYPE)) {
                smsContact.mInternetcall = data;
            }
        }
    }

    /**
     * List variant: writes nothing for a null or empty list, otherwise adds an optional header and
     * the values joined with ", ". For key1 "Phone", key2 "Home" and values ["111","222"] on a
     * non-empty buffer it appends "\r\nPhone - Home:\r\n111, 222".
     */
    private static void appendContactInfo(StringBuilder sb,
            String key1, String key2, ArrayList<String> values) {
        if (values != null && !values.isEmpty()) {
            // The leading line break is added only when the buffer already has text, so a
            // contact's first field starts without a blank line.
            if (!"".equals(sb.toString())) {
                sb.append("\r\n");
            }
            // A null key1 suppresses the whole header, which is how the name is printed bare; key2
            // is used only when key1 is present.
            if (key1 != null) {
                sb.append(key1);
                if (key2 != null) {
                    sb.append(" - ");
                    sb.append(key2);
                }
                sb.append(":");
                sb.append("\r\n");
            }
            // Values are joined in a separate buffer so the ", " check only looks at values joined
            // so far, not at earlier fields in sb.
            StringBuilder tmp = new StringBuilder();
            for (String a : values) {
                if (!"".equals(tmp.toString())) {
                    tmp.append(", ");
                }
                tmp.append(a);
            }
            sb.append(tmp);
        }
    }

    /**
     * Single-value variant with the same header and spacing rules; a null or empty value adds
     * nothing, not even a line break.
     */
    private static void appendContactInfo(StringBuilder sb,
            String key1, String key2, String value) {
        if (value != null && !"".equals(value)) {
            if (!"".equals(sb.toString())) {
                sb.append("\r\n");
            }
            if (key1 != null) {
                sb.append(key1);
                if (key2 != null) {
                    sb.append(" - ");
                    sb.append(key2);
                }
                sb.append(":");
                sb.append("\r\n");
            }
            sb.append(value);
        }
    }

    /**
     * Get vCard uri.
     * @param context The context.
     * @param contactIds The ids of the selected contacts.
     * @param attachmentSize size of any other attachment.
     * @param isVideoCall if it is video call. The message size limit is not checked then.
     * @return The bundle contains error code and vCard uri.
     */
    public static Bundle getVcardUri(Context context,
            long[] contactIds, int attachmentSize, boolean isVideoCall) {
        // Zero means success; any other value is a string resource id describing the failure,
        // which the caller reads from the "sendContact_error_code" entry.
        int error = 0;
        Bundle bundle = new Bundle();
        StringBuilder exportingFilePath = new StringBuilder();
        Uri vCardFileUri = null;
        // Exporting vCard file is temporary. It is deleted before returning.
        String vCardRoot = context.getCacheDir().getAbsolutePath() + "";
        // The folder counts as usable when it already exists as a readable directory or when
        // mkdirs succeeds in creating it.
        boolean hasFolder =  false;

        File folder = new File(vCardRoot);
        if (folder.exists()) {
            hasFolder =  folder.isDirectory() && folder.canRead();
        } else {
            hasFolder = folder.mkdirs();
        }

        if (hasFolder) {
            // A fixed file name is reused on every call, so any old file is deleted first to keep
            // stale content out of the new export.
            String exportingFile = vCardRoot + "send_contacts.vcf";
            File exportingVCardFile = new File(exportingFile);
            if (exportingVCardFile.exists()) {
                if (!exportingVCardFile.delete())
                    LogUtil.e("File:" + exportingFile + "delete error");
            }

            // encodeVCard returns false both when no vCard bytes were written and when an
            // IOException occurred, and in either case the error becomes the could-not-open-file
            // message.
            boolean result = encodeVCard(context, exportingFile, contactIds);
            if (result) {
                exportingFilePath.append(exportingFile);
            } else {
                error = R.string.conversations_strings_fail_reason_could_not_open_file_txt;
            }
        } else {
            error = R.string.conversations_strings_gen_error_sd_card_access_txt;
        }

        // The size and content checks run only when the export produced a file path.
        if (error == 0) {
            Uri uri = Uri.fromFile(new File(exportingFilePath.toString()));
            // The vCard counts against the limit together with the caller's other attachments,
            // e.g. a limit of 300000, attachmentSize 250000 and a 60000-byte vCard give 310000,
            // which fails unless isVideoCall is true.
            long maxSize = MmsConfig.getMaxMessageSizeWithOverhead();
            boolean sizeLimitationOk = true;
            long vCardSize = MediaUtil.getUriFileSize(context, uri);
            if (!isVideoCall && attachmentSize + vCardSize > maxSize) {
                sizeLimitationOk = false;
            }
            // A vCard holding more than one contact is rejected with the same error as an
            // oversized one, so the caller cannot tell the two cases apart.
            if (!sizeLimitationOk ||
                    VCardUtil.isMultipleContactsVCard(context, uri)) {
                error = R.string.conversations_strings_cannot_add_content_txt;
            } else {
                // Create vCard file and add the create file into attachment list through model.
                Uri newFile = VCardUtil.createVCardFileFromInputStream(context, uri);
                // If the copy fails, the error stays 0 but the returned URI is null, so callers
                // need to check the URI as well as the error code.
                if (newFile != null) {
                    vCardFileUri = newFile;
                }
            }
        }
        // The Bundle always holds both keys; on failure the URI entry is null.
        bundle.putInt("sendContact_error_code", error);
        bundle.putParcelable("sendContact_vcard_uri", vCardFileUri);
        // The temporary export is removed on every path, so only the copy made by VCardUtil
        // outlives this call.
        MediaUtil.deleteFileUri(Uri.fromFile(new File(exportingFilePath.toString())));
        return bundle;
    }

    /**
     * Creates or truncates the file at exportingFilePath, fills it through compose and returns
     * whether any vCard bytes were written; a failed export is deleted so no partial file is left
     * behind.
     */
    private static boolean encodeVCard(Context context, String exportingFilePath,
            long[] contactIds) {
        boolean result = false;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(exportingFilePath);
            result = compose(context, outputStream, contactIds);
            // When composing wrote nothing, the empty file is removed; a failed delete is raised
            // as an IOException that the catch below logs, leaving result false.
            if (!result) {
                File file = new File(exportingFilePath);
                if (file.isFile()) {
                    if (!file.delete()) {
                        throw new IOException("exportingFile delete failed");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The output stream is closed here rather than in copyStream, which closes only its
            // input; errors on close are ignored because the result is already decided.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Writes vCard data for the given contacts to out: first the owner's profile card if a profile
     * id is present, then one combined card stream for all contacts found by id. Returns true if
     * either step copied at least one byte; null or empty ids return false at once.
     */
    private static boolean compose(Context context, OutputStream out, final long[] contactIds) {
        if (contactIds == null || contactIds.length <= 0) {
            return false;
        }
        Cursor cursor = null;
        InputStream is = null;
        boolean result = false;
        try {
            // Only the first profile id found is remembered and passed to the profile vCard
            // request; later profile ids are still included in the IN selection.
            boolean hasProfileId = false;
            long profileId = 0;
            StringBuilder selection = new StringBuilder();
            selection.append(Contacts._ID);
            selection.append(" IN (");
            for (long id : contactIds) {
                if (!hasProfileId && ContactsContract.isProfileId(id)) {
                    hasProfileId = true;
                    profileId = id;
                }
                selection.append(id);
                selection.append(",");
            }
            // Same comma trimming as in loadContact, producing "_id IN (id1,id2)".
            selection.setLength(selection.length() - 1);
            selection.append(")");

            Uri uri = Contacts.CONTENT_URI;
            Uri.Builder uriBuilder = uri.buildUpon();
            final ContentResolver cr = context.getContentResolver();
            // One 1 KB buffer is shared by both copy calls, since copyStream only uses it as
            // scratch space.
            final byte[] buf = new byte[1024];
            if (hasProfileId) {
                Uri profileUri = Profile.CONTENT_VCARD_URI;
                Uri.Builder raw_uriBuilder = profileUri.buildUpon();
                raw_uriBuilder.appendQueryParameter(
                        "request_header", String.valueOf(profileId));
                is = cr.openInputStream(raw_uriBuilder.build());
                // The profile card is written before the other contacts, so it is first in the
                // output file.
                int rsl = copyStream(buf, is, out);
                if (rsl > 0) {
                    result = true;
                }
            }
            // The cursor is only used to collect lookup keys; the vCard data itself comes from the
            // multi-vCard URI opened below.
            cursor = cr.query(uriBuilder.build(), PROJECTION_CONTACT_MMS,
                    selection.toString(), null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(Contacts.LOOKUP_KEY);
                StringBuilder lookupKeyBuilder = new StringBuilder();
                // Keys are gathered as "key1:key2:..." across rows; the continue skips the request
                // until the last row, so all contacts are fetched in one request.
                while (cursor.moveToNext()) {
                    lookupKeyBuilder.append(cursor.getString(index));
                    if (!cursor.isLast()) {
                        lookupKeyBuilder.append(":");
                        continue;
                    }
                    // Builds Contacts.CONTENT_MULTI_VCARD_URI with the joined keys as a path
                    // segment and a "vcard_type=default" query parameter, then streams the
                    // response straight into out.
                    uri = Contacts.CONTENT_MULTI_VCARD_URI;
                    uriBuilder = uri.buildUpon();
                    uriBuilder.appendPath(lookupKeyBuilder.toString());
                    uriBuilder.appendQueryParameter("vcard_type",
                            "default");
                    is = cr.openInputStream(uriBuilder.build());
                    // copyStream closes the input stream it is given, so each stream opened here
                    // is closed after copying.
                    int rsl = copyStream(buf, is, out);
                    if (rsl > 0) {
                        result = true;
                    }
                    // The key buffer is cleared after each request, though with the isLast check
                    // only one request is made per cursor.
                    lookupKeyBuilder.setLength(0);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // The cursor is closed even when opening or copying a stream throws; the IOException
            // is logged and whatever result was reached before it is returned.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Copy data from an input stream to an output stream. <br/>
     *
     * @param buf the buffer that will be used to copy the data
     * @param is the input stream to read the data from
     * @param os the output stream to write the data to
     * @return the count of bytes that were copied or 0 if one of the
     *         parameters was null.
     * @throws IOException on any error
     */
    private static int copyStream(byte[] buf, InputStream is, OutputStream os)
            throws IOException {
        // A null stream, such as when the provider returns none, copies nothing and returns 0,
        // which callers treat as "no data".
        if (is == null || os == null) {
            return 0;
        }

        int count = 0;

        try {
            int n = 0;
            // Reads until read returns 0 or -1 and writes exactly n bytes each time; a 2500-byte
            // stream read in full chunks copies 1024, 1024 and 452 bytes for a count of 2500.
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
                count += n;
            }
            // Flushing makes the copied bytes reach the underlying output before the caller closes
            // it or reads the file size.
            os.flush();
        } finally {
            // The input is closed even when a read or write throws, but the output stays open for
            // the caller to reuse and close.
            is.close();
        }
        return count;
    }

}
