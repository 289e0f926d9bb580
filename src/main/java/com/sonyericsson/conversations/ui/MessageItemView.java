/*
 * Builds the body of an MMS message bubble. Each slide of a slideshow becomes a view with an image
 * or video thumbnail and linkified text. Body parts not shown inline in any slide are listed as
 * attachment rows, and audio parts become player rows whose duration loads in the background.
 * Clicks on media and rows read the data Uri and content type stored in view tags and pass them to
 * a short-click listener; if none was set, one is created on first click that opens the
 * attachment. Listeners, the highlight pattern and the request manager are read from fields when
 * views are built, so they must be set before the slide and attachment views are created.
 * Subclasses supply setMessage, clearContent and onSlideshowCreated, and receive each slide view
 * through onViewProduced.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.android.mms.model.ImageModel;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.VideoModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.ui.util.MessageActionsController;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.VCardUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.exception.ParseDataException;
import com.velnenor.conversations.util.MediaUtil;
import com.google.android.mms.ContentType;
import com.velnenor.conversations.util.VCalendarUtil;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.HeavyProperty;
import com.velnenor.forklift.OnComplete1;
import com.velnenor.forklift.PropertyLoader;
import com.velnenor.multiuser.MultiUserUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * A class for managing a message bubble.
 *
 * This class contains tools to present the body of a conversations message.
 */
