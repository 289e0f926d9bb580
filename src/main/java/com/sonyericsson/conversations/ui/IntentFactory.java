package com.sonyericsson.conversations.ui;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.View;

import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.picker.PickJoynContactsActivity;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.draft.ScheduledDraftReceiver;
import com.sonyericsson.conversations.draft.ScheduledDraftService;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.provisioning.JoynWelcomeScreenFragmentActivity;
import com.sonyericsson.conversations.rcs.SendMessageFromCallUiActivity;
import com.sonyericsson.conversations.ui.imageviewer.MediaViewerActivity;
import com.sonyericsson.conversations.util.PackageUtil;
import com.sonyericsson.conversations.util.PersonMapUpdaterService;
import com.velnenor.jms.contact.ImContactApi;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class for Intents.
 */
public final class IntentFactory {


    /**
     * Single shared instance returned by getFactory(); tests or callers may replace it through
     * injectFactory. The static helpers below never read it.
     */
    private static IntentFactory sIntentFactory = new IntentFactory();;

    /**
     * Not synchronized, so a reader racing injectFactory may see either the old or the new
     * instance.
     */
    public static IntentFactory getFactory() {
        return sIntentFactory;
    }

    public synchronized static void injectFactory(IntentFactory factory) {
        sIntentFactory = factory;
    }

    /**
     * Get all intent handlers for an intent.
     * @param context the current context
     * @param intent the intent
     * @return a list of intents for every handler
     */
    public static List<Intent> resolveIntentHandlers(Context context, Intent intent) {
        // Always returns a non-null list; it is empty when context or intent is null or nothing
        // resolves.
        List<Intent> listIntent = new LinkedList<Intent>();
        if (context != null && intent != null) {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            if (!list.isEmpty()) {
                for (ResolveInfo resolveInfo : list) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // Each handler gets its own copy pinned to its package, so the caller's intent
                    // is never modified. Two activities in one package yield two identical copies.
                    Intent intentCopy = new Intent(intent);
                    intentCopy.setPackage(packageName);
                    listIntent.add(intentCopy);
                }
            }
        }

