/*
 * Drives the joyn welcome activity, started with the intent the conversation list uses for first
 * experience, by clicking its next button until the activity closes. After two clicks the button
 * must read the start label. The third click must finish the activity with RESULT_OK and record in
 * the settings manager that the welcome screen was displayed.
 */
package com.sonyericsson.conversations.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The joyn welcome pages as the conversation list starts them on first use.
 */
@RunWith(RobolectricTestRunner.class)
public class JoynWelcomeScreenFragmentActivityTest {

    @Test
    public void pagingThroughToStartMarksTheWelcomeShown() {
        ConversationsApp app = AppStart.prepare();
        Activity activity = Robolectric.buildActivity(JoynWelcomeScreenFragmentActivity.class,
                IntentFactory.getJoynFirstExperienceIntent(app)).setup().get();
        Button next = activity.findViewById(R.id.next);

        next.performClick();
        next.performClick();
        // Two clicks in, the same button carries the start label, so the next click ends the flow.
        assertEquals(app.getString(R.string.conversations_strings_welcome_screen_start_button_text),
                next.getText().toString());
        next.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(ApiHolder.getApis().getSettingsManager().isJoynWelcomeScreenDisplayed());
    }
}
