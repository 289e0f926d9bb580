/*
 * Stand-in of the host's contacts store (the database behind the com.android.contacts and
 * com.android.blockednumber authorities), which Robolectric lacks. Contacts, raw contacts and
 * data rows with the platform's column names; a contact's name, lookup key and photo reach its
 * data rows through a view. The user's profile lives in the same tables, with ids from
 * ContactsContract.Profile.MIN_ID on as on a phone. Holds only what the start or a test puts in.
 */
package com.android.providers.contacts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public final class ContactsDatabaseHelper extends SQLiteOpenHelper {

    /** Data rows of a contact, joined with their raw contact and contact. */
    private static final String OF_CONTACT = " FROM data JOIN raw_contacts r"
            + " ON r._id = data.raw_contact_id WHERE r.contact_id = contacts._id";

    public ContactsDatabaseHelper(Context context) {
        super(context, "contacts2.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT,"
                + " photo_thumb_uri TEXT, in_visible_group INTEGER DEFAULT 1,"
                + " contact_last_updated_timestamp INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " version INTEGER DEFAULT 1, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT,"
                + " data3 TEXT, data4 TEXT, data5 TEXT, data15 BLOB)");
        db.execSQL("CREATE TABLE blocked (_id INTEGER PRIMARY KEY, original_number TEXT,"
                + " e164_number TEXT)");
        // The name is the contact's structured name, else its first phone or email; the photo
        // is its photo data row.
        db.execSQL("CREATE VIEW view_contacts AS SELECT contacts.*, IFNULL((SELECT data1"
                + OF_CONTACT + " AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'),"
                + " (SELECT data1" + OF_CONTACT + " ORDER BY data._id LIMIT 1)) AS display_name,"
                + " (SELECT data._id" + OF_CONTACT + " AND mimetype = '" + Photo.CONTENT_ITEM_TYPE
                + "') AS photo_id FROM contacts");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id,"
                + " r.account_type AS account_type, r.account_name AS account_name,"
                + " r.version AS version, c.display_name AS display_name, c.lookup AS lookup,"
                + " c.photo_id AS photo_id, c.photo_thumb_uri AS photo_thumb_uri,"
                + " c.in_visible_group AS in_visible_group FROM data JOIN raw_contacts r"
                + " ON r._id = data.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id");
        // A new data row is a new version of its raw contact and an update of its contact.
        db.execSQL("CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN"
                + " UPDATE raw_contacts SET version = version + 1 WHERE _id = new.raw_contact_id;"
                + " UPDATE contacts SET contact_last_updated_timestamp ="
                + " CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE _id ="
                + " (SELECT contact_id FROM raw_contacts WHERE _id = new.raw_contact_id); END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
