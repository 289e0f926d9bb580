/*
 * Function names shared by widgets, hosts and their proxies. A proxy sends one of these strings,
 * and the receiving call method compares it with equals to choose the action, so both sides must
 * use the same value.
 */
package com.sonyericsson.advancedwidget.framework;

public class Constants {
    // AdvWidget functions
    public static final String INIT = "init";
    public static final String REMOVE = "remove";
    /**
     * On receiving this, AdvWidget stores the context, loads or creates its saved config, and then
     * calls onCreate.
     */
    public static final String ON_CREATE = "onCreate";
    public static final String ON_DEFOCUS = "onDefocus";
    public static final String ON_FOCUS = "onFocus";
    public static final String ON_RESUME = "onResume";
    public static final String ON_PAUSE = "onPause";
    public static final String ON_START = "onStart";
    public static final String ON_STOP = "onStop";
    public static final String ON_DESTROY = "onDestroy";
    public static final String ON_MOVED = "onMoved";
    public static final String GET_CONTENT_VIEW = "getContentView";
    public static final String GET_SPAN_XY = "getSpanXY";
    public static final String CONFIGURE = "configure";
    public static final String CUSTOMIZE = "customize";
    public static final String ON_CONFIGURED = "onConfigured";
    /**
     * Used in both directions; each receiving side stores the UUID it is given.
     */
    public static final String SET_ID = "setId";
    public static final String GET_SNAPSHOT = "getSnapshot";
    public static final String GET_TYPE = "getType";
    public static final String SET_ACTIVITY = "setActivity";
    public static final String GET_FRAMEWORK_VERSION = "getFrameworkVersion";

    // AdvWidgetHost functions
    public static final String ADD_FULL_SCREEN_EFFECT = "addFullScreenEffect";
    public static final String REMOVE_FULL_SCREEN_EFFECT = "removeFullScreenEffect";

    // Framework version
    static final int VERSION = 288;
}
