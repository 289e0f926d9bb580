package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import java.util.Map;
import java.util.UUID;

/**
 * Proxy for calls on an {@link AdvWidget}, possibly loaded from another package.
 *
 */
public final class AdvWidgetProxy extends Proxy {

    private static final String TAG = "AdvWidgetProxy";
    private static final boolean LOG_PAUSE_RESUME = false;

    /**
     * These flags mirror what the widget has been told, so each callback reaches it once per
     * transition. States nest: focused implies resumed, resumed implies started, and started
     * implies created.
     */
    private boolean mCreated;
    private boolean mFocused;
    private boolean mResumed;
    private boolean mStarted;

    /**
     * Called internally by the framework to determine what version of the
     * framework is implemented by the widget.
     * 
     * @return The framework version.
     */
    public final int getFrameworkVersion() {
        return ((Integer) call(Constants.GET_FRAMEWORK_VERSION, null)).intValue();
    }

    public void setId(final UUID id) {
        call(Constants.SET_ID, id);
    }

    /**
     * See {@link AdvWidget#init(AdvWidgetHostProxy)}.
     */
    public void init(final AdvWidgetHost host) {
        call(Constants.INIT, host);
    }

    /**
     * See {@link AdvWidget#remove()}.
     */
    public void remove() {
        // Destroys first if still created, which in turn stops, pauses and defocuses as needed.
        if (mCreated) {
            onDestroy();
        }
        call(Constants.REMOVE, null);
    }

    /**
     * See {@link AdvWidget#onCreate(Context)}.
     */
    public void onCreate(final Context context) {
        if (!mCreated) {
            mCreated = true;
            call(Constants.ON_CREATE, context);
        }
    }

    /**
     * See {@link AdvWidget#onDefocus()}.
     */
    public void onDefocus() {
        // Focus changes are delivered only while resumed; outside that they are dropped, not
        // queued.
        if (mFocused && mResumed) {
            mFocused = false;
            call(Constants.ON_DEFOCUS, null);
        }
    }

    /**
     * See {@link AdvWidget#onFocus()}.
     */
    public void onFocus() {
        if (!mFocused && mResumed) {
            mFocused = true;
            call(Constants.ON_FOCUS, null);
        }
    }

    /**
     * See {@link AdvWidget#onResume()}.
     */
    public void onResume() {
        if (!mResumed) {
            mResumed = true;
            call(Constants.ON_RESUME, null);
        }
    }

    /**
     * See {@link AdvWidget#onPause()}.
     */
    public void onPause() {
        if (mResumed) {
            // Defocuses before pausing, so the widget is never paused while focused.
            if (mFocused) {
                onDefocus();
            }
            mResumed = false;
            call(Constants.ON_PAUSE, null);
        }
    }

    /**
     * See {@link AdvWidget#onStart()}.
     */
    public void onStart() {
        if (!mStarted) {
            mStarted = true;
            call(Constants.ON_START, null);
        }
    }

    /**
     * See {@link AdvWidget#onStop()}.
     */
    public void onStop() {
        if (mStarted) {
            // Pauses before stopping.
            if (mResumed) {
                onPause();
            }
            mStarted = false;
            call(Constants.ON_STOP, null);
        }
    }

    /**
     * See {@link AdvWidget#onDestroy()}.
     */
    public void onDestroy() {
        if (mCreated) {
            // Stops before destroying.
            if (mStarted) {
                onStop();
            }
            mCreated = false;
            call(Constants.ON_DESTROY, null);
        }
    }

    /**
     * See {@link AdvWidget#onMoved()}.
     */
    public void onMoved() {
        call(Constants.ON_MOVED, null);
    }

    /**
     * See {@link AdvWidget#onConfigured(int)}.
     */
    public void onConfigured(final int result) {
        call(Constants.ON_CONFIGURED, result);
    }
      

    /**
     * see {@link AdvWidget#configure(Context)}.
     */
    public int configure(final Context hostContext) {
        // The widget must answer CONFIGURE with an Integer.
        Integer ret = (Integer) call(Constants.CONFIGURE, hostContext);
        return ret.intValue();
    }

    /**
     * see {@link AdvWidget#customize(Bundle)}.
     */
    public boolean customize(final Bundle parameters) {
    	Boolean ret = (Boolean) call(Constants.CUSTOMIZE, parameters);
        // A null answer counts as not accepted.
        return ret != null ? ret.booleanValue() : false;
    }

    /*
     * Additional functions
     */

    /**
     * See {@link AdvWidget#getContentView()}.
     */
    public View getContentView() {
        return (View) call(Constants.GET_CONTENT_VIEW, null);
    }

    /**
     * See {@link AdvWidget#getSpanXY()}.
     */
    public int[] getSpanXY() {
        return (int[]) call(Constants.GET_SPAN_XY, null);
    }

    /**
     * See {@link AdvWidget#getSnapshot()}.
     */
    public Bitmap getSnapshot() {
        return (Bitmap) call(Constants.GET_SNAPSHOT, null);
    }

    /**
     * Get the type of this advanced widget.
     * 
     * @return Type of this advanced widget, acquired from the advanced widget itself.
     */
    public int getType() {
        return (Integer) call(Constants.GET_TYPE, null);
    }

    /**
     * Set the activity for this advanced widget.
     * 
     * @param activity the activity to set.
     */
    public void setActivity(final Activity activity) {
        call(Constants.SET_ACTIVITY, activity);
    }

    private AdvWidgetProxy(final Map<String, Object> comm) {
        super(comm);
    }

    /**
     * Get a proxy for the AdvancedWidget in the given package.
     * 
     * @param context The context to use for loading the remote AdvancedWidget.
     * @param packageName Package name of the APK containing the AdvancedWidget.
     * @return The proxy for the AdvancedWidget, or null if it could not be loaded.
     */
    @SuppressWarnings("unchecked")
    public static AdvWidgetProxy createAdvWidgetProxy(final Context context, final String packageName) {
        try {
            // CONTEXT_INCLUDE_CODE gives a context whose class loader can load classes from that
            // package.
            Context appContext = context.createPackageContext(
                    packageName,
                    Context.CONTEXT_INCLUDE_CODE);
            ClassLoader cl = appContext.getClassLoader();
            // The package must provide a class named "SemcWidget" in its root package, created
            // through its no-argument constructor.
            Class<?> aclass = cl.loadClass(packageName + ".SemcWidget");
            // The widget class comes from another class loader, so it is only accessed as a Map.
            Map<String, Object> comm = (Map<String, Object>) aclass.newInstance();
            return new AdvWidgetProxy(comm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A function for testing, allowing us to create and talk with AdvWidgets in the current process.
     * @param proxyClass the communication object of the widget.
     */
    public static AdvWidgetProxy createAdvWidgetProxy_test(final Map<String, Object> proxyClass) {
        // Wraps a map from the same process, skipping package and class loading.
        return new AdvWidgetProxy(proxyClass);
    }
}