        return listIntent;
    }

    /**
     * Retrieves an intent that displays a recipient picker.
     */
    public static Intent getRecipientPicker() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("vnd.android.cursor.dir/phone_v2");
        return i;
    }

    /**
     * Retrieves an intent that displays a JOYN contact picker.
     * @param context the current context.
     */
    public static Intent getJoynContactPicker(Context context) {
        Intent i = new Intent(context, PickJoynContactsActivity.class);
        return i;
    }

    /**
     * Start a JOYN group chat contact picker showing the participants of the conversation.
     *
     * @param context the current context
     * @param participants the participants of the conversation.
     * @return a {@link Intent} for starting the group chat contact picker.
     */
    public static Intent getStartGroupChatJoynContactPicker(Context context,
            List<Participant> participants) {

        Intent intent = IntentFactory.getJoynContactPicker(context);

        // A set, so participants that map to the same contact id are passed only once.
        HashSet<Object> contactIds = new HashSet<Object>();
        ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();
        for (Participant participant : participants) {
            // Calls getAddress() on every participant, so the list must not hold null entries and
            // must not itself be null.
            contactIds.add(imContactApi.asContactId(participant.getAddress()));
        }
        intent.putExtra(PickJoynContactsActivity.INTENT_EXTRA_CURRENT_JOYN_PARTICIPANTS,
                contactIds);
        return intent;
    }

    @TargetApi(19)
    public static Intent getImageDocumentPicker() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("image/*");
        return i;
    }

    @TargetApi(19)
    public static Intent getImageContentPicker() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        return i;
    }

    @TargetApi(19)
    public static Intent getVideoDocumentPicker() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("video/*");
        return i;
    }

    /**
     * maxMsgSize is passed to the capture app as a size limit in bytes; quality is handed on
     * unchecked.
     */
    public static Intent getVideoCapture(long maxMsgSize, int quality) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxMsgSize);
        return intent;
    }

    @TargetApi(19)
    public static Intent getAudioPicker(Context context) {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("vnd.android.cursor.dir/track");
        // When no enabled activity answers the track picker, the same intent is switched to a
        // document picker for any audio type.
        if (!PackageUtil.isActivityEnabled(context, i)) {
            // Audio picker disabled, fallback on document picker
            i.setAction(Intent.ACTION_OPEN_DOCUMENT);
            i.setType("audio/*");
        }
        return i;
    }

    public static Intent getSketchIntent() {
        Intent intent = new Intent("com.velnenor.sketch.CREATE_SKETCH_URI");
        intent.putExtra("flag_caller_id", 1);
        return intent;
    }

    /**
     * Intent to pick images and videos.
     */
    @TargetApi(19)
    public static Intent getVideoAndImages() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // The wildcard type is narrowed by EXTRA_MIME_TYPES below, so only images and videos can
        // be chosen.
        intent.setType("*/*");

        String[] mimeTypes = {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return intent;
    }

    /**
     * Creates an intent that intentionally target the album app to pick images.
     *
     * @return An intent to pick images from the album app.
     */
    public static Intent getAlbumIntent() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        // Pinned to one package, so starting it fails if that package is not installed; callers
        // must handle that.
        i.setPackage("com.sonyericsson.album");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return i;
    }

    public static Intent getContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/contact");
        return intent;
    }

    public static Intent getCameraCapture(Uri dataUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Pinned to one camera package; the photo is written to dataUri rather than returned in
        // the result.
        intent.setPackage("com.sonyericsson.android.camera");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dataUri);
        intent.putExtra("addToMediaStore", true);
        return intent;
    }

    @TargetApi(19)
    public static Intent getFileDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        return intent;
    }

    public static Intent getJoynFirstExperienceIntent(Context context) {
        return new Intent(context, JoynWelcomeScreenFragmentActivity.class);
    }

    /**
     * Returns an Intent that opens the system dialog for changing default SMS app.
     */
    public static Intent getChangeDefaultSmsPackageIntent(String allowedPackage,
            Context context) {
        Intent changeDefault;
        // RoleManager exists only from API 29, so this path needs at least that level.
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        // Wrapped in a new Intent so the extra added below does not touch the object the system
        // returned.
        changeDefault = new Intent(roleManager.createRequestRoleIntent(
                RoleManager.ROLE_SMS));
        changeDefault.putExtra("package", allowedPackage);
        return changeDefault;
    }

    /**
     * Retrieves an intent that displays a calendar picker.
     */
    public static Intent getCalendarPicker() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setTypeAndNormalize("text/x-vCalendar");
        return i;
    }

    /**
     * Sets explicit package if sharing image or video.
     * @param context
     * @param intent Intent that should get package explicitly set.
     * @param contentType Content type of media be shared.
     * @return Intent with explicit package set if media is image or video.
     */
    public static Intent setExplicitPackageForContent(Context context, Intent intent, String contentType) {
        // Only image and video types are redirected; for any other type, or when the album package
        // has no launch intent, the intent comes back unchanged.
        if (ContentType.isImageType(contentType) || ContentType.isVideoType(contentType)) {
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.sonyericsson.album");
            if (launchIntent != null) {
                intent.setPackage("com.sonyericsson.album");
            }
        }
        return intent;
    }

    /**
     * Obtain an intent for getting to the app settings for this package name. User can disable/enable
     * permissions etc.
     *
     * @param context valid context
     *
     * @return an intent that opens the settings for this app.
     */
    public static Intent getAppInfoSettingsIntent(Context context) {
        // Settings expects a package URI of the form "package:<name>", for example
        // "package:com.example.app".
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" +
                context.getPackageName()));

    }

    /**
     * Open the Browser. The calling application can be set so that if
     * the users back button is pressed in the browser, they can go back to the application they where in.
     *
     * @param context the context used to get the package name
     * @param callingAppliationId if true the calling app will also be set as application id in the intent
     *
     * @return a view intent, with the calling app as application id if requested.
     */
    public static Intent getViewActionIntent(Context context, boolean callingAppliationId) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        if (callingAppliationId) {
            it.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        }
        return it;
    }

    /**
     * Gets an intent to start {@link PersonMapUpdaterService}.
     * @param context The context.
     * @return An intent to start {@link PersonMapUpdaterService}.
     */
    public static Intent getPersonMapUpdaterIntent(Context context) {
        return new Intent(context, PersonMapUpdaterService.class);
    }

    /**
     * An application can request permission to set system settings via a intent from a different
     * application. It will result in loading the app setting for this application
     *
     * @param context the context to use to create the package name string.
     */
    public static Intent getWriteSettingsPermissionIntent(Context context) {
        Intent writePermission = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        writePermission.setData(Uri.parse("package:" + context.getPackageName()));
        return writePermission;
    }

    public static Intent getSendMessageFromCallUiHandleIntent(Context context) {
       /*
        * Create the intent for this activity.
        */
        Intent intent = new Intent("com.sonyericsson.conversations.rcs.action.SEND_MESSAGE_FROM_CALL_UI");
        // The action stays on the intent, but the explicit class decides which activity is
        // started.
        intent.setClass(context, SendMessageFromCallUiActivity.class);

        return intent;
    }

    /*
     * Creates an intent for SENDTO that handles the necessary data.
     */
    public static Intent getSendToSmsMessageIntent(Context context, String address) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setClass(context, ConversationListActivity.class);
        // An address with characters such as spaces is concatenated as is, without encoding.
        intent.setData(Uri.parse("smsto:" + address));

        return intent;
    }

    /**
     * Create an intent with a fixed action and type.
     *
     */
    public static Intent getViewActionIntent(String contentType, Uri dataUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndTypeAndNormalize(dataUri, contentType);
        // Lets the viewer read a content URI that it could not otherwise open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Create an intent for show a contact card in the phone.
     *
     */
    public static Intent getContactCardIntent(Uri dataUri) {
        Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
        // Needed when this is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(dataUri);
        return intent;
    }

    /**
     * Get an intent for starting the media viewer activity.
     * @param context the context.
     * @param sender the clicked view.
     * @param dataUri the Uri of the media file.
     * @param mediaContentType the MIME type of the media file.
     * @param conversationId the id of the conversation.
     * @return an intent for starting the media viewer.
     */
    public static Intent getMediaViewerIntent(Context context, View sender, Uri dataUri,
                                              String mediaContentType, ConversationId conversationId) {
        // -1 means the media does not belong to a scheduled draft.
        return getMediaViewerIntent(context, sender, dataUri, mediaContentType, conversationId, -1);
    }

    /**
     * Get an intent for starting the media viewer activity.
     * @param context the context.
     * @param sender the clicked view.
     * @param dataUri the Uri of the media file.
     * @param mediaContentType the MIME type of the media file.
     * @param conversationId the id of the conversation.
     * @param draftId the id of the scheduled draft, or -1.
     * @return an intent for starting the media viewer.
     */
    public static Intent getMediaViewerIntent(Context context, View sender, Uri dataUri,
            String mediaContentType, ConversationId conversationId, long draftId) {
        Intent intent = new Intent(context, MediaViewerActivity.class);

        final Bundle args = new Bundle();
        final int[] xy = new int[2];
        sender.getLocationOnScreen(xy);
        args.putIntArray("media_viewer_thumbnail_xy", xy);
        args.putInt("media_viewer_thumbnail_width", sender.getWidth());
        args.putInt("media_viewer_thumbnail_height", sender.getHeight());
        args.putParcelable("IMG_URI", dataUri);
        args.putString("IMG_CONTENT_TYPE", mediaContentType);
        // The sender view must carry a Long tag under ConversationThreadId; if it is missing,
        // unboxing throws a NullPointerException.
        args.putLong("thread_id", (Long) sender.getTag(R.id.ConversationThreadId));
        args.putSerializable("conversation_id", conversationId);
        args.putLong("media_viewer_scheduled_draft_id", draftId);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Get an intent for starting the media viewer for single image preview activity.
     * @param context the context.
     * @param sender the clicked view.
     * @param dataUri the Uri of the media file.
     * @param mediaContentType the MIME type of the media file.
     * @return an intent for starting the media viewer.
     */
    public static Intent getMediaViewerIntentForSingleImagePreview(Context context, Uri dataUri,
            String mediaContentType, View sender) {
        Intent intent = new Intent(context, MediaViewerActivity.class);

        final Bundle args = new Bundle();
        final int[] xy = new int[2];
        sender.getLocationOnScreen(xy);
        args.putIntArray("media_viewer_thumbnail_xy", xy);
        args.putInt("media_viewer_thumbnail_width", sender.getWidth());
        args.putInt("media_viewer_thumbnail_height", sender.getHeight());
        args.putParcelable("IMG_URI", dataUri);
        args.putString("IMG_CONTENT_TYPE", mediaContentType);
        // -1 marks this as a preview that is not tied to a scheduled draft.
        args.putLong("media_viewer_scheduled_draft_id", -1);
        intent.putExtras(args);
        return intent;
    }


    /**
     * Return an intent which is used for starting the MediaScanner.
     */
    public static Intent getMediaScanIntent(Uri fileUri) {
      Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      scanIntent.setData(fileUri);
      return scanIntent;
    }

    @TargetApi(24)
    public static Intent getManageBlockedNumbersIntent(Context context) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // Needs API 24, where this TelecomManager method was added.
        return tm.createManageBlockedNumbersIntent();
    }

    public static Intent getScheduleDraftIntent(Context context) {
        Intent i = new Intent(context, ScheduledDraftService.class);
        i.setAction("com.sonyericsson.conversations.draft.action.SCHEDULE");
        return i;
    }

    public static Intent getSendScheduledDraftIntent(Context context, long draftId) {
        Intent sendScheduledDraftIntent = new Intent(context, ScheduledDraftService.class);
        sendScheduledDraftIntent.setAction("com.sonyericsson.conversations.draft.action.SEND_SCHEDULED_DRAFT");
        sendScheduledDraftIntent.putExtra("draft_id", draftId);
        return sendScheduledDraftIntent;
    }

    /**
     * Creates a pending intent for the alarm manager.
     * @param context : Used to initialize the pending intent.
     * @param draftId : The Draft Id for the message whose timer has triggered.
     */
    public static PendingIntent getScheduledAlarmIntent(Context context, long draftId) {
        Intent intent = new Intent(context, ScheduledDraftReceiver.class);
        // -1 means no specific draft, so the extra is left out; the receiver then finds no
        // draft_id.
        if (draftId != -1L) {
            intent.putExtra("draft_id", draftId);
        }
        // The request code stays fixed, so every call refers to the same PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the newest extras, which means only one draft alarm can be
        // pending at any time.
        int requestCode = 44460; // A constant for scheduling a message
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /**
     * Get an intent for opening a conversation from a shortcut icon.
     * @param context the context.
     * @param threadId the thread id of the conversation.
     * @param chatKey the chat key of the conversation.
     * @param address the address of the conversation.
     * @param recipientIds the recipient ids of the conversation
     * @param conversationType the type of the conversation.
     */
    public static Intent getShortcutIntent(Context context, long threadId, String chatKey,
                                           String address, String recipientIds, ConversationId.Type conversationType) {
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setClass(context, ConversationListActivity.class);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.putExtra("thread_id", threadId);
        shortcutIntent.putExtra("chat_key", chatKey);
        shortcutIntent.putExtra("address", address);
        shortcutIntent.putExtra("recipient_ids", recipientIds);
        // The type is stored as its ordinal, so reordering the enum constants would change the
        // meaning of shortcuts that already exist.
        shortcutIntent.putExtra("conversation_type", conversationType.ordinal());
        return shortcutIntent;
    }
}
