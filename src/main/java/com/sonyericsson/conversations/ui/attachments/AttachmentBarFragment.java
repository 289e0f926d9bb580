/*
 * Builds the composer's attachment bar: a row of buttons for the leading non-overflow menu items
 * plus, outside bubble hosts, an overflow button that opens a dialog. Selecting an item shows that
 * item's picker as a child fragment inside the container. mSelectedMenuItem is the shared
 * selection state. showPicker sets it and moves the container into an opening state; the
 * container's callbacks into onPickerStateChange highlight the icon and hide the surrounding UI,
 * and CLOSED runs removePickerFragment, which clears the selection. If the keyboard is up, the
 * fragment swap waits until onKeyboardStateChanged reports it hidden. Activities started for a
 * result use the item's ordinal as request code, so onActivityResult can hand the data back to
 * that item's action, while keyboard changes go through the handler.
 */
package com.sonyericsson.conversations.ui.attachments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ConversationListBubbleActivity;
import com.sonyericsson.conversations.ui.MessageListResponsiveLayout;
import com.sonyericsson.conversations.ui.PickerStateChangeListener;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarContainer.PickerState;
import com.sonyericsson.conversations.ui.attachments.actions.Attachment;
import com.sonyericsson.conversations.ui.attachments.actions.AudioAction;
import com.sonyericsson.conversations.ui.attachments.actions.CameraAction;
import com.sonyericsson.conversations.ui.attachments.actions.ContactsAction;
import com.sonyericsson.conversations.ui.attachments.actions.EventAction;
import com.sonyericsson.conversations.ui.attachments.actions.FileAction;
import com.sonyericsson.conversations.ui.attachments.actions.GalleryAction;
import com.sonyericsson.conversations.ui.attachments.actions.LocationAction;
import com.sonyericsson.conversations.ui.attachments.actions.PickAudioAction;
import com.sonyericsson.conversations.ui.attachments.actions.SketchAction;
import com.sonyericsson.conversations.ui.controller.ConversationActivityUiController;
import com.sonyericsson.conversations.ui.pileview.ExpandedPileViewActivity;
import com.sonyericsson.conversations.ui.pileview.PileItem;
import com.sonyericsson.conversations.ui.pileview.PileViewController;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.ClickFilter;

import java.util.List;

/*
 * NOTE: any click handler in this class, which initiates an activity for result,
 * need to use {@link ClickFilter}
 */
/**
 * A fragment for managing media and attachments in the composer.
 *
 */
