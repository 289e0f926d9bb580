package com.sonyericsson.conversations.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.VCardUtil;
import com.velnenor.android.vcard.VCardEntry;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.google.android.mms.ContentType;

/**
 * Util methods related to view.
 *
 */
public final class ViewUtils {

    /**
     * Retrieves a RippleDrawable with {@link Color#TRANSPARENT} color background.
     *
     * @param context The context.
     * @param drawableId The resource identifier of the Selectable Drawable.
     * @return Bubble background RippleDrawable.
     */
    public static RippleDrawable getMessageBubbleBackground(final Context context,
            final int drawableId) {
        // mutate() gives this drawable its own state, so tinting does not change other users of
        // the same resource.
        RippleDrawable ripple = (RippleDrawable) context.getDrawable(
                drawableId).mutate();
        if (ripple == null) {
            LogUtil.e("Could not get bubble background ripple drawable");
            return null;
        }
        // Retrieve layered drawable
        LayerDrawable layeredDrawable = (LayerDrawable) ripple.findDrawableByLayerId(
                R.id.bubble_layerlist);
        if (layeredDrawable == null) {
            LogUtil.e("Could not get bubble background ripple drawable");
            return null;
        }

        // Change bubble color
        Drawable bubbleBackGround = layeredDrawable.findDrawableByLayerId(R.id.bubble_background);

        if (bubbleBackGround == null) {
            LogUtil.e("Could not get bubble background ripple drawable");
            return null;
        }
        // When the sent bubble color resource equals transparent, it counts as "not customized"
        // and the UiConfig tint is used instead.
        boolean customColor = context.getColor(
                android.R.color.transparent) !=
                context.getColor(R.color.conversation_sent_message_bubble_color);
        int color = customColor ?
                context.getColor(R.color.conversation_sent_message_bubble_color) :
                UiConfig.getSentBubbleTintColor(context);
        bubbleBackGround.setTint(color);
        bubbleBackGround.setTintMode(PorterDuff.Mode.SRC_ATOP);
        return ripple;
    }

    /**
     * Retrieves a big bubble layer drawable for {@link Color#TRANSPARENT} color
     * background.
     *
     * @param context The Context.
     * @param isPressed The current pressed state of the item.
     * @param isMessageSent The True mean the message is sent. False mean received.
     * @return Bubble {@link LayerDrawable} with bubble shape and correct color.
     */
    public static LayerDrawable getLayerDrawableForBigBubble(final Context context,
            final boolean isPressed,
            final boolean isMessageSent) {
        // Choose layout direction
        Drawable bubbleBackground;
        Drawable shadow;
        // Sent bubbles use the right-hand shape in LTR and the left-hand shape in RTL; received
        // bubbles are the reverse. Only the background is mutated because only it is tinted.
        if (isMessageSent == isRTL(context)) {
            bubbleBackground = context.getDrawable(R.drawable.ic_speech_bubble_left).mutate();
            shadow = context.getDrawable(R.drawable.ic_speech_bubble_shadow_left);
        } else {
            bubbleBackground = context.getDrawable(R.drawable.ic_speech_bubble_right).mutate();
            shadow = context.getDrawable(R.drawable.ic_speech_bubble_shadow_right);
        }

        // Set color of the background
        int color;
        if (isMessageSent) {
            boolean customColor = context.getColor(
                    android.R.color.transparent) !=
                    context.getColor(R.color.conversation_sent_message_bubble_color);
            color = customColor ? context.getColor(R.color.conversation_sent_message_bubble_color) :
                    UiConfig.getSentBubbleTintColor(context);
            // The pressed color overrides the sent color, custom or not.
            if (isPressed) {
                color = context.getColor(R.color.conversation_message_bubble_pressed_color);
            }
        } else {
            color = isPressed ? context.getColor(R.color.conversation_recv_message_bubble_color_pressed) :
                    context.getColor(android.R.color.white);
        }
        bubbleBackground.setTint(color);
        bubbleBackground.setTintMode(PorterDuff.Mode.SRC_ATOP);

        // Create and return the layer drawable
        Drawable[] layers = {bubbleBackground, shadow};
        return new LayerDrawable(layers);
    }

