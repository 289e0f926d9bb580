package com.sonyericsson.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.mms.MmsConfig;
import com.android.phone.SmsServiceStandIn;
import com.android.providers.HostProviders;
import com.sonyericsson.conversations.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as a phone would: the host's providers, the application from
 * the manifest, the permissions and the default-SMS role granted when the app asks for them, and
 * the manifest's launcher activity with its MAIN intent (or the intent given in -Dstart.intent,
 * "ACTION [DATA-URI]"). Run alone, it first puts the messages of -Dstart.sms ("address=body;...")
 * into the inbox, then prints the texts on the screen and writes target/start.png, e.g.
 * mvn -o test -Dtest=AppStart -Dstart.sms="+46701234567=Hello"
 *     -Dstart.intent="android.intent.action.VIEW content://mms-sms/conversations/1"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static ConversationsApp sPrepared;

    /**
     * Launches the launcher activity with the given intent, or with its MAIN intent if null, and
     * waits until its screen has settled.
     */
    public static Activity launch(Intent intent) {
        ConversationsApp app = prepare();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        if (intent != null) {
            launch = intent;
        }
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
        grantDefaultSmsRoleIfAsked(activity);
        return activity;
    }

    /**
     * Registers the host's providers and grants the permissions the app asks for, once per
     * application; a test puts its messages and contacts into the providers after this.
     */
    public static ConversationsApp prepare() {
        ConversationsApp app = (ConversationsApp) RuntimeEnvironment.getApplication();
        if (sPrepared != app) {
            sPrepared = app;
            // A new application stands for a new process: the settings singleton of an earlier
            // one, which keeps that application's preferences, is dropped.
            ReflectionHelpers.setStaticField(SettingsManager.class, "sInstance", null);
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
        if (request == null || !RoleManager.ACTION_REQUEST_ROLE.equals(request.intent.getAction())) {
            return;
        }
        shadow.getNextStartedActivityForResult();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        settle(activity);
    }

    /**
     * Runs the main looper and lets background loads finish until the screen's texts stay the
     * same for a while.
     */
    public static void settle(Activity activity) {
        List<String> last = null;
        int unchanged = 0;
        for (int i = 0; i < 400 && unchanged < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            List<String> texts = screenTexts(activity);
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
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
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
        long date = System.currentTimeMillis() - 60_000L;
        for (String message : value.split(";")) {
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
        Activity activity = launch(parseIntent(System.getProperty("start.intent")));
        for (String text : screenTexts(activity)) {
            System.out.println(text);
        }
        File png = new File("target/start.png");
        writeScreenshot(activity, png);
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