public final class AttachmentBarFragment extends Fragment
        implements View.OnTouchListener, MessageListResponsiveLayout.MessageListLayoutObserver,
        AttachmentBarContainer.PickerStateChangeCallback,
        PileViewController.ExpandedPileViewController {

    /**
     * The handler keeps only a weak reference to this fragment and is created together with it, so
     * its delayed focus check is queued as soon as the fragment object exists.
     */
    private final AttachmentBarHandler mAttachmentBarHandler = new AttachmentBarHandler(this);

    /**
     * Assigned in onCreateView; its picker state changes come back through onPickerStateChange.
     */
    public AttachmentBarContainer mAttachmentBarContainer;
    private AttachmentBarOverflowDialog mOverflowDialog;

    private LinearLayout mMenuBarView;

    /**
     * Item whose picker is opening or open, or null when none is; within this class only
     * showPicker sets it and only removePickerFragment clears it.
     */
    public AttachmentBarMenuItem mSelectedMenuItem;

    /**
     * Not assigned in this class; every use here checks it for null first.
     */
    public MessageListResponsiveLayout mMsgListLayout;

    private boolean mIsBubble = false;
    /**
     * Accent colour from the theme, resolved in onViewCreated and used as the tint of the selected
     * item's icon.
     */
    private int mSelectedIconTintColor;

    /**
     * Set when showPicker delays the fragment swap until the keyboard has gone;
     * onKeyboardStateChanged consumes it once.
     */
    private boolean mReplacePickerFragmentOnKeyboardHide;
    /**
     * One filter serves every bar button; the click listener stores the clicked view in it before
     * running it.
     */
    private final AttachmentItemClickFilter mClickFilter = new AttachmentItemClickFilter();

    /**
     * @see AttachmentTarget
     */
    public AttachmentTarget mAttachmentTarget;

    /**
     * When true, onResume returns without rebuilding the bar or reopening the keyboard; set after
     * view creation and after a result that carried data, cleared in onPause.
     */
    private boolean mShouldSkipOnResume;

    /**
     * Regular bar buttons share this listener; the view must be stored first because action()
     * reads the tag from mButton.
     */
    private final View.OnClickListener mMenuItemsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mClickFilter.mButton = v;
            mClickFilter.executeAndFilter(400, null);
        }
    };

    /**
     * Cached so onActivityResult can map a request code back to an item by index; its order is the
     * ordinal order used by requestResult.
     */
    private final AttachmentBarMenuItem[] mAttachmentBarMenuItemValues =
            AttachmentBarMenuItem.values();

    /**
     * A touch closes an open picker with animation or, when none is open, hides a visible
     * keyboard; returning false lets the view still handle the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mSelectedMenuItem != null) {
            removePicker(true);
        } else if (mMsgListLayout != null && mMsgListLayout.mKeyboardVisible) {
            mAttachmentBarHandler.setKeyboard(false);
        }

        // Inform the accessibility system that we clicked.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }

        return false;
    }

    /**
     * Keyboard appearing while a picker is selected removes the picker at once. Otherwise any
     * event consumes a pending delayed swap: e.g. showPicker ran with the keyboard up, then a
     * hidden event arrives, so the flag is cleared and replaceFragment runs if an item is still
     * selected.
     */
    @Override
    public void onKeyboardStateChanged(boolean isVisible) {
        if (isVisible && mSelectedMenuItem != null) {
            removePickerFragment(true);
        } else if (mReplacePickerFragmentOnKeyboardHide) {
            mReplacePickerFragmentOnKeyboardHide = false;
            if (!isVisible && mSelectedMenuItem != null) {
                replaceFragment();
            }
        }
    }

    /**
     * Full-screen states fall to the default and do nothing here. Because removePickerFragment
     * clears the selection before it sets CLOSED again, a repeated CLOSED callback returns at the
     * null check.
     */
    @Override
    public void onPickerStateChange(PickerState pickerState) {
        if (mSelectedMenuItem == null) {
            // No picker selected.
            return;
        }
        switch (pickerState) {
        case OPENING:
            setMenuItemHighlight(mSelectedMenuItem, true);
            setActionBarVisibility(false);
            break;
        case OPENED:
            setMenuItemHighlight(mSelectedMenuItem, true);
            setActionBarVisibility(false);
            break;
        case CLOSING:
            setMenuItemHighlight(mSelectedMenuItem, false);
            setActionBarVisibility(true);
            break;
        case CLOSED:
            removePickerFragment(false);
            break;
        default:
            break;
        }
    }

    /**
     * Filters irrelevant clicks on attachment item buttons.
     */
    final class AttachmentItemClickFilter extends ClickFilter {
        /**
         * Last clicked bar button, written by mMenuItemsClickListener before each run.
         */
        View mButton;

        /**
         * Refuses with a toast when the target is full, otherwise dispatches to the action stored
         * as the button's tag by addMenuItem; mAttachmentTarget must be set before any button is
         * clicked.
         */
        @Override
        public void action() {
            if (!mAttachmentTarget.canAddMoreAttachments()) {
                ToastUtil.showLongToastAtTop(getContext(),
                        R.string.conversations_strings_cannot_add_more_mms_attachment_file_txt);
                return;
            }
            if (mButton.getTag() instanceof AttachmentBarAction) {
                ((AttachmentBarAction)mButton.getTag()).handleButtonClicked();
            }
        }
    }

    /*
     * Enum values for the different fragment views.
     */
    public enum AttachmentBarMenuItem {
        /**
         * Order matters: loadMenuItems stops at the first overflow constant, so bar items must
         * come first, and ordinals double as request codes. Each constant owns one action instance
         * for the life of the class, so its init is called again with this fragment each time
         * items are loaded.
         */
        TAKE_PHOTO(R.string.attachment_bar_camera_icon_text,
                R.drawable.ic_inline_camera_black, new CameraAction()),
        GALLERY_PICKER(R.string.attachment_bar_gallery_icon_text,
                R.drawable.ic_gallery_black, new GalleryAction()),
        AUDIO_PICKER(R.string.attachment_bar_sound_recorder_icon_text,
                R.drawable.ic_audio_recorder_black, new AudioAction()),
        OVERFLOW_EVENT(R.string.attachment_bar_event_icon_text,
                R.drawable.ic_attach_event, new EventAction()),
        OVERFLOW_PICK_AUDIO(R.string.attachment_bar_add_audio_icon_text,
                R.drawable.ic_attach_music, new PickAudioAction()),
        OVERFLOW_CONTACTS(R.string.attachment_bar_contacts_icon_text,
                R.drawable.ic_attach_contact, new ContactsAction()),
        OVERFLOW_SKETCH(R.string.conversations_strings_add_media_sketch_txt,
                R.drawable.ic_attach_sketch, new SketchAction()),
        OVERFLOW_FILE(R.string.conversations_strings_add_media_file_txt,
                R.drawable.ic_regular_attach_document, new FileAction()),
        OVERFLOW_LOCATION(R.string.conversations_strings_ssc_attach_location_txt,
                R.drawable.conv_location, new LocationAction());

        private final int mItemStringResId;
        private final int mIconResId;
        private final AttachmentBarAction mAction;

        private AttachmentBarMenuItem(int itemStringId, int iconResId, AttachmentBarAction action) {
            this.mIconResId = iconResId;
            this.mAction = action;
            this.mItemStringResId = itemStringId;
        }
        /**
         * @return The string resource id for the item.
         */
        public int getItemStringResId() {
            return mItemStringResId;
        }

        /**
         * @return The menu item icon resource id.
         */
        public int getIconResId() {
            return mIconResId;
        }
        /**
         * Decided from the constant's name, e.g. OVERFLOW_SKETCH is an overflow item and
         * GALLERY_PICKER is not; renaming a constant can move it between the bar and the overflow
         * dialog.
         */
        public boolean isOverflowItem() {
            return name().contains("OVERFLOW_");
        }

        /**
         * @return the action class of this item.
         */
        public AttachmentBarAction getAction() {
            return mAction;
        }
    }

    /**
     * Example: code 1 maps to GALLERY_PICKER; if it was cancelled, togglePicker with the selected
     * gallery item removes its picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only codes from requestResult (item ordinals 0 to 8) are handled here; others, such as
        // 107 from the pile view, fall through.
        if (requestCode >= 0 && requestCode < mAttachmentBarMenuItemValues.length) {
            final AttachmentBarMenuItem result = mAttachmentBarMenuItemValues[requestCode];
            if (resultCode == Activity.RESULT_CANCELED) {
                // The gallery picker is closed when the request is cancelled.
                if (result == AttachmentBarMenuItem.GALLERY_PICKER) {
                    togglePicker(result);
                }
            }
            // Data is passed to the item's action whatever the result code was.
            if (data != null) {
                result.getAction().handleActivityResult(resultCode, data);
                // Keeps the resume that follows this result from rebuilding the bar and forcing
                // the keyboard open.
                mShouldSkipOnResume = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returning no view skips the rest of the setup.
        if (getActivity().isFinishing()) { // stop further initialization if finishing
            return null;
        }
        // In a bubble host, the overflow items and the overflow button are left out.
        mIsBubble = getContext() instanceof ConversationListBubbleActivity;
        // Inflate the layout for this fragment
        mAttachmentBarContainer = (AttachmentBarContainer) inflater.
                inflate(R.layout.attachment_bar_fragment, container, false);
        // Registers so the container's state changes reach onPickerStateChange.
        mAttachmentBarContainer.setPickerStateChangeCallback(this);
        mMenuBarView = (LinearLayout)mAttachmentBarContainer.findViewById(R.id.attachment_menu_bar);
        return mAttachmentBarContainer;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TypedValue out = new TypedValue();
        // For a colour attribute, out.data holds the resolved colour value.
        getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, out, true);
        mSelectedIconTintColor = out.data;
        loadMenuItems();
        if (!mIsBubble) {
            initOverflowItems();
            addOverflowItems();
        }
        // The bar was just built here, so the first onResume after view creation skips the
        // rebuild.
        mShouldSkipOnResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mShouldSkipOnResume) {
            return;
        }
        // loadMenuItems clears the bar first, so a rebuild does not duplicate buttons; the
        // overflow button is added last so it ends the row.
        loadMenuItems();
        if (!mIsBubble) {
            initOverflowItems();
            addOverflowItems();
        }

        // check available space and show keyboard if attachment exists
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            // The cast requires the host to be a ConversationListActivity; any other host throws
            // ClassCastException.
            ConversationListActivity activity = (ConversationListActivity) parentActivity;
            if (activity.mUiController != null) {
                ConversationActivityUiController controller = activity.mUiController;
                final boolean isPortraitMode = ViewUtils.isPortraitMode();
                // The keyboard is reopened only in portrait, with the message content visible and
                // media already in the composer.
                if (isPortraitMode && (controller.isMsgListContentAreaVisible()
                        && controller.mComposer.hasMedia())) {
                    mAttachmentBarHandler.setKeyboard(true);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the picker without animation and re-arms the onResume rebuild. It then drops
        // every pending keyboard retry and focus check before hiding the keyboard directly.
        removePicker(false);
        mShouldSkipOnResume = false;
        mAttachmentBarHandler.removeCallbacksAndMessages(null);
        mAttachmentBarHandler.showKeyboard(this, false);
    }

    /**
     * Adds an attachment to the attachment target.
     * @param showKeyboard If the keyboard should be shown afterwards.
     */
    public boolean sendAttachment(Attachment attach, boolean showKeyboard) {
        boolean isGallery = isGalleryPicker();
        if (!showKeyboard || (!isGallery && ((Activity) getContext()).isInMultiWindowMode())) {
            removePicker(false);
        }

        showKeyboard &= !isGallery;

        // A full-screen camera picker is torn down synchronously, with its transaction executed
        // before the keyboard is requested.
        if (mAttachmentBarContainer.isFullScreen()
                && mSelectedMenuItem == AttachmentBarMenuItem.TAKE_PHOTO) {
            removePickerFragment(true);
        }

        mAttachmentBarHandler.setKeyboard(showKeyboard);
        return mAttachmentTarget.addAttachment(attach);
    }

    public boolean isGalleryPicker() {
        return mSelectedMenuItem == AttachmentBarMenuItem.GALLERY_PICKER;
    }

    /**
     * Starts the intent for result, using the item's ordinal as request code.
     * @return false if no activity can handle the intent
     */
    public boolean requestResult(AttachmentBarMenuItem overflowItem, Intent requestingIntent) {
        // Example: OVERFLOW_CONTACTS has ordinal 5, which onActivityResult maps back through
        // mAttachmentBarMenuItemValues[5].
        int resultRequestCode = overflowItem.ordinal();
        boolean actionAvailable =
                requestingIntent.resolveActivity(getActivity().getPackageManager())
                        != null;
        // Checking resolveActivity first avoids starting an intent that nothing handles; the
        // caller decides what to do when false is returned.
        if (!actionAvailable) {
            return false;
        }
        // Started from the host activity, not from this fragment.
        getActivity().startActivityForResult(requestingIntent, resultRequestCode);
        return true;
    }

    /**
     * Shows the picker of the item, or removes it if the item is already selected.
     */
    public void togglePicker(AttachmentBarMenuItem newItem) {
        if (newItem == mSelectedMenuItem) {
            removePicker(true);
        } else {
            showPicker(newItem);
        }
    }

    /**
     * Only changes the container state; onPickerStateChange ignores both full-screen states.
     */
    public void setFullScreen(boolean fullScreen) {
        mAttachmentBarContainer.setPickerState(fullScreen
                ? PickerState.OPENING_FULLSCREEN
                : PickerState.CLOSING_FULLSCREEN);
    }

    /**
     * Check if the fragment picker is closed
     * @return true if the picker is closed and false if the picker is open
     */
    public boolean isPickerClosed() {
        return mSelectedMenuItem == null;
    }

    /**
     * A previously selected item is only unhighlighted here; its fragment is swapped out by the
     * later replace. With the keyboard visible the container jumps to OPENED and the swap waits
     * for the keyboard to hide. In multi-window mode the swap is posted at once. Otherwise the
     * container animates OPENING and the swap is posted.
     */
    private void showPicker(AttachmentBarMenuItem newItem) {
        if (mSelectedMenuItem == newItem) {
            return;
        }

        if (mSelectedMenuItem != null) {
            setMenuItemHighlight(mSelectedMenuItem, false);
        }

        mSelectedMenuItem = newItem;
        boolean isInMultiWindow = getActivity().isInMultiWindowMode();
        if ((mMsgListLayout != null && mMsgListLayout.mKeyboardVisible)
                || isInMultiWindow) {
            // Wait until the keyboard is hidden before showing the menu item.
            mAttachmentBarHandler.setKeyboard(false);
            mAttachmentBarContainer.setPickerState(PickerState.OPENED);
            if (isInMultiWindow) {
                mReplacePickerFragmentOnKeyboardHide = false;
                replaceFragment();
            } else {
                mReplacePickerFragmentOnKeyboardHide = true;
            }
        } else {
            mReplacePickerFragmentOnKeyboardHide = false;
            mAttachmentBarContainer.setPickerState(PickerState.OPENING);
            replaceFragment();
        }
    }

    /**
     * The swap is posted to the main looper, so the selection can be cleared before it runs and
     * must be checked again. The item's name is the fragment tag that removePickerFragment later
     * looks up.
     */
    private void replaceFragment() {
        ConversationsApp.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mSelectedMenuItem == null) {
                    // The selected item may have been cleared before this runs.
                    return;
                }

                // createFragmentAndReplace casts the action to ExpandablePicker, so any item shown
                // through showPicker needs an action of that type.
                Fragment frag = createFragmentAndReplace(
                        mSelectedMenuItem, mSelectedMenuItem.name());
                // A fragment that is not a PickerStateChangeListener, or a null one, leaves the
                // container with no full-screen listener.
                mAttachmentBarContainer.setFullScreenPickerFragment(
                        frag instanceof PickerStateChangeListener
                                ? (PickerStateChangeListener)frag : null);
            }
        });
    }

    /**
     * Hide the attachment bar, this will only remove the attachment bar
     * and is not a toggle.
     */
    public void removePicker(boolean animate) {
        if (mSelectedMenuItem == null) {
            // Not a toggle. It's already removed.
            return;
        }

        mAttachmentBarContainer.setPickerState(animate
                ? PickerState.CLOSING
                : PickerState.CLOSED);
    }

    /**
     * Requires a selected item, since it is dereferenced at once. The tag is read from the item
     * before the selection is cleared.
     */
    private void removePickerFragment(boolean immediately) {
        setMenuItemHighlight(mSelectedMenuItem, false);
        // Restore the UI that was hidden while the picker was open.
        setActionBarVisibility(true);

        removePickerFragment(mSelectedMenuItem.name(), immediately);
        // As soon as the fragment has been removed, tell the
        // AttachmentBarContainer about it.
        mAttachmentBarContainer.setFullScreenPickerFragment(null);
        mSelectedMenuItem = null;
        mAttachmentBarContainer.setPickerState(PickerState.CLOSED);
    }

    private void setActionBarVisibility(boolean visible) {
        if (mMsgListLayout != null) {
            mMsgListLayout.setUiVisibility(visible);
        }
    }

    /**
     * A null colour filter removes the accent tint.
     */
    private void setMenuItemHighlight(AttachmentBarMenuItem item, boolean highlightOn) {
        if (highlightOn) {
            item.getAction().getIconView().setColorFilter(mSelectedIconTintColor);
        } else {
            item.getAction().getIconView().setColorFilter(null);
        }
    }

    /**
     * Replaces the picker in the attachment bar container.
     * @param item the menu item whose picker fragment is shown
     * @param tag the tag of the fragment
     * @return fragment created from the item's action
     */
    private Fragment createFragmentAndReplace(AttachmentBarMenuItem item, String tag) {
        // The posted swap may run after the fragment is detached; returning null then leaves the
        // container without a full-screen listener.
        if (getActivity() == null) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Parent activity doesn't exist. No need to replace");
            }
            return null;
        }
        Fragment fragment = ((AttachmentBarAction.ExpandablePicker) item.getAction()).getFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.attachment_picker, fragment, tag);
        // A posted swap can run after the state is saved; commitAllowingStateLoss avoids the
        // IllegalStateException that commit would throw then.
        transaction.commitAllowingStateLoss();
        return fragment;
    }

    /**
     * A missing tag is ignored. With immediately set, pending transactions run before this
     * returns, so the picker is gone synchronously.
     */
    private void removePickerFragment(String menuTitle, boolean immediately) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(menuTitle);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            if (immediately) {
                fragmentManager.executePendingTransactions();
            }
        }
    }

    /**
     * Iteration stops at the first overflow constant and skips items whose action is unavailable.
     * All bar buttons share one LayoutParams instance.
     */
    private void loadMenuItems() {
        mMenuBarView.removeAllViews();
        LayoutParams menuItemLayout = getMenuItemLayoutParams();
        for (AttachmentBarMenuItem item : AttachmentBarMenuItem.values()) {
            if (item.isOverflowItem()) {
                break;
            }
            if (item.getAction().isAvailable(getContext())) {
                item.getAction().init(item, this);
                addMenuItem(item, menuItemLayout);
            }
        }
    }

    private LayoutParams getMenuItemLayoutParams() {
        // getDimension gives pixels as a float; the int cast truncates it.
        int width = (int) getResources().getDimension(R.dimen.attachment_bar_menu_item_width);
        int height = (int) getResources().getDimension(R.dimen.attachment_bar_menu_item_height);
        int marginStart = (int) getResources().getDimension(
                R.dimen.attachment_bar_menu_item_margin_start);
        LayoutParams menuItemLayout = new LayoutParams(width, height);
        menuItemLayout.setMarginStart(marginStart);
        return menuItemLayout;
    }

    private void addMenuItem(AttachmentBarMenuItem item, LayoutParams menuItemLayout) {

        AttachmentBarAction action = item.getAction();
        View menuItem = action.inflate(mMenuBarView);
        menuItem.setLayoutParams(menuItemLayout);
        menuItem.setOnClickListener(mMenuItemsClickListener);
        // The action stored as the tag is what AttachmentItemClickFilter.action dispatches to.
        menuItem.setTag(action);
        mMenuBarView.addView(menuItem);

        // Set attributes on menu item
        ImageView itemIcon = action.getIconView();
        itemIcon.setImageResource(item.getIconResId());
        itemIcon.setContentDescription(
                getResources().getString(item.getItemStringResId()));
    }

    /**
     * The dialog instance is created once and reused, while the button is rebuilt on every call.
     * On click: if the dialog is already shown, nothing happens; if the target is full, a toast is
     * shown; otherwise the keyboard is hidden and the dialog shown on the activity's fragment
     * manager.
     */
    private void addOverflowItems() {
        if (mOverflowDialog == null) {
            mOverflowDialog = AttachmentBarOverflowDialog.newInstance();
        }
        View overflowMenuItem = View.inflate(getContext(), R.layout.attachments_generic_menu_item, null);
        overflowMenuItem.setLayoutParams(getMenuItemLayoutParams());
        overflowMenuItem.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOverflowDialog.isAdded()) {
                            // The dialog is already shown.
                        } else if (mAttachmentTarget.canAddMoreAttachments()) {
                            mAttachmentBarHandler.setKeyboard(false);
                            mOverflowDialog.show(getActivity().getFragmentManager(), null);
                        } else {
                            ToastUtil.showLongToastAtTop(getContext(), R.string.conversations_strings_cannot_add_more_mms_attachment_file_txt);
                        }
                    }
                }
        );
        ((ImageView) overflowMenuItem)
                .setImageResource(R.drawable.ic_menu_overflow);
        overflowMenuItem
                .setContentDescription(
                        getResources().getString(R.string.title_activity_conversation_toolbar_more));
        overflowMenuItem.setId(R.drawable.ic_menu_overflow);
        mMenuBarView.addView(overflowMenuItem);
    }

    /**
     * Overflow actions get no bar button here but still need init before the dialog can use them.
     */
    private void initOverflowItems() {
        for (AttachmentBarMenuItem item : AttachmentBarMenuItem.values()) {
            if (item.isOverflowItem()) {
                item.getAction().init(item, this);
            }
        }
    }

    @Override
    public void onOpenExpandedPileView(List<PileItem> pileItems) {
        // Started from this fragment, unlike requestResult, which starts from the host activity.
        Intent pileIntent = ExpandedPileViewActivity.makePreviewIntent(getActivity(), pileItems);
        startActivityForResult(pileIntent, 107);
    }
}
