/*
 * Holds one picked attachment (a URI, optional text and kind flags) and adds it to a Composer,
 * turning each outcome into a string resource id where 0 means success. Instances come only from
 * Builder.build, which copies the builder's fields once; the constructor also creates a single
 * Result carrying the builder's URI. A caller picks the add method that fits the attachment, then
 * getAttachmentResult stamps that one Result with OK or ERROR and the id. An image add may be
 * deferred behind a geotag question dialog, in which case the result reaches
 * EditorFragment.onAddAttachmentPostExecute later from the dialog buttons.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.CompoundButton;

import com.android.mms.ContentRestrictionException;
import com.android.mms.ExceedMessageSizeException;
import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;
import com.sonyericsson.conversations.ui.EditorFragment;
import com.sonyericsson.conversations.ui.util.MediaContentRestrictionException;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.exception.ResizeException;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.conversations.util.VCalendarUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class represents an attachment that can be added to a message.
 */
public final class Attachment {

    /**
     * The different attachment result codes
     */
    public enum AttachmentResultCode {
        /** Attachment added successfully */
        OK,
        /** Error while adding the attachment */
        ERROR,
    }

    /**
     * Source content to add; it may be null, in which case addImage, addContact and addFile skip
     * the media step.
     */
    private Uri mUri = null;
    /**
     * Kind flags copied from the builder; nothing here keeps them exclusive, and among the add
     * methods only addImage reads one of them (mIsLocation).
     */
    public boolean mIsImage = false;
    public boolean mIsVideo = false;
    public boolean mIsAudio = false;
    public boolean mIsCalendar = false;
    public boolean mIsContact = false;
    public boolean mIsLocation = false;
    public boolean mIsFile = false;
    /**
     * Text appended to the composer body for location images and for contacts that have no URI.
     */
    private String mText = null;
    /**
     * A single Result per Attachment, overwritten by every getAttachmentResult call.
     */
    private Result mAttachmentResult = null;

    /**
     * The class responsible for building a new {@link Attachment}.
     */
    public static final class Builder {

        /**
         * Package-private fields that actions set directly before build; fields left unset stay
         * null or false.
         */
        Uri mNewUri;
        boolean mNewIsImage;
        boolean mNewIsVideo;
        boolean mNewIsAudio;
        /**
         * Copied into mIsCalendar by the constructor.
         */
        boolean mNewIsEvent;
        boolean mNewIsContact;
        boolean mNewIsLocation;
        boolean mNewIsFile;
        String mNewText;

        /**
         * Builds the attachment with the current definitions in {@link Builder}.
         *
         * @return A new Attachment
         */
        public Attachment build() {
            return new Attachment(this);
        }
    }

    /**
     * Outcome handed back to the host: code and errorTextCode are filled in by
     * getAttachmentResult, attachmentUri by the constructor.
     */
    public static final class Result {
        public AttachmentResultCode code = AttachmentResultCode.OK;
        public int errorTextCode;
        public Uri attachmentUri;
    }

    private Attachment(final Builder builder) {
        mAttachmentResult = new Result();
        mAttachmentResult.attachmentUri = builder.mNewUri;
        mUri = builder.mNewUri;
        mIsImage = builder.mNewIsImage;
        mIsVideo = builder.mNewIsVideo;
        mIsAudio = builder.mNewIsAudio;
        mIsCalendar = builder.mNewIsEvent;
        mIsContact = builder.mNewIsContact;
        mIsLocation = builder.mNewIsLocation;
        mIsFile = builder.mNewIsFile;
        mText = builder.mNewText;
    }

    /**
     * Joins the existing composer text and the new text with a newline: composer text "Hi" and
     * appendText "Place" give "Hi\nPlace". With no composer or null composer text, appendText
     * alone is used, and if that is also null the result is an empty string.
     */
    private static String getConcatComposerText(final Composer composer, final String appendText) {
        final String text = composer != null ? composer.getText() : null;
        final String newFullText;
        if (text != null) {
            newFullText = text + "\n" + appendText;
        } else if (appendText != null) {
            newFullText = appendText;
        } else {
            newFullText = "";
        }
        return newFullText;
    }

