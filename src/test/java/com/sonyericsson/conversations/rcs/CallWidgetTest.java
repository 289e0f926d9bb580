/*
 * Exercises the RCS call widget from both ends. On the call side, RcsCallWidgetService is told of
 * call changes as an in-call service, binds to the dialer's widget manager and makes a menu item
 * visible there. On the widget side, a selection broadcast leads, through
 * SendMessageFromCallUiActivity, to a new SMS to the caller. A Dialer stub implements the dialer's
 * Binder interface and records visibility changes, and Robolectric's bind-service shadows decide
 * whether binding succeeds. Calls are built by reflection and given an active state and a tel:
 * handle.
 */
package com.sonyericsson.conversations.rcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.Phone;
import android.widget.RemoteViews;

import com.garvivan.services.rcs.RcsLogProvider;
import com.garvivan.services.rcs.RcsServiceControl;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.velnenor.callwidgetframework.ICallWidgetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The call screen's message widget: the dialer, another program, hosts it and is reached through
 * its ICallWidgetManager Binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc240")
public class CallWidgetTest {

    /**
     * Component the service binds to; each test either registers the Dialer stub under it or
     * declares it unbindable.
     */
    private static final ComponentName DIALER = new ComponentName("com.velnenor.android.dialer",
            "com.android.incallui.callwidget.SomcCallWidgetManagerService");

    /** The dialer's side of the widget; it keeps the menu items made visible. */
    static final class Dialer extends ICallWidgetManager.Stub {
        /**
         * One "name=visible" entry per setMenuItemVisible call, in call order; every other widget
         * call is ignored.
         */
        final List<String> mVisible = new ArrayList<>();
        @Override public void setMenuItemVisible(String name, boolean visible) {
            mVisible.add(name + "=" + visible);
        }
        @Override public void setMenuItemStatus(String name, int status) { }
        @Override public void setMenuItemText(String name, String text) { }
        @Override public void setMenuItemIcon(String name, int iconId) { }
        @Override public void setMenuItemIconForStatus(String name, int status, int iconId) { }
        @Override public void setWidgetView(String name, RemoteViews views, int layoutId) { }
        @Override public void clearWidgetView(String name, int layoutId) { }
        @Override public boolean isWidgetFocused(String name, int layoutId) { return false; }
        @Override public void setMenuItemBackgroundColor(String name, int color) { }
        @Override public void setMenuItemTextColor(String name, int color) { }
        /**
         * Returning the stub itself lets it be handed over directly as the bound service's
         * IBinder.
         */
        @Override public IBinder asBinder() { return this; }
    }

    /**
     * Sets the RCS system property, registers the RCS log provider and stores a provisioned
     * contact id, all before AppStart.prepare() runs. Only the widget-service tests use it; the
     * selection test prepares the app without these steps.
     */
    private static ConversationsApp startWithRcs() {
        ShadowSystemProperties.override("ro.somc.rcs_tapi", "true");
        Robolectric.setupContentProvider(RcsLogProvider.class, RcsLogProvider.AUTHORITY);
        ConversationsApp app = (ConversationsApp) RuntimeEnvironment.getApplication();
        RcsServiceControl.getProvisioning(app).edit()
                .putString("my_contact_id", "+46700000000").commit();
        return AppStart.prepare();
    }

    private static Call activeCall(String number) {
        // Call has no public constructor, so it is built by reflection with a null Phone and
        // InCallAdapter, call id "1" and the dialer's package. The shadow then sets STATE_ACTIVE
        // both on the call and in its Details, whose handle carries the number as a tel: URI.
        Call call = ReflectionHelpers.callConstructor(Call.class, from(Phone.class, null),
                from(String.class, "1"), from(InCallAdapter.class, null),
                from(String.class, DIALER.getPackageName()), from(int.class, 35));
        shadowOf(call).setState(Call.STATE_ACTIVE);
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", number, null)).setState(Call.STATE_ACTIVE).build());
        return call;
    }

    @Test
    public void activeCallShowsTheMessageItemInTheDialer() {
        ConversationsApp app = startWithRcs();
        Dialer dialer = new Dialer();
        // From here on, bindService to DIALER connects to this stub.
        shadowOf(app).setComponentNameAndServiceForBindService(DIALER, dialer);
        RcsCallWidgetService service = Robolectric.setupService(RcsCallWidgetService.class);
        Call call = activeCall("+46701234567");

        service.onCallAdded(call);
        // Runs the work onCallAdded posted to the main looper, such as delivering the service
        // connection, before the call is removed.
        shadowOf(Looper.getMainLooper()).idle();
        service.onCallRemoved(call);

        // Exactly one visibility change reached the dialer: the item named after
        // RcsCallWidgetReceiver made visible. Removing the call left exactly one connection
        // unbound.
        assertEquals(Collections.singletonList(RcsCallWidgetReceiver.class.getName() + "=true"),
                dialer.mVisible);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutTheDialerThereIsNothingToUnbind() {
        ConversationsApp app = startWithRcs();
        // Binding to DIALER now fails, so onCallRemoved has no connection to release.
        shadowOf(app).declareComponentUnbindable(DIALER);
        RcsCallWidgetService service = Robolectric.setupService(RcsCallWidgetService.class);
        Call call = activeCall("+46701234567");

        service.onCallAdded(call);
        shadowOf(Looper.getMainLooper()).idle();
        service.onCallRemoved(call);

        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void selectedItemOpensANewMessageToTheCaller() {
        ConversationsApp app = AppStart.prepare();

        // The broadcast is limited to the app's own package and carries the caller's number as
        // EXTRA_PHONE_NUMBER. Idling delivers it, and the activity intent the receiver starts is
        // then run as SendMessageFromCallUiActivity.
        app.sendBroadcast(new Intent("com.velnenor.callwidgetframework.WIDGET_ACTION_SELECTED")
                .setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "+46701234567"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent fromWidget = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(SendMessageFromCallUiActivity.class,
                fromWidget).create().get();

        // create() alone is enough here: the activity forwards to ConversationListActivity with
        // ACTION_SENDTO and an smsto: URI of the same number.
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("smsto:+46701234567", compose.getDataString());
    }
}