    /**
     * Handle clicking on an attachment.
     * <p>
     * Might create an Intent to view the attachment, or to launch the internal Image Viewer
     * for image attachments. If the attachment is a vCard, a task launches the contact card.
     * </p>
     * @param context The context.
     * @param mimeType The mime type of the content.
     * @param uri The URI of the content to view.
     * @param view The media entry View.
     */
    public static void handleAttachmentItemClick(Context context, String mimeType, Uri uri, View view) {
        // vCards are resolved off the main thread. If no phone or email is found, the task falls
        // back to a generic view intent.
        if (VCardUtil.isVCardMimeType(mimeType)) {
            new LaunchContactCardTask(context, mimeType, uri).execute();
        } else if (ContentType.isImageType(mimeType)) {
            context.startActivity(IntentFactory.getFactory()
                    .getMediaViewerIntentForSingleImagePreview(context, uri, mimeType, view));
        } else {
            startActivityWithViewActionIntent(context, mimeType, uri);
        }
    }

    /**
     * @param context The context.
     * @param mimeType The mime type of the item which will be opened.
     * @param uri The uri.
     */
    public static void startActivityWithViewActionIntent(Context context, String mimeType, Uri uri) {
        try {
            // File URIs are converted before being put in the intent, so the receiving app can
            // open them.
            final Uri convertedUri = MediaUtil.checkAndConvertFileUri(context, uri);
            Intent intent = IntentFactory.getFactory().getViewActionIntent(mimeType, convertedUri);
            IntentFactory.getFactory().setExplicitPackageForContent(context, intent, mimeType);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            ToastUtil.showShortToastAtTop(context, R.string.conversations_strings_action_messagecontent_toast_unknown_object_txt);
            LogUtil.e("No suitable Activity to handle the item of mimeType " + mimeType);
        } catch (SecurityException se) {
            ToastUtil.showShortToastAtTop(context, R.string.conversations_strings_action_messagecontent_toast_no_permission_txt);
            LogUtil.e("Could not access URI:" + uri + se.getMessage());
        }
    }

    /**
     * Returns the Activity associated with the {@link View} given.
     *
     * @param view The View which to find Activity instance from.
     * @return The Activity associated with the View given.
     *         Could return null if no Activity instance could be found from the View.
     */
    public static Activity getActivity(View view) {
        if (view == null) {
            return null;
        }
        return getActivity(view.getContext());
    }

