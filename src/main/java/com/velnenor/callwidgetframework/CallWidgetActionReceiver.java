/*
 * Base broadcast receiver that sorts call-widget broadcasts by action string and hands only the
 * selected action on to a subclass.
 */
package com.velnenor.callwidgetframework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CallWidgetActionReceiver extends BroadcastReceiver {

    public CallWidgetActionReceiver() {
    }

    /**
     * Actions match case-insensitively. The literal is the receiver of equalsIgnoreCase, so an
     * intent with a null action matches no branch and is ignored.
     */
    public void onReceive(Context context, Intent intent) {
        if ("com.velnenor.callwidgetframework.WIDGET_ACTION_SELECTED".equalsIgnoreCase(intent.getAction()))
            onWidgetSelected(context, intent);
        else if ("com.velnenor.callwidgetframework.WIDGET_ACTION_DESTROYED".equalsIgnoreCase(intent.getAction())) {
            // Destroyed widgets need no handling
        } else if ("com.velnenor.callwidgetframework.WIDGET_ACTION_FOCUSCHANGE".equalsIgnoreCase(intent.getAction())) {
            // The focus state is read but not acted upon
            intent.getBooleanExtra("com.velnenor.callwidgetframework.WIDGET_EXTRA_HASFOCUS", false);
        }
    }

    /**
     * Gets the same context and intent that onReceive got, and only for the selected action.
     */
    protected abstract void onWidgetSelected(Context context, Intent intent);
}
