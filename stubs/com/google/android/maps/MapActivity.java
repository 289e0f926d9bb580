// Stand-in for com.google.android.maps.MapActivity, of an outside map library not served by any registry.
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity that hosts a {@link MapView}.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();

    protected boolean isLocationDisplayed() {
        return false;
    }
}
