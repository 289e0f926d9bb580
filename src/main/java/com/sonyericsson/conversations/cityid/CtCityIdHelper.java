/*
 * Looks up area information for a phone number from a content provider and joins the first row's
 * country, location and operator into one display string. implLookup fills three instance fields
 * under the object's lock and computeDisplayName reads them, so both must run inside that lock.
 * getProviderName gives the base class the authority it checks to see whether this provider is
 * enabled.
 */
package com.sonyericsson.conversations.cityid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class CtCityIdHelper extends CityIdHelper {

    private static final String PROVIDER_NAME = "com.velnenor.providers.ctlandownerprovider";
    private static final Uri CONTENT_URI = Uri
            .parse("content://com.velnenor.providers.ctlandownerprovider");

    private static final int COLUMN_COUNTRY = 0;
    private static final int COLUMN_LOCATION = 1;
    private static final int COLUMN_OPERATOR = 2;

    private static final String TAG = "CtCityIdHelper";

    private String mCountryName = null;
    private String mLocationName = null;
    private String mOperatorName = null;

    public static String getProviderName() {
        return PROVIDER_NAME;
    }


    /**
     * Each non-empty part is appended, country and location followed by a space. Country "A",
     * empty location and operator "B" give "A B". A missing operator leaves a trailing space, and
     * all parts empty give "".
     */
    private String computeDisplayName() {
        StringBuilder displayName = new StringBuilder();
        if(!TextUtils.isEmpty(mCountryName))
            displayName.append(mCountryName + " ");
        if(!TextUtils.isEmpty(mLocationName))
            displayName.append(mLocationName + " ");
        if(!TextUtils.isEmpty(mOperatorName))
            displayName.append(mOperatorName);

        return displayName.toString();
    }


    @Override
    protected String implLookup(Context context, CharSequence phoneNumber,
            boolean isSystemProvided) {
        ContentResolver cr = context.getContentResolver();
    	Cursor c = null;
    	try {
    		// No options are sent, so the result does not depend on isSystemProvided.
    		c = cr.query(CONTENT_URI, null, phoneNumber.toString(), null, null);

    		// No cursor or no rows returns null; a row whose columns are all empty returns the
    		// empty string.
    		if ((c != null) && (c.moveToFirst())) {
    			// The fields are shared by concurrent lookups on the one helper, so they are
    			// filled and read under its lock.
    			synchronized (this) {
    				mCountryName = c.getString(COLUMN_COUNTRY);
    				mLocationName = c.getString(COLUMN_LOCATION);
    				mOperatorName = c.getString(COLUMN_OPERATOR);

    				return computeDisplayName();
    			}
    		} else {
    			return null;
    		}
    	} finally {
    		// Closing in finally releases the cursor on every path, including the return inside
    		// the lock.
    		if (c != null) {
    			c.close();
    		}
    	}
    }
}
