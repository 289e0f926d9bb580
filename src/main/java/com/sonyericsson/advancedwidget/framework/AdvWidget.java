package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

/**
 * An AdvWidget can be hosted by AdvancedWidget or by other Advancedwidget applications.
 * Extending from this clas is the recommended way of creating a AdvancedWidget.
 *
 */
public abstract class AdvWidget extends Stub {

    /**
     * Configuration failed.
     */
    public static final int CONFIG_FAILED = -1;

    /**
     * Configuration awaits user interaction; onConfigured() follows.
     */
    public static final int CONFIG_PENDING = 0;

    /**
     * Configuration succeeded.
     */
    public static final int CONFIG_SUCCESS = 1;

    private static final String TAG = "AdvWidget";

    /**
     * Held weakly so the widget never keeps the host Activity alive. It is set only through
     * SET_ACTIVITY.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Set only by ON_CREATE; the config file location is derived from it.
     */
    private Context mContext;
    private UUID mId;
    private int mType = TYPE_UI;

    protected AdvWidget() {
    }

    /**
     * Called internally by the framework to determine what version of the
     * framework is implemented by the widget.
     * 
     * @return The framework version.
     */
    public final int getFrameworkVersion() {
        return Constants.VERSION;
    }

    /**
     * A UI advanced widget.
     */
    public static final int TYPE_UI = 0;

    /**
     * Type for OpenGL advanced widgets.
     */
    public static final int TYPE_GL = 1;

    /**
     * Type for web content.
     */
    public static final int TYPE_WEB = 2;

    /**
     * Set the type of advanced widget. Should be called in the constructor.
     * 
     * @param type TYPE_UI, TYPE_GL or TYPE_WEB
     */
    protected void setType(int type) {
        // Returned to the host for GET_TYPE, so it must be set before the host asks.
        mType = type;
    }

    /**
     * Called by the framework to notify that the advanced widget has been
     * added to the hosting application and is now about to be used.
     * 
     * @param host the host proxy object used to communicate with the host.
     */
    public void init(AdvWidgetHostProxy host) {
    }

    /**
     * Called by the framework to notify that the advanced widget is about to
     * be removed from the hosting application and will not be used anymore.
     */
    public void remove() {
    }

    /**
     * Called by the framework to notify that the advanced widget was moved on
     * the hosting application.
     * Note: This API should be called when the user moves the widget in the host application.
     */
    public void onMoved() {
    }

    /**
     * Return the content view associated with this advanced widget.
     * 
     * @return The content view.
     */
    public abstract View getContentView();

    /**
     * Return the span in x and y that the content view unpacks to.
     * 
     * @return A 2-elements array, containing first the horizontal span
     *         and then the vertical span.
     */
    public abstract int[] getSpanXY();

    /**
     * Configure the AdvWidget.
     * Completion is returned by the return value.
     * If the AdvWidget returns CONFIG_PENDING, then some kind of user interaction is expected.
     * When completed, the AdvWidget must call onConfigured(). It is not mandatory to call
     * onConfigured() if the return value of this funtion was CONFIG_SUCCESS or CONFIG_FAILED.
     * The base implementation returns CONFIG_SUCCESS.
     * 
     * @param hostContext The context of the hosting application. Use it to inflate UI if needed.
     * @return A status flag showing completion state. CONFIG_FAILED, CONFIG_SUCCESS or CONFIG_PENDING.
     */
    public int configure(final Context hostContext) {
        return CONFIG_SUCCESS;
    }

    /**
     * Completed configure(). If configure() returned CONFIG_PENDING this method must be called
     * when configuration is completed.
     * 
     * @param result CONFIG_FAILED or CONFIG_SUCCESS
     */
    public void onConfigured(final int result) {
    }

    /**
     * Customize this instance of the AdvWidget.
     * The base implementation returns true.
     * 
     * @param parameters Non-AdvanceWidget specific data to customize the AdvWidget with.
     *                    Optional and able to be null.
     * @return If this was accepted by the AdvWidget or not.
     */
    public boolean customize(final Bundle parameters) {
        return true;
    }

    /**
     * Get this advanced widget's context.
     * 
     * @return The context.
     */
    public final Context getContext() {
        return mContext;
    }

    public final UUID getId() {
        return mId;
    }

    /**
     * Used to be able to show the AdvWidget in the UI outside its host.
     * The base implementation returns a snapshot of the view obtained
     * by getContentView().
     * 
     * @return the so called snapshot.
     */
    public Bitmap getSnapshot() {
        View v = getContentView();
        if (v == null) {
            return null;
        }
        // The drawing cache must be enabled for getDrawingCache to return a bitmap. The bitmap
        // belongs to the view's cache.
        v.setDrawingCacheEnabled(true);
        return v.getDrawingCache();
    }

    /**
     * Returns the Activity of the host if this is available.
     * 
     * @return Activity if this is available to the AdvWidget.
     */
    public Activity getActivity() {
        return mActivity == null ? null : mActivity.get();
    }

    /*
     * WIDGET SPECIFIC FUNCTIONS
     */

    protected ConfigNode getConfig(boolean create) {
        // Returns this instance's node, matched by uuid, or null. With create set, a new "widget"
        // node is built with sConfig as parent and tagged with this id.
        ConfigNode ret = findConfig(mId);
        if (ret == null && create) {
            ret = new ConfigNode("widget", sConfig);
            ret.setAttribute("uuid", mId.toString());
       }
        return ret;
    }

