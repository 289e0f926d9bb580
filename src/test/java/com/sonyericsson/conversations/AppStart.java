package com.sonyericsson.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.mms.MmsConfig;
import com.android.mms.util.SendingProgressTokenManager;
import com.android.phone.SmsServiceStandIn;
import com.android.providers.HostProviders;
import com.bumptech.glide.Glide;
import com.garvivan.services.rcs.contact.ContactUtil;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.settings.Settings;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.controller.MessageStatusController;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.sonyericsson.conversations.util.ContactLookup;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.forklift.Forklift;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric as a phone would: the host's providers, the application from
 * the manifest, the permissions and the default-SMS role granted when the app asks for them, and
 * the manifest's launcher activity with its MAIN intent; then the intent given in
 * -Dstart.intent ("ACTION [DATA-URI]"), if any, to that activity, as another app sends it. Run
 * alone, it first puts the messages of -Dstart.sms ("address=body;...") into the inbox, then
 * prints the texts on the screen and writes target/start.png, e.g.
 * mvn -o test -Dtest=AppStart -Dstart.sms="+46701234567=Hello;+46701234567=Are you there"
 *     -Dstart.intent="android.intent.action.VIEW content://mms-sms/conversations/1"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The application that prepare last ran for. Robolectric makes a new one for each test, so
     * prepare runs again for each.
     */
    private static ConversationsApp sPrepared;

    /**
     * Launches the launcher activity with the given intent, or with its MAIN intent if null, and
     * waits until its screen has settled.
     */
    public static Activity launch(Intent intent) {
        ConversationsApp app = prepare();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher activity is resolved before a given intent replaces launch, so that intent
        // still goes to that activity.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        if (intent != null) {
            launch = intent;
        }
        // Whatever its action, the intent is aimed at the launcher activity; a given intent is
        // changed in place.
        launch.setClassName(app, launcher.activityInfo.name);
        Activity activity;
        try {
            activity = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle(activity);
        // The role request is looked for only once the screen has settled and made it.
        grantDefaultSmsRoleIfAsked(activity);
        return activity;
    }

    /**
     * Registers the host's providers and grants the permissions the app asks for, once per
     * application; a test puts its messages and contacts into the providers after this.
     */
    public static ConversationsApp prepare() {
        ConversationsApp app = (ConversationsApp) RuntimeEnvironment.getApplication();
        // Compared by identity: preparing happens once per application object, not once per JVM.
        if (sPrepared != app) {
            sPrepared = app;
            // The host's SMS service, which hands each SIM its carrier's MMS configuration.
            ShadowServiceManager.addBinderService("isms", ISms.class, new SmsServiceStandIn());
            MmsConfig.init(app);
            HostProviders.install(app);
            grantRequestedPermissions(app);
            // What the permission screen does once the user has granted them.
            if (!app.mAppInitialized) {
                app.init();
            }
        }
        return app;
    }

    /**
     * The app's process as the tests see it: Robolectric gives each test a new application in the
     * same JVM, and the process begins when it creates that application and ends when it
     * terminates it after the test. Registered for every test in robolectric.properties.
     */
    @Implements(Application.class)
    public static class AppProcess extends ShadowApplication {

        /** Called first in the application's onCreate, before the app's own code. */
        @Implementation
        protected void onCreate() {
            newProcess();
        }

        /** Called first in the application's onTerminate, while the app is still whole. */
        @Implementation
        protected void onTerminate() {
            finishBackgroundWork();
        }
    }

    /**
     * Gives the new application the static state of a new process: the singletons and caches
     * that keep an earlier application's context, settings, contacts or messages are dropped or
     * made anew, so that the app makes them again for this one.
     */
    static void newProcess() {
        // These names must match private static fields of those classes; after a rename,
        // setStaticField throws.
        ReflectionHelpers.setStaticField(SettingsManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Settings.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DateFormatter.class, "sFormatter", null);
        ReflectionHelpers.setStaticField(UiConfig.class, "sBrandingPolicy", null);
        ReflectionHelpers.setStaticField(ContactUtil.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Forklift.class, "sInstance", null);
        // Glide keeps its own singleton and caches; tearDown drops them.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        // These singletons live in final fields, so they are refilled in place rather than
        // replaced.
        renew(ContactLookup.getInstance());
        renew(ModelCache.getInstance());
        renew(SubscriptionUtil.getInstance());
        MessageStatusController.clearMessageStatusCache();
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(ImageHandler.class, "sProfilePicture")
                .evictAll();
        ReflectionHelpers.<Map<?, ?>>getStaticField(SendingProgressTokenManager.class, "TOKENS")
                .clear();
    }

    /**
     * Gives a singleton that lives in a final field the fields of a newly constructed one.
     */
    private static void renew(Object singleton) {
        try {
            // The class needs a no-argument constructor, which may be private.
            Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            // Instance fields of every class up to Object are copied, final ones too. Only
            // references are copied, and fresh is dropped afterwards.
            for (Class<?> type = fresh.getClass(); type != Object.class;
                    type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(singleton, field.get(fresh));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the background work of the app is done: every thread that the
     * app's code started waits for work (a looper with nothing due, a pool's idle worker, a
     * server's selector, a timer with no task) and the main looper has nothing due, twice in a
     * row. Work still going after a minute fails the test.
     */
    public static void finishBackgroundWork() {
        finishBackgroundWork(true);
    }

    /**
     * As {@link #finishBackgroundWork()}; a timer with a task scheduled counts as busy only if
     * {@code timers} is true, since a server that the test keeps open (the MMSC's) has one for
     * as long as it runs.
     */
    public static void finishBackgroundWork(boolean timers) {
        ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
        // 60_000_000_000 ns is one minute; nanoTime is not moved by changes of the wall clock.
        long end = System.nanoTime() + 60_000_000_000L;
        List<String> busy = new ArrayList<>();
        // A quiet pass must come twice in a row, since work posted between the checks can make a
        // single pass look idle.
        for (int quiet = 0; quiet < 2; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy.clear();
            for (Map.Entry<Thread, StackTraceElement[]> entry
                    : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                // Only threads whose context class loader is the sandbox's count. That leaves out
                // the JVM's and the test runner's own threads.
                if (thread != Thread.currentThread() && thread.getContextClassLoader() == sandbox
                        && !waitsForWork(thread, entry.getValue(), timers)) {
                    busy.add(thread.getName());
                }
            }
            // Other loopers count too: one with a message due is busy.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    busy.add("looper " + looper.getThread().getName());
                }
            }
            // Any busy thread or looper starts the count of quiet passes again.
            quiet = busy.isEmpty() ? quiet + 1 : 0;
            // Checked after a full pass, so the error names what was still busy then.
            if (System.nanoTime() > end) {
                throw new AssertionError("Still running after a minute: " + busy);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop keeps going until quiet or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean waitsForWork(Thread thread, StackTraceElement[] stack,
            boolean timers) {
        // Only the top of the stack is read here. Object.wait frames are skipped, and the first
        // other frame decides.
        for (StackTraceElement frame : stack) {
            String method = frame.getClassName() + "." + frame.getMethodName();
            if (method.equals("java.lang.Object.wait")) {
                continue;
            }
            // A timer waits in its main loop, and runs its tasks from there too.
            if (method.equals("java.util.TimerThread.mainLoop")) {
                // An idle timer waits with no timeout (WAITING). A scheduled task makes it
                // TIMED_WAITING, and a running task makes it RUNNABLE; both count as busy only
                // when timers is true.
                return !timers || thread.getState() == Thread.State.WAITING;
            }
            // Any other top frame leaves the decision to the whole-stack check below.
            break;
        }
        // A thread waits for work when any frame is a message queue's next, a pool worker's
        // getTask or a selector's select. A pool worker running a task has no getTask frame and
        // counts as busy.
        for (StackTraceElement frame : stack) {
            String method = frame.getClassName() + "." + frame.getMethodName();
            if (method.equals("android.os.MessageQueue.next")
                    || method.equals("java.util.concurrent.ThreadPoolExecutor.getTask")
                    || method.equals("sun.nio.ch.SelectorImpl.select")) {
                return true;
            }
        }
        return false;
    }

    private static void grantRequestedPermissions(ConversationsApp app) {
        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app asks to become the default SMS app; the user says yes.
     */
    private static void grantDefaultSmsRoleIfAsked(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        // Only a pending role request is answered. peek leaves any other started-for-result
        // activity queued.
        if (request == null || !RoleManager.ACTION_REQUEST_ROLE.equals(request.intent.getAction())) {
            return;
        }
        // The request is taken off the queue before it is answered.
        shadow.getNextStartedActivityForResult();
        // Both the default SMS package and the held SMS role are set before RESULT_OK is
        // delivered, as after the user's yes.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        // The result changes the screen, so it is settled again.
        settle(activity);
    }

    /**
     * Runs the main looper and lets background loads finish until the screen's texts stay the
     * same for a while.
     */
    public static void settle(Activity activity) {
        List<String> last = null;
        int unchanged = 0;
        // At most 400 rounds, each with 100 ms of looper time and 10 ms of real sleep for
        // background threads. It stops after 15 rounds in a row with the same texts, and returns
        // quietly if they never settle.
        for (int i = 0; i < 400 && unchanged < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            List<String> texts = screenTexts(activity);
            // The first round compares with null, so at least 16 rounds run.
            unchanged = texts.equals(last) ? unchanged + 1 : 0;
            last = texts;
        }
    }

    /**
     * The texts of the visible text views, in the order of the view tree.
     */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any parent is hidden, so a hidden group's children are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped; the others are kept untrimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the window into a PNG file.
     */
    public static void writeScreenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The window must be laid out: a width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * "ACTION [DATA-URI]", e.g. "android.intent.action.VIEW content://mms-sms/conversations/1".
     */
    static Intent parseIntent(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // The string is split at the first run of whitespace, e.g. "A B C" gives action "A" and
        // data "B C".
        String[] parts = value.trim().split("\\s+", 2);
        Intent intent = new Intent(parts[0]);
        if (parts.length > 1) {
            intent.setData(Uri.parse(parts[1]));
        }
        return intent;
    }

    /**
     * Puts "address=body" messages, separated by ";", into the inbox, each newer than the one
     * before.
     */
    static void receiveMessages(String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        // Dates start a minute back and rise by 1 ms each, so the given order is the order
        // received and all lie in the past.
        long date = System.currentTimeMillis() - 60_000L;
        // A body cannot hold ";", which always separates messages.
        for (String message : value.split(";")) {
            // The split is at the first "=", so a body may hold "="; a message without "=" gets an
            // empty body.
            String[] parts = message.split("=", 2);
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, parts[0].trim());
            values.put(Telephony.Sms.BODY, parts.length > 1 ? parts[1] : "");
            values.put(Telephony.Sms.DATE, date++);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        }
    }

    @Test
    public void start() throws IOException {
        prepare();
        receiveMessages(System.getProperty("start.sms"));
        // The app is opened from the launcher first, where it asks to become the default SMS app
        // and the user says yes; the intent of -Dstart.intent then comes to it, as another app or
        // a notification sends it, and its screen opens over the first one.
        Activity activity = launch(null);
        Intent intent = parseIntent(System.getProperty("start.intent"));
        if (intent != null) {
            // The first screen is paused and stopped, as when another app's intent brings a new
            // screen over it.
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
            ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity);
            activity = launch(intent);
        }
        for (String text : screenTexts(activity)) {
            System.out.println(text);
        }
        // Relative to the working directory, the project root under mvn.
        File png = new File("target/start.png");
        writeScreenshot(activity, png);
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