    /**
     * Returns the Activity associated with the {@link Context} given.
     *
     * @param context The Context which to find Activity instance from.
     * @return The Activity associated with the Context given.
     *         Could return null if no Activity instance could be found from the Context.
     */
    public static Activity getActivity(Context context) {
        // Walks down the ContextWrapper chain until an Activity is found. It returns null once a
        // context that is not a wrapper is reached.
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                // No longer a ContextWrapper => bail out!
                return null;
            }
        }
        return null;
    }

    /**
     * This method checks if current device is a phone.
     *
     * @param metrics The {@link DisplayMetrics} instance used to get the screen size.
     * @param rotation The rotation of the screen, from the WindowManager.
     *        See {@link WindowManager#getDefaultDisplay()} and
     *        {@link Display#getRotation()} for more information.
     * @return True if the current device is a phone, false otherwise.
     *
     */
    private static boolean isPhone(final DisplayMetrics metrics, final int rotation) {
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Counts as a phone when the natural orientation is portrait: taller than wide at 0 or 180
        // degrees, or wider than tall at 90 or 270 degrees.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to check if the display is in portrait mode.
     *
     * @return true for portrait mode otherwise false.
     */
    public static boolean isPortraitMode() {
        WindowManager windowManager =
                (WindowManager) ConversationsApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        final int displayRotation = windowManager.getDefaultDisplay().getRotation();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Rotations 0 and 180 mean portrait only on natural-portrait devices. On natural-landscape
        // devices, 90 and 270 are portrait.
        if (isPhone(displayMetrics, displayRotation)) {
            return (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180);
        } else {
            return (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270);
        }
    }

    private static boolean isPhoneOrientationAllowed(Activity activity) {
        final int isRotationOnOff = Settings.System.getInt(activity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);

        // Locking and unlocking only act when auto-rotate is on; with it off, the user's fixed
        // orientation is left alone.
        return isRotationOnOff == 1;
    }

    /**
     * Locks current device orientation.
     *
     * @param activity The instance of the current foreground activity.
     */
    public static void lockOrientation(final Activity activity) {
        if (activity == null || !isPhoneOrientationAllowed(activity)) {
            return;
        }

        WindowManager windowManager =
                (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager.getDefaultDisplay().getRotation();

        // Each rotation maps to the matching fixed orientation, including the reverse ones, so the
        // screen does not flip while locked.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case Surface.ROTATION_90:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case Surface.ROTATION_180:
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            case Surface.ROTATION_270:
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    /**
     * Unlocks the current locked device orientation.
     *
     * @param activity The instance of the current foreground Activity.
     *        Cannot be null.
     */
    public static void unlockOrientation(final Activity activity) {
        // The activity must not be null here; unlike lockOrientation, there is no null check.
        if (isPhoneOrientationAllowed(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Gets if RTL is set currently or not.
     *
     * @param context Interface to global information about an application environment.
     * @return True if RTL is used, false otherwise.
     */
    public static boolean isRTL(final Context context) {
        final int layout = context.getResources().getConfiguration().getLayoutDirection();
        return layout == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Updates the text color for the given text view.
     * @param context Global information about an application environment.
     * @param view The text view to update.
     * @param isSend Whether the text belongs to a sent message or not.
     */
    public static void setTextColor(Context context, TextView view, boolean isSend) {
        int color = isSend ? R.color.conversation_sent_message_text_color :
                R.color.conversation_recv_message_text_color;
        view.setTextColor(context.getResources().getColor(color, context.getTheme()));
    }

    /**
     * @return The height of the status bar.
     */
    public static int getStatusBarHeight(Context in) {
        Resources resources = in.getResources();
        // Looks up the platform's own dimension by name, so the value follows the device's
        // framework resources.
        int resourceId =
                resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * @return The height of the Navigation bar.
     * @param in The context.
     */
    public static int getNavigationBarHeight(Context in) {
        Resources resources = in.getResources();
        int resourceId =
                resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Creates a spannable with a centered ban helper block and the blocked contacts indicator text.
     *
     * @param context The context.
     * @param drawableSize The size (width and height) of the ban helper block.
     * @return The created spannable.
     */
    public static SpannableString createBlockedSpannable(Context context, int drawableSize) {
        Drawable blockHelperIcon = context.getResources()
                .getDrawable(R.drawable.ic_block_helper_red, context.getTheme());
        blockHelperIcon.setBounds(0, 0, drawableSize, drawableSize);
        // The two leading spaces give a character for the image span at index 0 and a gap before
        // the text.
        SpannableString ss = new SpannableString(
                "  " + context.getString(R.string.conversations_blocked_contacts_indicator));
        ss.setSpan(new SmileyParser.CenteredImageSpan(blockHelperIcon),
                0,
                1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Task to get call the system intent to launch ContactCard.
     */
    static final class LaunchContactCardTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;

        private String mMimeType;

        private Uri mUri;

        LaunchContactCardTask(Context context, String mimeType, Uri uri) {
            mContext = context;
            mMimeType = mimeType;
            mUri = uri;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a background thread because parsing the vCard reads the content URI.
            final VCardEntry contactData = VCardUtil.getAllVCardContactDetails(mContext, mUri);
            final Uri contactCardUri;
            if (contactData == null) {
                LogUtil.e("Failed to fetch vCard details");
                return Boolean.FALSE;
            } else if (contactData.mPhoneList != null &&
                    contactData.mPhoneList.get(0) != null) {
                contactCardUri = Uri.fromParts("tel",
                        contactData.mPhoneList.get(0).mNumber, null);
            } else if (contactData.mEmailList != null &&
                    contactData.mEmailList.get(0) != null) {
                contactCardUri = Uri.fromParts("mailto",
                        contactData.mEmailList.get(0).mAddress, null);
            } else {
                return Boolean.FALSE;
            }

            // The activity is started from the background thread here; false return values instead
            // trigger the fallback in onPostExecute.
            mContext.startActivity(IntentFactory.getFactory().getContactCardIntent(contactCardUri));
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                startActivityWithViewActionIntent(mContext, mMimeType, mUri);
            }
        }
    }
}
