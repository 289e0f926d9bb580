package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.view.View;

import java.util.UUID;

/**
 * The host side of the AdvWidget callback mechanism.
 *
 */
public abstract class AdvWidgetHost extends Stub {

    private static final String TAG = "AdvWidgetHost";
    /**
     * Set only through a SET_ID call; null until then.
     */
    private UUID mId;

    /**
     * Called internally by the framework to determine what version of the
     * framework is implemented by the host.
     * 
     * @return The framework version.
     */
    public final int getFrameworkVersion() {
        return Constants.VERSION;
    }
    
    /**
     * Call this to add a GL-view to the fullscreen effect screen.
     * 
     * @param view the view to add.
     */
    public abstract void addFullScreenEffect(View view);

    /**
     * Call this to remove a GL-view from the fullscreen effect screen.
     * 
     * @param view the view to remove.
     */
    public abstract void removeFullScreenEffect(View view);

    /**
     * Completed configure(). Must be called when configuration is completed and the return value
     * from configure() was CONFIG_PENDING.
     * Should be called from the UI thread.
     * Note: Steps required for an AdvWidget implementation that responds "with pending configuration" are the following:
     * The AdvWidget should respond with a pending configuration (CONFIG_PENDING).
     * this triggers the host to call onConfigured eventually with CONFIG_SUCCESS or CONFIG_FAILED.
     * 
     * @param result CONFIG_FAILED or CONFIG_SUCCESS
     */
    public abstract void onConfigured(int result);

    public UUID getId() {
        return mId;
    }

    /**
     * Receives calls from AdvWidgetHostProxy, dispatched by Constants name. Only
     * GET_FRAMEWORK_VERSION returns a value; unknown names are logged and answered with null.
     */
    @Override
    protected Object call(final String function, final Object params) {
        Object result = null;
        if (Constants.ADD_FULL_SCREEN_EFFECT.equals(function)) {
            addFullScreenEffect((View) params);
        } else if (Constants.REMOVE_FULL_SCREEN_EFFECT.equals(function)) {
            removeFullScreenEffect((View) params);
        } else if (Constants.ON_CONFIGURED.equals(function)) {
            // The int arrives boxed as an Integer.
            onConfigured(((Integer) params).intValue());
        } else if (Constants.SET_ID.equals(function)) {
            mId = (UUID) params;
        } else if (Constants.GET_FRAMEWORK_VERSION.equals(function)) {
            result = getFrameworkVersion();
        } else {
            Log.e(TAG, "Unknown function: " + function);
        }
        return result;
    }

}
