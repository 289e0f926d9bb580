package com.sonyericsson.conversations.ui.attachments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.databinding.ObservableMap;

import com.sonyericsson.conversations.R;

import java.lang.ref.WeakReference;

/**
 * A class that captures an action that can be performed by the attachment bar.
 * Each action is represented by an item on the menu bar, and most actions will
 * have some code attached to the event of the user clicking the corresponding
 * action icon, usually adding an attachment.
 */
public abstract class AttachmentBarAction {

    //The parent fragment hosting the Action
    private WeakReference<AttachmentBarFragment> mParentFragment;
    /**
     * Set by init(); null until then.
     */
    public AttachmentBarFragment.AttachmentBarMenuItem mMenuItemEnum;
    private WeakReference<ImageView> mIconView;

    /**
     * Forwards every changed key of an observed map to updateSelectedFileUriSet().
     * Please don't forget to clean up/unregister the listener when necessary.
     */
    protected final ObservableMap.OnMapChangedCallback mOnMapChangeListener =
            new ObservableMap.OnMapChangedCallback() {
                @Override
                public void onMapChanged(ObservableMap sender, Object key) {
                    // The cast assumes the observed map is keyed by Uri; any other key type throws
                    // ClassCastException.
                    Uri uri = (Uri) key;
                    updateSelectedFileUriSet(uri);
                }
            };

    /**
     * Defaults to available; override to hide the action in some contexts.
     */
    public boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Initialize the Action
     *
     * @param menuItemEnum the enum associated with the currently initiated action
     */
    public final void init(AttachmentBarFragment.AttachmentBarMenuItem menuItemEnum,
            AttachmentBarFragment parent) {
        mMenuItemEnum = menuItemEnum;
        mParentFragment = new WeakReference<>(parent);
    }

    /**
     * The parent {@link AttachmentBarFragment} in which the current action is located.
     * AttachmentBarAction holds only a {@link WeakReference} of the parent {@link AttachmentBarFragment}.
     *
     * @return the parent AttachmentBarFragment, or null if not initialized
     */
    public final AttachmentBarFragment getParent() {
        if (mParentFragment != null) {
            return mParentFragment.get();
        }
        return null;
    }

    /**
     * Throws NullPointerException if inflate() has not been called yet; returns null once the view
     * has been collected.
     */
    public final ImageView getIconView() {
        return mIconView.get();
    }

    /**
     * Inflates the icon view of the action.
     *
     * @param container the parent view
     * @return the inflated Action view
     */
    public final View inflate(ViewGroup container) {
        // All icons use the same layout
        ImageView view = (ImageView) ImageView.inflate(container.getContext(),
                R.layout.attachments_generic_menu_item, null);
        // Kept weakly so the action does not retain the view after its hierarchy is gone.
        mIconView = new WeakReference<>(view);
        return view;
    }

    /**
     * The processing to occur when the associated icon is clicked.
     */
    public abstract void handleButtonClicked();

    /**
     * Handles an activity result for this action.
     *
     * @param requestCode the request code
     * @param data        the returned resulted data
     */
    public void handleActivityResult(int requestCode, Intent data) {
        // This can be overridden if activity results need to be processed.
    }

    /**
     * Method to allow the {@link AttachmentBarAction} to be notified about changes to the current selection.
     *
     * @param uri the uri selected / unselected
     */
    public void updateSelectedFileUriSet(Uri uri) {
        // This is to be used only by the actions that need to handle selection changes.
    }

    /**
     * Interface implemented by {@link AttachmentBarAction}s that are displaying
     * a {@link Fragment} inside the {@link AttachmentBarFragment} instance.
     */
    public interface ExpandablePicker {

        /**
         * Get the picker Fragment associated to a given {@link AttachmentBarAction}
         *
         * @return the picker {@link Fragment}
         */
        Fragment getFragment();
    }
}