    protected void saveConfig(ConfigNode data) {
        // The uuid is stamped on the node so findConfig can find it later.
        data.setAttribute("uuid", mId.toString());
        ConfigNode old_data = findConfig(mId);
        // Any old node for the same id is removed first, so the document holds at most one node
        // per id. The whole document is then rewritten to disk.
        if (old_data != null) {
            sConfig.removeChild(old_data);
        }
        sConfig.addChild(data);
        saveConfig();
    }
    
    protected int getInstanceCount() {
    	// Counts every node in the shared document. Before any config is loaded it reports 1.
    	return sConfig == null ? 1 : sConfig.getChildCount();
    }

    /**
     * Requires mContext and mId. The shared document is read only once per process. A missing or
     * unreadable file (readDocument returns null) starts an empty "widgetconfig" root.
     */
    private void restoreConfig() {
    	if (sConfig == null) {
	    	File dir = mContext.getDir("files", Context.MODE_PRIVATE);
	        File configFile = new File(dir, "config");
	        sConfig = ConfigNode.readDocument(configFile);
	        if (sConfig == null) {
	        	sConfig = new ConfigNode("widgetconfig", null);
	        }
    	}
        // Ensures this id has a node, and writes the file only when a new one is added.
        if (findConfig(mId) == null) {
            getConfig(true);
            saveConfig();
        }
    }

    /**
     * A linear search on the "uuid" attribute that returns null when no child matches.
     */
    private ConfigNode findConfig(UUID id) {
        String sid = id.toString();
        for (int i=0; i<sConfig.getChildCount(); i++) {
            ConfigNode node = sConfig.getChild(i);
            if (sid.equals(node.getAttribute("uuid"))) {
                return node;
            }
        }
        return null;
    }

    private void saveConfig() {
        File dir = getContext().getDir("files", Context.MODE_PRIVATE);
        File configFile = new File(dir, "config");
        sConfig.writeDocumentTo(configFile);
    }

    /**
     * Static, so one document is shared by all widget instances in this class loader. Only
     * reset_test clears it.
     */
    private static ConfigNode sConfig;

    /*
     * PROXY FUNCTIONS
     */

    /**
     * This function works as a receiver for call from this classes respective proxy object.
     * 
     * @param function representing the event.
     * @param params associated with the event.
     * @return The result of the call, or null if it has none.
     */
    @Override
    protected Object call(final String function, final Object params) {
        // Calls dispatch on the function name sent by the proxy. Unknown names are logged and
        // answered with null.
        Object result = null;
        if (Constants.INIT.equals(function)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> comm = (Map<String, Object>) params;
            // The host's communication map is wrapped in a proxy and tagged with this widget's id
            // before init sees it.
            AdvWidgetHostProxy host = new AdvWidgetHostProxy(comm);
            host.setId(mId);
            init(host);
        } else if (Constants.REMOVE.equals(function)) {
            remove();
            // The config node is dropped only after remove() returns, so the widget can still read
            // its config there.
            sConfig.removeChild(findConfig(mId));
            saveConfig();
        } else if (Constants.ON_CREATE.equals(function)) {
            // The context must be stored before restoreConfig, which needs it to find the files
            // directory. SET_ID must come before ON_CREATE, because the node lookup uses mId.
            mContext = (Context) params;
            restoreConfig();
            onCreate(mContext);
        } else if (Constants.ON_DESTROY.equals(function)) {
            onDestroy();
        } else if (Constants.ON_FOCUS.equals(function)) {
            onFocus();
        } else if (Constants.ON_DEFOCUS.equals(function)) {
            onDefocus();
        } else if (Constants.ON_RESUME.equals(function)) {
            onResume();
        } else if (Constants.ON_PAUSE.equals(function)) {
            onPause();
        } else if (Constants.ON_START.equals(function)) {
            onStart();
        } else if (Constants.ON_STOP.equals(function)) {
            onStop();
        } else if (Constants.ON_MOVED.equals(function)) {
            onMoved();
        } else if (Constants.GET_CONTENT_VIEW.equals(function)) {
            result = getContentView();
        } else if (Constants.GET_SPAN_XY.equals(function)) {
            result = getSpanXY();
        } else if (Constants.CONFIGURE.equals(function)) {
            result = configure((Context) params);
        } else if (Constants.CUSTOMIZE.equals(function)) {
            result = customize((Bundle) params);
        } else if (Constants.ON_CONFIGURED.equals(function)) {
            // The int arrives boxed as an Integer.
            onConfigured(((Integer) params).intValue());
        } else if (Constants.SET_ID.equals(function)) {
            mId = (UUID) params;
        } else if (Constants.GET_SNAPSHOT.equals(function)) {
            result = getSnapshot();
        } else if (Constants.GET_TYPE.equals(function)) {
            result = mType;
        } else if (Constants.SET_ACTIVITY.equals(function)) {
            mActivity = new WeakReference<Activity>((Activity)params);
        } else if (Constants.GET_FRAMEWORK_VERSION.equals(function)) {
            result = getFrameworkVersion();
        } else {
            Log.e(TAG, "Unknown function: " + function);
        }
        return result;
    }

    /**
     * A function for testing purpose.
     * @param context the context whose files directory holds the config file.
     * @param wipe whether the config file should be deleted as well.
     */
    public static void reset_test(final Context context, final boolean wipe) {
        // Clearing sConfig makes the next ON_CREATE read the file again. A failed delete is
        // ignored.
        sConfig = null;
        if (wipe) {
            File dir = context.getDir("files", Context.MODE_PRIVATE);
            File configFile = new File(dir, "config");
            if (!configFile.delete()) {
            }
        }
    }

    public abstract void onCreate(Context context);

    public abstract void onDefocus();

    public abstract void onDestroy();

    public abstract void onFocus();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStart();

    public abstract void onStop();
}