    /**
     * Tries to add an image to the message composer
     *
     * @param composer The Composer to be used
     * @param attachGeotag If the geotag should be added as well
     *
     * @return The string resource if an error occurred (0 if no error)
     */
    final int addImage(final Composer composer, final boolean attachGeotag) {
        // Starts as the generic error so any caught exception that picks no specific text still
        // reports failure; only running the whole try block clears it to 0.
        int errorTextCode = R.string.conversations_strings_unknownerror_could_not_add_media_txt;

        try {
            if (mUri != null) {
                composer.addImage(mUri, true, attachGeotag);
            }
            // For a location image the text is appended after the image is added, keeping any
            // earlier body text ahead of a newline.
            if (mIsLocation && mText != null) {
                composer.setText(getConcatComposerText(composer, mText), false);
            }
            errorTextCode = 0;
        } catch (SecurityException se) {
            LogUtil.w("Could not add media to MMS due to DRM protection", se);
            errorTextCode = R.string.conversations_strings_drm_picture_not_added_txt;
        } catch (ResizeException e) {
            // Only resize error 2 gets its own text below; any other value leaves the generic
            // error in place.
            LogUtil.e("Could not resize image enough to fit the message", e);
            // 2: the resize criteria could not be met
            if (e.getResizeError() == 2) {
                errorTextCode = R.string.conversations_strings_error_could_not_add_image_resize_criteria_not_met_txt;
            }
        } catch (MmsException | MediaContentRestrictionException e) {
            // Keeps the generic error text
        } catch (ExceedMessageSizeException e) {
            // The message would grow past its allowed size, so the too-large text is reported.
            errorTextCode = R.string.conversations_strings_cannot_add_file_too_large_txt;
        }
        return errorTextCode;
    }

