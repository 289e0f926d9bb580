/*
 * Inbox row preview that shows at most one attachment from a message: the last image, else the
 * first audio clip, else a video icon. onFinishInflate looks up the two child views, so
 * setupInboxPreview can only run after inflation. Image thumbnails are loaded through the request
 * manager given to setRequestManager. Each setup path stores an attachment type and a payload as
 * view tags. onClick reads them back to open the media viewer, start an external viewer, or toggle
 * audio playback. Opening images first requests storage read permission when it is missing.
 */
package com.sonyericsson.conversations.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.audio.AudioAttachmentPlayButton;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.ImageHandler;
import com.velnenor.conversations.debug.ErrorUtil;
import com.google.android.mms.ContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a preview of an image/video/audio attachment.
 */
public class InboxPreviewLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Passed as the scheduled draft id by the two-argument setupInboxPreview; the media viewer
     * intent receives it unchanged.
     */
    private static final long NO_SCHEDULED_DRAFT = -1L;

    /**
     * These values are stored under R.id.AttachmentType and matched in onClick; any other value
     * reaches the unsupported-case branch there.
     */
    private static final int ATTACHMENT_TYPE_IMAGE = 1;
    private static final int ATTACHMENT_TYPE_VIDEO = 3;
    private static final int ATTACHMENT_TYPE_AUDIO = 7;

    /**
     * Shared by the image and video paths: images load a thumbnail with no padding, and video
     * shows a fixed icon with padding. Each path sets its own padding and drawable because the
     * same view is reused across messages.
     */
    private ImageView mAttachmentPreview;
    AudioAttachmentPlayButton mAudioPreview;
    private ConversationId mConversationId;
    private RequestManager mRequestManager;
    /**
     * Replaced on every setupInboxPreview call; the three scanning helpers read from it.
     */
    private List<Pair<Uri, String>> mUrisAndContentTypes;
    private long mScheduledDraftId;
    /**
     * Registered on the audio button in onFinishInflate; shows a short toast when playback fails.
     */
    private final AudioAttachmentPlayButton.PlaybackErrorListener mPlaybackErrorListener = new AudioAttachmentPlayButton.PlaybackErrorListener() {
        @Override
        public final void onPlaybackFailed() {
            ToastUtil.showToast(getContext(),
                    R.string.conversations_strings_inbox_preview_play_audio_failed,
                    Toast.LENGTH_SHORT, 0);
        }
    };

    /**
     * Constructor to pass in a context.
     *
     * @param context The context of the application running on the device.
     */
    public InboxPreviewLayout(Context context) {
        super(context);
    }

    /**
     * Constructor to pass in a context and attr set.
     *
     * @param context The context of the application running on the device.
     * @param attrs The attr set for the layout.
     */
    public InboxPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both ids must exist in the inflated layout, because setupInboxPreview dereferences both
        // views without a null check.
        mAttachmentPreview = findViewById(R.id.conversation_item_attachment_preview);
        mAudioPreview = findViewById(R.id.audio_player_btn);
        mAudioPreview.swapTintsOnPlayback();
        mAudioPreview.setPlaybackErrorListener(mPlaybackErrorListener);
        // Expand touch area of the audio playback button
        post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                mAudioPreview.getHitRect(bounds);
                // Only the right and bottom edges grow, by 300 pixels each, while left and top
                // stay at the button's edge. For example, bounds (10,10,58,58) become
                // (10,10,358,358). A view holds a single touch delegate, so only the audio button
                // gets the wider area.
                bounds.right += 300;
                bounds.bottom += 300;
                TouchDelegate touchDelegate = new TouchDelegate(bounds, mAudioPreview);
                setTouchDelegate(touchDelegate);
            }
        });
    }

    /**
     * Sets the Request Manager to use to attach images.
     *
     * @param manager The request manager to use to attach images.
     */
    public void setRequestManager(RequestManager manager) {
        mRequestManager = manager;
    }

    /**
     * Sets up an inbox preview based on the attachments for the message.
     *
     * @param attachUris The Uris and Content types for the attached files.
     * @param conversationId The ConversationId of an InboxPreview message.
     */
    public void setupInboxPreview(List<Pair<Uri, String>> attachUris, ConversationId conversationId) {
        setupInboxPreview(attachUris, conversationId, NO_SCHEDULED_DRAFT);
    }

    /**
     * Sets up an inbox preview based on the attachments for the message.
     *
     * @param attachUris The Uris and Content types for the attached files.
     * @param conversationId The ConversationId of an InboxPreview message.
     * @param scheduledDraftId The id of the scheduled draft, or -1 if there is none.
     */
    public void setupInboxPreview(List<Pair<Uri, String>> attachUris, ConversationId conversationId, long scheduledDraftId) {
        // These fields are stored before the scans below, because the helper methods read
        // mUrisAndContentTypes.
        mScheduledDraftId = scheduledDraftId;
        mConversationId = conversationId;
        mUrisAndContentTypes = attachUris;
        // All images are collected because the viewer receives the whole image list, while for
        // audio and video only the first match is used.
        List<Pair<Uri, String>> imageAttachmentDetails = getImageAttachmentDetails();
        Pair<Uri, String> audioIconUri = getFirstAudioAttachment();
        Pair<Uri, String> videoIconUri = getFirstVideoAttachment();

        // Both views are hidden first, so a reused row shows nothing left over from an earlier
        // message when this message has no image, audio or video.
        mAudioPreview.setVisibility(View.GONE);
        mAttachmentPreview.setVisibility(View.GONE);
        mAttachmentPreview.setTag(R.id.ConversationThreadId, conversationId.getThreadId());

        // Any image wins over audio and video, and audio wins over video. For example, [video,
        // audio] shows the audio button and [audio, image] shows the image.
        if (imageAttachmentDetails != null && !imageAttachmentDetails.isEmpty()) {
            // The preview image should be set and clickable.
            setupInboxImagePreview(imageAttachmentDetails);
        } else {
            if (audioIconUri != null) {
                // The audio player should be set and clickable
                setupInboxAudioPreview(audioIconUri);
            } else if (videoIconUri != null) {
                // The preview video button should be set and clickable.
                setupInboxVideoPreview(videoIconUri);
            }
        }
    }

    private void setupInboxImagePreview(List<Pair<Uri, String>> imageDetails) {
        mAttachmentPreview.setVisibility(View.VISIBLE);
        // The image at the end of the list is shown; with three images, index 2 is loaded. The
        // full list still goes into the tag for the viewer.
        final int lastImageIndex = imageDetails.size() - 1;
        final Uri imageUri = imageDetails.get(lastImageIndex).first;
        final String imageContentType = imageDetails.get(lastImageIndex).second;

        ImageHandler.loadAttachmentPreviewImage(mRequestManager, mAttachmentPreview, imageUri, imageContentType);
        // Clears the padding a previous video preview may have left on this shared view.
        mAttachmentPreview.setPadding(0, 0, 0, 0);
        mAttachmentPreview.setTag(R.id.AttachmentType, ATTACHMENT_TYPE_IMAGE);
        // The tag keyed by the view's own id holds the payload that onClick reads back: the image
        // list here, and a single pair for video and audio.
        mAttachmentPreview.setTag(mAttachmentPreview.getId(), imageDetails);
        mAttachmentPreview.setOnClickListener(this);
    }

    private void setupInboxVideoPreview(Pair<Uri, String> videoDetails) {
        mAttachmentPreview.setVisibility(View.VISIBLE);
        // Padding from the dimension resource, divided by the display density.
        Resources resources = getResources();
        // The pixel dimension is divided by density and the result is used as pixels. For example,
        // 25 px at density 3.0 gives 8.33, which is truncated to 8.
        int padding = (int)(resources.getDimension(R.dimen.inbox_preview_video_button_padding) /
                    resources.getDisplayMetrics().density);
        mAttachmentPreview.setPadding(padding, padding, padding, padding);
        // The icon replaces any thumbnail an earlier image preview loaded into this view.
        Drawable drawable = getContext().getDrawable(R.drawable.ic_attach_video);
        mAttachmentPreview.setImageDrawable(drawable);
        mAttachmentPreview.setTag(R.id.AttachmentType, ATTACHMENT_TYPE_VIDEO);
        mAttachmentPreview.setTag(mAttachmentPreview.getId(), videoDetails);
        mAttachmentPreview.setOnClickListener(this);
    }

    private void setupInboxAudioPreview(Pair<Uri, String> audioDetails) {
        mAudioPreview.setVisibility(View.VISIBLE);
        // Drops the previous drawable from the hidden preview view, so only the audio button shows
        // content.
        mAttachmentPreview.setImageDrawable(null);
        mAudioPreview.setTag(R.id.AttachmentType, ATTACHMENT_TYPE_AUDIO);
        mAudioPreview.setTag(mAudioPreview.getId(), audioDetails);
        mAudioPreview.setOnClickListener(this);
    }

    /**
     * Opens the media viewer on the last entry of the list, the same image the preview shows. The
     * list must not be empty, since index size() - 1 is read; setupInboxImagePreview only
     * registers the click for a non-empty list.
     */
    final void loadMediaViewer(List<Pair<Uri, String>> attachmentsToLoad) {
        Context context = getContext();
        Uri firstImageAttachmentUri = attachmentsToLoad.get(attachmentsToLoad.size() - 1).first;
        String firstImageContentType = attachmentsToLoad.get(attachmentsToLoad.size() - 1).second;
        Intent mediaViewerIntent = IntentFactory.getFactory().getMediaViewerIntent(context, mAttachmentPreview, firstImageAttachmentUri, firstImageContentType, mConversationId, mScheduledDraftId);
        context.startActivity(mediaViewerIntent);
    }

    /**
     * Returns every image attachment in list order. The result is an empty list, never null, when
     * there are none.
     */
    private List<Pair<Uri, String>> getImageAttachmentDetails() {
        List<Pair<Uri, String>> imageAttachments = new ArrayList<>();
        for (Pair<Uri, String> attachment : mUrisAndContentTypes) {
            if (ContentType.isImageType(attachment.second)) {
                imageAttachments.add(attachment);
            }
        }
        return imageAttachments;
    }

    /**
     * Returns the first video in list order, or null if there is none.
     */
    private Pair<Uri, String> getFirstVideoAttachment() {
        for (Pair<Uri, String> uriAndContentType : mUrisAndContentTypes) {
            if (ContentType.isVideoType(uriAndContentType.second)) {
                return uriAndContentType;
            }
        }
        return null;
    }

    /**
     * Returns the first audio clip in list order, or null if there is none.
     */
    private Pair<Uri, String> getFirstAudioAttachment() {
        for (Pair<Uri, String> uriAndContentType : mUrisAndContentTypes) {
            if (ContentType.isAudioType(uriAndContentType.second)) {
                return uriAndContentType;
            }
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        // Only views whose setup stored an AttachmentType tag register this listener; the cast
        // unboxes that stored Integer.
        final int attachmentType = (int) view.getTag(R.id.AttachmentType);
        switch (attachmentType) {
            case ATTACHMENT_TYPE_VIDEO:
                // The video is handed to an external viewer chosen by its content type and uri.
                Pair<Uri, String> attachmentToStart = (Pair<Uri, String>) view.getTag(view.getId());
                if (attachmentToStart != null) {
                    ViewUtils.startActivityWithViewActionIntent(getContext(), attachmentToStart.second, attachmentToStart.first);
                }
                break;
            case ATTACHMENT_TYPE_IMAGE:
                // Declared final because the permission callback below captures it.
                final List<Pair<Uri, String>> attachmentsToLoad = (List<Pair<Uri, String>>) view.getTag(view.getId());
                final Context context = getContext();
                // Without read permission, the viewer opens only if the callback reports a grant;
                // a denial leaves the tap with no effect.
                if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.handleOptionalPermissionRequest(context, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionResponse(boolean granted) {
                            if (granted) {
                                loadMediaViewer(attachmentsToLoad);
                            }
                        }
                    });
                } else {
                    loadMediaViewer(attachmentsToLoad);
                }
                break;
            case ATTACHMENT_TYPE_AUDIO:
                Pair<Uri, String> attachmentToPlay = (Pair<Uri, String>) view.getTag(view.getId());
                // Tapping while audio plays stops it instead of restarting it; otherwise the
                // stored uri starts playing.
                if (mAudioPreview.isPlaying()) {
                    mAudioPreview.stop();
                } else if (attachmentToPlay != null) {
                    mAudioPreview.play(attachmentToPlay.first);
                }
                break;
            default:
                // Reached only for a type value that none of the setup paths store.
                ErrorUtil.handleUnsupportedCase("Unsupported AttachmentType");
                break;
        }
    }

}
