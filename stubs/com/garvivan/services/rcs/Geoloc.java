// Stand-in of the RCS service client API: a geolocation as the service keeps it in a chat
// message's content, "label,latitude,longitude,expiration,accuracy".
package com.garvivan.services.rcs;

public class Geoloc {

    private final String mLabel;
    private final double mLatitude;
    private final double mLongitude;
    private final long mExpiration;
    private final float mAccuracy;

    public Geoloc(String content) {
        String[] parts = content.split(",");
        int n = parts.length;
        // The label may hold commas itself, so the numbers are taken from the end.
        mLabel = content.substring(0, content.length()
                - (parts[n - 4].length() + parts[n - 3].length() + parts[n - 2].length()
                        + parts[n - 1].length() + 4));
        mLatitude = Double.parseDouble(parts[n - 4]);
        mLongitude = Double.parseDouble(parts[n - 3]);
        mExpiration = Long.parseLong(parts[n - 2]);
        mAccuracy = Float.parseFloat(parts[n - 1]);
    }

    public String getLabel() {
        return mLabel;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public float getAccuracy() {
        return mAccuracy;
    }
}
