/*
 * Each test opens the settings screen through SettingsActivityTest, clicks the text template
 * preference and builds TextTemplateActivity from the resulting intent. Templates are added
 * through the options menu, and text goes into the dialog tagged "text-template-dialog". After
 * each add, edit or delete, the tests compare the list view with what TextTemplateFactory loads
 * from storage.
 */
package com.sonyericsson.conversations.ui.setting.template;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sonyericsson.conversations.AppStart;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.SettingsActivityTest;
import com.velnenor.template.sms.TextTemplate;
import com.velnenor.template.sms.TextTemplateFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Text templates as the settings screen opens them: added, edited and deleted by the user, and
 * kept in the template store.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTemplateActivityTest {

    /**
     * Built anew in setUp before each test, so no test sees another test's activity.
     */
    private Activity mActivity;

    @Before
    public void setUp() {
        Intent intent = SettingsActivityTest.click(SettingsActivityTest.openSettings(),
                "pref_key_text_template");
        // Checks that the preference leads to the template screen before building that activity
        // from the intent.
        assertEquals(TextTemplateActivity.class.getName(), intent.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(TextTemplateActivity.class, intent).setup().get();
        AppStart.settle(mActivity);
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(R.id.semc_text_template_list);
    }

    private List<TextTemplate> stored() {
        // Reads the templates through a new factory instance, so storage is checked separately
        // from the list view's adapter.
        return TextTemplateFactory.newInstance(mActivity).loadAllTexTemplate();
    }

    /**
     * Types the text into the open add or edit dialog and presses Done.
     */
    private void enter(String text) {
        // Add and edit are both expected to show their dialog under the same tag; a different tag
        // would make this lookup return null.
        DialogFragment dialog = (DialogFragment) mActivity.getFragmentManager()
                .findFragmentByTag("text-template-dialog");
        EditText edit = (EditText) dialog.getDialog()
                .findViewById(R.id.semc_text_template_input_edit_string);
        edit.setText(text);
        dialog.getDialog().findViewById(R.id.text_template_done_button).performClick();
        // Settling lets the save reach both the list and the store before a test asserts on
        // either.
        AppStart.settle(mActivity);
    }

    private void add(String text) {
        // The shadow calls the activity's options-item handling for the new-template id, which
        // should open the dialog that enter then fills.
        shadowOf(mActivity).clickMenuItem(R.id.menu_new_text_template);
        AppStart.settle(mActivity);
        enter(text);
    }

    @Test
    public void addedTemplateIsListedAndStored() {
        add("On my way");

        assertEquals(1, list().getCount());
        assertEquals("On my way", ((TextTemplate) list().getItemAtPosition(0)).getText());
        assertEquals("On my way", stored().get(0).getText());
    }

    @Test
    public void editedTemplateReplacesItsText() {
        add("On my way");

        // Tapping the row opens the edit dialog for that template, which enter then fills.
        list().performItemClick(list().getChildAt(0), 0, list().getItemIdAtPosition(0));
        AppStart.settle(mActivity);
        enter("Running late");

        // A store size of one shows that the edit replaced the template rather than adding a
        // second.
        assertEquals(1, stored().size());
        assertEquals("Running late", stored().get(0).getText());
    }

    @Test
    public void deletedTemplateLeavesListAndStore() {
        add("On my way");
        add("Call you later");

        // The long-click listener is called directly on row 0, the first template added; the check
        // below expects the second template to remain.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0,
                list().getItemIdAtPosition(0));
        AppStart.settle(mActivity);
        // The delete item is clicked as a view found in the window's decor view.
        mActivity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        AppStart.settle(mActivity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(mActivity);

        assertEquals(1, list().getCount());
        assertEquals(1, stored().size());
        assertEquals("Call you later", stored().get(0).getText());
    }
}
