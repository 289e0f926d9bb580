/*
 * Calls from a widget to its host: each method sends a Constants function name and argument
 * through the inherited call, and AdvWidgetHost.call dispatches them.
 */
package com.sonyericsson.advancedwidget.framework;

import android.view.View;

import java.util.Map;
import java.util.UUID;

public final class AdvWidgetHostProxy extends Proxy {

    public AdvWidgetHostProxy(final Map<String, Object> comm) {
        super(comm);
    }

    public final int getFrameworkVersion() {
        // Unboxes the host's reply; the host returns its framework version for this name.
        return (Integer) call(Constants.GET_FRAMEWORK_VERSION, null);
    }
    
    public void addFullScreenEffect(final View view) {
        call(Constants.ADD_FULL_SCREEN_EFFECT, view);
    }

    public void removeFullScreenEffect(final View view) {
        call(Constants.REMOVE_FULL_SCREEN_EFFECT, view);
    }

    public void onConfigured(final int result) {
        call(Constants.ON_CONFIGURED, result);
    }

    public void setId(final UUID id) {
        call(Constants.SET_ID, id);
    }
}
