/*
 * Detects which map SDK the device provides and keeps a feature configuration for the vendor it
 * finds. init caches the PackageManager, the system shared library names and the installed
 * packages in static fields, then runs getMapVendor once. getMapVendor probes Verizon, then
 * Google, then Baidu, and stores the configuration of the first match. The Google and Baidu probes
 * read the cached lists, so they depend on init having filled them first.
 * isLocationSharingAvailable calls init itself, while getConfig returns null until some vendor has
 * been detected.
 */
package com.sonyericsson.conversations.location.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapVendorManager {
    public static final String TAG = "MapVendorManager";

    public static final String GOOGLE_MAPS_GOOGLE_SERVICES_FRAMEWORK_APK = "com.google.android.gsf";
    public static final String GOOGLE_MAPS_NETWORK_LOCATION_APK = "com.google.android.location";
    public static final String GOOGLE_MAPS_LIBRARY = "maps";
    public static final String GOOGLE_MAPS_TYPICAL_CLASS = "com.google.android.maps.MapView";

    public static final String VERIZON_MAPS_LIBRARY = "nbi";
    public static final String VERIZON_MAPS_TYPICAL_CLASS = "com.nbi.map.android.MapView";

    public static final String BAIDU_MAPS_LIBRARY = "baidumapapi";
    public static final String BAIDU_MAPS_TYPICAL_CLASS = "com.baidu.mapapi.MapView";
    public static final String BAIDU_MAPS_SHAREDLIBRARY = "libBMapApiEngine";

    /**
     * Held softly and created only on the first init call; later calls reuse this reference
     * instead of asking the Context again.
     */
    private static SoftReference<PackageManager> mPaManager = null;

    private static String[] mSharedlibs = null;

    private static List<PackageInfo> mPackageInfos = null;

    /**
     * Makes vendor detection run once per process: after the first init, mLocationSharingAvailable
     * is returned as cached even if packages are installed or removed later.
     */
    private static boolean mLocationSharingAvailablePrechecked = false;
    private static boolean mLocationSharingAvailable = false;

    private static MapServiceConfig mConfig = null;

    public static class MapVendorId {
        public static final int NONE_MAP_VENDOR = 0;
        public static final int GOOGLE_MAPS = 1;
        public static final int VERIZON_NBI = 2;
        public static final int BAIDU_MAPAPI = 3;
    }

    private static class MapServiceConfig {
        int mId;
        boolean mSupportPOISearch;
        boolean mSupportVcard;

        public MapServiceConfig(int id, boolean supportPOI, boolean supportVcard) {
            mId = id;
            mSupportPOISearch = supportPOI;
            mSupportVcard = supportVcard;
        }

        public int getVendorId() {
            return mId;
        }

        public boolean isSupportPOISearch() {
            return mSupportPOISearch;
        }

        public boolean isSupportVcard() {
            return mSupportVcard;
        }
    }

    /**
     * Each cache is filled only while it is null, so repeated calls do no extra package queries.
     * The caches must exist before getMapVendor runs, because the probes iterate them.
     */
    public static void init(Context context) {
        if (mPaManager == null) {
            mPaManager = new SoftReference<PackageManager>(context.getPackageManager());
        }
        if (mSharedlibs == null) {
            mSharedlibs = mPaManager.get().getSystemSharedLibraryNames();
        }
        if (mPackageInfos == null) {
            mPackageInfos = mPaManager.get().getInstalledPackages(0);
        }

        // Detection also fills mConfig as a side effect, so this one call decides both
        // availability and the configuration.
        if (!mLocationSharingAvailablePrechecked) {
            if (getMapVendor() != MapVendorId.NONE_MAP_VENDOR) {
                mLocationSharingAvailable = true;
            }
            mLocationSharingAvailablePrechecked = true;
        }
    }

    public static boolean isLocationSharingAvailable(Context context) {
        init(context);
        return mLocationSharingAvailable;
    }

    /**
     * Returns null when init has not run yet or when no vendor was found.
     */
    public static MapServiceConfig getConfig() {
        return mConfig;
    }

    /**
     * Google Maps counts as present only when all three checks pass: the MapView class loads, and
     * both the network location package and the services framework package are installed.
     */
    private static boolean googleMapIsAvailable() {
        boolean mapAvailableByClass = false;
        boolean mapAvailableByGooglePackage = false;
        boolean mapAvailableByLocationPackage = false;

        try {
            Class c = Class.forName(GOOGLE_MAPS_TYPICAL_CLASS);
            if (c != null) {
                mapAvailableByClass = true;
            }
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "can not find class");
        }

        // Stops scanning as soon as both packages are seen; the class check has already been done
        // above.
        for (PackageInfo pi : mPackageInfos) {
            Log.d(TAG, "package name is " + pi.packageName);
            if (pi.packageName.equals(GOOGLE_MAPS_NETWORK_LOCATION_APK)) {
                mapAvailableByLocationPackage = true;
            }
            if (pi.packageName.equals(GOOGLE_MAPS_GOOGLE_SERVICES_FRAMEWORK_APK)) {
                mapAvailableByGooglePackage = true;
            }
            if (mapAvailableByLocationPackage && mapAvailableByGooglePackage) {
                break;
            }
        }

        return (mapAvailableByClass && mapAvailableByLocationPackage && mapAvailableByGooglePackage);
    }

    /**
     * Baidu requires both the engine shared library to be listed by the system and its MapView
     * class to load.
     */
    private static boolean baiduMapIsAvailable() {
        boolean mapAvailableByClass = false;
        boolean mapAvailableByLib = false;

        Set<String> libset = new HashSet<String>();
        // Copies the library names into a set so the lookup below is a single membership test.
        Collections.addAll(libset, mSharedlibs);
        
        if (libset.contains(BAIDU_MAPS_SHAREDLIBRARY)) {
            mapAvailableByLib = true;
        }
        
        try {            
            Class c = Class.forName(BAIDU_MAPS_TYPICAL_CLASS);
            if (c != null) {
                mapAvailableByClass = true;
            }
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "can not find class");
        }

        return (mapAvailableByLib && mapAvailableByClass);
    }
    
    /**
     * Verizon is detected by class loading alone; no package or library check is done.
     */
    private static boolean verizonMapIsAvailable() {
        boolean mapAvailableByClass = false;

        try {
            Class c = Class.forName(VERIZON_MAPS_TYPICAL_CLASS);

            if (c != null) {
                mapAvailableByClass = true;
            }
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "can not find class");
        }

        return mapAvailableByClass;
    }

    /**
     * The if-chain fixes priority, so on a device with both Verizon and Google classes, Verizon
     * wins. The vendors get these flags: Verizon has POI search and vCard on, Google has both off,
     * and Baidu has POI search on with vCard off. mConfig is only set while null, so the first
     * detected vendor's configuration stays.
     */
    private static int getMapVendor() {
        int Id = MapVendorId.NONE_MAP_VENDOR;
        if (verizonMapIsAvailable()) {
            Id = MapVendorId.VERIZON_NBI;
            if (mConfig == null) {
                mConfig = new MapServiceConfig(MapVendorId.VERIZON_NBI, true, true);
            }
        } else if (googleMapIsAvailable()) {
            Id = MapVendorId.GOOGLE_MAPS;
            if (mConfig == null) {
                mConfig = new MapServiceConfig(MapVendorId.GOOGLE_MAPS, false, false);
            }
        } else if (baiduMapIsAvailable()) {
            Id = MapVendorId.BAIDU_MAPAPI;
            if (mConfig == null) {
                mConfig = new MapServiceConfig(MapVendorId.BAIDU_MAPAPI, true, false);
            }
        }
        return Id;
    }
}
