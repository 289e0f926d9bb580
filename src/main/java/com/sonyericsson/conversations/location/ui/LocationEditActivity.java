/*
 * Shows a map so the user can share a location, either their current position or an address found
 * by search, and returns the chosen text and a map snapshot to the caller. onCreate reads the
 * start type, picks a location provider and builds the views. It then creates the map view, or
 * asks CredentialManager for a key and builds the map later in onKeyObtained. Location fixes from
 * CurrentLocationOverlay, and cached locations, are passed to a background HandlerThread
 * (UpdateLocationViewHandler), which reverse-geocodes them; name and address text goes to the
 * main-thread mHandler. Address searches run in SearchAddressAsyncTask, which places markers. The
 * Done button turns mLink, the address field and the map drawing cache into the result Intent.
 * Changes to overlays synchronize on mMapController.
 */
package com.sonyericsson.conversations.location.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.location.util.LocationUtils;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ConversationMainViewLayout;
import com.sonyericsson.credentialmanagerservice.CredentialManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity is to show location to user and let user edit the location
 * info. Meanwhile, the information is also sent back.
 * <p>
 * The map view is created by code and added to the layout at runtime, since it
 * cannot be declared in the xml layout files.
 */
public class LocationEditActivity extends MapActivity implements
        ConversationMainViewLayout.DisplayHeightChangeListener,
        CurrentLocationOverlay.CurrentLocationOverlayListener, AddressMarkOverlay.OverlayListener,
        CredentialManager.CredentialListener {

    /**
     * The intent extra data key for start type
     */
    public static final String TYPE = "type";
    /**
     * The intent extra data key for send location details back
     */
    public static final String LOCATION_DETAILS = "location";
    /**
     * start type is current location, send location details in current location
     */
    public static final int START_CURRENT_LOCATION = 0;
    /**
     * start type is edit location, user can manually insert address only
     */
    public static final int START_MANUALLY_INSERT_ADDRESS = 3;

    /**
     * Location Edit log tag
     */
    private static final String TAG = "LocationSharing";

    /**
     * Message type to toast text
     */
    private static final int MESSAGE_TYPE_SHOW_TOAST = 1;
    /**
     * Message type to set location name
     */
    private static final int MESSAGE_TYPE_SET_NAME = 2;

    /**
     * Message type to set location address
     */
    private static final int MESSAGE_TYPE_SET_ADDRESS = 3;

    /**
     * Message type to report that no map key could be obtained
     */
    private static final int MESSAGE_TYPE_NO_KEY = 4;

    /**
     * Maximum number of addresses returned by an address search
     */
    private static final int MAX_ADDRESS_SEARCHED = 10;

    /**
     * Request code to start activity to open location settings
     */
    public static final int REQUEST_CODE_OPEN_LOCATION_SETTINGS = 1;

    /**
     * Default zoom level of map view is 16.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 16;

    /**
     * The minimum milliseconds for updating the current location
     */
    private static final long UPDATE_INTERVAL_MS = 1000;

    /**
     * Read from the TYPE extra in onCreate. START_CURRENT_LOCATION turns on location tracking, the
     * caption, the loading dialog and the label prefix in the result. Any other value skips all of
     * these, and Done then needs no selected location.
     */
    private int mStartType = START_CURRENT_LOCATION;

    /**
     * Set by onDisplayheightChange, so the button panel and drawing state change only when the
     * keyboard goes from shown to hidden or back, not on every height report.
     */
    private boolean mVirtualKeyBoardShowing = false;

    /**
     * Map view for showing the current location.
     */
    private DrawableMapView mMapView;
    /**
     * The controller of mapview
     */
    private MapController mMapController;

    /**
     * the location manager is used to register for location update
     */
    private LocationManager mLocationManager;

    /**
     * Set by initBestProvider: the network provider if it is enabled, else GPS. It stays null only
     * while neither has ever been found enabled, and onCreate then asks the user to open location
     * settings.
     */
    private String mBestProvider;

    /**
     * Handler updating the UI fields and showing toasts on the main thread
     */
    private final Handler mHandler = new Handler() {
        // A Handler built with no Looper binds to the thread that builds the activity, which is
        // the main thread. Posts from the update thread and the search task therefore touch views
        // only here.
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is finishing are dropped, so no field is
            // written and no toast shown after finish().
            if (!isFinishing()) {
                switch (msg.what) {
                    case MESSAGE_TYPE_SET_NAME:
                        String strEditLocationName = (String)msg.obj;
                        // A null name leaves the field as it is. The search task sends "" to blank
                        // the field before a new search.
                        if (strEditLocationName != null) {
                            mLocationNameField.setText(strEditLocationName);
                        }
                        break;
                    case MESSAGE_TYPE_SET_ADDRESS:
                        String strEditLocation = (String)msg.obj;
                        if (strEditLocation != null) {
                            mEditLocationAddress.setText(strEditLocation);
                        }
                        break;
                    case MESSAGE_TYPE_SHOW_TOAST:
                        // arg1 carries a string resource id, not text; Toast.makeText resolves it.
                        int nResID = msg.arg1;
                        Toast.makeText(LocationEditActivity.this, nResID, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case MESSAGE_TYPE_NO_KEY:
                        // Sent with a 2 s delay by onKeyObtained when no map key is available.
                        // Both dialogs are closed before finish() so no window stays open after
                        // the activity ends.
                        dismissAskForLocationSettingDialog();
                        dismissProgressDialog();
                        Toast.makeText(LocationEditActivity.this,
                                R.string.conversations_strings_location_toast_no_service_txt,
                                Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    default:
                        break;
                }

            }
        }
    };

    private SearchAddressAsyncTask mSearchAddressAsyncTask;

    private MenuItem mSearchItem;

    private SearchView mSearchView;

    /**
     * Builds the result for the caller: a JPEG snapshot of the map as the Intent data, plus the
     * address text and map link in the LOCATION_DETAILS extra.
     */
    private View.OnClickListener mDoneListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // mIsServiceAvailable becomes true only in initMapView once a map view exists, so taps
            // before that do nothing.
            if (mIsServiceAvailable) {
                // Manual-address mode may return without a fix. Current-location mode waits until
                // updateView, updateViewByCachedLocation or a search has marked a location as
                // selected.
                if (mStartType == START_MANUALLY_INSERT_ADDRESS || mIsLocationSelected) {
                    FileOutputStream fos = null;
                    try {
                        // Same monitor the search task and clearOverlay hold while changing
                        // overlays, so markers are not removed while a search is adding them.
                        synchronized (mMapController) {
                            if (mItemizedOverlay != null) {
                                // Drops every marker except the selected one, so the snapshot
                                // below shows only the chosen place.
                                mItemizedOverlay.removeAllUnSelectedOverlayItem();
                            }
                        }

                        Bitmap bitmap = null;
                        Intent intent = new Intent();

                        // getDrawingCache can only return a bitmap of the map and its overlays
                        // when caching is on, so it is turned on here if needed.
                        final boolean drawCacheState = mMapView.isDrawingCacheEnabled();
                        if (!drawCacheState) {
                            mMapView.setDrawingCacheEnabled(true);
                        }
                        bitmap = mMapView.getDrawingCache();

                        // If no file name is produced or no bitmap was captured, the result
                        // carries no data URI but still carries the text.
                        String picFile = LocationUtils
                                .generateLocationPicFile(LocationEditActivity.this
                                        .getApplicationContext());
                        if (picFile != null && bitmap != null) {
                            fos = new FileOutputStream(picFile);
                            // Quality 95 of 100; the stream is closed in the finally block
                            // whichever path is taken.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                            Uri uri = Uri
                                    .fromFile(new File(picFile));
                            intent.setData(uri);
                        } else {
                            intent.setData(null);
                        }

                        // The text is the address field, then CRLF, then the link. Either part may
                        // be absent, which gives an empty string.
                        StringBuilder strBuilder = new StringBuilder("");
                        final Editable strEditable = mEditLocationAddress.getText();
                        if (strEditable != null && !strEditable.toString().isEmpty()) {
                            strBuilder.append(strEditable.toString()).append("\r\n");
                        }

                        if (mLink != null) {
                            // getUrl appends the current zoom level to the stored prefix, so the
                            // link opens at the zoom the user sees. For example, prefix P at zoom
                            // 16 gives "P16".
                            String fullLinkString = getUrl(mLink, mMapView.getZoomLevel());
                            if (fullLinkString != null) {
                                strBuilder.append(fullLinkString);
                            }
                        }

                        // The label is added only in current-location mode and only when there is
                        // text. For example, address "A" and link "P16" give label + " A\r\nP16".
                        if (!TextUtils.isEmpty(strBuilder) && mStartType == START_CURRENT_LOCATION) {
                            String prefixAddService = getResources()
                                    .getString(R.string.conversations_strings_location_textinput_txt)
                                    + " ";
                            strBuilder.insert(0, prefixAddService);
                        }

                        intent.putExtra(LOCATION_DETAILS, strBuilder.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "file not found!");
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Removes any pending waiting toast first, so repeated taps before a fix queue
                    // only one message.
                    mHandler.removeMessages(MESSAGE_TYPE_SHOW_TOAST);
                    Message msg = Message.obtain(mHandler, MESSAGE_TYPE_SHOW_TOAST);
                    msg.arg1 = R.string.conversations_strings_action_messagecontent_toast_waiting_for_location_txt;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    private View.OnClickListener mCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Switches the map between normal mode 0 and drawing mode 1. In drawing mode the map takes no
     * clicks, drawing is on and the button shows the clear label. A second tap restores the normal
     * state and the edit label.
     */
    private View.OnClickListener mEditListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mIsServiceAvailable) {
                // mode 0 is the normal map mode, mode 1 is the drawing mode
                if (mMapView.getMode() == 0) {
                    mMapView.setMode(1, false);
                    mMapView.setClickable(false);
                    mMapView.setEnabled(false);
                    mMapView.setDrawable(true);
                    mEditButton.setText(R.string.conversations_strings_ssc_clear_txt);
                } else {
                    mMapView.setMode(0, false);
                    mMapView.setClickable(true);
                    mMapView.setEnabled(true);
                    mMapView.setDrawable(false);
                    mEditButton.setText(R.string.conversations_strings_ssc_edit_txt);
                }
            }
        }
    };

    /**
     * The itemizedOverlay used to show selected location information.
     */
    private AddressMarkOverlay mItemizedOverlay;

    /**
     * Hidden while the soft keyboard is showing and shown again when it hides; see
     * onDisplayheightChange.
     */
    private LinearLayout mButtonPanel;
    /**
     * Found and used only when the window has no action bar, to hide the space kept for one.
     */
    private LinearLayout mActionBarArea;

    private Button mEditButton;

    /**
     * This progress dialog aims to get all Address information by geo-location
     * data when activity is loading data first time.
     */
    private ProgressDialog mProgressDialog = null;

    private EditText mLocationNameField;

    private EditText mEditLocationAddress;

    private TextView mCaption;

    /**
     * The link prefix without the zoom level. It is set by the search, by reverse geocoding, by
     * the cached address and by marker selection through setLink; Done appends the zoom.
     */
    private String mLink = null;

    /**
     * Built once and kept, so stopSyncLocation can remove the same instance it added.
     */
    private GpsStatus.Listener mStatusListener;

    /**
     * Current location overlay is the overlay showing the current location in
     * the mapview
     */
    private CurrentLocationOverlay mCurrentLocationOverlay;
    /**
     * Helper to update location view
     */
    private UpdateLocationViewHandler mUpdateViewHandler;

    /**
     * Volatile because the update thread and the search task's worker thread write it, while the
     * Done listener reads it on the main thread.
     */
    private volatile boolean mIsLocationSelected = false;

    /**
     * Only the first live fix recenters the map; later fixes update the address without moving the
     * view the user may have panned.
     */
    private boolean mIsLocationFirstFixed = false;

    /**
     * Indicate if we can enter the conversation location edit activity.
     */
    private boolean mIsServiceAvailable = false;

    private AlertDialog mAskForLocationSettingDialog;

    private AlertDialog mAskForRetryDialog;

    private ConversationMainViewLayout mContentArea;

    /**
     * the last known address is cached here so it can be displayed
     * without waiting for a current location update.
     */
    private static Address mLastKnownLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The views must be found before initButtonActions uses mEditButton.
        // The update handler must exist before initMapView, because displayCachedLocation posts to
        // it. The provider must be chosen before deciding between the loading dialog and the
        // settings prompt.
        super.onCreate(savedInstanceState);

        mStartType = getIntent().getIntExtra(TYPE, START_CURRENT_LOCATION);
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        setContentView(R.layout.semc_conversation_location_edit);

        mContentArea = (ConversationMainViewLayout)findViewById(R.id.conversation_location);
        // The layout reports height changes to onDisplayheightChange, which hides the buttons
        // while the keyboard is open.
        if (mContentArea != null) {
            mContentArea.setKeyboardVisibilityListener(this);
        }

        mButtonPanel = (LinearLayout)findViewById(R.id.semc_location_edit_button);
        mEditButton = (Button)findViewById(R.id.location_edit);
        mLocationNameField = (EditText)findViewById(R.id.location_name);
        mEditLocationAddress = (EditText)findViewById(R.id.location_address);
        mCaption = (TextView)findViewById(R.id.location_caption);

        // set the default provider to use as select first.
        initBestProvider();

        initButtonActions();
        initStatusListener();
        initUpdateViewHandler();

        initViews();
        initMapView();

        initActionBar();

        // Only current-location mode needs a provider: show loading until the first address
        // arrives, or ask the user to turn on location.
        if (mStartType == START_CURRENT_LOCATION) {
            if (mBestProvider != null) {
                showProgressDialog("", getString(
                        R.string.conversations_strings_loading_addresses_txt));
            } else {
                askForLocationSetting();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets up the search view in the action bar. The view is expanded but loses focus, so the
        // map stays usable until the user taps the search field.
        getMenuInflater().inflate(R.menu.conv_location_options_menu, menu);
        mSearchItem = menu.findItem(R.id.location_menu_search);
        mSearchView = (SearchView)mSearchItem.getActionView();
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(mQueryTextListener);
            SearchManager searchManager_ = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            if (searchManager_ != null) {
                // Links the view to this activity's searchable configuration so system search
                // behaviour applies.
                SearchableInfo info = searchManager_.getSearchableInfo(getComponentName());
                mSearchView.setSearchableInfo(info);
                mSearchView.setIconified(false);
                // the search view is expanded without taking the focus
                mSearchView.clearFocus();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For UI test case to call.
     * 
     * @return current search view
     */
    public SearchView getSearchView() {
        return mSearchView;
    }

    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Queries are ignored until a map view exists, since the results are drawn on it.
            if (mIsServiceAvailable) {
                locateByAddress(query);
            }
            // the submit is always treated as handled
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the search view's default handling; only submit
            // starts a search.
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item goes back to the conversation list, clearing activities above it.
        // Unknown items fall through to the default result of false.
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, ConversationListActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.sonyericsson.action.back",
                        "com.sonyericsson.conversation.conversationlist");
                startActivity(intent);
                break;
            case R.id.location_menu_search:
                onSearchRequested();
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;

    }

    /**
     * Without an action bar, the space reserved for one is hidden. With one, up navigation is
     * shown and the title is left empty.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            if (mActionBarArea == null) {
                mActionBarArea = (LinearLayout)findViewById(
                        R.id.conversation_location_actionbar_space);
            }
            mActionBarArea.setVisibility(View.GONE);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route information is shown.
        return false;
    }

    @Override
    protected boolean isLocationDisplayed() {
        // The current location is shown while the overlay tracks it
        return (mCurrentLocationOverlay != null) ? mCurrentLocationOverlay.isMyLocationEnabled()
                : super.isLocationDisplayed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with stopSyncLocation in onPause, so location and GPS updates run only while the
        // activity is in the foreground.
        startSyncLocation();
    }

    @Override
    protected void onPause() {
        stopSyncLocation();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // cancel the address search async task.
        dismissProgressDialog();
        if (mSearchAddressAsyncTask != null) {
            mSearchAddressAsyncTask.cancel(true);
        }

        if (mUpdateViewHandler != null) {
            mUpdateViewHandler.removeCallbacksAndMessages(null);
            mUpdateViewHandler.getLooper().quit();
        }

        stopSyncLocation();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Pressing back also stops a running search, so its results do not arrive after the
        // activity is gone.
        dismissProgressDialog();
        if (mSearchAddressAsyncTask != null) {
            mSearchAddressAsyncTask.cancel(true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from location settings the provider is chosen again. The result code is
        // ignored because the provider state is read directly; tracking restarts in onResume.
        switch (requestCode) {
            case REQUEST_CODE_OPEN_LOCATION_SETTINGS:
                initBestProvider();
                if (mBestProvider != null) {
                    showProgressDialog("", getString(
                            R.string.conversations_strings_loading_addresses_txt));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The listener only logs GPS events. It is created once and returned; callers use the field,
     * which is set here.
     */
    private GpsStatus.Listener initStatusListener() {
        if (mStatusListener == null) {
            mStatusListener = new GpsStatus.Listener() {

                @Override
                public void onGpsStatusChanged(int event) {
                    switch (event) {
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            Log.i(TAG, "gps first fix!");
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            Log.i(TAG, "satellite status changes!");
                            break;
                        case GpsStatus.GPS_EVENT_STARTED:
                            Log.i(TAG, "gps started!");
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            Log.i(TAG, "gps stopped!");
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return mStatusListener;
    }

    private void initButtonActions() {
        Button doneButton = (Button)findViewById(R.id.location_done);
        doneButton.setOnClickListener(mDoneListener);

        Button cancelButton = (Button)findViewById(R.id.location_cancel);
        cancelButton.setOnClickListener(mCancelListener);

        mEditButton.setOnClickListener(mEditListener);
    }

    /**
     * Geocoding blocks on the network, so updates run on their own thread. If no looper is
     * returned, the handler stays null and every post to it is skipped by null checks.
     */
    private void initUpdateViewHandler() {
        HandlerThread handlerThread = new HandlerThread("update location");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        if (looper != null) {
            mUpdateViewHandler = new UpdateLocationViewHandler(looper);
        }
    }

    /**
     * The network provider is preferred over GPS. If neither is enabled, the previous value is
     * kept.
     */
    private void initBestProvider() {
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mBestProvider = LocationManager.NETWORK_PROVIDER;
        } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mBestProvider = LocationManager.GPS_PROVIDER;
        }
        if (mBestProvider != null )
            Log.d(TAG, "best Provider is: " + mBestProvider);
    }

    /**
     * The caption appears only in current-location mode. The keyboard starts hidden, and the
     * window resizes when it opens, which drives the height reports to onDisplayheightChange.
     */
    private void initViews() {
        if (mStartType == START_CURRENT_LOCATION) {
            mCaption.setVisibility(View.VISIBLE);
        } else {
            mCaption.setVisibility(View.GONE);
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * MapViewFactory returns null when there is no map key. Then the key is requested from
     * CredentialManager, and onKeyObtained calls this method again. Otherwise the map is inserted
     * at child index 0, under the container's other children, and the service is marked available.
     */
    private void initMapView() {
        DrawableMapView mapView = MapViewFactory.createMapView(this);
        if (mapView == null) {
            // Key is missing, try to retrieve one
            CredentialManager cm = new CredentialManager(this);
            cm.setCredentialListener(this);
            cm.startObtainingCredential();
        } else {
            mMapView = mapView;
            // using mapview initialized by Map API
            ViewGroup layout = (ViewGroup)findViewById(R.id.location_mapview);
            layout.addView(mMapView, 0);
            mMapView.setEnabled(true);
            mMapView.setClickable(true);
            mMapView.setBuiltInZoomControls(true);

            mMapController = mMapView.getController();
            mMapController.setZoom(DEFAULT_ZOOM_LEVEL);
            mIsServiceAvailable = true;

            // Display current location
            if (mStartType == START_CURRENT_LOCATION) {
                // The current-location overlay reports fixes to onCurrentLocationChanged once
                // startSyncLocation registers the listener.
                mCurrentLocationOverlay = new CurrentLocationOverlay(this, mMapView);
                mMapView.getOverlays().add(mCurrentLocationOverlay);
                // display the cached location if possible
                displayCachedLocation();
            }
        }
    }

    /**
     * A cached Address is preferred, because it needs no geocoding. Otherwise the point is taken
     * from the first non-null of: the overlay's last fix, then the GPS, network and passive
     * last-known locations. The point is sent to the update thread, which draws a marker and
     * reverse-geocodes it.
     */
    private void displayCachedLocation() {
        if (mLastKnownLocation != null) {
            if (mUpdateViewHandler != null) {
                mUpdateViewHandler
                        .sendEmptyMessage(UpdateLocationViewHandler.MESSAGE_TYPE_UPDATE_LOCATION_VIEW_BY_CACHED_ADDRESS);
            }
        } else {
            Location location = mCurrentLocationOverlay.getLastFix();
            if (location != null) {
                Log.d(TAG, "getLastFix: " + location);
            }
            if (location == null) {
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    Log.d(TAG, "getLastKnownLocation-GPS: " + location);
                }
            }
            if (location == null) {
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    Log.d(TAG, "getLastKnownLocation-Network: " + location);
                }
            }
            if (location == null) {
                location = mLocationManager
                        .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null) {
                    Log.d(TAG, "getLastKnownLocation-Passive: " + location);
                }
            }
            if (location != null) {
                GeoPoint curGeoPoint = LocationUtils.getGeoByLocation(location);
                if (curGeoPoint != null && mUpdateViewHandler != null) {
                    Message message = mUpdateViewHandler
                            .obtainMessage(UpdateLocationViewHandler.MESSAGE_TYPE_UPDATE_LOCATION_VIEW_BY_CACHED_GEOPOINT);
                    message.obj = curGeoPoint;
                    mUpdateViewHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Starts tracking in current-location mode only. The overlay part is skipped while no map
     * exists, and onKeyObtained calls this again once the map is built.
     */
    private void startSyncLocation() {
        if (mStartType == START_CURRENT_LOCATION) {
            if (mCurrentLocationOverlay != null) {
                boolean res = mCurrentLocationOverlay.enableMyLocation();
                if (!res) {
                    Log.w(TAG, "enableMyLocation failed!");
                }
                mCurrentLocationOverlay.setCurrentLocationOverlayListener(this);
            }
            mLocationManager.addGpsStatusListener(mStatusListener);
        }
    }

    /**
     * Also called by the search task, so live fixes do not replace search results. Tracking stays
     * off until the next onResume.
     */
    private void stopSyncLocation() {
        if (mStartType == START_CURRENT_LOCATION) {
            if (mCurrentLocationOverlay != null) {
                mCurrentLocationOverlay.disableMyLocation();
            }

            if (mStatusListener != null) {
                mLocationManager.removeGpsStatusListener(mStatusListener);
            }
        }
    }

    /**
     * Yes opens the system location settings for a result, handled in onActivityResult. No just
     * closes the dialog and leaves no provider.
     */
    private void askForLocationSetting() {
        mAskForLocationSettingDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.conversations_strings_confirm_open_location_settings_txt)
                .setPositiveButton(R.string.gui_yes_txt,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(
                                        intent,
                                        LocationEditActivity.REQUEST_CODE_OPEN_LOCATION_SETTINGS);
                            }
                        }).setNegativeButton(R.string.gui_no_txt, null).show();
    }

    /**
     * Shown when reverse geocoding fails. At most one copy is shown, and none while finishing. Yes
     * sends the same point back to the update thread after UPDATE_INTERVAL_MS for another lookup;
     * No leaves the fields unchanged.
     */
    private void askForRetry(final GeoPoint geoPoint) {
        if ((mAskForRetryDialog == null || !mAskForRetryDialog.isShowing()) && !isFinishing()) {
            mAskForRetryDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.conversations_strings_try_again_txt)
                    .setPositiveButton(R.string.gui_yes_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAskForRetryDialog.dismiss();
                            mUpdateViewHandler
                                    .removeMessages(UpdateLocationViewHandler.MESSAGE_TYPE_UPDATE_LOCATION_VIEW);
                            Message message = mUpdateViewHandler
                                    .obtainMessage(UpdateLocationViewHandler.MESSAGE_TYPE_UPDATE_LOCATION_VIEW);
                            message.obj = geoPoint;
                            mUpdateViewHandler.sendMessageDelayed(message,
                                    UPDATE_INTERVAL_MS);
                        }
                    }).setNegativeButton(R.string.gui_no_txt, null).show();
        }
    }

    /**
     * Get address data from geo-location point
     * 
     * @param context current app context
     * @param geoPoint GPS point created from latitude and longitude
     * @see LocationUtils#getAddressFromLocation(double, double, int)
     */
    public Address getAddressbyGeoPoint(Context context, GeoPoint geoPoint) {
        Address myAddress = null;

        if (geoPoint != null) {
            double geoLatitude = (double)geoPoint.getLatitudeE6() / 1E6;
            double geoLongitude = (double)geoPoint.getLongitudeE6() / 1E6;

            List<Address> lstAddress;
            try {
                Geocoder gc = new Geocoder(context);
                Log.d(TAG, "get Address from Geocoder");
                lstAddress = gc.getFromLocation(geoLatitude, geoLongitude, 1);
            } catch (IOException e) {
                Log.d(TAG, "Geocoder failed , so get Address from Http-JSON");
                lstAddress = LocationUtils.getAddressFromLocation(geoLatitude,
                        geoLongitude, 1);
            }

            if (lstAddress != null && lstAddress.size() > 0) {
                myAddress = lstAddress.get(0);
                Log.d(TAG, "getAddressbyGeoPoint" + myAddress);
            }
        }
        return myAddress;
    }

    /**
     * Set information of AddressMarkOverlay to show mark infomation on map.
     * @param geoPoint the new location marker to put on map
     */
    private void setMapOverlayInfo(GeoPoint geoPoint) {
        if (geoPoint != null) {
            Log.d(TAG, "setMapOverlayInfo for cached location.");
            mItemizedOverlay = new AddressMarkOverlay(getResources().getDrawable(
            		R.drawable.conv_location_marker_unselected), this);
            AddressMarkOverlayItem itemMark = new AddressMarkOverlayItem(geoPoint, "", "");
            mItemizedOverlay.addOverlay(itemMark);
            mItemizedOverlay.setSelectedItem(0, false);
            List<Overlay> mapOverlays = mMapView.getOverlays();
            mapOverlays.add(mItemizedOverlay);
        }
    }

    /**
     * Set information of AddressMarkOverlay, which shows as mark information on map.
     * @param listGeoPoint points to show on map
     * @param listAddresses address data created from geo-poin
     * @param focusIdx selected mark in the whole overlay list
     */
    private void setMapOverlayInfo(ArrayList<GeoPoint> listGeoPoint,
            List<Address> listAddresses, int focusIdx) {
        if (listGeoPoint != null && listAddresses != null && listGeoPoint.size() > 0) {
            mItemizedOverlay = new AddressMarkOverlay(getResources().getDrawable(
                    R.drawable.conv_location_marker_unselected), this);
            mItemizedOverlay.setOverlayListener(this);
            for (int i = 0; i < listGeoPoint.size(); ++i) {
                AddressMarkOverlayItem itemMark = new AddressMarkOverlayItem(listGeoPoint.get(i), "", "");
                Address addr = listAddresses.get(i);
                itemMark.setLocationName(getName(addr));
                itemMark.setLocationAddress(getAddress(addr));
                mLink = getUrlPrefixFromAddress(addr, listGeoPoint.get(i));
                itemMark.setLocationUrl(mLink);
                mItemizedOverlay.addOverlay(itemMark);

            }

            List<Overlay> mapOverlays = mMapView.getOverlays();
            mapOverlays.add(mItemizedOverlay);

            mItemizedOverlay.setSelectedItem(focusIdx, false);
        }
    }

    /**
     * A null query is ignored and an empty one only shows a toast. Otherwise any running search is
     * cancelled, so only the newest query's results are drawn.
     */
    private void locateByAddress(final String strAddress) {

        if (strAddress != null) {
            if (TextUtils.isEmpty(strAddress)) {
                Message msg = Message.obtain(mHandler, MESSAGE_TYPE_SHOW_TOAST);
                msg.arg1 = R.string.conversations_strings_action_messagecontent_toast_address_is_empty_txt;
                mHandler.sendMessage(msg);
            } else {
                if (mSearchAddressAsyncTask != null)
                    mSearchAddressAsyncTask.cancel(true);
                mSearchAddressAsyncTask = new SearchAddressAsyncTask();
                mSearchAddressAsyncTask.execute(strAddress);
            }
        }
    }

    /**
     * Removes every overlay, including the current-location overlay, so a search shows only its
     * own markers.
     */
    private void clearOverlay() {
        synchronized (mMapController) {
            List<Overlay> mapOverlays = mMapView.getOverlays();
            mapOverlays.clear();
        }
    }

    private void clearOverlay(Overlay overlay) {
        if (overlay != null) {
            synchronized (mMapController) {
                List<Overlay> mapOverlays = mMapView.getOverlays();
                mapOverlays.remove(overlay);
            }
        }
    }

    /**
     * Goes through mHandler, so it may be called from the update thread or the search worker. The
     * field is then written on the main thread.
     */
    private void setLocationName(String locName) {
        Message msg = Message.obtain(mHandler, MESSAGE_TYPE_SET_NAME);
        msg.obj = locName;
        mHandler.sendMessage(msg);
    }

    private void setLocationAddress(String locAddress) {
        Message msg = Message.obtain(mHandler, MESSAGE_TYPE_SET_ADDRESS);
        msg.obj = locAddress;
        mHandler.sendMessage(msg);
    }

    /**
     * Public so marker selection, through onAddressSelected, can replace the link that Done will
     * send.
     */
    public void setLink(String link) {
        mLink = link;
    }

    /**
     * The address's own URL wins. If it has none, a prefix is built from the point's degrees. The
     * result is null only if both are missing.
     */
    private String getUrlPrefixFromAddress(Address addr, GeoPoint geo) {
        String linkUrl = null;
        if (addr != null) {
            linkUrl = addr.getUrl();
        }
        if ((linkUrl == null) && (geo != null)) {
            linkUrl = LocationUtils.generateUrlPrefix(
                    (double)geo.getLatitudeE6() / 1E6,
                    (double)geo.getLongitudeE6() / 1E6);
        }
        return linkUrl;
    }

    /**
     * The zoom is appended as decimal text; a null prefix gives a null link, which Done leaves
     * out.
     */
    private String getUrl(String urlPrefix, int zoomLevel) {
        String linkUrl = null;
        if (urlPrefix != null) {
            linkUrl = urlPrefix + zoomLevel;
        }
        return linkUrl;
    }

    /**
     * Returns the resource id of a toast to show, or null when results were drawn.
     */
    private class SearchAddressAsyncTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            if (mSearchView != null) {
                mSearchView.clearFocus();
            }
            showProgressDialog("",
                    getString(R.string.conversations_strings_loading_addresses_txt));
            stopSyncLocation();

            setLocationName("");
            setLocationAddress("");
            clearOverlay();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Up to 4 attempts, with a 500 ms pause after each empty or failed one. Only an
            // IOException on the last attempt switches to the LocationUtils lookup. For example,
            // attempts 0 to 2 throw, then attempt 3 throws and the fallback runs. An empty list
            // with no exception on the last attempt gets no fallback.
            int retryTimes = 4;
            if (params != null && params.length > 0 && params[0] != null) {
                List<Address> listAddresses = null;
                ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();

                Geocoder geocoder = new Geocoder(getBaseContext());
                for (int i = 0; i < retryTimes; i++) {
                    Log.d(TAG, "getFromLocationName retry: " + i);
                    // terminate task when task has been canceled
                    if (isCancelled()) {
                        return null;
                    }

                    try {
                        listAddresses = geocoder.getFromLocationName(params[0], MAX_ADDRESS_SEARCHED);

                        // terminate task when task has been canceled
                        if (isCancelled()) {
                            return null;
                        }

                    } catch (IOException e) {
                        // the geo coder will throw IOException if it failed in connecting server
                        Log.v(TAG, "error:" + e.getMessage());
                        if (i == (retryTimes - 1)) {
                            Log.d(TAG, "Geocoder failed many times, so get Address from Http-JSON");
                            listAddresses = LocationUtils.getAddressFromLocationName(
                                    params[0], MAX_ADDRESS_SEARCHED);
                        }
                    }
                    if (listAddresses != null && listAddresses.size() != 0) {
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // No match: loading is closed and the no-address toast id is returned for
                // onPostExecute.
                if (listAddresses == null || listAddresses.size() == 0) {
                    int nMsgId = R.string.conversations_strings_action_messagecontent_toast_no_address_found_txt;
                    dismissProgressDialog();
                    return nMsgId;
                }

                // the address below would be shown in the location view
                // by default
                int focusIdx = listAddresses.size() - 1;
                for (int i = 0; i < listAddresses.size(); i++) {
                    Address address = listAddresses.get(i);
                    // Degrees to micro-degrees, cut to int by the cast; for example 59.3293
                    // becomes 59329300.
                    double geoLatitude = address.getLatitude() * 1E6;
                    double geoLongitude = address.getLongitude() * 1E6;
                    GeoPoint geoPoint = new GeoPoint((int)(geoLatitude), (int)(geoLongitude));
                    listGeoPoint.add(geoPoint);

                    if (i == focusIdx) {
                        setLocationName(getName(address));
                        setLocationAddress(getAddress(address));
                        mLink = getUrlPrefixFromAddress(address, geoPoint);
                    }
                }

                // Under the overlay lock: mark a location as selected, add all markers, zoom to
                // fit them, then postInvalidate because this runs off the main thread.
                synchronized (mMapController) {
                    mIsLocationSelected = true;

                    // add marks on maps, the mark focused by default is the
                    // last
                    // one
                    setMapOverlayInfo(listGeoPoint, listAddresses, focusIdx);

                    // adjust the zoom rate to show all the marks in the map
                    // view's region.
                    LocationUtils.adjustZoomOfMap(mMapView, listGeoPoint);

                    mMapView.postInvalidate();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dismissProgressDialog();
            // show the message returned by the search, if any
            if (result != null) {
                Message msg = Message.obtain(mHandler, MESSAGE_TYPE_SHOW_TOAST);
                msg.arg1 = result;
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Synchronized with dismissProgressDialog and isProgressDialogShowing. Any shown dialog is
     * dismissed first, so at most one exists. Back cancels it, and that also cancels the search; a
     * touch outside does not.
     */
    private synchronized void showProgressDialog(CharSequence title, CharSequence message) {
        // if we first dismiss before show, it will be safe.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // if activity is not finished, we could make sure
        // it will not leaked the window if user press back key.
        if (!isFinishing()) {

            mProgressDialog = ProgressDialog.show(this, title, message, true,
                    true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mSearchAddressAsyncTask != null) {
                                mSearchAddressAsyncTask.cancel(true);
                            }
                        }
                    });
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Clears the reference even if the dialog was not showing, so the next show starts fresh.
     */
    private synchronized void dismissProgressDialog() {
        // always check if you needed to dismiss
        if (isProgressDialogShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public synchronized boolean isProgressDialogShowing() {
        return mProgressDialog != null ? mProgressDialog.isShowing() : false;

    }

    /**
     * The reference is cleared only when the dialog was actually showing.
     */
    private void dismissAskForLocationSettingDialog() {
        if (mAskForLocationSettingDialog != null && mAskForLocationSettingDialog.isShowing()) {
            mAskForLocationSettingDialog.dismiss();
            mAskForLocationSettingDialog = null;
        }
    }

    /**
     * Runs on the update thread with the static cached Address. It fills the fields, and when a
     * point can be derived it draws a marker, animates to it and sets the link. No geocoding is
     * needed, since the address is already known.
     */
    private void updateViewByCachedLocation(Address address) {
        if (address != null) {
            setLocationName(getName(address));
            setLocationAddress(getAddress(address));
            GeoPoint geoPoint = LocationUtils.getGeoByAddress(address);
            if (geoPoint != null) {
                setMapOverlayInfo(geoPoint);
                mMapController.animateTo(geoPoint);
                mLink = getUrlPrefixFromAddress(address, geoPoint);
            }

            mMapView.postInvalidate();

            mIsLocationSelected = true;
        }
    }

    /**
     * A cached point gets a marker and an animated move. A live point recenters the map only on
     * the first fix. Either way the point is reverse-geocoded. Success fills the fields and
     * refreshes the static cache; failure offers a retry. The location counts as selected even
     * without an address, since the link can still be built from the coordinates.
     */
    private void updateView(GeoPoint geoPoint, boolean fromCache) {
        if (geoPoint != null) {
            if (fromCache) {
                setMapOverlayInfo(geoPoint);
                mMapController.animateTo(geoPoint);
            } else if (!mIsLocationFirstFixed) {
                mMapController.setCenter(geoPoint);
                mIsLocationFirstFixed = true;
            }

            mMapView.postInvalidate();

            Address myAddress = getAddressbyGeoPoint(getBaseContext(), geoPoint);
            mLink = getUrlPrefixFromAddress(myAddress, geoPoint);

            // update the address
            dismissProgressDialog();
            if (myAddress != null) {
                setLocationName(getName(myAddress));
                setLocationAddress(getAddress(myAddress));
                saveLastKnownLocation(myAddress);
            } else {
                askForRetry(geoPoint);
            }
            mIsLocationSelected = true;
        }
    }

    /**
     * save the last found last known location to a static variable
     * 
     * @param location to be saved.
     */
    public static void saveLastKnownLocation(Address location) {
        mLastKnownLocation = location;
    }

    /**
     * getMaxAddressLineIndex is -1 when there are no address lines. Then the feature name is used;
     * otherwise the first line is the name.
     */
    private String getName(Address address) {
        String strName = null;
        if (address != null) {
            if (address.getMaxAddressLineIndex() >= 0) {
                strName = address.getAddressLine(0);
            } else {
                strName = address.getFeatureName();
            }
        }
        return strName;
    }

    /**
     * Joins the non-null address lines with ", "; for example lines "A" and "B" give "A, B". An
     * address with no lines gives "".
     */
    private String getAddress(Address address) {
        if (address == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        final int maxIndex = address.getMaxAddressLineIndex();
        int i = 0;
        while (i <= maxIndex) {
            if (address.getAddressLine(i) != null) {
                builder.append(address.getAddressLine(i));
                if (i != maxIndex) {
                    builder.append(", ");
                }
            }
            i++;
        }
        return builder.toString();
    }

    /*---------------------Methods/Classes for test purpose---------------------*/

    /**
     * For Test Case to call to check whether dismiss the ask for location
     * setting dialog.
     * 
     * @return ask for location setting dialog
     */
    public AlertDialog getAskForLocationSettingDialogForTest() {
        return mAskForLocationSettingDialog;
    }

    /**
     * For Test Case to set the location is loaded as for sending.
     * 
     * @param isSelected selected or not
     */
    public void setLocationSelectedForTest(boolean isSelected) {
        mIsLocationSelected = isSelected;
    }

    /**
     * For Test Case to get current start type.
     * 
     * @return start type
     */
    public int getStartTypeForTest() {
        return mStartType;
    }

    /**
     * Called when a marker is selected. Any part passed as null keeps its current value.
     */
    @Override
    public void onAddressSelected(String name, String addr, String link) {
        if (name != null) {
            setLocationName(name);
        }
        if (addr != null) {
            setLocationAddress(addr);
        }
        if (link != null) {
            setLink(link);
        }
    }

    /**
     * Removes earlier markers, then replaces any pending update with this fix, delayed by
     * UPDATE_INTERVAL_MS. Fixes less than 1 s apart therefore cancel each other, and only one
     * followed by 1 s of quiet is geocoded.
     */
    @Override
    public void onCurrentLocationChanged(Location location) {
        if (location != null) {
            GeoPoint pt = LocationUtils.getGeoByLocation(location);
            Log.d(TAG, "onCurrentLocationChanged");
            if (pt != null && mUpdateViewHandler != null) {
                if (mItemizedOverlay != null) {
                    mItemizedOverlay.removeAllOverlayItem();
                    clearOverlay(mItemizedOverlay);
                }
                mUpdateViewHandler
                        .removeMessages(UpdateLocationViewHandler.MESSAGE_TYPE_UPDATE_LOCATION_VIEW);
                Message msg = mUpdateViewHandler
                        .obtainMessage(UpdateLocationViewHandler.MESSAGE_TYPE_UPDATE_LOCATION_VIEW);
                msg.obj = pt;
                mUpdateViewHandler.sendMessageDelayed(msg, UPDATE_INTERVAL_MS);
            }
        }
    }

    /**
     * helper to update location view
     */
    private final class UpdateLocationViewHandler extends Handler {

        public static final int MESSAGE_TYPE_UPDATE_LOCATION_VIEW = 1;

        public static final int MESSAGE_TYPE_UPDATE_LOCATION_VIEW_BY_CACHED_ADDRESS = 2;

        public static final int MESSAGE_TYPE_UPDATE_LOCATION_VIEW_BY_CACHED_GEOPOINT = 3;

        UpdateLocationViewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mIsServiceAvailable) {
                switch (msg.what) {
                    case MESSAGE_TYPE_UPDATE_LOCATION_VIEW:
                        GeoPoint geoPoint = (GeoPoint)msg.obj;
                        updateView(geoPoint, false);
                        break;
                    case MESSAGE_TYPE_UPDATE_LOCATION_VIEW_BY_CACHED_ADDRESS:
                        updateViewByCachedLocation(mLastKnownLocation);
                        break;
                    case MESSAGE_TYPE_UPDATE_LOCATION_VIEW_BY_CACHED_GEOPOINT:
                        GeoPoint pt = (GeoPoint)msg.obj;
                        updateView(pt, true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDisplayheightChange(int height) {
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int contriHeight = getWindowManager().getDefaultDisplay().getHeight() - rectgle.top;
        if (height == contriHeight) {
            // hide keyboard
            if (mVirtualKeyBoardShowing) {
                mVirtualKeyBoardShowing = false;
                if (mMapView != null) {
                    if (mMapView.getMode() == 0) {
                        mMapView.setDrawable(false);
                    } else {
                        mMapView.setDrawable(true);
                    }
                }
                mButtonPanel.setVisibility(View.VISIBLE);
            }
        } else if (height < contriHeight) {
            // show keyboard
            if (!mVirtualKeyBoardShowing) {
                mVirtualKeyBoardShowing = true;
                if (mMapView != null) {
                    mMapView.setDrawable(false);
                }
                mButtonPanel.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onKeyObtained(String key) {
        if (key != null) {
            // Re-init mapview
            initMapView();
            startSyncLocation();
        } else {
            // No key could be obtained: after 2 seconds show a "not available"
            // toast and finish.
            mHandler.sendEmptyMessageDelayed(MESSAGE_TYPE_NO_KEY, 2000);
        }
    }
}
