/*
 * Shows one plain-text message bubble. For SMS it can also show a YouTube thumbnail preview.
 * setMessage needs onFinishInflate to have run first. It styles and linkifies the body by message
 * type and looks for a single YouTube link to preview. It then wires the touch, context-menu and
 * selection handlers and sets the bubble padding. The listener setters and setStacked only store
 * values that setMessage reads, so they take effect when setMessage runs next. Touches on the text
 * go through a GestureDetector, which reports taps to the short-click listener and records the
 * last down position for getLastX and getLastY.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.PackageUtil;
import com.velnenor.conversations.util.YoutubeUtil;
import com.velnenor.jms.message.ImMessageStorageApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View that displays text without formatting
 */
public class MessageContentTextSimple extends LinearLayout implements
        LinkifyTextView.LinkifyTextViewListener, MessageContent, MessageContentClickable,
        MessageContentStackable {

    /**
     * The linkified body text. setMessage re-attaches its touch listener, context-menu listener
     * and selection callback each time it runs.
     */
    private LinkifyTextView mTextView;
    private FrameLayout mYoutubePreviewLayout;
    private boolean mIsStacked;
    private GestureDetector mGestureDetector;
    private OnShortClickListener mOnShortClickListener;
    private OnCreateContextMenuListener mOnCreateContextListener;
    private OnActionBarShownListener mOnActionBarShownListener;
    /**
     * Position of the most recent down event. It is in the text view's coordinates, because the
     * detector is only fed events from that view's touch listener.
     */
    private float mLastX;
    private float mLastY;

    public MessageContentTextSimple(Context context) {
        super(context);
    }

    public MessageContentTextSimple(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public MessageContentTextSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This detector only receives events through the touch listener that setMessage installs
        // on the text view.
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mTextView = (LinkifyTextView) findViewById(R.id.message_item_body_text);
        mYoutubePreviewLayout = (FrameLayout) findViewById(R.id.youtube_preview_layout);
    }

    final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap, which is not part of a double tap, becomes a plain click on
            // the listener. The tap is always reported as consumed.
            if (mOnShortClickListener != null) {
                mOnShortClickListener.onClick();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Saved before notifying the listener, so a listener that reads getLastX and getLastY
            // during onTouchDown gets this touch's position.
            mLastX = event.getX();
            mLastY = event.getY();
            mOnShortClickListener.onTouchDown();
            return super.onDown(event);
        }
    }

    @Override
    public void setHighlightPattern(Pattern pattern) {
        mTextView.setHighlightPattern(pattern);
    }

    @Override
    public void setMessage(Message message, ConversationId conversationId) {
        Resources res = getResources();
        Context context = getContext();
        // Without resources, a context or a message, the view is left as it is, including any
        // earlier preview and listeners.
        if (res == null || message == null || context == null) {
            return;
        }
        // Hide any preview from an earlier setMessage call on this view. Only a single YouTube
        // link found below makes it visible again.
        mYoutubePreviewLayout.setVisibility(GONE);
        if (message instanceof MmsMessage) {
            // MMS bodies are not shown here. A fixed string is shown in the warning text style
            // instead.
            mTextView.setText(R.string.conversations_strings_messagetext_mmsnotification_txt);
            mTextView.setTextAppearance(R.style.BubbleText_Warning);
            mTextView.setOnCreateContextMenuListener(mOnCreateContextListener);
        } else if (message instanceof SmsMessage) {
            SmsMessage smsMessage = (SmsMessage) message;
            mTextView.setOnCreateContextMenuListener(mOnCreateContextListener);
            // Passing this view as the listener sends taps on detected links to onLinkClicked.
            mTextView.linkify(smsMessage.bodyText, this);
            mTextView.setTextAppearance(R.style.BubbleText);
            // The preview is only looked for while the network is connected. Otherwise it stays
            // hidden.
            if (ApiHolder.getApis().getNetworkApi().isNetworkConnected()) {
                String thumbnailUrl = null;
                String bodyText = smsMessage.bodyText;
                Matcher matcher = Patterns.WEB_URL.matcher(bodyText);
                String matchedUrl = null;
                // Show a preview only when the text holds exactly one YouTube link
                while (matcher.find()) {
                    // Each WEB_URL match is wrapped in a URLSpan and read back through getURL to
                    // get the link text.
                    String link = new URLSpan(matcher.group()).getURL();
                    String fullLink = link;
                    if (!link.startsWith("http")) {
                        fullLink = "http://" + link;
                    }
                    Uri uri = Uri.parse(fullLink);
                    String host = uri.getHost();
                    String thumbnail = null;
                    if ("www.youtube.com".equalsIgnoreCase(host)
                            || "youtube.com".equalsIgnoreCase(host)
                            || "m.youtube.com".equalsIgnoreCase(host)
                            || "youtube.googleapis.com".equalsIgnoreCase(host)
                            || "youtu.be".equalsIgnoreCase(host)) {
                        String videoId = null;
                        String path = uri.getPath();
                        if (!TextUtils.isEmpty(path)) {
                            // The video id comes from where each URL form keeps it. "/watch?v=abc"
                            // uses the v query, "/embed/abc" and "/v/abc" use the path,
                            // "/apiplayer?video_id=abc" uses video_id, and a youtu.be path "/abc"
                            // uses the path after "/".
                            if (path.startsWith("/watch")) {
                                videoId = uri.getQueryParameter("v");
                            } else if (path.startsWith("/embed/")) {
                                videoId = YoutubeUtil.getVideoIdFromPath("/embed/", path);
                            } else if (path.startsWith("/v/")) {
                                videoId = YoutubeUtil.getVideoIdFromPath("/v/", path);
                            } else if (path.startsWith("/apiplayer")) {
                                videoId = uri.getQueryParameter("video_id");
                            } else if ("youtu.be".equalsIgnoreCase(uri.getHost())) {
                                videoId = YoutubeUtil.getVideoIdFromPath("/", path);
                            }
                        }
                        if (!TextUtils.isEmpty(videoId)) {
                            thumbnail = "https://img.youtube.com/vi/" + videoId
                                    + "/hqdefault.jpg";
                        }
                    }
                    if (!TextUtils.isEmpty(thumbnail)) {
                        // A second YouTube link clears both results and stops the scan. For
                        // "youtu.be/a and youtube.com/watch?v=b", the first match fills
                        // thumbnailUrl and the second clears it, so no preview is shown.
                        if (!TextUtils.isEmpty(thumbnailUrl)) {
                            thumbnailUrl = null;
                            matchedUrl = null;
                            break;
                        } else {
                            thumbnailUrl = thumbnail;
                            matchedUrl = link;
                        }
                    }
                }
                if (thumbnailUrl == null) {
                    mYoutubePreviewLayout.setVisibility(GONE);
                } else {
                    final Context linkContext = getContext();
                    IntentFactory.getFactory();
                    final Intent viewActionIntent = IntentFactory.getViewActionIntent(
                            linkContext, false);
                    // The click intent opens the matched YouTube link itself, not the thumbnail.
                    viewActionIntent.setData(Uri.parse(matchedUrl));
                    mYoutubePreviewLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The check runs on each click, not once at bind time. If no enabled
                            // activity can handle the link, a toast is shown instead of starting
                            // one.
                            if (!PackageUtil.isActivityEnabled(
                                    linkContext, viewActionIntent)) {
                                ToastUtil.showLongToastAtTop(
                                        linkContext,
                                        R.string.semc_conversation_no_application_to_handle_content);
                            } else {
                                linkContext.startActivity(viewActionIntent);
                            }
                        }
                    });
                    mYoutubePreviewLayout.setVisibility(VISIBLE);
                    ImageView previewImageView = (ImageView) mYoutubePreviewLayout.findViewById(
                            R.id.youtube_preview);
                    // The layout is made visible before the thumbnail load starts. The loader gets
                    // both the container and the image view.
                    ImageHandler.loadYouTubePreview(Glide.with(linkContext),
                            Uri.parse(thumbnailUrl), mYoutubePreviewLayout, previewImageView);
                }
            }
        } else if (message instanceof JoynMessage) {
            JoynMessage joynMessage = (JoynMessage) message;
            // Only TEXT_MESSAGE items are linkified and restyled here. Other types do not get a
            // context-menu listener in this branch.
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
                mTextView.setOnCreateContextMenuListener(mOnCreateContextListener);
                mTextView.linkify(joynMessage.mData, this);
                mTextView.setTextAppearance(R.style.BubbleText);
            }
        }
        mTextView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the gesture detector first. A release (action 1, ACTION_UP)
                // that the detector does not consume is reported as a touch-up. Returning false
                // lets the text view still handle links and selection itself.
                if (!mGestureDetector.onTouchEvent(event) && event.getAction() == 1) {
                    mOnShortClickListener.onTouchUp();
                }
                return false;
            }
        });
        // The copy callback takes the selection listener as it is at this moment. A listener set
        // later only takes effect after the next setMessage.
        mTextView.setCustomSelectionActionModeCallback(
                new CopyTextCallBack(getContext(), mOnActionBarShownListener));
        ViewUtils.setTextColor(getContext(), mTextView, message.isSentMessage());
        boolean sentMessage = message.isSentMessage();
        // Leave room for the badge unless the bubble is stacked
        int badgePadding = 0;
        if (!mIsStacked) {
            badgePadding = res.getDimensionPixelSize(R.dimen.bubble_backplate_badge_padding);
        }
        int textPadding = res.getDimensionPixelSize(R.dimen.bubble_text_padding);
        // Sent bubbles put the badge room at the end and received bubbles at the start. For
        // example, with text padding 10 and badge padding 20, an unstacked received message gets
        // start 30 and end 10, and a stacked one gets 10 on both sides.
        mTextView.setPaddingRelative(sentMessage ? textPadding : textPadding + badgePadding,
                res.getDimensionPixelSize(R.dimen.bubble_text_top_padding),
                sentMessage ? textPadding + badgePadding : textPadding, textPadding);
    }

    @Override
    public void setStacked(boolean stacked) {
        // Only read by setMessage, so this must be called before binding to change the padding.
        mIsStacked = stacked;
    }

    @Override
    public void setOnObjectLongPressedListener(OnCreateContextMenuListener listener) {
        // Not supported.
    }

    @Override
    public void setOnTextLongPressedListener(OnCreateContextMenuListener listener) {
        // setMessage attaches this to the text view for MMS, SMS and text-type Joyn messages.
        mOnCreateContextListener = listener;
    }

    @Override
    public void setOnShortClickListener(OnShortClickListener onShortClickListener) {
        mOnShortClickListener = onShortClickListener;
    }

    @Override
    public final void onLinkClicked(TextView view, Uri uri) {
        if (uri != null && mOnShortClickListener != null) {
            // Link taps reach the short-click listener with the tapped Uri and no file path.
            mOnShortClickListener.onShortClick(view, uri, null);
        }
    }

    /**
     * Returns the Youtube Preview Layout
     * @return layout
     */
    public FrameLayout getYoutubePreviewLayout() {
        return mYoutubePreviewLayout;
    }

    public float getLastX() {
        // Zero until the first down event reaches the gesture detector.
        return mLastX;
    }

    public float getLastY() {
        return mLastY;
    }

    /**
     * Sets a listener to know if the user copies a text
     */
    public void setOnTextSelectedListener(OnActionBarShownListener onActionBarShownListener) {
        // Stored only. setMessage passes it to the copy callback it creates.
        mOnActionBarShownListener = onActionBarShownListener;
    }
}
