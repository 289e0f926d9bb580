/*
 * Static helpers for the location feature. They check external storage, name a temporary JPEG for
 * a location picture, build a Google Maps query URL, fit a MapView around a set of GeoPoints,
 * convert Location and Address objects to microdegree GeoPoints, and rank two location fixes
 * against each other. Both public geocoding methods build a Geocoding web-service URL and pass it
 * to getGeocodingResponse. That method runs a synchronous HTTP GET, reads the whole body and
 * parses its "results" array into Address objects. The class keeps no state between calls; only
 * constants are shared.
 */
package com.sonyericsson.conversations.location.util;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.sonyericsson.conversations.util.MediaUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location Utility layer, uses to generate location pictures, convert location
 * and address.
 */
public class LocationUtils {

    /**
     * While true, the conversion and geocoding methods log the GeoPoints, request URLs and raw
     * responses at debug level.
     */
    private static final boolean DEBUG = true;

    private static final String TAG = "LocationUtils";

    /**
     * Used both to decode the HTTP response body and to URL-encode the free-text location name.
     */
    private static final String ENCODING = "utf-8";

    /**
     * Degrees are multiplied by this to get the integer microdegrees that GeoPoint stores, so
     * 59.329323 degrees becomes 59329323.
     */
    public static final double GEO_FACTOR = 1E6;

    // 2 minutes
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * These four inclusive bounds are the only validation that generateUrlPrefix applies.
     */
    public static final double LATITUDE_SOUTH_POLE = -90;

    public static final double LATITUDE_NORTH_POLE = 90;

    public static final double LONGITUDE_WEST_180_DEGREE = -180;

    public static final double LONGITUDE_EAST_180_DEGREE = 180;

