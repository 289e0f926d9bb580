/*
 * Looks up area information for a phone number by querying a content provider with the number as
 * the selection and two option strings. The first result row's city, state, state abbreviation,
 * country and a flag column are turned into one display string. implLookup fills five instance
 * fields under the object's lock and computeDisplayName reads them, so both must run inside that
 * lock. getProviderName gives the base class the authority it checks to see whether this provider
 * is enabled.
 */
package com.sonyericsson.conversations.cityid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class AttCityIdHelper extends CityIdHelper {

    private static final String PROVIDER_NAME = "com.cequint.cityid";

    private static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/lookup");

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_COUNT = 1;
    private static final int COLUMN_CITY = 2;
    private static final int COLUMN_STATE = 3;
    private static final int COLUMN_STATE_ABRV = 4;
    private static final int COLUMN_COUNTRY = 5;
    private static final int COLUMN_ISNANP = 6;

    private static final String TAG = "AttCityIdHelper";

    private String mDisplayName = "";

    private boolean mIsNanp = false;
    private String mCityName = null;
    private String mStateName = null;
    private String mStateAbrv = null;
    private String mCountryName = null;

    public static String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * With the flag set, an empty city and a present state give the state name alone. A present
     * city and abbreviation give "city, abbreviation", so "Springfield" and "IL" yield
     * "Springfield, IL". Without the flag the country name is used. Any other combination, such as
     * a city with no abbreviation, gives the empty string, not null.
     */
    private String computeDisplayName() {
        mDisplayName = "";
        if (mIsNanp) {
            if (TextUtils.isEmpty(mCityName) && !TextUtils.isEmpty(mStateName)) {
                mDisplayName = mStateName;
            } else if (!TextUtils.isEmpty(mCityName) && !TextUtils.isEmpty(mStateAbrv)) {
                mDisplayName = mCityName + ", " + mStateAbrv;
            }
        } else {
            if (!TextUtils.isEmpty(mCountryName)) {
                mDisplayName = mCountryName;
            }
        }
        return mDisplayName;
    }

    @Override
    protected String implLookup(Context context, CharSequence phoneNumber,
            boolean isSystemProvided) {
        ContentResolver cr = context.getContentResolver();
        // The first option is fixed; the second picks the system or the user database from
        // isSystemProvided.
        String[] options = new String[] {"NANP", isSystemProvided ? "system" : "user"};
        Cursor c = null;

        try {
            // A null cursor or one with no rows makes the method return null, while a row with no
            // usable columns returns the empty string.
            c = cr.query(CONTENT_URI, null, phoneNumber.toString(), options, null);
            if ((c != null) && (c.moveToFirst())) {
                synchronized (this) {
                    mCityName = c.getString(COLUMN_CITY);
                    mStateName = c.getString(COLUMN_STATE);
                    mStateAbrv = c.getString(COLUMN_STATE_ABRV);
                    mCountryName = c.getString(COLUMN_COUNTRY);
                    // Results are stored in fields, so concurrent lookups on the one shared helper
                    // hold its lock while they fill and read them.
                    mIsNanp = c.getInt(COLUMN_ISNANP) == 0 ? false : true;

                    return computeDisplayName();
                }
            } else {
                return null;
            }
        } finally {
            // Closing in finally releases the cursor on every path, including the return from
            // inside the synchronized block.
            if (c != null) {
                c.close();
            }
        }
    }

}