    /**
     * True only when the image carries location data and the configuration asks to prompt about
     * it; an IOException while reading the image counts as no geotag, so the image is then added
     * without asking.
     */
    private boolean getAskGeoTag(final Context context) {
        boolean askGeoTag = false;
        try {
            final boolean containsGeoTagInfo = MediaUtil.hasLocationInformation(mUri, context);
            if (containsGeoTagInfo && MmsConfig.shallWeAskWhetherGeotagShallBeIncluded()) {
                askGeoTag = true;
            }
        } catch (IOException e) {
            // The failure is logged only when verbose logging is enabled for the Conversations
            // tag.
            if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                LogUtil.e("Geotag dialog failed to open.");
            }
        }
        return askGeoTag;
    }

    /**
     * Tries to add an image. If the image contains geotag and the user shall be asked about it,
     * a geotag dialog will open and the image is added when the dialog is answered
     *
     * @param composer The Composer to be used
     * @param editorFragment The hosting Fragment (EditorFragment)
     *
     * @return The string resource if an error occurred (0 if no error)
     */

    public final int handleAddImage(final Composer composer, final Fragment editorFragment) {
        final SettingsManager settings = ApiHolder.getApis().getSettingsManager();
        // The host must be an EditorFragment; any other Fragment type makes this cast throw
        // ClassCastException.
        final EditorFragment fragment = (EditorFragment) editorFragment;
        final boolean askGeoTag = getAskGeoTag(editorFragment.getContext());
        final int errorTextCode;
        // With a prompt, the image is added later from a dialog button and 0 is returned now, so a
        // 0 from this path does not mean the image is already attached.
        if (askGeoTag) {
            // Shared by the checkbox, button and cancel listeners; it records whether the user
            // ticked the box to remember the answer and starts false.
            final AtomicBoolean saveSetting = new AtomicBoolean(false);
            final ConversationDialogFragment conversationDialogFragment = new ConversationDialogFragment();
            final FragmentTransaction fragmentTransaction
                    = fragment.getFragmentManager().beginTransaction();
            conversationDialogFragment.setTitle(R.string.conversations_strings_geotag_ask_dialog_title_txt);
            conversationDialogFragment.setMessage(R.string.conversations_strings_geotag_ask_part1_txt);
            conversationDialogFragment.setPositiveButton(R.string.gui_yes_txt,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The remembered choice is saved first, then the image is added with
                            // its geotag and the result goes straight to the fragment instead of
                            // back through this method's return value.
                            if (saveSetting.get()) {
                                SettingsManager.persistGeoTagSettings(true, fragment.getActivity());
                            }
                            fragment.onAddAttachmentPostExecute(getAttachmentResult(addImage(composer, true)));
                        }
                    });
            conversationDialogFragment.setNegativeButton(R.string.gui_no_txt,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (saveSetting.get()) {
                                SettingsManager.persistGeoTagSettings(false, fragment.getActivity());
                            }
                            fragment.onAddAttachmentPostExecute(getAttachmentResult(addImage(composer, false)));
                        }
                    });
            conversationDialogFragment
                    .setCheckBox(R.string.conversations_strings_geotag_ask_checkbox_txt,
                            new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(final CompoundButton buttonView,
                                        final boolean isChecked) {
                                    saveSetting.getAndSet(isChecked);
                                }
                            });
            conversationDialogFragment.setChangeLater();
            // Cancelling saves "no geotag" when the box was ticked, but adds no image and reports
            // nothing to the fragment.
            conversationDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (saveSetting.get()) {
                        SettingsManager.persistGeoTagSettings(false, fragment.getActivity());
                    }
                }
            });
            fragmentTransaction.add(conversationDialogFragment, "geotag_dialog");
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost that the transaction can be lost if that state is later
            // restored.
            fragmentTransaction.commitAllowingStateLoss();
            errorTextCode = 0;
        } else {
            // Without a prompt, the configured default decides whether the geotag is included.
            errorTextCode = addImage(composer, MmsConfig.shallGeotagBeIncluded());
        }
        return errorTextCode;
    }

    /**
     * Tries to add a video.
     *
     * @param composer The Composer to be used
     *
     * @return The string resource if an error occurred (0 if no error)
     */
    public final int addVideo(final Composer composer) {
        // Starts generic; each failure kind below replaces it with a more specific text where one
        // exists.
        int errorTextCode = R.string.conversations_strings_unknownerror_could_not_add_media_txt;
        try {
            composer.addMedia(mUri);
            errorTextCode = 0;
        } catch (SecurityException se) {
            errorTextCode = R.string.conversations_strings_drm_video_not_added_txt;
        } catch (ContentRestrictionException e) {
            errorTextCode = R.string.conversations_strings_cannot_add_video_too_large_without_videoeditor_txt;
        } catch (MmsException me) {
            // Returns the generic text at once, the same value errorTextCode was initialized with.
            int defaultMsgId = R.string.conversations_strings_unknownerror_could_not_add_media_txt;
            return defaultMsgId;
        } catch (MediaContentRestrictionException e) {
            // The content status chooses the text; any other status keeps the generic error.
            switch (e.getContentStatus()) {
                case DRM_PROTECTED:
                    errorTextCode = R.string.conversations_strings_drm_video_not_added_txt;
                    break;
                case VIDEO_TOO_LARGE:
                    errorTextCode
                            = R.string.conversations_strings_cannot_add_video_too_large_without_videoeditor_txt;
                    break;
                case VIDEO_RESOLUTION_UNSUPPORTED:
                    errorTextCode
                            = R.string.conversations_strings_video_edit_file_fullhd_not_supported_without_videoeditor_txt;
                    break;
                default:
            }
        }
        return errorTextCode;
    }

    /**
     * Tries to add a audio file.
     *
     * @param composer The Composer to be used
     *
     * @return The string resource if an error occurred (0 if no error)
     */
    public final int addAudio(final Composer composer) {
        int errorTextCode = R.string.conversations_strings_unknownerror_could_not_add_media_txt;
        try {
            composer.addMedia(mUri);
            errorTextCode = 0;
        } catch (SecurityException se) {
            errorTextCode = R.string.conversations_strings_drm_audio_not_added_txt;
        } catch (ContentRestrictionException e) {
            errorTextCode = R.string.conversations_strings_cannot_add_audio_too_large_txt;
        } catch (MmsException me) {
            // Returns early with the generic text, which errorTextCode still holds at this point.
            return errorTextCode;
        } catch (MediaContentRestrictionException e) {
            // DRM and oversized audio get their own texts; any other status keeps the generic
            // error.
            switch (e.getContentStatus()) {
                case DRM_PROTECTED:
                    errorTextCode = R.string.conversations_strings_drm_audio_not_added_txt;
                    break;
                case AUDIO_TOO_LARGE:
                    errorTextCode = R.string.conversations_strings_cannot_add_audio_too_large_txt;
                    break;
                default:
            }
        }
        return errorTextCode;
    }

    /**
     * Tries to add a vCalendar file.
     *
     * @param composer The Composer to be used
     *
     * @return The string resource if an error occurred.
     */
    public final int addCalendar(final Composer composer, final Context context) {
        // The vCalendar file is created before the try block; when it cannot be created, the
        // error code is returned and nothing is added.
        final Uri vCalendarUri = VCalendarUtil.createVCalendarFileFromInputStream(context, mUri);
        // This code is returned for a null vCalendar URI and for either caught exception; only a
        // successful addMedia sets 0.
        int errorTextCode = R.string.conversations_strings_fail_reason_could_not_add_vcalendar_txt;
        if (vCalendarUri == null) {
            return errorTextCode;
        }
        try {
            composer.addMedia(vCalendarUri);
            errorTextCode = 0;
        } catch (MmsException me) {
        } catch (MediaContentRestrictionException e) {
        }
        return errorTextCode;
    }

    /**
     * Tries to add a vCard file.
     *
     * @param composer The Composer to be used
     * @param context the context used for showing toasts
     *
     * @return The string resource if an error occurred.
     */
    public final int addContact(final Composer composer, final Context context) {
        // Starts as the DRM text, so a SecurityException, whose handler only shows a toast, still
        // returns that text.
        int errorTextCode = R.string.conversations_strings_cannot_send_drm_restricted_obj_txt;
        try {
            // A URI is added as media; otherwise contact text is appended to the body; with
            // neither, nothing is added and 0 is still returned.
            if (mUri != null) {
                composer.addMedia(mUri);
            } else if (mText != null) {
                composer.setText(getConcatComposerText(composer, mText), false);
            }
            errorTextCode = 0;
        } catch (MmsException | MediaContentRestrictionException e) {
            final int unknownError = R.string.conversations_strings_unknownerror_could_not_add_media_txt;
            ToastUtil.showLongToastAtTop(context, unknownError);
            errorTextCode = unknownError;
        } catch (SecurityException e) {
            ToastUtil.showLongToastAtTop(context, R.string.conversations_strings_cannot_send_drm_restricted_obj_txt);
        }
        return errorTextCode;
    }

    /**
     * Adds a file of any kind
     *
     * @param composer The Composer to be used
     *
     * @return The string resource if an error occurred (0 if no error)
     */
    public final int addFile(final Composer composer, final Context context) {
        int errorTextCode = R.string.conversations_strings_unknownerror_could_not_add_media_txt;
        try {
            // A null URI adds nothing yet still returns 0.
            if (mUri != null) {
                composer.addMedia(mUri);
            }
            errorTextCode = 0;
        } catch (MmsException e) {
            // An MmsException is shown and returned as the DRM-restricted text.
            final int resource = R.string.conversations_strings_cannot_send_drm_restricted_obj_txt;
            ToastUtil.showLongToastAtTop(context, resource);
            return resource;
        } catch (SecurityException e) {
            errorTextCode = R.string.conversations_strings_cannot_send_drm_restricted_obj_txt;
            ToastUtil.showLongToastAtTop(context, errorTextCode);
        } catch (MediaContentRestrictionException e) {
            // Every branch, default included, sets a non-zero text, so the toast below is shown
            // for every status.
            switch (e.getContentStatus()) {
                case DRM_PROTECTED:
                    errorTextCode = R.string.conversations_strings_cannot_send_drm_restricted_obj_txt;
                    break;
                case MESSAGE_TOO_LARGE:
                    errorTextCode = R.string.conversations_strings_cannot_add_file_too_large_txt;
                    break;
                default:
                    errorTextCode = R.string.conversations_strings_cannot_add_content_txt;
            }
            if (errorTextCode != 0) {
                ToastUtil.showLongToastAtTop(context, errorTextCode);
            }
        }
        return errorTextCode;
    }

    /**
     * Any non-zero id is treated as an error: 0 gives code OK with errorTextCode 0, while a DRM
     * text id gives ERROR with that id. The same Result object is returned each time, so a later
     * call overwrites what an earlier caller received.
     */
    public final Result getAttachmentResult(final int errorTextCode) {
        if (errorTextCode == 0) {
            mAttachmentResult.code = AttachmentResultCode.OK;
        } else {
            mAttachmentResult.code = AttachmentResultCode.ERROR;
        }

        mAttachmentResult.errorTextCode = errorTextCode;

        return mAttachmentResult;
    }
}
