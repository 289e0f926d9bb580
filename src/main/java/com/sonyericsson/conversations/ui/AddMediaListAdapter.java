/*
 * Builds the rows of the add-media dialog, one row per attachment action such as picking a
 * picture, recording video or attaching a location. Each row is an AddMediaItem holding an action
 * id, a label and an icon. createAddMediaItem makes every row, preferring the icon of the matching
 * installed application from the PackageManager and otherwise using a bundled drawable. Rows are
 * appended to mItems in call order, and that order is the order the list shows. addMenuItem
 * refuses duplicates and unknown ids. The bulk add methods append without checking, and
 * addAllMenuItems also checks MmsConfig and location availability before adding some rows.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.location.manager.MapVendorManager;

import java.util.ArrayList;

/**
 * The list adapter for the add media dialog.
 */
public class AddMediaListAdapter extends BaseAdapter {
    /**
     * Returned by getItemId for a position at or past the end of the list, so callers can tell
     * that no row was hit.
     */
    public static final int INVALID_ROW_ID = -1;

    /**
     * These values are the action ids stored in each row, the cases of createAddMediaItem, and the
     * ids returned by getItemId, so a click handler can switch on them directly.
     */
    public static final int ADD_PICTURE = 0;
    public static final int CAPTURE_PHOTO = 1;
    public static final int ADD_VIDEO = 2;
    public static final int CAPTURE_VIDEO = 3;
    public static final int ADD_AUDIO = 4;
    public static final int CREATE_SLIDESHOW = 5;
    public static final int ADD_NOTES = 6;
    public static final int GET_LOCATION = 7;
    public static final int ADD_DOODLE = 8;
    public static final int SEND_CONTACT = 9;

    private Context mContext;
    /**
     * Holds the rows in display order; getCount, getItem and getView all read from this list.
     */
    private ArrayList<AddMediaItem> mItems = new ArrayList<AddMediaItem>();
    private PackageManager mPackageManager;

    public AddMediaListAdapter(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // A position equal to or beyond getCount returns null instead of throwing.
        return position < getCount() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < getCount() ? mItems.get(position).mId : INVALID_ROW_ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddMediaItem item = (AddMediaItem)getItem(position);
        // A new row view is inflated on every call and filled from the item at this position.
        View listItemView = LayoutInflater.from(mContext).inflate(R.layout.semc_add_media_item,
                null);
        TextView text = (TextView)listItemView.findViewById(R.id.add_media_item_text);
        ImageView image = (ImageView)listItemView.findViewById(R.id.add_media_item_icon);
        text.setText(item.mLabel);
        // Row icons are never null for the ids created here except where createAddMediaItem itself
        // returns null, but the guard leaves the layout's own image in place if one ever is.
        if (item.mIconDrawable != null) {
            image.setImageDrawable(item.mIconDrawable);
        }
        return listItemView;
    }

