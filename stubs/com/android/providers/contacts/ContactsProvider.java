/*
 * Stand-in of the host's contacts provider (authority "com.android.contacts"), which Robolectric
 * lacks: contacts (with /<id> and /<id>/photo), raw_contacts, data (with /<id>, /phones,
 * /phones/filter/<text>, /filter/<text>), phone_lookup(_enterprise)/<number>,
 * contacts/lookup/<key>/<id>(/entities), the profile
 * (/profile, /profile/data, /profile/raw_contacts) and the vCards of contacts
 * (contacts/as_multi_vcard/<keys>, profile/as_vcard), over ContactsDatabaseHelper; usage feedback
 * (data/usagefeedback/<ids>) is taken and ignored, as by the host since Android Q. Contacts are
 * put in as on a phone: a raw contact, then its data rows.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Profile;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final String NOT_PROFILE = "contact_id < " + Profile.MIN_ID;

    private static final String PHONE = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";

    private ContactsDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new ContactsDatabaseHelper(getContext());
        return true;
    }

    private static String segment(List<String> path, int index) {
        return path.size() > index ? path.get(index) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        String table = "view_data";
        String constraint = NOT_PROFILE;
        String second = segment(path, 1);
        switch (path.get(0)) {
            case "contacts":
                if ("lookup".equals(second)) {
                    // contacts/lookup/<key>[/<id>], and with /entities its data rows.
                    args.add(path.get(2));
                    constraint = "lookup = ?";
                    if (!"entities".equals(path.get(path.size() - 1))) {
                        table = "view_contacts";
                    }
                    break;
                }
                if (second != null) {
                    args.add(second);
                    if ("photo".equals(segment(path, 2))) {
                        constraint = "contact_id = ? AND mimetype = '"
                                + Photo.CONTENT_ITEM_TYPE + "'";
                        break;
                    }
                }
                table = "view_contacts";
                constraint = "_id < " + Profile.MIN_ID + (second == null ? "" : " AND _id = ?");
                break;
            case "raw_contacts":
                table = "raw_contacts";
                break;
            case "profile":
                if (second == null) {
                    table = "view_contacts";
                    constraint = "_id >= " + Profile.MIN_ID;
                } else {
                    constraint = "contact_id >= " + Profile.MIN_ID;
                }
                break;
            case "data":
                if ("phones".equals(second)) {
                    constraint += " AND " + PHONE;
                } else if (second != null && TextUtils.isDigitsOnly(second)) {
                    args.add(second);
                    constraint += " AND _id = ?";
                    break;
                }
                String filter = segment(path, "phones".equals(second) ? 3 : 2);
                if (filter != null) {
                    args.add("%" + filter + "%");
                    args.add("%" + filter + "%");
                    // The platform matches a filter against name tokens and phone digits, but here
                    // it is a plain substring of display_name or data1, so "12" also finds "3125".
                    constraint += " AND (display_name LIKE ? OR data1 LIKE ?)";
                }
                break;
            case "phone_lookup":
            case "phone_lookup_enterprise":
                return lookUp(second, projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            constraint += " AND (" + selection + ")";
        }
        if (selectionArgs != null) {
            Collections.addAll(args, selectionArgs);
        }
        Cursor c = mOpenHelper.getReadableDatabase().query(table, projection, constraint,
                args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /** The contacts owning a phone number that is the same as the given one. */
    private Cursor lookUp(String number, String[] projection) {
        if (projection == null) {
            // The platform returns every PhoneLookup column when no projection is given, but this
            // stub returns only the id, name and number.
            projection = new String[] {ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};
        }
        MatrixCursor result = new MatrixCursor(projection);
        try (Cursor c = mOpenHelper.getReadableDatabase().rawQuery("SELECT contact_id AS _id,"
                + " display_name, data1 AS number, data2 AS type, data3 AS label, photo_id,"
                + " photo_thumb_uri, lookup FROM view_data WHERE " + PHONE + " AND " + NOT_PROFILE,
                null)) {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(2))) {
                    MatrixCursor.RowBuilder row = result.newRow();
                    for (String column : projection) {
                        int index = c.getColumnIndex(column);
                        row.add(index < 0 ? null : c.getString(index));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        if ("data".equals(path.get(0))) {
            long id = db.insert("data", null, values);
            notifyChange();
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
        }
        if (!"raw_contacts".equals(path.get(path.size() - 1))) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        // Each raw contact comes with its own contact; the profile's ids are above MIN_ID.
        boolean profile = "profile".equals(path.get(0));
        // The platform's aggregator may join several raw contacts into one contact, but here each
        // raw contact always gets a new contact of its own.
        ContentValues contact = new ContentValues();
        long contactId = nextId(db, "contacts", profile);
        contact.put(ContactsContract.Contacts._ID, contactId);
        // The platform builds lookup keys from a contact's raw contacts, but here the key is just
        // the contact's id as text; contact 5 has key "5".
        contact.put(ContactsContract.Contacts.LOOKUP_KEY, String.valueOf(contactId));
        contact.put(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
                System.currentTimeMillis());
        db.insert("contacts", null, contact);
        ContentValues raw = new ContentValues(values);
        raw.put(ContactsContract.RawContacts._ID, nextId(db, "raw_contacts", profile));
        raw.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
        long id = db.insert("raw_contacts", null, raw);
        notifyChange();
        return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
    }

    private static long nextId(SQLiteDatabase db, String table, boolean profile) {
        try (Cursor c = db.rawQuery("SELECT MAX(_id) FROM " + table + " WHERE _id "
                + (profile ? ">= " : "< ") + Profile.MIN_ID, null)) {
            c.moveToFirst();
            return c.isNull(0) ? (profile ? Profile.MIN_ID : 1) : c.getLong(0) + 1;
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        String where;
        String[] args = null;
        if ("profile".equals(path.get(0)) && "as_vcard".equals(segment(path, 1))) {
            where = "_id >= " + Profile.MIN_ID;
        } else if ("as_multi_vcard".equals(segment(path, 1)) && path.size() > 2) {
            args = path.get(2).split(":");
            where = "lookup IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?"))
                    + ")";
        } else {
            throw new FileNotFoundException("No file at " + uri);
        }
        File file = new File(getContext().getCacheDir(), "contacts.vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The platform's vCards carry every kind of data row, but these hold only the name,
            // phones and emails.
            out.write(vCards(where, args).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** vCards 2.1 with the name, phone numbers and email addresses of the chosen contacts. */
    private String vCards(String where, String[] args) {
        StringBuilder vCards = new StringBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try (Cursor contacts = db.query("view_contacts", new String[] {"_id", "display_name"},
                where, args, null, null, "_id")) {
            while (contacts.moveToNext()) {
                vCards.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
                try (Cursor data = db.query("view_data", new String[] {"mimetype", "data1",
                        "data2", "data3"}, "contact_id = ?",
                        new String[] {contacts.getString(0)}, null, null, "_id")) {
                    while (data.moveToNext()) {
                        String mimetype = data.getString(0);
                        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            vCards.append("N:").append(TextUtils.emptyIfNull(data.getString(3)))
                                    .append(';').append(TextUtils.emptyIfNull(data.getString(2)))
                                    .append(";;;\r\n");
                        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            vCards.append("TEL:").append(data.getString(1)).append("\r\n");
                        } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            vCards.append("EMAIL:").append(data.getString(1)).append("\r\n");
                        }
                    }
                }
                vCards.append("FN:").append(contacts.getString(1)).append("\r\nEND:VCARD\r\n");
            }
        }
        return vCards.toString();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The host has kept no usage statistics since Android Q: their feedback is ignored.
        if (uri.getPath().startsWith(ContactsContract.DataUsageFeedback.FEEDBACK_URI.getPath())) {
            return 0;
        }
        // The platform updates contacts, raw contacts and data rows, but this stub refuses every
        // update other than usage feedback.
        throw new UnsupportedOperationException("Cannot update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The platform deletes contacts, raw contacts and data rows, but this stub refuses every
        // delete.
        throw new UnsupportedOperationException("Cannot delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // The platform gives each of its URIs a MIME type, but this stub gives null for all of
        // them.
        return null;
    }
}
