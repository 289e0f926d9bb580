/*
 * Lets the user pick or capture one attachment for a single recipient, then sends it by IM file
 * transfer or hands it to the regular conversation screen. handleIntent reads the recipient from
 * the intent data, fills the attachment adapter once and shows a chooser dialog. The type of the
 * chosen item is also the request code for the camera, picker or permission flow that follows.
 * onActivityResult takes the returned URI, checks whether the recipient can receive IM file
 * transfers, and either starts JoynFileTransferService or opens ConversationListActivity before
 * finishing. mGetPhotoUri carries the camera output location from startActivity(int) to
 * onActivityResult and is kept across recreation in the saved instance state.
 */
package com.sonyericsson.conversations.enrichedcalling;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.AttachmentItem;
import com.sonyericsson.conversations.ui.AttachmentItemListAdapter;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.EditorFragment;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.PackageUtil;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.jms.ImApiHolder;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.permission.ImPermissionApi;

import java.util.ArrayList;

/**
 * Simple activity for sending a joyn file message to a recipient.
 */
public class JoynFileTransferActivity extends Activity {

    /**
     * Built from the app's package name when the class loads, so the application context must
     * already exist by then; intents with any other action make handleIntent finish the activity.
     */
    private static final String SEND_FILE_ACTION = ConversationsApp.getAppContext().getPackageName()
            + ".SEND_FILE";