    /**
     * Remove add media menu item
     *
     * @param id id
     * @return boolean true if successfully removed, false otherwise
     */
    public boolean removeMenuItem(long id) {
        // Only the first row with a matching id is removed. Returning right after the removal
        // means the for-each iterator is never advanced over the changed list.
        for (AddMediaItem item : mItems) {
            if (item.mId == id) {
                mItems.remove(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all media menu items
     *
     */
    public void removeAllMenuItems() {
        mItems.clear();
    }

    /**
     * Add a media menu item
     *
     * @param addMediaMenuId menu id
     * @return boolean true if item successfully added, false otherwise
     */
    public boolean addMenuItem(long addMediaMenuId) {
        //Check if already added
        for (AddMediaItem item : mItems) {
            // A duplicate id returns false and leaves the list unchanged, so calling
            // addMenuItem(ADD_PICTURE) twice yields one picture row.
            if (item.mId == addMediaMenuId) {
                return false;
            }
        }

        // For ADD_NOTES this can be null when notes is unavailable; then nothing is added.
        AddMediaItem newMenuItem = createAddMediaItem(addMediaMenuId);
        // An id with no case in createAddMediaItem, such as 42, also lands here because the
        // default branch returns null.
        if (newMenuItem == null) {
            return false;
        }
        mItems.add(newMenuItem);
        return true;
    }

    /**
     * Add all available middia menu items
     *
     */
    public void addAllMenuItems() {
        // The calls below fix the row order: picture, photo, video, recorded video, audio, then
        // notes, doodle, slideshow and location when enabled, then send contact. None of these
        // calls checks for an existing id, so calling this twice doubles every row.
        addImageMenuItems();
        addVideoMenuItems();
        addAudioMenuItems();
        if (MmsConfig.getMmsEnabled()) {
            // addAddNotesMenuItem null-checks the result, because the notes row is only created
            // when a notes picker is installed.
            addAddNotesMenuItem();
        }
        if (MmsConfig.isDoodleEnabled()) {
            addDoodleMenuItems();
        }
        if (MmsConfig.isSlideshowEditorEnabled()) {
            // Slideshow and location rows are added without a null check, since createAddMediaItem
            // always builds a row for these two ids.
            mItems.add(createAddMediaItem(CREATE_SLIDESHOW));
        }
        if (MapVendorManager.isLocationSharingAvailable(mContext)) {
            mItems.add(createAddMediaItem(GET_LOCATION));
        }
        addSendContactMenuItem();
    }

    /**
     * Add menu items for image data
     *
     */
    public void addImageMenuItems() {
        mItems.add(createAddMediaItem(ADD_PICTURE));
        mItems.add(createAddMediaItem(CAPTURE_PHOTO));
    }

    /**
     * Add menu items for video data
     *
     */
    public void addVideoMenuItems() {
            // Picking a video and recording a video are always added as a pair.
            mItems.add(createAddMediaItem(ADD_VIDEO));
            mItems.add(createAddMediaItem(CAPTURE_VIDEO));
    }

    /**
     * Add menu items for audio data
     *
     */
    public void addAudioMenuItems() {
        mItems.add(createAddMediaItem(ADD_AUDIO));
    }

    /**
     * Add menu items for Doodle
     *
     */
    public void addDoodleMenuItems() {
        mItems.add(createAddMediaItem(ADD_DOODLE));
    }

    /**
     * Add menu item for send contact
     *
     */
    public void addSendContactMenuItem() {
        mItems.add(createAddMediaItem(SEND_CONTACT));
    }

    /**
     * Add 'add from notes' menu item
     *
     */
    public void addAddNotesMenuItem() {
        AddMediaItem addNotesMenu = createAddMediaItem(ADD_NOTES);
        // No row is added when notes is unavailable; callers get no signal of this.
        if (null != addNotesMenu) {
            mItems.add(addNotesMenu);
        }
    }

    /**
     * Returns application icon for given package
     *
     * @param packageName name of package to get icon for
     * @return Drawable icon drawable or null if no such package exists
     */
    private Drawable getApplicationIcon(String packageName) {
        Drawable icon = null;
        try {
            // Throws NameNotFoundException when the package is not installed. The exception is
            // printed and null is returned, and callers then fall back to a bundled drawable.
            icon = mPackageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Create new add media menu item
     * @param id
     *        item id
     * @return add media menu item or null if the item can't be created
     *
     */
    private AddMediaItem createAddMediaItem(long id) {
        AddMediaItem ret = null;
        Drawable icon;
        // The ids are small int constants widened to long by callers, so narrowing to int for the
        // switch keeps their value.
        switch ((int) id) {
            case ADD_PICTURE:
                // An installed album application supplies the icon; without it the bundled
                // conv_add_picture drawable is used.
                icon = getApplicationIcon("com.sonyericsson.album");
                ret = new AddMediaItem(
                        ADD_PICTURE,
                        mContext.getResources().getString(
                                R.string.conversations_strings_add_media_picture_txt),
                        icon != null ? icon : mContext.getResources().getDrawable(
                                R.drawable.conv_add_picture));
                break;

            case CAPTURE_PHOTO:
                icon = getApplicationIcon("com.sonyericsson.android.camera");
                ret = new AddMediaItem(
                        CAPTURE_PHOTO,
                        mContext.getResources()
                                .getString(
                                        R.string.conversations_strings_add_media_capture_picture_txt),
                        icon != null ? icon : mContext.getResources().getDrawable(
                                R.drawable.conv_take_photo));

                break;

            case ADD_VIDEO:
                icon = getApplicationIcon("com.sonyericsson.video");
                ret = new AddMediaItem(ADD_VIDEO,
                        mContext.getResources()
                        .getString(R.string.conversations_strings_add_media_video_txt),
                        icon != null ? icon :
                                mContext.getResources().getDrawable(R.drawable.conv_add_video));
                break;

            case CAPTURE_VIDEO:
                // Recording video always uses the bundled drawable; no application icon is looked
                // up for it.
                ret = new AddMediaItem(CAPTURE_VIDEO,
                                mContext.getResources().
                                        getString(R.string.
                                                conversations_strings_add_media_capture_video_txt),
                                mContext.getResources()
                                .getDrawable(R.drawable.conv_record_video));
                break;

            case ADD_AUDIO:
                icon = getApplicationIcon("com.sonyericsson.music");
                ret = new AddMediaItem(ADD_AUDIO,
                            mContext.getResources()
                            .getString(R.string.conversations_strings_add_media_audio_txt),
                            icon != null ? icon :
                                    mContext.getResources().getDrawable(R.drawable.conv_add_music));
                break;

            case ADD_NOTES:
                // Unlike the other rows, notes has no bundled fallback. A null icon means ret
                // stays null and no notes row can be created.
                icon = getNotesApplicationIcon();
                if (icon != null) {
                    ret = new AddMediaItem(ADD_NOTES,
                                mContext.getResources()
                                .getString(R.string.conversations_strings_ssc_add_notes_txt),
                                icon);
                }
                break;

            case GET_LOCATION:
                // Location, slideshow and doodle rows always use bundled drawables, so these cases
                // never return null.
                ret = new AddMediaItem(GET_LOCATION,
                        mContext.getResources()
                        .getString(R.string.conversations_strings_ssc_attach_location_txt),
                        mContext.getResources().getDrawable(R.drawable.conv_location));
                break;

            case CREATE_SLIDESHOW:
                ret = new AddMediaItem(CREATE_SLIDESHOW,
                        mContext.getResources()
                        .getString(R.string.conversations_strings_ssc_attach_slideshow_txt),
                        mContext.getResources().getDrawable(R.drawable.conv_create_slideshow));
                break;

            case ADD_DOODLE:
                ret = new AddMediaItem(ADD_DOODLE,
                            mContext.getResources()
                            .getString(R.string.conversations_strings_add_media_doodle_txt),
                            mContext.getResources().getDrawable(R.drawable.conv_doodle));
                break;

            case SEND_CONTACT:
                icon = getApplicationIcon("com.sonyericsson.android.socialphonebook");
                ret = new AddMediaItem(SEND_CONTACT,
                        mContext.getResources()
                        .getString(R.string.conversations_strings_attach_send_contact_txt),
                        icon != null ? icon : mContext
                                .getResources().getDrawable(R.drawable.conv_send_contact));
                break;
            // Any other id leaves ret null, which addMenuItem turns into a false result.
            default:
                break;

        }
        return ret;
    }

    /**
     * Retruns notes application icon if available.
     * @return drawable drawable if notes is available, null otherwise
     */
    private Drawable getNotesApplicationIcon() {
        Drawable ret = null;
        // The factory is created lazily here so the notes picker intent can be built even if
        // nothing has injected a factory yet. An already injected factory is kept.
        if (null == IntentFactory.getFactory()) {
            IntentFactory.injectFactory(new IntentFactory());
        }

        Intent notesPicker = IntentFactory.getFactory().getNotesPicker(mContext);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, so the notes
        // row is offered only when the picker intent could be started directly.
        boolean hasSpecificActivity = mPackageManager.queryIntentActivities(notesPicker,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        if (hasSpecificActivity) {
            // Even with a matching activity, the icon is null when this notes package is missing,
            // and then the notes row is still omitted.
            ret = getApplicationIcon("com.sonyericsson.notes");
        }

        return ret;
    }

    /**
     * Small class to contain one additional media item's information
     */
    private static class AddMediaItem {

        private long mId;
        private CharSequence mLabel;
        private Drawable mIconDrawable;

        public AddMediaItem(long id, CharSequence label, Drawable iconDrawable) {
            mId = id;
            mLabel = label;
            mIconDrawable = iconDrawable;

        }

        @Override
        public String toString() {
            // Returns the row's label as text, for code that renders items through toString.
            return mLabel.toString();
        }
    }
}