    /**
     * Check the SD card is exist
     * 
     * @return true its available ,else false
     */
    public static boolean isSdCardMounted() {
        boolean result = false;
        // Only the writable mounted state counts; a card mounted read-only makes this return
        // false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            result = true;
        }
        return result;
    }

    public static String generateLocationPicFile(Context context) {
        // The quoted parts are literal text, kk is the hour of day (1-24) and mm the minutes, so
        // this prefix alone only changes once a minute; createTempFile appends generated
        // characters that keep the file names distinct.
        String tempFileName = DateFormat.format("'location_'yyyy'-'MM'-'dd'_'kkmm",
                System.currentTimeMillis()).toString();
        File tempFile;
        try {
            tempFile = File.createTempFile(tempFileName, ".jpg", MediaUtil.getTempDir(context));
            // The file is created empty now and is marked for removal when the VM exits, so it
            // does not outlive the process.
            tempFile.deleteOnExit();
            tempFileName = tempFile.toString();
        } catch (IOException e) {
            // Callers receive null instead of a path when the temp directory cannot be written.
            tempFileName = null;
            Log.d(TAG, "IOException when creating the file", e);
        }
        return tempFileName;
    }

    /**
     * Generate the location url prefix which is the fixed part of a google
     * map request.
     * 
     * @param latitude
     *            latitude must be between -90 and 90
     * @param longitude
     *            longitude must be between -180 and 180
     * @return the url which with the geographic location request part,if the
     *         location is invalid return null
     */
    public static String generateUrlPrefix(double latitude, double longitude) {
        String result = null;
        if (latitude >= LocationUtils.LATITUDE_SOUTH_POLE
                && latitude <= LocationUtils.LATITUDE_NORTH_POLE
                && longitude >= LocationUtils.LONGITUDE_WEST_180_DEGREE
                && longitude <= LocationUtils.LONGITUDE_EAST_180_DEGREE) {
            // The URL ends with an empty z= so the caller can append a zoom level. Locale.US
            // forces a dot as the decimal separator, and %.4f rounds, so 59.32932, 18.06858 yields
            // q=59.3293,18.0686&z=.
            String url = "http://maps.google.com/maps?f=q&geocode=&q=%.4f,%.4f&z=";
            result = String.format(Locale.US, url, latitude, longitude);
        }
        return result;
    }

    /**
     * Adjust zoom of Map View
     * 
     * @param mapView
     *            map view
     * @param geopointList
     *            geo points array
     */
    public static void adjustZoomOfMap(MapView mapView, ArrayList<GeoPoint> geopointList) {
        // The loop collects the bounding box of every point in E6 units, and the map is then
        // zoomed and centred on that box.
        if (mapView != null) {
            int maxLatitude = Integer.MIN_VALUE;
            int minLatitude = Integer.MAX_VALUE;
            int maxLongitude = Integer.MIN_VALUE;
            int minLongitude = Integer.MAX_VALUE;
            MapController mapControler = mapView.getController();
            for (GeoPoint gp : geopointList) {
                int latitude = gp.getLatitudeE6();
                int longitude = gp.getLongitudeE6();
                maxLatitude = Math.max(latitude, maxLatitude);
                minLatitude = Math.min(latitude, minLatitude);
                maxLongitude = Math.max(longitude, maxLongitude);
                minLongitude = Math.min(longitude, minLongitude);
            }
            // For example, points at latitudes 10000000 and 12000000 give a latitude span of
            // 2000000 microdegrees. The map picks a zoom level that fits both spans.
            mapControler.zoomToSpan(Math.abs(maxLatitude - minLatitude),
                    Math.abs(maxLongitude - minLongitude));
            // The centre is the integer midpoint of the box, so the example above centres on
            // latitude 11000000. Division truncates odd sums.
            mapControler.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2,
                    (maxLongitude + minLongitude) / 2));
        }
    }

    /**
     * Convert location to geopoint
     * 
     * @param loc
     *            given location
     * @return GeoPoint
     */
    public static GeoPoint getGeoByLocation(Location loc) {
        GeoPoint gp = null;
        if (loc != null) {
            // The int cast truncates toward zero rather than rounding, so the precision is capped
            // at one microdegree.
            double geoLatitude = loc.getLatitude() * LocationUtils.GEO_FACTOR;
            double geoLongitude = loc.getLongitude() * LocationUtils.GEO_FACTOR;
            gp = new GeoPoint((int) geoLatitude, (int) geoLongitude);
            if (DEBUG) {
                Log.d(TAG, "getGeoByLocation " + gp);
            }
        }
        return gp;
    }

    /**
     * Convert address to geopoint
     * 
     * @param address
     *            given address
     * @return GeoPoint
     */
    public static GeoPoint getGeoByAddress(Address address) {
        GeoPoint gp = null;
        if (address != null) {
            double geoLatitude = address.getLatitude() * LocationUtils.GEO_FACTOR;
            double geoLongitude = address.getLongitude() * LocationUtils.GEO_FACTOR;
            gp = new GeoPoint((int) geoLatitude, (int) geoLongitude);
            if (DEBUG) {
                Log.d(TAG, "getGeoByAddress " + gp);
            }
        }
        return gp;
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix
     * 
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want
     *            to compare the new one
     * @return whether location is better than currentBestLocation,if current
     *         best location is null,will return true
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // The threshold is 120000 ms, so a fix at least two minutes newer wins regardless of
            // accuracy, and one at least two minutes older always loses.
            boolean isSignificantlyNewer = timeDelta > LocationUtils.TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -LocationUtils.TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location,
            // use
            // the new location because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
                // If the new location is more than two minutes older, it must
                // be
                // worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness
                // and
                // accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    /**
     * Provider names are compared without risking a null dereference, and two null providers count
     * as the same.
     */
    public static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns null when the URL is null or maxResults is not positive. Otherwise it returns a
     * list, which is empty when the network or the top-level JSON fails.
     */
    private static List<Address> getGeocodingResponse(String httpRequest, int maxResults) {
        String response = "";
        List<Address> addyList = new ArrayList<Address>();
        HttpClient httpClient = new DefaultHttpClient();
        InputStreamReader in = null;
        BufferedReader bf = null;
        if (httpRequest != null && maxResults > 0) {
            try {
                HttpGet httpGet = new HttpGet(httpRequest);
                HttpResponse httpResponse;
                httpResponse = httpClient.execute(httpGet);
                HttpEntity entity = httpResponse.getEntity();
                in = new InputStreamReader(entity.getContent(), ENCODING);
                bf = new BufferedReader(in);
                StringBuilder buff = new StringBuilder();
                String line = null;
                // readLine strips the line breaks, and the lines are concatenated without them;
                // the result is still valid JSON.
                while ((line = bf.readLine()) != null) {
                    buff.append(line);
                }
                response = buff.toString();
            } catch (ClientProtocolException e) {
                Log.d(TAG, "Http ClientProtocolException when get response");
            } catch (IOException e) {
                Log.d(TAG, "Http IOException when get response");
                e.printStackTrace();
            } finally {
                // Both readers are closed separately, and a failure to close one does not stop the
                // other from being closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bf != null) {
                    try {
                        bf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (DEBUG) {
                Log.d(TAG, "response is : " + response);
            }
            // After a network failure the response is still "", so the JSONObject constructor
            // throws and the empty list is returned here.
            JSONArray array = null;
            try {
                JSONObject jsonResponse = new JSONObject(response);
                array = jsonResponse.getJSONArray("results");
            } catch (JSONException e) {
                Log.d(TAG, "JSONException when parse resluts");
                return addyList;
            }
            // Entries that fail to parse are skipped but still use up one of the maxResults slots,
            // so fewer than maxResults addresses can come back even when more results exist.
            for (int x = 0; x < array.length() && x < maxResults; x++) {
                Address addy = new Address(Locale.getDefault());
                try {
                    JSONObject jsl = array.getJSONObject(x);
                    String address = jsl.getString("formatted_address");
                    // Only comma-separated addresses become address lines, and split keeps the
                    // leading spaces. "Main St, Springfield" gives the lines "Main St" and "
                    // Springfield". A comma-free address gets no lines, only coordinates.
                    if (address.contains(","))
                    {
                        String the[] = address.split(",");

                        for (int j = 0; j < the.length; j++) {
                            String part = the[j];
                            addy.setAddressLine(j, part);
                        }
                    }
                    // A result without geometry/location is dropped entirely, even though its
                    // address lines were already set.
                    JSONObject geometry = jsl.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");
                    double lat = location.getDouble("lat");
                    double lon = location.getDouble("lng");
                    addy.setLatitude(lat);
                    addy.setLongitude(lon);
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException when parse formatted_address");
                    e.printStackTrace();
                    continue;
                }
                addyList.add(addy);
            }
        } else {
            addyList = null;
        }
        return addyList;
    }

    public static List<Address> getAddressFromLocation(double latitude, double longitude,
            int maxResults) {
        // %f prints six decimals with a dot under Locale.US, for example
        // latlng=59.329323,18.068581.
        String req = "http://maps.google.com/maps/api/geocode/json?latlng=%f,%f&sensor=false";
        req = String.format(Locale.US, req, latitude, longitude);
        if (DEBUG) {
            Log.d(TAG, "URL is : " + req);
        }
        return getGeocodingResponse(req, maxResults);
    }

    public static List<Address> getAddressFromLocationName(String locationName, int maxResults) {
        String req = "http://maps.google.com/maps/api/geocode/json?address=";
        List<Address> address = null;
        try {
            // URLEncoder escapes reserved characters and turns spaces into '+', so "Main St" is
            // sent as Main+St.
            String locationEncode = URLEncoder.encode(locationName, ENCODING);
            req += locationEncode;
            req += "&sensor=false";
        } catch (UnsupportedEncodingException e1) {
            req = null;
            Log.d(TAG, "UnsupportedEncodingException");
            e1.printStackTrace();
        }
        // The method returns null only when the encoding is unsupported or getGeocodingResponse
        // itself returns null.
        if (req == null) {
            address = null;
        } else {
            if (DEBUG) {
                Log.d(TAG, "URL is : " + req);
            }
            address = getGeocodingResponse(req, maxResults);
        }
        return address;
    }

}
