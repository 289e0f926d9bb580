package com.sonyericsson.conversations.cityid;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.conversations.util.ComponmentEnabler;

public abstract class CityIdHelper {
    protected static final boolean DEBUG = false;

    /**
     * Picks a new helper each call, preferring the first provider over the second; when neither is
     * enabled it returns null and the previous helper stays set.
     */
    public static synchronized CityIdHelper getCityIdHelperInstance(Context context) {
        boolean attProviderAvailable = ComponmentEnabler.getProviderEnabledState(
                context, AttCityIdHelper.getProviderName());
        boolean ctProviderAvailable = ComponmentEnabler.getProviderEnabledState(
                context, CtCityIdHelper.getProviderName());
        if (attProviderAvailable)
            sCityIdHelper = new AttCityIdHelper();
        else if (ctProviderAvailable)
            sCityIdHelper = new CtCityIdHelper();
        else
            return null;
        return sCityIdHelper;
    }

    //---------------------------------------------------------------------------------------------
    // Public methods
    //

    /**
     * Looks up area information of the destination phone number.
     * @param context is general context used for content resolving.
     * @param phoneNumber is the phone number to lookup
     * @param isSystemProvided controls if lookup is to be done against the system provided
     * database or the user defined database.
     * @return area information string
     */
    public static String getCityIdInfo(Context context, String phoneNumber,
            boolean isSystemProvided) {
        // Returns null until getCityIdHelperInstance has found a provider.
        if ((context == null) || (TextUtils.isEmpty(phoneNumber))
                || (sCityIdHelper == null)) {
            return null;
        }

        // All callers share this one helper instance.
        return sCityIdHelper.implLookup(context, phoneNumber, isSystemProvided);
    }

    //---------------------------------------------------------------------------------------------
    // Private data
    // Private static data
    private static CityIdHelper sCityIdHelper;
    // Protected methods

    protected abstract String implLookup(Context context, CharSequence phoneNumber,
            boolean isSystemProvided);


}
