/*
 * Shows the stored text templates in a list and lets the user add, edit and delete them. Templates
 * are loaded through loader 0 into a TextTemplateListAdapter. Edits made in
 * TextTemplateDialogFragment come back through onTextTemplateChanged, which changes the adapter's
 * list and saves the whole list on a background task. That task then marks the loader's content as
 * changed so the list is reloaded. Deletion runs inside an action mode driven by MarkModeCallBack:
 * the fragment stays in multi-select state while mMultiSelectionMode is non-null, and
 * switchToViewMode undoes every change made on entry.
 */
package com.sonyericsson.conversations.ui.setting.template;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.CustomMenu;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.MarkModeCallBack;
import com.velnenor.template.sms.TextTemplate;
import com.velnenor.template.sms.TextTemplateFactory;
import com.velnenor.template.sms.TextTemplateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the text templates, lets the user add and edit them and handles the
 * multi selection mode used to delete them.
 */
public class TextTemplateFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<TextTemplate>>,
        TextTemplateDialogFragment.TextTemplateChangedListener {

    /**
     * Sentinel for "no row". switchToMultiSelectMode toggles a row only when the position is
     * greater than this, and pre-checks one only when the position differs from it.
     */
    private static final int LIST_SELECTED_POSITION_NONE = -1;

    /**
     * Bundle key under which mClickedPosition survives recreation of the fragment.
     */
    public static final String INSTANCE_CLICKED_POS = "clicked_pos";

    // List of all text templates.
    private ListView mTemplateList;

    /**
     * Made visible by refreshEmptyText only while the list has zero rows.
     */
    private TextView mTemplateListEmptyText;

    /**
     * Null until onCreateOptionsMenu runs. It starts hidden and is shown by refreshDeleteMenuItem
     * once the list has rows.
     */
    private MenuItem mDeleteMenuItem;

    /**
     * Holds the loaded templates and is the list that add, edit, delete and both save paths work
     * on.
     */
    private TextTemplateListAdapter mTemplatesAdapter;

    /**
     * Exists only between switchToMultiSelectMode and switchToViewMode; the test getters return
     * null outside that span.
     */
    private MarkModeCallBack mMultiSelectionModeCallback;

    /**
     * Non-null exactly while multi-select mode is active, and every branch that must tell the two
     * modes apart tests this field.
     */
    private ActionMode mMultiSelectionMode;

    /**
     * Last save started; a new change or onDestroy cancels it before it is replaced.
     */
    private SaveTextTemplatesAsyncTask mAsyncTask;

    /**
     * Stays true except in onDestroy, which sets it to false before finishing the action mode so
     * that onNotifyActionModeDestroy skips switchToViewMode and the host callback.
     */
    private boolean mClosedByUser = true;

    /**
     * Row opened for editing; onTextTemplateChanged reads it after the dialog returns, which is
     * why it is saved in the instance state.
     */
    private int mClickedPosition;

    /**
     * Optional host listener, set through setCallback and told when delete mode starts and
     * finishes.
     */
    private TextTemplateFragmentCallback mCallback = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation there is no bundle, so mClickedPosition keeps its default of 0.
        if (savedInstanceState != null) {
            mClickedPosition = savedInstanceState.getInt(INSTANCE_CLICKED_POS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.semc_text_template_setting_list, container, false);

        mTemplateList = (ListView) view.findViewById(R.id.semc_text_template_list);
        mTemplateListEmptyText = (TextView) view.findViewById(R.id.semc_text_template_empty_text);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu would never run, and mDeleteMenuItem would stay
        // null.
        setHasOptionsMenu(true);
        // Runs here, not in onCreateView, because init needs getActivity() for the adapter and the
        // action bar.
        init();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(INSTANCE_CLICKED_POS, mClickedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loader 0 already exists after init, so each return to the fragment reloads the templates
        // from storage.
        Loader<Object> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    @Override
    public void onDestroy() {
        // Stops a pending save from running after the fragment is gone.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        if (mMultiSelectionMode != null) {
            mClosedByUser = false;
            mMultiSelectionMode.finish();
            mMultiSelectionMode = null;
        }
        super.onDestroy();
    }

    private void init() {
        mTemplatesAdapter = new TextTemplateListAdapter(getActivity(),
                TextTemplateListAdapter.ADAPTER_MODE_NORMAL);
        // With no choice mode, a tap reaches TextTemplateOnClickListener as an edit request
        // instead of checking the row.
        mTemplateList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mTemplateList.setAdapter(mTemplatesAdapter);

        mTemplateList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no ordinary item click follows it.
                switchToMultiSelectMode(position);
                return true;
            }
        });

        mTemplateList.setOnItemClickListener(new TextTemplateOnClickListener());
        getLoaderManager().initLoader(0, null, this);
        initActionBar();
    }

    private void initActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // Shows the logo, home-as-up and the title; the home button is handled in
            // onOptionsItemSelected.
            final int flag = ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
            actionBar.setDisplayOptions(flag);
        }
    }

    private void refreshEmptyText() {
        if (mTemplateList.getCount() == 0) {
            mTemplateListEmptyText.setVisibility(View.VISIBLE);
        } else {
            mTemplateListEmptyText.setVisibility(View.GONE);
        }
    }

    /**
     * The guard covers loads that finish before the options menu has been created.
     */
    private void refreshDeleteMenuItem() {
        if (mDeleteMenuItem != null) {
            if (mTemplateList.getCount() == 0) {
                mDeleteMenuItem.setVisible(false);
            } else {
                mDeleteMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.semc_text_template_setting_list_options_menu, menu);
        mDeleteMenuItem = menu.findItem(R.id.menu_delete_text_templates);
        // Hidden until a load finishes and refreshDeleteMenuItem sees at least one row.
        mDeleteMenuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onActionBarHomePressed();
                break;
            case R.id.menu_new_text_template:
                onWriteNewClick();
                break;
            case R.id.menu_delete_text_templates:
                // Entering from the menu checks no row, unlike a long press.
                switchToMultiSelectMode(LIST_SELECTED_POSITION_NONE);
                break;
            default:
                // Returning false lets other handlers process menu items this fragment does not
                // own.
                retVal = false;
                break;
        }

        return retVal;
    }

    private void onActionBarHomePressed() {
        // CLEAR_TOP returns to an existing conversation list activity and drops the activities
        // above it.
        Intent homeIntent = new Intent(getActivity(), ConversationListActivity.class);
        homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.putExtra("com.sonyericsson.action.back",
                "com.sonyericsson.conversation.conversationlist");
        startActivity(homeIntent);
    }

    private void onWriteNewClick() {
        // The list is capped at 30 entries: at exactly 30 rows a toast shows the limit, passing 30
        // as the format argument, and no dialog opens.
        if (mTemplateList.getCount() == 30) {
            Toast.makeText(getActivity(),
                    getString(R.string.conversations_strings_setting_text_template_not_added_txt,
                            30),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Mode 1 with no original template is the add path, matching the first branch of
            // onTextTemplateChanged.
            showTemplateDialog(1, null);
        }
    }

    /**
     * When already in multi-select mode, a long press on row 3 flips row 3's check and refreshes
     * the action mode, while the menu's -1 does nothing. Otherwise the list is put into
     * multiple-choice mode, the chosen row (if any) is checked, the action mode is started and the
     * host is notified.
     */
    private void switchToMultiSelectMode(int position) {
        if (mMultiSelectionMode != null) {
            if (position > LIST_SELECTED_POSITION_NONE) {
                // Toggling lets a second long press uncheck a row that is already checked.
                mTemplateList.setItemChecked(position, !mTemplateList.isItemChecked(position));
                mMultiSelectionMode.invalidate();
            }
        } else {
            mTemplatesAdapter
                    .switchCursorAdapterMode(TextTemplateListAdapter.ADAPTER_MODE_MULTIPLE_SELECT);
            mTemplateList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Rebuilds the rows so that getView shows their check boxes in the new adapter mode.
            mTemplatesAdapter.notifyDataSetChanged();
            // Drops check state left from any earlier selection before the new one starts.
            mTemplateList.clearChoices();

            /* If a template is long-clicked, check it in the list view */
            if (position != LIST_SELECTED_POSITION_NONE) {
                mTemplateList.setItemChecked(position, true);
            }

            mMultiSelectionModeCallback = new MarkModeCallBack(getActivity());
            mMultiSelectionModeCallback.setMarkCallBackListener(mTemplateListMarkableListener);
            // MarkModeCallBack must receive the listener before startActionMode, since the
            // listener supplies its mark, unmark and delete actions.
            mMultiSelectionMode = getActivity().startActionMode(
                    mMultiSelectionModeCallback);
            if (mCallback != null) {
                mCallback.onStartDeleteSeveralTextTemplates();
            }
        }
    }

    private void switchToViewMode() {
        // Undoes switchToMultiSelectMode in the same steps, so the rows lose their check boxes and
        // taps open the editor again.
        mTemplatesAdapter.switchCursorAdapterMode(TextTemplateListAdapter.ADAPTER_MODE_NORMAL);
        mTemplateList.clearChoices();
        mTemplateList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mTemplatesAdapter.notifyDataSetChanged();

        refreshDeleteMenuItem();
        refreshEmptyText();
        // Clearing the mode field is what makes the rest of the fragment treat the list as being
        // in view mode.
        mMultiSelectionMode = null;
        // Detaches the listener so the old callback can no longer call back into this fragment.
        mMultiSelectionModeCallback.setMarkCallBackListener(null);
        mMultiSelectionModeCallback = null;
    }

    @Override
    public Loader<List<TextTemplate>> onCreateLoader(int id, Bundle args) {
        return new TextTemplateListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<TextTemplate>> loader, List<TextTemplate> data) {
        // The adapter keeps this list object itself, so later adds, edits and removals change the
        // loaded list directly.
        mTemplatesAdapter.setData(data);
        refreshEmptyText();
        refreshDeleteMenuItem();
        if (mMultiSelectionMode != null) {
            // Asks an open action mode to refresh its menu, since the row count may have changed
            // under the selection.
            mMultiSelectionMode.invalidate();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TextTemplate>> loader) {
        // setData ignores null, so the rows stay as they were and only a redraw is requested.
        mTemplatesAdapter.setData(null);
    }

    private void showTemplateDialog(int mode, TextTemplate originalTemplate) {
        TextTemplateDialogFragment dlgFragment = new TextTemplateDialogFragment(mode,
                originalTemplate);
        dlgFragment.show(getFragmentManager(), "text-template-dialog");
    }

    @Override
    public void onTextTemplateChanged(int mode, String inputString) {
        if (1 == mode) {
            mTemplatesAdapter.addTextTemplate(inputString);
        } else {
            mTemplatesAdapter.editTextTemplate(mClickedPosition, inputString);
        }
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        mAsyncTask = new SaveTextTemplatesAsyncTask();
        mAsyncTask.execute();
    }

    /**
     * In multi-select mode the ListView itself flips the tapped row's check, so this listener only
     * refreshes the action mode. In view mode it records the row and opens it in edit mode 2.
     */
    private class TextTemplateOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mMultiSelectionMode != null) {
                mMultiSelectionMode.invalidate();
            } else {
                mClickedPosition = position;
                // Clicking a template opens it for editing
                TextTemplate originalTemplate = (TextTemplate) mTemplatesAdapter.getItem(position);
                showTemplateDialog(2,
                        originalTemplate);
            }
        }
    }

    /**
     * Carries out the actions MarkModeCallBack offers while delete mode is open.
     */
    MarkModeCallBack.MarkableListener mTemplateListMarkableListener
            = new MarkModeCallBack.MarkableListener() {

        @Override
        public void onMarkAll() {
            // Checks every row and then updates the menus to match the new count.
            final int count = mTemplateList.getCount();
            for (int i = 0; i < count; i++) {
                mTemplateList.setItemChecked(i, true);
            }
            onUpdateActionMenu();
        }

        @Override
        public void onUnMarkAll() {
            // Clears every row's check and then updates the menus to match.
            final int count = mTemplateList.getCount();
            for (int i = 0; i < count; i++) {
                mTemplateList.setItemChecked(i, false);
            }
            onUpdateActionMenu();
        }

        @Override
        public void onDeleteMarkedItems() {
            // This array can hold entries whose value is false for rows that were unchecked, which
            // is why each entry's value is tested.
            SparseBooleanArray checkState = mTemplateList.getCheckedItemPositions();
            if (checkState == null) {
                mMultiSelectionMode.finish();
            } else {
                // Ids are gathered before the confirmation dialog, so removal matches templates by
                // id and not by positions that may shift before the user confirms.
                final ArrayList<Integer> markedTextTemplateIds = new ArrayList<Integer>();
                final int checkSize = checkState.size();
                for (int i = 0; i < checkSize; i++) {
                    int pos = checkState.keyAt(i);
                    if (checkState.get(pos)) {
                        int id = ((TextTemplate) mTemplatesAdapter.getItem(pos)).getId();
                        markedTextTemplateIds.add(id);
                    }
                }

                final DialogInterface.OnClickListener deleteBtnListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rows are updated at once on the UI thread; only the save runs on the
                        // worker thread.
                        mTemplatesAdapter.removeTextTemplates(markedTextTemplateIds);
                        // The activity is taken on the UI thread, so the worker can post back to
                        // it even after the fragment is detached.
                        final Activity activity = getActivity();
                        final TextTemplateManager templateHelper
                                = TextTemplateFactory.newInstance(activity.getBaseContext());
                        new Thread("TextTemplateRemoved") {
                            @Override
                            public void run() {
                                templateHelper
                                        .saveAllTextTemplate(mTemplatesAdapter.getItems());
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(
                                                activity,
                                                R.string.conversations_strings_text_template_list_deletetemplates_deleted_txt,
                                                Toast.LENGTH_SHORT).show();
                                        // The guard covers an action mode that was closed while
                                        // the save was still running.
                                        if (mMultiSelectionMode != null) {
                                            mMultiSelectionMode.finish();
                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                };

                int confirmMessage = 0;
                // Exactly one marked id picks the singular message; any other count picks the
                // message for several.
                if (markedTextTemplateIds.size() == 1) {
                    confirmMessage = R.string.conversations_strings_action_confirm_message_template_delete_txt;
                } else {
                    confirmMessage = R.string.conversations_strings_action_confirm_message_template_delete_several_txt;
                }

                // Cancel gets no listener, so it only closes the dialog and leaves the selection
                // as it was.
                ConversationDialogFragment.showConfirmDialog(getResources().getString(confirmMessage),
                        R.string.gui_delete_txt, deleteBtnListener,
                        R.string.gui_cancel_txt, null, getFragmentManager());
            }
        }

        // With 5 rows and 2 checked, Delete and Select all are shown and Deselect all is hidden.
        // With all 5 checked, Select all is hidden and Deselect all is shown. The title shows the
        // checked count.
        public void onUpdateActionMenu() {
            final int count = mTemplateList.getCount();
            final int checkedItemCount = mTemplateList.getCheckedItemCount();
            Menu actionMenu = mMultiSelectionModeCallback.actionMenu;
            MenuItem deleteMenu = actionMenu.findItem(R.id.menu_delete);
            deleteMenu.setVisible(checkedItemCount >= 1);
            mMultiSelectionModeCallback
                    .setTitleOnSelectedView(getString(
                            R.string.conversations_strings_selected_for_delete_txt,
                                    checkedItemCount));

            CustomMenu.DropDownMenu selectionMenu = mMultiSelectionModeCallback.selectionMenu;
            MenuItem deselectAllMenuItem = selectionMenu.findItem(R.id.action_deselect_all);
            MenuItem selectAllMenuItem = selectionMenu.findItem(R.id.action_select_all);
            selectAllMenuItem.setVisible(checkedItemCount != count);
            deselectAllMenuItem.setVisible(checkedItemCount == count);
        }

        // Only a close by the user restores view mode and tells the host; a close started from
        // onDestroy skips both.
        public void onNotifyActionModeDestroy() {
            if (mClosedByUser) {
                switchToViewMode();
                if (mCallback != null) {
                    mCallback.onFinishDeleteTextTemplate();
                }
            }
        }
    };

    /**
     * Saves the adapter's current list off the UI thread and then triggers a reload.
     */
    private class SaveTextTemplatesAsyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Taken while the fragment is attached, as it may be detached before the save runs.
         */
        private Activity mActivity;

        @Override
        protected void onPreExecute() {
            mActivity = getActivity();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            TextTemplateManager templateHelper
                    = TextTemplateFactory.newInstance(mActivity);
            // Writes the whole list, so adds and edits are stored the same way.
            templateHelper.saveAllTextTemplate(mTemplatesAdapter.getItems());
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Skips the reload when the activity is finishing, so no loader work is started for a
            // closing screen.
            if (result != null && !getActivity().isFinishing()) {
                Loader<Object> loader = getLoaderManager().getLoader(0);
                if (loader != null) {
                    // If the loader is started this reloads now; otherwise the loader records the
                    // change and reloads when it next starts.
                    loader.onContentChanged();
                }
            }
        }
    }

    /**
     * Implemented by the host to react when delete mode opens and closes.
     */
    public interface TextTemplateFragmentCallback {
        void onStartDeleteSeveralTextTemplates();
        void onFinishDeleteTextTemplate();
    }

    public void setCallback(TextTemplateFragmentCallback callback) {
        mCallback = callback;
    }

    /**
     * Getter for the custom view of the multi selection callback, for tests.
     *
     * @return The customView in MarkModeCallback
     */
    public View getCustomViewForTest() {
        View view = null;
        // Null whenever multi-select mode is not active.
        if (mMultiSelectionModeCallback != null) {
            view = mMultiSelectionModeCallback.customView;
        }
        return view;
    }

    /**
     * Getter for the action menu of the multi selection callback, for tests.
     *
     * @return The actionMenu in MarkModeCallback
     */
    public Menu getActionMenuForTest() {
        Menu menu = null;
        // Null whenever multi-select mode is not active.
        if (mMultiSelectionModeCallback != null) {
            menu = mMultiSelectionModeCallback.actionMenu;
        }
        return menu;
    }
}
