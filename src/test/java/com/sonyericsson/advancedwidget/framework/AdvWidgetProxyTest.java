/*
 * Drives a recording widget through the proxy's lifecycle calls. It checks the order in which the
 * widget receives them and what becomes of its saved config. Each test starts after
 * AdvWidget.reset_test with true. The config test resets again with false between two proxies that
 * share an id, so the second widget must find the config saved by the first.
 */
package com.sonyericsson.advancedwidget.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A widget driven through its proxy, as a host drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdvWidgetProxyTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        AdvWidget.reset_test(mContext, true);
    }

    @Test
    public void theConfigOfAWidgetIsReadBackFromItsFile() {
        UUID id = UUID.randomUUID();
        Widget widget = new Widget();
        start(widget, id);
        // getConfig(false) returns the config that the test edits and saves. The removal test
        // reads it again after removal and expects null.
        ConfigNode config = widget.getConfig(false);
        config.setAttribute("city", "Lund");
        widget.saveConfig(config);

        // Reset with false between the two starts. The second widget then sees the attribute only
        // if the saved config was kept.
        AdvWidget.reset_test(mContext, false);
        Widget again = new Widget();
        start(again, id);

        // The new widget under the same id must read the attribute the first one saved.
        assertEquals("Lund", again.getConfig(false).getAttribute("city"));
    }

    @Test
    public void removingAFocusedWidgetWindsItDownFirstAndForgetsItsConfig() {
        Widget widget = new Widget();
        AdvWidgetProxy proxy = start(widget, UUID.randomUUID());
        proxy.onStart();
        proxy.onResume();
        proxy.onFocus();

        // Removing while focused. The recorded list expects defocus, pause, stop and destroy, in
        // that order, before remove.
        proxy.remove();

        assertEquals(Arrays.asList("create", "start", "resume", "focus", "defocus", "pause",
                "stop", "destroy", "remove"), widget.mCalls);
        // No config remains for the widget once it is removed.
        assertNull(widget.getConfig(false));
    }

    /**
     * Wraps the widget in a proxy and sets its id before onCreate, so the widget is created under
     * that id.
     */
    private AdvWidgetProxy start(Widget widget, UUID id) {
        AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy_test(widget);
        proxy.setId(id);
        proxy.onCreate(mContext);
        return proxy;
    }

    /**
     * Records each lifecycle call by name, has no content view and spans one cell by one.
     */
    static class Widget extends AdvWidget {

        /**
         * The calls in the order received, compared whole by the removal test.
         */
        final List<String> mCalls = new ArrayList<String>();

        @Override
        public View getContentView() {
            return null;
        }

        @Override
        public int[] getSpanXY() {
            return new int[] {1, 1};
        }

        @Override
        public void remove() {
            mCalls.add("remove");
        }

        @Override
        public void onCreate(Context context) {
            mCalls.add("create");
        }

        @Override
        public void onDefocus() {
            mCalls.add("defocus");
        }

        @Override
        public void onDestroy() {
            mCalls.add("destroy");
        }

        @Override
        public void onFocus() {
            mCalls.add("focus");
        }

        @Override
        public void onPause() {
            mCalls.add("pause");
        }

        @Override
        public void onResume() {
            mCalls.add("resume");
        }

        @Override
        public void onStart() {
            mCalls.add("start");
        }

        @Override
        public void onStop() {
            mCalls.add("stop");
        }
    }
}