    /**
     * Recipient parsed from the latest intent; onActivityResult and startActivity(int) read it
     * again to decide whether IM file transfer is possible.
     */
    private String mParticipantAddress = null;
    /**
     * Created and filled only on the first SEND_FILE intent, so a later onNewIntent reuses the
     * same adapter and the entries are not added twice.
     */
    private AttachmentItemListAdapter mAttachmentItemListAdapter;
    /**
     * Output location given to the camera capture; when the capture returns no data intent,
     * onActivityResult rebuilds one from this value.
     */
    private Uri mGetPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        handleIntent(getIntent());
        if (savedInstanceState != null) {
            // Restored after handleIntent; it is only read in onActivityResult, which runs after
            // onCreate, so a camera result delivered to a recreated activity still finds the photo
            // location.
            mGetPhotoUri = savedInstanceState.getParcelable("photoUri");
        }
    }

    @Override
    protected void onNewIntent(Intent startIntent) {
        super.onNewIntent(startIntent);
        // The new intent replaces the stored one, so the recipient and action come from it.
        setIntent(startIntent);
        handleIntent(startIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The "photoUri" key must match the one onCreate reads back.
        outState.putParcelable("photoUri", mGetPhotoUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Finishes at once when no recipient can be parsed or the action is not SEND_FILE; otherwise
     * shows the attachment chooser, whose clicks start the matching capture or picker flow.
     */
    private void handleIntent(Intent fromIntent) {

        mParticipantAddress = getRecipientAddress(fromIntent.getData());

        if (TextUtils.isEmpty(mParticipantAddress)) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Finishing since empty recipient address!");
            }
            finish();
            return;
        }

        if (SEND_FILE_ACTION.equals(fromIntent.getAction())) {

            if (mAttachmentItemListAdapter == null) {
                mAttachmentItemListAdapter = new AttachmentItemListAdapter(this);
                loadItems();
            }

            // The clicked position `which` is turned into an AttachmentItem type through the
            // adapter's item id, and that type is also the request code, so onActivityResult and
            // the service can tell which flow returned.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final int chosenType = (int) mAttachmentItemListAdapter.getItemId(which);
                    try {
                        ArrayList<String> permissions;
                        switch (chosenType) {
                            // Capturing needs both camera and storage write access; when either is
                            // missing, the capture starts only after the user grants the request,
                            // and a denial starts nothing.
                            case AttachmentItem.TYPE_CAPTURE_PICTURE:
                                permissions = new ArrayList<>();
                                permissions.add(Manifest.permission.CAMERA);
                                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (PermissionUtils.hasPermissions(JoynFileTransferActivity.this,
                                        permissions)) {
                                    startActivity(chosenType);
                                } else {
                                    PermissionUtils.PermissionsCallback handler =
                                            new PermissionUtils.PermissionsCallback() {
                                        @Override
                                        public void onMultiplePermissionsResponse(
                                                boolean permissionGranted) {
                                            if (permissionGranted) {
                                                startActivity(chosenType);
                                            }
                                        }
                                    };
                                    PermissionUtils.handleMultiplePermissionsRequest(
                                            JoynFileTransferActivity.this, permissions, handler);
                                }
                                break;
                            // Same permission gate as picture capture; startActivity(int) differs
                            // only in how it builds the capture intent.
                            case AttachmentItem.TYPE_CAPTURE_VIDEO:
                                permissions = new ArrayList<>();
                                permissions.add(Manifest.permission.CAMERA);
                                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (PermissionUtils.hasPermissions(JoynFileTransferActivity.this,
                                        permissions)) {
                                    startActivity(chosenType);
                                } else {
                                    PermissionUtils.PermissionsCallback handler =
                                            new PermissionUtils.PermissionsCallback() {
                                        @Override
                                        public void onMultiplePermissionsResponse(
                                                boolean permissionGranted) {
                                            if (permissionGranted) {
                                                startActivity(chosenType);
                                            }
                                        }
                                    };
                                    PermissionUtils.handleMultiplePermissionsRequest(
                                            JoynFileTransferActivity.this, permissions, handler);
                                }
                                break;
                            // Gallery, audio, video, file and sketch pickers go through
                            // startAddMedia, which checks storage write permission only.
                            case AttachmentItem.TYPE_IMAGE:
                                startAddMedia(IntentFactory.getFactory().getImageDocumentPicker(),
                                        chosenType);
                                break;
                            case AttachmentItem.TYPE_AUDIO:
                                startAddMedia(
                                        IntentFactory.getFactory().getAudioPicker(
                                                JoynFileTransferActivity.this),
                                        chosenType);
                                break;
                            case AttachmentItem.TYPE_VIDEO:
                                startAddMedia(IntentFactory.getFactory().getVideoDocumentPicker(),
                                        chosenType);
                                break;
                            // Contact and calendar pickers start directly, with no permission
                            // check.
                            case AttachmentItem.TYPE_CONTACT:
                                startActivityForResult(IntentFactory.getFactory().getContactPicker(),
                                        chosenType);
                                break;
                            case AttachmentItem.TYPE_CALENDAR:
                                startActivityForResult(
                                        IntentFactory.getFactory().getCalendarPicker(), chosenType);
                                break;
                            case AttachmentItem.TYPE_FILE:
                                startAddMedia(IntentFactory.getFactory().getFileDocumentPicker(),
                                        chosenType);
                                break;
                            case AttachmentItem.TYPE_SKETCH:
                                startAddMedia(IntentFactory.getFactory().getSketchIntent(),
                                        chosenType);
                                break;
                            default:
                                ErrorUtil.handleUnsupportedCase("Unsupported picker type.");
                                break;
                        }
                    } catch (ActivityNotFoundException ex) {
                        LogUtil.e("Activity not found: " + ex.getMessage());
                    }
                }
            };

            String attachTitle = getString(R.string.title_activity_conversation_toolbar_more);

            showAttachmentDialog(attachTitle, listener);

        } else {
            finish();
        }
    }

    /**
     * Cancelling the dialog finishes the activity. The click listener never finishes it; that
     * happens in onActivityResult once the picker or camera returns.
     */
    private void showAttachmentDialog(String attachTitle, final DialogInterface.OnClickListener listener) {
        ConversationDialogFragment fragment;
        fragment = new EditorFragment.ConversationDialogFragmentDismissable();
        fragment.setTitle(attachTitle);
        fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        fragment.setAdapter(mAttachmentItemListAdapter, listener);
        fragment.show(getFragmentManager(), "alert-dialog");
    }

    /**
     * Adds the chooser entries in display order. Sketch and calendar appear only when their
     * packages are available, so the positions after them shift, and clicks must be resolved by
     * item id rather than by position.
     */
    private void loadItems() {
        // Photo.
        mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_CAPTURE_PICTURE,
                R.string.conversations_strings_add_media_capture_picture_txt,
                R.drawable.ic_regular_attach_photo));
        mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_IMAGE,
                R.string.conversations_strings_add_media_picture_txt,
                R.drawable.ic_regular_attach_picture));

        // Audio track.
        mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_AUDIO,
                R.string.conversations_strings_add_media_audio_txt,
                R.drawable.ic_regular_attach_music));

        if (PackageUtil.isSketchAvailable(this)) {
            mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_SKETCH,
                    R.string.conversations_strings_add_media_sketch_txt,
                    R.drawable.ic_regular_attach_sketch));
        }

        // Calendar Event.
        if (PackageUtil.isVCalendarEnabledPackageAvailable(this)) {
            mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_CALENDAR,
                    R.string.conversations_strings_ssc_attach_vcalendar_txt,
                    R.drawable.ic_regular_attach_event));
        }

        // Contact.
        mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_CONTACT,
                R.string.conversations_strings_attach_send_contact_txt,
                R.drawable.ic_regular_attach_contact));

        // File.
        mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_FILE,
                R.string.conversations_strings_add_media_file_txt,
                R.drawable.ic_regular_attach_document));

        // Video.
        mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_VIDEO,
                R.string.conversations_strings_add_media_video_txt,
                R.drawable.ic_regular_attach_movie));
        mAttachmentItemListAdapter.addItem(new AttachmentItem(AttachmentItem.TYPE_CAPTURE_VIDEO,
                R.string.conversations_strings_add_media_capture_video_txt,
                R.drawable.ic_regular_attach_video));
    }

    /**
     * The request codes are AttachmentItem types, and the same code is forwarded to the service so
     * it can choose how to prepare the file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);

        Intent intent = dataIntent;
        // Camera capture writes to mGetPhotoUri and returns no data intent, so a substitute intent
        // carrying that URI is built and the file is passed to the media scanner; this step runs
        // whatever the result code is.
        if (requestCode == AttachmentItem.TYPE_CAPTURE_PICTURE && dataIntent == null) {
            intent = new Intent();
            intent.setData(mGetPhotoUri);
            MediaScannerConnection.scanFile(this, new String[] {
                            MediaUtil.getAbsolutePathForPhotoUri(mGetPhotoUri,
                                    getApplicationContext())
                    }, null, null);
        }

        // A null intent here means a picker returned no data, which is treated like a failure in
        // the else branch.
        if (resultCode == RESULT_OK && intent != null) {
            // Document picker URIs get a persistable grant so that the service, which reads them
            // after this activity has finished, can still open them.
            if (requestCode == AttachmentItem.TYPE_IMAGE || requestCode == AttachmentItem.TYPE_VIDEO
                    || requestCode == AttachmentItem.TYPE_FILE) {
                PermissionUtils.grantPersistablePermissionForDocumentUri(intent, this);
            }

            final Uri uri = intent.getData();

            // Capability is checked again when the result arrives, so the route follows the
            // recipient's IMS state at this moment rather than when the chooser was shown.
            if (isImFileTransferCapable(mParticipantAddress)) {
                Intent fileTransferIntent = new Intent(this, JoynFileTransferService.class);
                ImConversationId chatId = getImConversationId(mParticipantAddress);
                // JoynFileTransferService reads chatID, request_code and EXTRA_STREAM under
                // exactly these keys.
                fileTransferIntent.putExtra("chatID", chatId);
                fileTransferIntent.putExtra("request_code", requestCode);
                fileTransferIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startService(fileTransferIntent);
            } else {
                // Without IM file transfer, the file goes to the conversation screen together with
                // the address, and SINGLE_TOP reuses an instance already on top instead of
                // stacking a new one.
                Intent multimediaMessageIntent = new Intent(Intent.ACTION_VIEW);
                multimediaMessageIntent.setClass(this, ConversationListActivity.class);
                multimediaMessageIntent.putExtra("address", mParticipantAddress);
                multimediaMessageIntent.putExtra(Intent.EXTRA_STREAM, uri);
                multimediaMessageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(multimediaMessageIntent);
            }
            finish();
        } else {
            // A cancelled calendar pick stays silent; any other result code other than OK, or an
            // OK result without data, shows the vCalendar failure toast.
            if (requestCode == AttachmentItem.TYPE_CALENDAR && resultCode != RESULT_CANCELED) {
                ToastUtil.showToast(getApplicationContext(),
                        R.string.conversations_strings_fail_reason_could_not_add_vcalendar_txt,
                        Toast.LENGTH_LONG, 0);
            }
            finish();
        }
    }

    /**
     * Starts a picker for result, first asking for storage write access as an optional permission;
     * on denial nothing is started here.
     */
    private void startAddMedia(final Intent intent, final int requestCode) {
        if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startActivityForResult(intent, requestCode);
        } else {
            PermissionUtils.handleOptionalPermissionRequest(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionResponse(boolean permissionGranted) {
                            if (permissionGranted) {
                                startActivityForResult(intent, requestCode);
                            }
                        }
                    });
        }
    }

    /**
     * Overload that takes an AttachmentItem capture type instead of an Intent; it builds the
     * camera intent itself and uses the type as the request code.
     */
    private void startActivity(int requestCode) {
        switch (requestCode) {
            case AttachmentItem.TYPE_CAPTURE_PICTURE:
                mGetPhotoUri = MediaUtil.getPhotoUri(this);
                // If no photo location can be created, the camera is not started and the activity
                // stays on screen.
                if (mGetPhotoUri != null) {
                    startActivityForResult(IntentFactory.getFactory()
                            .getCameraCapture(mGetPhotoUri), requestCode);
                }
                break;
            case AttachmentItem.TYPE_CAPTURE_VIDEO:
                // Recorder size limit: the IM file warning size when the recipient supports IM
                // transfer, otherwise the MMS maximum message size; if reading the IM setting
                // throws, the limit stays 0.
                long videoSizeLimit = 0;
                // Capture quality level: 0 for MMS, 4 for joyn.
                int videoQuality = 0;
                boolean isJoyn = isImFileTransferCapable(mParticipantAddress);
                try {
                    videoSizeLimit = isJoyn
                            ? ImApiHolder.getApis().getImSettingApi().getFileWarningSize()
                            : MmsConfig.getMaxMessageSizeWithOverhead();
                } catch (ImServiceException exception) {
                    LogUtil.log("Failed to get joyn file warning size'")
                            .flushAsError(exception);
                }
                if (isJoyn) {
                    videoQuality = 4;
                }
                startActivityForResult(IntentFactory.getFactory().getVideoCapture(videoSizeLimit,
                        videoQuality), requestCode);
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Unsupported picker type.");
                break;
        }
    }

    /**
     * Retrieves a recipient address extracted from the uri data key.
     * In case the input is a list (comma or semicolon separated) of addresses, the
     * return value will be the first non-empty address in the list.
     *
     * @param uri data key from received intent
     * @return String recipient address
     */
    private static String getRecipientAddress(Uri uri) {
        // Everything after the first ':' is URL-decoded and split on commas and semicolons. For
        // example, "smsto:%3B100%2C200" decodes to ";100,200", the empty first part is skipped and
        // "100" is returned. Without a ':', indexOf gives -1 and the whole string is parsed. If
        // every part is blank the result is null, and handleIntent then finishes.
        String uriString = uri.toString();
        int pos = uriString.indexOf(':');
        String[] parts = Uri.decode(uriString.substring(pos + 1)).split("[,;]");

        String recipient;
        for (String part : parts) {
            recipient = part.trim();
            if (!TextUtils.isEmpty(recipient)) {
                return recipient;
            }
        }
        return null;
    }

    /**
     * Resolves the address to a contact id and wraps it as a one-to-one conversation id; used both
     * for the capability check and for the chatID extra.
     */
    private static ImConversationId getImConversationId(String address) {
        Apis apis = ApiHolder.getApis();
        return apis.getImConversationApi()
                   .asOne2OneConversationId(apis.getImContactApi().asContactId(address));
    }

    /**
     * True only when both IM APIs exist, the IMS connection is up, the address is a valid URI or
     * number, and the permission API allows an in-call one-to-one file message to that recipient;
     * any failed step returns false.
     */
    private static boolean isImFileTransferCapable(String address) {

        Apis apis = ApiHolder.getApis();
        ImPermissionApi imPermissionApi = apis.getImPermissionApi();
        ImEnvironmentApi imEnvironmentApi = apis.getImEnvironmentApi();

        if (imPermissionApi == null || imEnvironmentApi == null) {
            return false;
        }

        if (ImEnvironmentApi.ConnectionStatus.IMS_CONNECTED == imEnvironmentApi.getConnectionStatus()
                && ParticipantUtils.isValidUriOrNumber(address)) {
            return imPermissionApi.isAllowedToSendInCallOne2OneFileMessageTo(
                    getImConversationId(address).asOne2OneId());
        }
        return false;
    }
}
