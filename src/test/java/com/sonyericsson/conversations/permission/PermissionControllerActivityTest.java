/*
 * Robolectric tests of the permission screens, driven as a user would. Starting the conversation
 * list without permissions must start PermissionControllerActivity, which asks for the mandatory
 * set. Granting that set must finish the controller and reopen the list. A single or several
 * denied permissions requested through PermissionUtils must start OptionalPermissionActivity, and
 * granting them must report one answer to the caller's callback. Each test builds an activity from
 * the intent the previous one started, then answers its request through grantRequested.
 */
package com.sonyericsson.conversations.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.providers.HostProviders;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.ui.ConversationListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The permission screens: the mandatory ones asked for at the start, an optional one when a
 * feature needs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionControllerActivityTest {

    /**
     * The test application; its shadow grants and denies permissions for every activity in a test.
     */
    private ConversationsApp mApp;

    @Before
    public void setUp() {
        mApp = (ConversationsApp) RuntimeEnvironment.getApplication();
        // Runs before each test, ahead of any activity being built.
        HostProviders.install(mApp);
    }

    /**
     * The user grants what the activity asked for; the activity gets the answer.
     */
    private void grantRequested(Activity activity, int expectedRequestCode) {
        // The most recent request the activity made; if it made none this is null and the next
        // line fails the test.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(expectedRequestCode, request.requestCode);
        // Granted in the shadow first, so any permission check the activity makes while handling
        // the result agrees with the results array.
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        // One entry per requested permission, all GRANTED; two requested permissions give
        // {GRANTED, GRANTED}.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Delivered straight to the activity with the same request code and permission array it
        // asked with.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results);
    }

    @Test
    public void startWithoutPermissionsAsksForThemAndThenOpensTheList() {
        // No permission has been granted yet, so the list is expected to send the user to the
        // controller instead of staying.
        Activity list = Robolectric.buildActivity(ConversationListActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PermissionControllerActivity.class.getName(),
                intent.getComponent().getClassName());

        // Built from the list's own intent, so the controller sees exactly what the list sent.
        Activity controller = Robolectric.buildActivity(PermissionControllerActivity.class, intent)
                .setup().get();
        assertTrue(Arrays.asList(shadowOf(controller).getLastRequestedPermission()
                .requestedPermissions).contains(Manifest.permission.READ_SMS));
        // Fails if the controller asked with any request code other than the mandatory one.
        grantRequested(controller, PermissionUtils.REQUEST_MANDATORY_PERMISSIONS);

        // With the permissions granted, the controller finishes itself and relaunches the list.
        assertTrue(controller.isFinishing());
        Intent next = shadowOf(controller).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), next.getComponent().getClassName());
        ConversationListActivity opened = Robolectric.buildActivity(
                ConversationListActivity.class, next).setup().get();
        // A non-null UI controller shows that the relaunched list set itself up rather than
        // redirecting again.
        assertNotNull(opened.mUiController);
    }

    @Test
    public void optionalPermissionIsAskedForAndTheAnswerReported() {
        Activity list = AppStart.launch(null);
        // Denied after launch, so the handler cannot answer at once and must start the optional
        // permission screen.
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        // A one-element array, because the anonymous callback may capture only effectively final
        // locals; it stays false unless the callback reports true.
        final boolean[] answer = new boolean[1];
        PermissionUtils.handleOptionalPermissionRequest(list, Manifest.permission.CAMERA,
                new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onPermissionResponse(boolean result) {
                        answer[0] = result;
                    }
                });
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(OptionalPermissionActivity.class.getName(),
                intent.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(OptionalPermissionActivity.class, intent)
                .setup().get();
        grantRequested(activity, PermissionUtils.REQUEST_INTERACTIVE_PERMISSION);

        // The callback has already run by the time the grant helper returns.
        assertTrue(answer[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalPermissionsAreAnsweredOnceWithTheUsersAnswer() {
        Activity list = AppStart.launch(null);
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        // Every callback call is recorded, so the test checks how many answers arrive as well as
        // their value.
        final List<Boolean> answers = new ArrayList<>();
        PermissionUtils.handleMultiplePermissionsRequest(list, new ArrayList<>(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)),
                new PermissionUtils.PermissionsCallback() {
                    @Override
                    public void onMultiplePermissionsResponse(boolean result) {
                        answers.add(result);
                    }
                });
        Activity activity = Robolectric.buildActivity(OptionalPermissionActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        grantRequested(activity, PermissionUtils.REQUEST_INTERACTIVE_PERMISSION);

        // Exactly one call, with true; one call per permission, giving [true, true], would fail
        // this check.
        assertEquals(Arrays.asList(true), answers);
    }
}