public abstract class MessageItemView extends LinearLayout
        implements View.OnClickListener, LinkifyTextView.LinkifyTextViewListener, MessageContent,
        MessageContentClickable, MessageContentClickable.OnActionBarShownListener,
        MessageContentStackable,
        OnViewProducedListener {

    ConversationId mConversationId;
    /**
     * A null message is treated as a received message wherever alignment, colors or backgrounds
     * are chosen, except in getIcon, where null gets the received text color because only a
     * non-null sent message counts as sent.
     */
    Message mMessage;
    /**
     * Used to inflate this view's contents.
     */
    LayoutInflater mLayoutInflater;
    /**
     * Read only by setTextPadding: when true, the extra badge padding is left out of the text
     * container's start or end padding.
     */
    boolean mIsStacked;

    /**
     * Passed to every linkified text view as it is created, so a change takes effect only for
     * views built afterwards.
     */
    private Pattern mHighlightPattern;
    /**
     * May stay null; onClick then installs a default listener here that opens the clicked
     * attachment, and that listener is kept for later clicks.
     */
    private MessageContentClickable.OnShortClickListener mOnShortClickListener;
    /**
     * Registered as the context-menu listener on media containers and attachment rows, but only
     * for the owner user (see setOnActionListeners).
     */
    private android.view.View.OnCreateContextMenuListener mObjectContextListener;
    /**
     * Registered as the context-menu listener on the subject, text container, and every first or
     * extra text view.
     */
    private android.view.View.OnCreateContextMenuListener mTextViewContextListener;

    /**
     * Used for image and video thumbnail loads in addImageContent, so it must be set before slides
     * are created.
     */
    private RequestManager mRequestManager;

    /**
     * Forwards touch down and touch up events of slide views to the short click listener.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // Touch events are ignored while no short-click listener is set; otherwise only down
            // and up are forwarded, and moves and cancels are dropped.
            if (mOnShortClickListener == null) {
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mOnShortClickListener.onTouchDown();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mOnShortClickListener.onTouchUp();
            }
            // Returning false leaves the event unconsumed, so the view's own click and long-press
            // handling still runs after the listener is told.
            return false;
        }
    };

    public MessageItemView(final Context context) {
        super(context);
    }

    public MessageItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnShortClickListener(
            final OnShortClickListener onShortClickListener) {
        mOnShortClickListener = onShortClickListener;
    }

    @Override
    public void setOnObjectLongPressedListener(
            final android.view.View.OnCreateContextMenuListener onDataLongPress) {
        mObjectContextListener = onDataLongPress;
    }

    @Override
    public void setOnTextLongPressedListener(
            final android.view.View.OnCreateContextMenuListener onTextLongPress) {
        mTextViewContextListener = onTextLongPress;
    }

    public void setRequestManager(final RequestManager requestManager) {
        mRequestManager = requestManager;
    }

    @Override
    public final void onLinkClicked(final TextView widget,
                                    final Uri uri) {
        // A link click is reported as a short click with the link as the Uri and a null type;
        // nothing happens if the Uri or the listener is null.
        if (uri != null && mOnShortClickListener != null) {
            mOnShortClickListener.onShortClick(widget, uri, null);
        }
    }


    @Override
    public abstract void setMessage(final Message message,
            final ConversationId conversationId);

    public abstract void clearContent();

    @Override
    public void setStacked(final boolean stacked) {
        mIsStacked = stacked;
    }

    /**
     * Creates a view for every slide of the message's slideshow and hands each one to the
     * listener. An empty slideshow produces a single slide view without a slide.
     *
     * @param slideshowModel the message whose slideshow should be made into ui
     * @param listener receives every produced slide view
     * @return true if the slide views were produced, false if the slideshow could not be loaded.
     */
    boolean createSlideshow(final MmsMessage slideshowModel, final OnViewProducedListener listener) {
        // Stays false if loading the slideshow throws, so the caller can tell a failed load from a
        // successful one.
        boolean result = false;
        try {
            final SlideshowModel model = slideshowModel.getSlideshow();
            // An empty slideshow still yields exactly one slide view, built from a null slide, so
            // the bubble has a view to show; its text views end up hidden.
            if (model.isEmpty()) {
                listener.onViewProduced(createSlideView(null), null);
            }
            else {
                for (SlideModel item : model) {
                    listener.onViewProduced(createSlideView(item), item);
                }
            }
            result = true;
        } catch (final MmsException ignore) {}
        return result;
    }


    protected abstract void onSlideshowCreated(boolean ok);

    final void createSlideshowSync(final MmsMessage slideshowModel) {
        // This view is its own listener, so the subclass's onViewProduced receives each slide view
        // before onSlideshowCreated learns whether the load worked.
        final boolean created = createSlideshow(slideshowModel, this);
        onSlideshowCreated(created);
    }

    @Override
    public final void onActionBarShown() {
        //noop
    }

    /**
     * Clears Glide loaded content from the slide's image view
     *
     * @param slide The slide to be cleared from Glide loaded content
     */
    protected static void clearSlide(final View slide) {
        // Null-safe; cancels any Glide request bound to the slide's image view so a reused slide
        // does not receive a stale thumbnail.
        if (slide == null) {
            return;
        }
        final View imageView = slide.findViewById(R.id.mms_slide_image);
        if (imageView != null) {
            Glide.clear(imageView);
        }
    }

    @SuppressLint("InflateParams")
    final View createSlideView(final SlideModel slide) {
        // Inflated without a parent, so the caller attaches it; mLayoutInflater must already be
        // set by onFinishInflate.
        final LinearLayout slideView = (LinearLayout) mLayoutInflater.inflate(
                R.layout.semc_mms_slide_clean, null);
        // True for received messages and for a null message. Sent messages get end gravity, and
        // their media margin and text padding go on the opposite side from received ones.
        boolean alignEnd = mMessage == null || mMessage.isReceivedMessage();

        // Image content is added before text so the thumbnail sits above the text in the slide
        // layout.
        setSlideViewGravity(slideView, !alignEnd);
        addImageContent(slide, slideView, !alignEnd);
        addTextContent(slide, slideView, alignEnd);
        return slideView;
    }

    /**
     * Sets the gravity for the slide view
     *
     * @param slideView     Slide view to set gravity on
     * @param gravityLeft   Gravity side, true is the end side, false is the start side.
     */
    void setSlideViewGravity(final LinearLayout slideView, final boolean gravityLeft) {
        // True gives END and false gives START; createSlideView passes true only for a non-null
        // message that is not received.
        slideView.setGravity(gravityLeft ? Gravity.END : Gravity.START);
    }

    /**
     * Adds the image or video thumbnail to the slide view, or hides the image views if the
     * slide has neither
     *
     * @param slide         The slide from the message
     * @param slideView     The parent view to add it to
     * @param gravityLeft   Gravity side, true is the end side, false is the start side.
     */
    private void addImageContent(final SlideModel slide, final View slideView,
                                 final boolean gravityLeft) {
        // With no slide, the image container keeps the visibility it has in the layout and gets no
        // margin.
        if (slide == null) {
            return;
        }
        final FrameLayout containerMedia = (FrameLayout) slideView
                .findViewById(R.id.mms_slide_image_container);
        final ImageView imageView = (ImageView) slideView
                .findViewById(R.id.mms_slide_image);
        boolean imageSet = false;
        // An image takes priority: when a slide has both an image and a video, only the image is
        // shown.
        if (slide.hasImage()) {
            final ImageModel imageModel = slide.getImage();
            final Uri imgUri = imageModel.getUri();
            // The Uri and content type are stored as tags under these ids because onClick reads
            // them back from the clicked view to open the attachment.
            containerMedia.setTag(R.id.mms_attachment_icon, imgUri);
            String type = imageModel.getContentType();
            containerMedia.setTag(R.id.mms_attachment_caption, imageModel.getContentType());
            setOnActionListeners(containerMedia);
            ImageHandler.loadImageThumbnail(mRequestManager, imgUri, imageView, type);
            imageSet = true;
        } else if (slide.hasVideo()) {
            final VideoModel videoModel = slide.getVideo();
            final Uri videoUri = videoModel.getUri();
            final ImageView videoIndicator = (ImageView) slideView
                    .findViewById(R.id.mms_slide_video_indicator);
            // The indicator is shown only for video, so an image thumbnail and a video thumbnail
            // can be told apart.
            videoIndicator.setVisibility(View.VISIBLE);
            ImageHandler.loadVideoThumbnail(mRequestManager, videoUri, imageView);
            containerMedia.setTag(R.id.mms_attachment_icon, videoUri);
            containerMedia.setTag(R.id.mms_attachment_caption, videoModel.getContentType());
            setOnActionListeners(containerMedia);
            imageSet = true;
        }

        // A slide with neither image nor video hides both the image and its container, so no empty
        // frame takes space.
        if (!imageSet) {
            imageView.setVisibility(View.GONE);
            containerMedia.setVisibility(View.GONE);
        }

        // Margin is applied whether or not the container is hidden.
        setViewMargin(containerMedia, gravityLeft);
    }

    private void addTextContent(final SlideModel slide, final View slideView,
                                final boolean gravityLeft) {
        final MmsMessageContentTextSimple textContainer =
                (MmsMessageContentTextSimple) slideView
                .findViewById(R.id.mms_slide_text_container);
        // Passed at creation time, so a listener set later does not reach slides that were already
        // built.
        textContainer.setOnShortClickListener(mOnShortClickListener);

        final LinkifyTextView textView = (LinkifyTextView) slideView
                .findViewById(R.id.mms_slide_text);
        final TextView subjectView = (TextView) slideView
                .findViewById(R.id.mms_slide_subject);
        // The subject view gets the text context listener in both branches, but its visibility is
        // changed only when there is no text.
        subjectView.setOnCreateContextMenuListener(mTextViewContextListener);
        // A slide counts as having text only if it has a text model whose string is non-empty; a
        // null slide always takes the hidden branch.
        if (slide != null && slide.hasText() && !TextUtils.isEmpty(slide.getText().getText())) {
            textContainer.setVisibility(View.VISIBLE);
            textContainer.setOnCreateContextMenuListener(mTextViewContextListener);

            textView.setVisibility(View.VISIBLE);
            ViewUtils.setTextColor(getContext(), textView, !gravityLeft);
            // Carriage returns are removed so CRLF line breaks render as single line breaks before
            // linkifying and measuring length.
            final String text = slide.getText().getText().replaceAll("\r", "");
            // Text of up to 4000 characters is linkified into one view; anything longer is split
            // into several views by createExtraTextViews.
            if (text.length() <= 4000) {
                textView.setOnCreateContextMenuListener(mTextViewContextListener);
                textView.setHighlightPattern(mHighlightPattern);
                textView.linkify(text, this);
                textView.setCustomSelectionActionModeCallback(new CopyTextCallBack(getContext(),
                        this));
            } else {
                createExtraTextViews(text, textView, slideView);
            }
            // The touch listener is installed only when there is visible text.
            textContainer.setOnTouchListener(mOnTouchListener);
        } else {
            // Subject, text and container are all hidden, so an image-only slide shows no empty
            // text area.
            textContainer.setVisibility(View.GONE);
            subjectView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        }

        // Called with the inverse of gravityLeft, which equals the flag addImageContent received,
        // so text padding and media margin match.
        setTextPadding(textContainer, !gravityLeft);
    }

    private void setViewMargin(final View containerMedia, final boolean gravityLeft) {
        // The badge padding is reused as a horizontal margin: gravityLeft true puts it on the end
        // side only, false on the start side only.
        final int marginLeftRight = getResources().getDimensionPixelSize(
                R.dimen.bubble_backplate_badge_padding);

        // Requires the view's layout params to be LinearLayout.LayoutParams; any other type throws
        // ClassCastException here.
        final LinearLayout.LayoutParams params = (LayoutParams)
                containerMedia.getLayoutParams();
        params.setMarginStart(gravityLeft ? 0 : marginLeftRight);
        params.setMarginEnd(gravityLeft ? marginLeftRight : 0);
        containerMedia.setLayoutParams(params);
    }

    private void setTextPadding(final View textContainer, final boolean gravityLeft) {
        final Resources res = getResources();
        // Stacked bubbles drop the badge padding, so only the base text padding remains.
        final int stackPadding = mIsStacked
                ? 0
                : res.getDimensionPixelSize(R.dimen.bubble_backplate_badge_padding);

        final int padding = res.getDimensionPixelSize(R.dimen.bubble_text_padding);
        final int top = res.getDimensionPixelSize(R.dimen.bubble_text_top_padding);
        // Example with base padding 16 and badge 8, not stacked: gravityLeft true gives start 16,
        // end 24; false gives start 24, end 16. The bottom padding also uses the base value.
        final int start = gravityLeft
                ? padding
                : padding + stackPadding;
        final int end = gravityLeft
                ? padding + stackPadding
                : padding;
        textContainer.setPaddingRelative(start, top, end, padding);
    }

    @Override
    public void onClick(final View view) {
        // A click on a non-clickable item is ignored entirely, including creation of the default
        // listener.
        if (isClickable()) {
            // The data Uri is taken only if the tag really is a Uri, and the type is the tag's
            // string form; either may be null for views that have no tags.
            final Uri attachmentUri =
                    view.getTag(R.id.mms_attachment_icon) instanceof Uri
                            ? (Uri) view.getTag(R.id.mms_attachment_icon)
                            : null;
            final String type =
                    view.getTag(R.id.mms_attachment_caption) == null
                            ? null
                            : view.getTag(R.id.mms_attachment_caption).toString();
            if (mOnShortClickListener != null) {
                mOnShortClickListener.onShortClick(view, attachmentUri, type);
            } else {
                // Created lazily and stored, so later clicks go straight to it. It opens the
                // attachment through MessageActionsController and ignores touch and plain click
                // callbacks.
                mOnShortClickListener = new MessageContentClickable.OnShortClickListener() {
                    @Override
                    public final void onShortClick(final View view,
                                                   final Uri attachmentUri,
                                                   final String type) {
                        // Views without a data Uri, such as plain text, do nothing when clicked.
                        if (attachmentUri == null) {
                            return;
                        }
                        final MessageActionsController controller =
                                new MessageActionsController(getContext(), mConversationId,
                                        mMessage, attachmentUri, type);
                        controller.viewObject();
                    }

                    @Override
                    public final void onTouchUp() {
                        //noop
                    }

                    @Override
                    public final void onTouchDown() {
                        //noop
                    }

                    @Override
                    public final void onClick() {
                        //noop
                    }
                };
                // The click that created the default listener is delivered to it too, so the first
                // click is not lost.
                mOnShortClickListener.onShortClick(view, attachmentUri, type);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every method that inflates layouts relies on this inflater, so slides and attachments
        // can only be built after inflation has finished.
        mLayoutInflater = LayoutInflater.from(getContext());
    }

    @Override
    public void setHighlightPattern(final Pattern pattern) {
        mHighlightPattern = pattern;
    }

    /**
     * Creates an attachment list item for the given parent, without attaching it.
     *
     * @param icon the icon to display for this list item
     * @param caption the caption
     * @param parent the parent view
     * @return the created view
     */
    private View createAttachmentListItemAndAddToParent(
            final Drawable icon,
            final String caption,
            final ViewGroup parent) {
        // Inflated with the parent only for layout params; createAndAddAttachmentRow adds it to
        // the parent.
        final View view = mLayoutInflater.inflate(R.layout.semc_mms_attachment, parent,
                false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.mms_attachment_icon);
        final TextView textView = (TextView) view.findViewById(R.id.mms_attachment_caption);

        // Only sent messages (non-null and not received) get the bubble background here; received
        // ones keep the layout's own background.
        boolean alignedEnd = mMessage == null || mMessage.isReceivedMessage();
        if (!alignedEnd) {
            view.setBackground(
                    ViewUtils.getMessageBubbleBackground(getContext(),
                            R.drawable.message_backplate));
        }

        // A null icon, as getIcon returns when there is no context, leaves the layout's default
        // image in place.
        if (icon != null) {
            imageView.setImageDrawable(icon);
        }
        textView.setText(caption);
        ViewUtils.setTextColor(getContext(), textView, !alignedEnd);
        view.invalidate();
        return view;
    }

    private View createAudioAttachmentView(final ViewGroup parent, final PduPart part) {
        final View view = mLayoutInflater.inflate(R.layout.somc_message_content_audio, parent,
                false);
        final TextView textView = (TextView) view.findViewById(R.id.audio_duration_text);
        final TextView captionView = (TextView) view.findViewById(R.id.audio_caption_text);
        final Chronometer chronometer =
                (Chronometer) view.findViewById(R.id.audio_player_chronometer);

        // A null message counts as received, which sets the plain backplate and the caption color.
        final boolean receivedMessage = mMessage == null || mMessage.isReceivedMessage();
        ((MessageContentAudio) view).setReceivedMessage(receivedMessage);

        // Received audio rows use the plain backplate drawable, and sent ones use the bubble
        // background from ViewUtils.
        view.setBackground(receivedMessage
                ? getContext().getDrawable(R.drawable.message_backplate)
                : ViewUtils.getMessageBubbleBackground(getContext(),
                R.drawable.message_backplate));
        ViewUtils.setTextColor(getContext(), captionView, !receivedMessage);

        final Uri dataUri = part.getDataUri();

        // The duration is read off the calling thread through Forklift, because reading media
        // metadata can be slow; the row shows no duration until the load completes.
        final PropertyLoader<Long> loader = new HeavyProperty<Long>(dataUri) {
            @Override
            public Long onBackground() throws Exception {
                return getDuration();
            }

            private Long getDuration() throws Exception {
                try {
                    return MediaUtil.getMediaDuration(MessageItemView.this.getContext(), dataUri);
                } catch (ParseDataException|IllegalArgumentException e) {
                    if (LogUtil.DEBUG_LOG) {
                        LogUtil.d("Failed to parse audio duration: " + e);
                    }
                }

                return null;
            }
        }.loadWith(Forklift.getInstance());
        // Assigned before start() so the callback is in place when the background load finishes.
        loader.mOnCompleteImpl = new OnComplete1<Long>() {
            @Override
            public void onComplete(final Long duration) {
                // Example: 125000 ms gives minutes 2 and seconds 125 % 60 = 5, shown as "02:05";
                // null becomes "00:00". Minutes are not wrapped, so 3600000 ms shows "60:00".
                final long durationInMs = duration == null ? 0 : duration;
                final long minutes = TimeUnit.MINUTES.convert(durationInMs,
                        TimeUnit.MILLISECONDS);
                final long seconds = TimeUnit.SECONDS.convert(durationInMs,
                        TimeUnit.MILLISECONDS) % 60;
                textView.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

                ViewUtils.setTextColor(getContext(), textView, !receivedMessage);
                ViewUtils.setTextColor(getContext(), chronometer, !receivedMessage);
            }
        };
        // The view is returned right away, and the duration text is filled in later by the
        // callback.
        loader.start();

        return view;
    }

    /**
     * Collects the data Uris of every text, video and image item across all slides; audio and
     * other media are left out, so they still appear as attachment rows.
     */
    private static ArrayList<Uri> getInlinedItemsUri(final SlideshowModel slideshow) {
        ArrayList<Uri> result = new ArrayList<>();
        Iterator<SlideModel> iter = slideshow.iterator();
        while (iter.hasNext()) {
            SlideModel slide = iter.next();
            for (MediaModel media : slide) {
                // Only these three media kinds are drawn inside slide views, so only they count as
                // inlined.
                if (media.isText() || media.isVideo() || media.isImage()) {
                    result.add(media.getUri());
                }
            }
        }
        return result;
    }

    /**
     * Same filter as getInlinedItemsUri but collects each item's source name; items without a
     * source are skipped.
     */
    private static ArrayList<String> getInlinedItemsSrc(final SlideshowModel slideshow) {
        ArrayList<String> result = new ArrayList<>();
        Iterator<SlideModel> iter = slideshow.iterator();
        while (iter.hasNext()) {
            SlideModel slide = iter.next();
            for (MediaModel media : slide) {
                if (media.isText() || media.isVideo() || media.isImage()) {
                    String src =  media.getSrc();
                    if (src != null) {
                        // A "cid:" reference is reduced to the bare id, e.g. "cid:img1" becomes
                        // "img1", so it can be matched against a part's Content-ID in
                        // isSlideShowingContent.
                        if (src.startsWith("cid:")) {
                            src = src.substring(4);
                        }
                        result.add(src);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a display caption for an attachment part and returns a non-empty string whenever the
     * content type is non-empty. vCard and vCalendar parts try their content first, then any part
     * falls back to its location, name or filename, and finally to a generic string.
     */
    private String getCaptionForVcardAttachment(final PduPart part) {
        String caption = null;

        // Get the content-type of the pdupart
        final byte[] contentType = part.getContentType();
        // The content type bytes are decoded as UTF-8 so they can be compared case-insensitively
        // with MIME type strings below.
        String contentTypeString = new String(contentType, StandardCharsets.UTF_8);

        // No content type, so just return an empty string
        if (TextUtils.isEmpty(contentTypeString)) {
            return contentTypeString;
        }


        // Set the attachment caption depending on the file type
        if ("text/x-vCard".equalsIgnoreCase(contentTypeString)) {
            // Use the contact name of the vcard, formatted if it is a phone number.
            final ModelCache cache = ModelCache.getInstance();
            final Context context = getContext();
            final Uri dataUri = part.getDataUri();
            // vCard names are cached by data Uri so the vCard is parsed only on the first lookup
            // for each part.
            caption = cache.mVCardContactNameCache.get(dataUri);
            if (caption == null) {
                if (MmsConfig.DEBUG) {
                    LogUtil.d("Cache miss for vCard contact name (URI = " + dataUri.toString() + ")");
                }
                caption = VCardUtil.getVCardContactName(context, dataUri);
                if (caption != null) {
                    // Only non-null names are cached, so a vCard without a name is parsed again on
                    // every lookup.
                    cache.mVCardContactNameCache.put(dataUri, caption);
                }
            }
            // A name containing the U+FFFD replacement character was not decoded properly, so it
            // is dropped in favor of the part's own name fields.
            if (caption != null && caption.contains("\ufffd")) {
                caption = null;
            }
            // A name that is only a phone number is formatted for the default locale's country.
            if (caption != null && Patterns.PHONE.matcher(caption).matches()) {
                final Locale locale = Locale.getDefault();
                caption = PhoneNumberUtils.formatNumber(caption, locale.getCountry());
            }
        } else if ("text/x-vCalendar".equalsIgnoreCase(contentTypeString)) {
            final Context context = getContext();
            final Uri dataUri = part.getDataUri();
            // vCalendar captions come from the calendar data; a null result falls through to the
            // part-header fallback below.
            caption = VCalendarUtil.getVCalendarCaption(context, dataUri);
        }

        // The first non-null field wins in this order: Content-Location, then name, then filename.
        if (caption == null) {
            // Retrieve caption from the PDUPart
            byte[] data = part.getContentLocation();
            if (data == null) {
                data = part.getName();
            }
            if (data == null) {
                 data = part.getFilename();
            }

            // Set the caption, if PDUPart did not contain it setting it to just unknown
            // attachment.
            if (data != null) {
                try {
                    // Percent-encoded names are decoded first; if decoding throws, the raw bytes
                    // are used as UTF-8 instead.
                    caption = new String(URLUtil.decode(data), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    caption = new String(data, StandardCharsets.UTF_8);
                }
            }
        }

        // Replace a caption starting with "=?" by a generic one
        if (caption != null && caption.startsWith("=?")) {
            // Such a caption is a MIME encoded-word that was not decoded, so vCards get a
            // vCard-specific placeholder and every other type gets the generic one.
            if ("text/x-vCard".equalsIgnoreCase(contentTypeString)) {
                caption = getResources().getString(
                        R.string.conversations_strings_unknown_vcard_txt);
            } else {
                caption = getResources().getString(
                        R.string.conversations_strings_unknown_attachment_txt);
            }
        }
        // Reached when no source produced a caption; the method then returns the generic
        // unknown-attachment text.
        if (caption == null) {
            caption = getResources()
                    .getString(R.string.conversations_strings_unknown_attachment_txt);
        }
        return caption;
    }

    private static boolean ignoreAttachment(final String contentTypeString) {
        // SMIL presentation parts and plain text parts are never listed as attachment rows.
        return "application/smil".equalsIgnoreCase(contentTypeString)
                || "text/plain".equalsIgnoreCase(contentTypeString);
    }

    private static boolean isSlideShowingContent(final PduPart part,
                                                 final ArrayList<String> slideSrcs) {
        final byte[] name = part.getName();
        final byte[] fileName = part.getFilename();
        final byte[] contentId = part.getContentId();
        final byte[] contentLocation = part.getContentLocation();

        // The checks run in order: Content-Location, Content-ID, name, filename. The first field
        // that equals a slide source marks the part as shown in a slide, and null fields are
        // skipped.
        boolean isSlide = contentLocation != null && slideSrcs.contains(
                new String(contentLocation, StandardCharsets.UTF_8));
        if (!isSlide && contentId != null) {
            final String cid = new String(contentId, StandardCharsets.UTF_8);
            // The Content-ID is compared with its first and last characters removed, since the
            // angle-bracket form "<id>" has to match slide sources that had "cid:" stripped. An id
            // shorter than two characters is compared as it is.
            final String name2 = cid.length() >= 2 ? cid.substring(1, cid.length() - 1) : cid;
            isSlide = slideSrcs.contains(name2);
        }
        if (!isSlide && name != null) {
            isSlide = slideSrcs.contains(new String(name, StandardCharsets.UTF_8));
        }
        if (!isSlide && fileName != null) {
            isSlide = slideSrcs.contains(new String(fileName, StandardCharsets.UTF_8));
        }
        return isSlide;
    }

    /**
     * Adds the parts of the slide show that are not shown inline in the slides to the given
     * parent view as attachment rows with Uri, content type and caption.
     *
     * @param slideshowModel the slide show to create the rows for.
     * @param attachmentsParent the parent to add the attachment rows to.
     */
    final void createAttachmentViews(final SlideshowModel slideshowModel,
                                     final ViewGroup attachmentsParent) {
        // Parts are walked in PDU body order, so attachment rows appear in that order in the
        // parent.
        final PduBody body = slideshowModel.toPduBody();
        final ArrayList<Uri> inlinedItemsUri = getInlinedItemsUri(slideshowModel);
        final ArrayList<String> inlinedItemsSrc = getInlinedItemsSrc(slideshowModel);
        final int partCount = body.getPartsNum();

        for (int i = 0; i < partCount; i++) {
            final PduPart part = body.getPart(i);
            // Null parts are skipped instead of stopping the loop.
            if (part == null) {
                continue;
            }

            final String contentTypeString =
                    new String(part.getContentType(), StandardCharsets.UTF_8);

            boolean isInSlide;
            // A part is shown as a row only if its data Uri is not inlined, its type is not
            // ignored, and none of its name fields matches a slide source.
            isInSlide = inlinedItemsUri.contains(part.getDataUri());
            if (!isInSlide && !ignoreAttachment(contentTypeString)
                    && !isSlideShowingContent(part, inlinedItemsSrc)) {
                // Audio rows get a caption here too, even though createAndAddAttachmentRow builds
                // their view without using it.
                final String caption = getCaptionForVcardAttachment(part);
                createAndAddAttachmentRow(attachmentsParent, caption, part);
            }
        }
    }

    private Drawable getIcon(final PduPart part) {
        // Picks a contact, event or generic icon from the part's content type, then tints it with
        // the bubble's text color.
        Drawable drawable = null;
        final byte[] contentType = part.getContentType();
        final String contentTypeString = new String(contentType, StandardCharsets.UTF_8);
        final Context context = getContext();
        // Without a context no drawable can be loaded, and the method returns null after only
        // logging.
        if (context == null) {
            drawable = null;
        } else if ("text/x-vCard".equalsIgnoreCase(contentTypeString)) {
            drawable = context.getDrawable(R.drawable.conv_attachment_contact);
        } else if ("text/x-vCalendar".equalsIgnoreCase(contentTypeString)) {
            drawable = context.getDrawable(R.drawable.conv_attachment_event);
        } else {
            drawable = context.getDrawable(R.drawable.conv_attachment_generic);
        }

        // Only a non-null message that reports sent uses the sent color; a null message gets the
        // received color.
        final boolean isSent = mMessage != null && mMessage.isSentMessage();
        final int color = isSent
                ? R.color.conversation_sent_message_text_color
                : R.color.conversation_recv_message_text_color;
        if (drawable != null) {
            // SRC_IN keeps the icon's shape and replaces its color entirely with the text color.
            drawable.setColorFilter(getContext().getColor(color), PorterDuff.Mode.SRC_IN);
        } else {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Icon for attachment is null");
            }
        }
        return drawable;
    }

    private void createAndAddAttachmentRow(final ViewGroup attachmentListGroup,
                                           final String caption,
                                           final PduPart part) {
        final byte[] contentType = part.getContentType();
        final String contentTypeString = new String(contentType, StandardCharsets.UTF_8);
        final View attachmentListItem;
        // Audio parts get a player row with a duration, and every other type gets an
        // icon-and-caption row.
        if (ContentType.isAudioType(contentTypeString)) {
            attachmentListItem = createAudioAttachmentView(attachmentListGroup, part);
        } else {
            final Drawable icon = getIcon(part);
            attachmentListItem = createAttachmentListItemAndAddToParent(icon, caption,
                    attachmentListGroup);
        }

        // These tags carry the data Uri and content type that onClick reads back, so removing them
        // makes clicks open nothing.
        attachmentListItem.setTag(R.id.mms_attachment_icon, part.getDataUri());
        attachmentListItem.setTag(R.id.mms_attachment_caption, contentTypeString);
        setOnActionListeners(attachmentListItem);

        // The group becomes visible only once it gets its first row, so a message without
        // attachments leaves it as it was.
        attachmentListGroup.setVisibility(View.VISIBLE);
        attachmentListGroup.addView(attachmentListItem);

        // The margin is applied to the whole group again for each row added, with the end-side
        // margin for sent messages and for a null message.
        final boolean gravityLeft = mMessage == null || mMessage.isSentMessage();
        setViewMargin(attachmentListGroup, gravityLeft);
    }

    private void setOnActionListeners(final View attachmentListItem) {
        // Clicks always go to onClick, which looks at the tags on the clicked view.
        attachmentListItem.setOnClickListener(this);
        // The long-press context menu is registered only for the owner user; other users get
        // clicks but no menu.
        if (MultiUserUtils.isUserOwner()) {
            attachmentListItem.setOnCreateContextMenuListener(
                    mObjectContextListener);
        }
    }

    @SuppressLint("InflateParams")
    private void createExtraTextViews(final String text,
                                      final LinkifyTextView textView,
                                      final View slideView) {
        // Null or empty text leaves the views unchanged.
        if (text == null || text.length() <= 0) {
            return;
        }

        String newString = text;

        int length = text.length();
        int count;
        // Text longer than 50000 characters is cut to its first 50000 before it is split, so at
        // most about 13 chunks of 4000 are created.
        if (length > 50000) {
            newString = text.substring(0, 50000);
            length = newString.length();
        }

        // Example: a length of 9500 gives 9500 / 4000 = 2, plus 1 for the remainder, minus 1 for
        // the first view, so 2 extra views.
        int lengthSize = 4000;

        // Number of extra text views needed besides the first one
        count = length / lengthSize + (length % lengthSize == 0 ? 0 : 1) - 1;

        // The first chunk breaks at the last space at or before index 4000. If there is no space,
        // or it lies at 3900 or earlier, it cuts at exactly 4000 so the chunk is not too short.
        int currentIndex = newString.lastIndexOf(" ", 4000);

        if (currentIndex == -1
                || currentIndex <= (4000 - 100)) {
            currentIndex = 4000;
        }
        // Example: with 9500 characters and a space at 3950, the first view gets 3950 characters
        // and the remaining 5550 go to the extra views.
        CharSequence firstText = newString.subSequence(0, currentIndex);
        CharSequence restOfText = newString.subSequence(currentIndex, length);


        // The first chunk goes into the slide's existing text view with the same listeners and
        // highlight pattern as short text.
        textView.setOnCreateContextMenuListener(mTextViewContextListener);
        textView.setHighlightPattern(mHighlightPattern);
        textView.linkify(firstText.toString(), this);
        textView.setCustomSelectionActionModeCallback(new CopyTextCallBack(getContext(),
                this));

        final LinearLayout ll = (LinearLayout) slideView.findViewById(R.id.mms_slide_text_extra);

        // Decides the text color of each extra view; a null message counts as received.
        final boolean receivedMessage = mMessage == null || mMessage.isReceivedMessage();
        // add the remaining text chunks as extra text views
        for (int i = 0; i < count; i++) {

            final View extraView = mLayoutInflater.inflate(R.layout.semc_mms_text_extra,
                    null);
            final LinkifyTextView extraTextView = ((LinkifyTextView) extraView
                    .findViewById(R.id.mms_slide_text_extra));
            // Each non-final extra view takes up to 4000 characters, breaking at the last space
            // within the final 100; continuing the example, 5550 remaining with a space at 3980
            // gives a chunk of 3980 and leaves 1570.
            if (i != count - 1) {
                int begin = 0;
                int restLength = restOfText.length();
                int end = Math.min(restLength, 4000);

                currentIndex = restOfText.toString().lastIndexOf(" ",
                                end);

                if (currentIndex != -1
                        && currentIndex > (end - 100)) {
                    end = currentIndex;
                }
                firstText = restOfText.subSequence(begin, end);
                restOfText = restOfText.subSequence(end, restLength);
            } else {
                // The last extra view takes all the remaining text, which can exceed 4000
                // characters when earlier chunks broke at spaces.
                firstText = restOfText;
            }

            extraTextView.setOnCreateContextMenuListener(mTextViewContextListener);
            extraTextView.setHighlightPattern(mHighlightPattern);
            extraTextView.linkify(firstText.toString(), this);
            extraTextView.setCustomSelectionActionModeCallback(new CopyTextCallBack(getContext(),
                    this));
            ViewUtils.setTextColor(getContext(), extraTextView, !receivedMessage);
            ll.setVisibility(View.VISIBLE);
            // Inserting at index i keeps the chunks in reading order inside the extra container.
            ll.addView(extraView, i);

            // Each extra view forwards touch down and up like the main text container.
            extraView.setOnTouchListener(mOnTouchListener);
        }
    }

    /**
     * Set message backplate
     *
     * @param parent The parent view which to set the background on
     * @param recv true to use the message bubble background, false for the plain backplate.
     */
    final void setBackplateWithoutArrow(final View parent, final boolean recv) {
        // recv true sets the bubble background from ViewUtils, and false sets the plain backplate;
        // both then apply the side margin.
        if (parent == null) {
            return;
        }

        if (recv) {
            parent.setBackground(
                    ViewUtils.getMessageBubbleBackground(getContext(),
                            R.drawable.message_backplate));
        } else {
            parent.setBackground(getContext().getDrawable(R.drawable.message_backplate));
        }
        // recv is passed as the margin side, so true puts the badge margin on the end side and
        // false on the start side.
        setViewMargin(parent, recv);
    }

    /**
     * Set message backplate
     *
     * @param parent The parent view which to set the background on
     * @param recv true to use the sent message backplate, false for the received one.
     */
    final void setArrowBackplate(final View parent, final boolean recv) {
        // Null-safe like setBackplateWithoutArrow, but it changes only the background and leaves
        // margins untouched.
        if (parent == null) {
            return;
        }

        // recv true uses the bubble background built from the sent-message drawable; false uses
        // the received-message drawable directly.
        if (recv) {
            parent.setBackground(
                    ViewUtils.getMessageBubbleBackground(getContext(),
                            R.drawable.sent_message_backplate));
        } else {
            parent.setBackground(
                    getContext().getDrawable(R.drawable.received_message_backplate));
        }
    }
}
