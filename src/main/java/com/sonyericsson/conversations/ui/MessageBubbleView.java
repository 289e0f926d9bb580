/*
 * Renders one message in a conversation as a bubble. It styles the bubble by message type, wires
 * the content view's touch, click and long-press callbacks, and turns those into media launches,
 * object or link context menus, and pressed-state feedback. onFinishInflate finds the child views
 * and builds the status controller and click filter. setBubbleContent and setStacked should run
 * before setMessage, because the styling and the callback wiring read the stored content view and
 * the stacked flag. In stacked mode the timestamp can expand and collapse through a height
 * animation; mTimestampIsAnimating and mLastAnimationState carry that state between calls.
 */
package com.sonyericsson.conversations.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.itemview.file.ContentFileMessage;
import com.sonyericsson.conversations.messages.itemview.file.ContentVisualFileMessage;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.controller.MessageStatusController;
import com.sonyericsson.conversations.ui.util.MessageActionsController;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.view.ExpandableLinearLayout;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.ClickFilter;
import com.velnenor.conversations.util.ResourceUtils;
import com.velnenor.jms.message.ImMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImUserMessage;
import com.velnenor.multiuser.MultiUserUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * One message bubble with the appropriate info inside.
 */
public class MessageBubbleView extends ExpandableLinearLayout
        implements MessageContentClickable.OnActionBarShownListener,
        MessageContentClickable.OnShortClickListener, MessageContentStackable {
    /**
     * The message_bubble container. Its background and pressed state give touch feedback, and it
     * is the target of the appear animation built in getContentAnimator.
     */
    ViewGroup mBubbleLayout;

    /**
     * The message bound by the last non-null setMessage call. The listeners, onLayout and the
     * styling read it later.
     */
    Message mMessage;

    ConversationContactBadge mContactBadge;

    /**
     * Set by setStacked. It picks margins and backplates in setTextMessageStyle and visibility in
     * USE_STACKED_STATUS, and only a stacked bubble lets the timestamp animate.
     */
    boolean mIsStacked = false;

    /**
     * Replaced on every handled short click and on each object long press that carries a URI. The
     * click filter's action and getClickableController read whichever controller was stored last.
     */
    private MessageActionsController mClickableController;
    private ClickFilter mClickFilter;

    // On the long click event this will be the action controller
    private MessageActionsController mDefaultActionController;
    /**
     * Read from resources in onFinishInflate and used as the duration when toggling through
     * animateTimestampFromLastState.
     */
    private long mTimestampAnimationTime;
    /**
     * True from animator start to animator end, so animateTimestamp ignores requests made while a
     * height animation runs. setMessage clears it when a bubble is rebound.
     */
    boolean mTimestampIsAnimating = false;

    /**
     * Written when an animation is set up, not when it ends, so a toggle reads the target state at
     * once. While it is OPENED, setTimestampVisibility leaves the timestamp untouched.
     */
    private TimestampAnimationState mLastAnimationState = TimestampAnimationState.CLOSED;

    MessageTimestampView mMessageTimestampView;

    private View mBubbleContent;

    private ConversationId mConversationId;

    private View.OnClickListener mListItemClickListener;

    private MessageStatusController mMessageStatusController;

    private RequestManager mRequestManager;

    /**
     * Guards the image viewer launch. It is held from the launch until mUnlock runs 200 ms later,
     * and taps in that window are dropped.
     */
    ReentrantLock mLock = new ReentrantLock();
    /**
     * Bound to the looper of the thread that constructs the view. ReentrantLock.unlock throws
     * unless it runs on the thread that locked, so launches and this handler must share that
     * thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted after an image viewer launch to release mLock and reopen the gate for the next tap.
     */
    private final Runnable mUnlock = new Runnable() {
        @Override
        public final void run() {
            mLock.unlock();
        }
    };

    /**
     * Both constructors only set up the Glide request manager. Child views are looked up later, in
     * onFinishInflate.
     */
    public MessageBubbleView(Context context) {
        super(context);
        init(context);
    }

    public MessageBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Expansion state of the stacked timestamp. OPENED means its height animates up to the view's
     * minimum height.
     */
    public enum TimestampAnimationState {
        OPENED,
        CLOSED
    }

    /**
     * Modes for setTimestampAndContactBadgeVisibility. USE_STACKED_STATUS decides visibility from
     * mIsStacked.
     */
    public enum StackedVisibility {
        INVISIBLE,
        GONE,
        USE_STACKED_STATUS
    }

    /**
     * Moves the ripple hotspot to the last touch point reported by the content. Simple text and
     * file content move it on the bubble layout and then press the bubble.
     */
    @Override
    public final void onTouchDown() {
        View bubbleContent = mBubbleContent;
        if (bubbleContent instanceof MessageContentTextSimple) {
            MessageContentTextSimple messageContentTextSimple = (MessageContentTextSimple) mBubbleContent;
            mBubbleLayout.drawableHotspotChanged(
                    messageContentTextSimple.getLastX(), messageContentTextSimple.getLastY());
        } else if (bubbleContent instanceof ContentFileMessage) {
            ContentFileMessage contentFileMessage = (ContentFileMessage) mBubbleContent;
            mBubbleLayout.drawableHotspotChanged(
                    contentFileMessage.getLastX(), contentFileMessage.getLastY());
        } else if (mBubbleContent instanceof MessageContentAttachment
                || mBubbleContent instanceof MessageContentSlideshow) {
            MmsMessageContentTextSimple mmsSlideTextContainer =
                    (MmsMessageContentTextSimple) mBubbleContent
                            .findViewById(R.id.mms_slide_text_container);
            mmsSlideTextContainer.drawableHotspotChanged(
                    mmsSlideTextContainer.getLastX(), mmsSlideTextContainer.getLastY());
            mmsSlideTextContainer.setPressed(true);
            return;
        }
        mBubbleLayout.setPressed(true);
    }

    @Override
    public final void onTouchUp() {
        mBubbleLayout.setPressed(false);
    }

    @Override
    public final void onClick() {
        mListItemClickListener.onClick(this);
    }

    /**
     * Flips the state: OPENED goes to CLOSED, and CLOSED goes to OPENED. It has no effect unless
     * the bubble is stacked and idle.
     */
    public final void animateTimestampFromLastState() {
        animateTimestamp(getLastAnimationState() == TimestampAnimationState.OPENED
                ? TimestampAnimationState.CLOSED : TimestampAnimationState.OPENED, mTimestampAnimationTime);
    }

    public void setMessageOnClickListener (View.OnClickListener onClickListener) {
        mListItemClickListener = onClickListener;
    }

    public TimestampAnimationState getLastAnimationState() {
        return mLastAnimationState;
    }

    @Override
    public final void onShortClick(
            final View sender, final Uri uri, final String mimeType) {
        final Context context = getContext();

        boolean hasContentToView = uri != null && context != null;

        if (!hasContentToView) {
            return;
        }

        if (ContentType.isAudioType(mimeType)) {
            return;
        }
        // A fresh controller is built per click and kept in mClickableController, where the click
        // filter's action finds it later.
        mClickableController = new MessageActionsController(getContext(),
                mConversationId, mMessage, uri, mimeType);

        // The match ignores case, so "text/x-vcard" also saves the contact instead of opening a
        // viewer.
        if (!TextUtils.isEmpty(mimeType) && mimeType.equalsIgnoreCase("text/x-vCard")) {
            mClickableController.saveVCardContact();
        } else {
            PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {
                @Override
                public final void onPermissionResponse(boolean granted) {
                    if (granted) {
                        launchMediaViewer(uri, mimeType, sender);
                    }
                }
            };

            String scheme = uri.getScheme();
            boolean requiresWritePermission = ContentResolver.SCHEME_CONTENT.equals(scheme)
                    || ContentResolver.SCHEME_FILE.equals(scheme);

            boolean hasWritePermission = PermissionUtils.hasPermission(context,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (requiresWritePermission && !hasWritePermission) {
                PermissionUtils.handleOptionalPermissionRequest(context,
                        "android.permission.WRITE_EXTERNAL_STORAGE", permissionCallback);
            } else {
                launchMediaViewer(uri, mimeType, sender);
            }
        }
    }

    /**
     * Supported image types start the media viewer activity directly, gated by mLock. Every other
     * type goes through the click filter, whose action calls viewObject on the controller made in
     * onShortClick.
     */
    private void launchMediaViewer(final Uri uri, final String mimeType, final View sender) {
        if (ContentType.isSupportedImageType(mimeType)) {
            // isLocked is true while an earlier launch's 200 ms window is open, so a second quick
            // tap starts no second activity.
            if (!mLock.isLocked()) {
                mLock.lock();

                final Context context = getContext();
                // Tags the sender view with the thread id under ConversationThreadId before the
                // intent is built from it.
                sender.setTag(R.id.ConversationThreadId, mConversationId.getThreadId());
                context.startActivity(IntentFactory.getFactory().getMediaViewerIntent(context,
                        sender, uri, mimeType, mConversationId));
                mHandler.postDelayed(mUnlock, 200);
            }
        } else {
            mClickFilter.executeAndFilter(200, null);
        }
    }

    private void init(final Context context) {
        mRequestManager = Glide.with(context);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTimestampAnimationTime = getResources().getInteger(
                R.integer.message_bubble_timestamp_animation_duration);
        mMessageTimestampView = (MessageTimestampView) findViewById(R.id.message_item_header);
        mMessageStatusController = new MessageStatusController(this);
        mBubbleLayout = (ViewGroup) findViewById(R.id.message_bubble);
        mContactBadge = (ConversationContactBadge) findViewById(R.id.contact_badge);
        // The filter's action reads mClickableController when it fires, not when the filter is
        // created, and does nothing while no controller is set.
        mClickFilter = new ClickFilter() {
            @Override
            public final void action() {
                if (mClickableController != null) {
                    mClickableController.viewObject();
                }
            }
        };

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        boolean isBigBubble = mMessage != null && !(mMessage instanceof MmsMessage)
                && mBubbleLayout != null && mBubbleLayout.getMeasuredHeight() > 4096;
        if (isBigBubble) {
            Context context = getContext();
            boolean isSentMessage = mMessage.isSentMessage();
            // StateListDrawable picks the first matching entry. The pressed entry therefore goes
            // first, and the empty state set catches every other state.
            StateListDrawable bigBubbleBackground = new StateListDrawable();
            bigBubbleBackground.addState(new int[]{android.R.attr.state_pressed},
                    ViewUtils.getLayerDrawableForBigBubble(context, true, isSentMessage));
            bigBubbleBackground.addState(new int[0],
                    ViewUtils.getLayerDrawableForBigBubble(context, false, isSentMessage));
            mBubbleLayout.setBackground(bigBubbleBackground);
        }
    }

    /**
     * Stores the content view that setMessage and the styling work on. Simple text content also
     * gets this bubble as its text-selected listener.
     */
    public void setBubbleContent(final View bubbleContent) {
        mBubbleContent = bubbleContent;
        if (mBubbleContent instanceof MessageContentTextSimple) {
            ((MessageContentTextSimple) mBubbleContent).setOnTextSelectedListener(this);
        }
    }

    protected View getBubbleContent() {
        return mBubbleContent;
    }

    /**
     * Get the {@link MessageActionsController} for this particular message. Allows the user to
     * perform actions on the message.
     *
     * @return an instance of {@link MessageActionsController}
     */
    public MessageActionsController getActionController() {
        return mDefaultActionController;
    }

    /**
     * Get the {@link MessageActionsController} for any clickable object in this message bubble
     * (e.g a linked text or image).
     *
     * @return an instance of {@link MessageActionsController}
     */
    public MessageActionsController getClickableController() {
        return mClickableController;
    }

    /**
     * Dropped silently if the status controller doesn't exist yet, that is, before
     * onFinishInflate.
     */
    public void setMessageStatusPopupMenuListener(
            final MessageStatusController.MessageStatusPopupMenuListener
                    messageStatusPopupMenuListener) {
        if (mMessageStatusController != null) {
            mMessageStatusController.mMessageStatusPopupMenuListener =
                    messageStatusPopupMenuListener;
        }
    }


    /**
     * Set the message this messageBubbleView will represent.
     *
     * @param message Message to represent.
     */
    @Override
    public void setMessage(final Message message, final ConversationId conversationId) {
        // A null message leaves the previous binding and styling untouched.
        if (message == null) {
            LogUtil.w("Null message in bubble");
            return;
        }

        // Reset timestamp to initial state
        mTimestampIsAnimating = false;
        mLastAnimationState = TimestampAnimationState.CLOSED;

        // The timestamp animation writes fixed heights into these params; a closed one ends at 0.
        // Without a reset to WRAP_CONTENT, a reused bubble would keep that height.
        final LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams)mMessageTimestampView.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        mMessageTimestampView.setLayoutParams(params);

        mMessage = message;
        mConversationId = conversationId;
        setEnabled(false);
        // Built per message with the default options and shared with the status controller and
        // with any content that is a MessageActionsDelegate.
        mDefaultActionController = new MessageActionsController(getContext(),
                conversationId, message, MessageActionsController.getDefaultMessageOptions(mMessage));
        mMessageStatusController.setMessageActionsController(mDefaultActionController);
        // Styling runs before the content receives the message. Content that isn't a
        // MessageContent gets styling only, with no callbacks or message.
        setMessageStyleByType(message);

        mMessageTimestampView.setMessage(message, mConversationId);
        mMessageStatusController.setMessage(message);

        View bubbleContent = mBubbleContent;
        if (bubbleContent instanceof MessageContent) {
            MessageContent messageContent = (MessageContent) bubbleContent;
            if (messageContent instanceof MessageContentClickable) {
                MessageContentClickable clickable = (MessageContentClickable) messageContent;
                clickable.setOnObjectLongPressedListener(mObjectContextListener);
                clickable.setOnTextLongPressedListener(mTextViewContextListener);
                clickable.setOnShortClickListener(this);
            }
            if (messageContent instanceof MessageActionsDelegate) {
                ((MessageActionsDelegate) messageContent)
                        .setMessageActionsController(mDefaultActionController);
            }
            // Stores the message URI under the same tag key that mObjectContextListener reads from
            // a long-pressed view.
            mBubbleLayout.setTag(R.id.mms_attachment_icon, message.getUri());
            // The bubble's own context menu is registered only when the current user is the owner.
            if (MultiUserUtils.isUserOwner()) {
                mBubbleLayout.setOnCreateContextMenuListener(mTextViewContextListener);
            }
            if (messageContent instanceof MessageItemView) {
                ((MessageItemView) messageContent).setRequestManager(mRequestManager);
            }
            messageContent.setMessage(message, conversationId);
        }
    }

    public Message getMessage() {
        return mMessage;
    }

    /**
     * Picks one of three styles. A downloaded MMS just loses the bubble background. A Joyn message
     * whose type isn't TEXT_MESSAGE gets the file style. SMS, undownloaded MMS and Joyn text get
     * the text style.
     */
    private void setMessageStyleByType(final Message message) {
        boolean isDownloadedMms = message instanceof MmsMessage && ((MmsMessage)message).isDownloaded();
        if (isDownloadedMms) {
            if (mBubbleLayout.getBackground() != null) {
                mBubbleLayout.setBackground(null);
            }
            return;
        } else if (message instanceof JoynMessage && !(((JoynMessage)message).mImMsgType.equals(ImMessageStorageApi.ImMessageType.TEXT_MESSAGE))) {
            setFileMessageStyle(message);
        } else {
            setTextMessageStyle(message);
        }
    }

    /**
     * Clears the layout background and zeroes the content margins first, because the view is
     * reused and an earlier stacked or file layout would otherwise leave its margins behind.
     */
    private void setTextMessageStyle(final Message message) {
        // Reset to defaults
        mBubbleLayout.setBackgroundColor(getContext().getColor(android.R.color.transparent));
        mBubbleContent.setBackground(null);
        FrameLayout.LayoutParams backplateLayoutParams = (FrameLayout.LayoutParams)
                mBubbleContent.getLayoutParams();
        backplateLayoutParams.setMarginStart(0);
        backplateLayoutParams.setMarginEnd(0);
        mBubbleContent.setLayoutParams(backplateLayoutParams);

        // Set message background drawables
        boolean isSentMessage = message.isSentMessage();
        // Stacked content is shifted by the badge padding: a received bubble at its start, a sent
        // bubble at its end. It then gets the generic backplate.
        if (mIsStacked) {
            int backplatePadding = getResources().getDimensionPixelSize(R.dimen.bubble_backplate_badge_padding);

            // Adjust the bubble content position to make place for stacked badge
            FrameLayout.LayoutParams bubbleContentLayoutParams =
                    (FrameLayout.LayoutParams) mBubbleContent.getLayoutParams();
            bubbleContentLayoutParams.setMarginStart(isSentMessage ? 0 : backplatePadding);
            bubbleContentLayoutParams.setMarginEnd(isSentMessage ? backplatePadding : 0);
            mBubbleContent.setLayoutParams(bubbleContentLayoutParams);

            // Badge background
            Drawable bubbleContentBackground = isSentMessage ?
                    ViewUtils.getMessageBubbleBackground(getContext(), R.drawable.message_backplate) :
                    getContext().getDrawable(R.drawable.message_backplate);
            mBubbleContent.setBackground(bubbleContentBackground);
        } else {
            int bubbleBackgroundResourceId = isSentMessage ?
                    R.drawable.sent_message_backplate : R.drawable.received_message_backplate;
            // Sent backgrounds come from ViewUtils.getMessageBubbleBackground, while received ones
            // use the plain drawable.
            Drawable bubbleBackground = isSentMessage ?
                    ViewUtils.getMessageBubbleBackground(getContext(), bubbleBackgroundResourceId)
                    : getContext().getDrawable(bubbleBackgroundResourceId);
            mBubbleContent.setBackground(bubbleBackground);
        }

        // Do message margins
        if (message instanceof SmsMessage) {
            View view = mBubbleContent;
            if (view instanceof MessageContentTextSimple) {
                FrameLayout youtubePreview = ((MessageContentTextSimple) view).getYoutubePreviewLayout();

                LinearLayout.LayoutParams previewLayoutParams = (LinearLayout.LayoutParams)
                        youtubePreview.getLayoutParams();
                if (mIsStacked) {
                    previewLayoutParams.setMarginStart(0);
                    previewLayoutParams.setMarginEnd(0);
                } else {
                    int marginSize = getResources().getDimensionPixelSize(R.dimen.bubble_youtube_preview_margin);

                    previewLayoutParams.setMarginStart(isSentMessage ? 0 : marginSize);
                    previewLayoutParams.setMarginEnd(isSentMessage ? marginSize : 0);
                }

                youtubePreview.setLayoutParams(previewLayoutParams);
            }
        }
    }

    /**
     * Plain file content gets a margin on the bubble layout toward its own side plus the
     * file-transfer backplate. Visual file content loses the bubble background. Other content is
     * left as it was.
     */
    private void setFileMessageStyle(Message message) {
        if (mBubbleContent instanceof ContentFileMessage) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)mBubbleLayout.getLayoutParams();
            FrameLayout.LayoutParams backplateLayoutParams = (FrameLayout.LayoutParams)
                    mBubbleContent.getLayoutParams();

            int marginSize = (int) getResources().getDimension(R.dimen.bubble_background_ft_margin);
            if (message.isSentMessage()) {
                backplateLayoutParams.setMarginEnd(0);
                layoutParams.setMarginEnd(marginSize);
            } else {
                layoutParams.setMarginStart(marginSize);
                backplateLayoutParams.setMarginStart(0);
            }

            Drawable bubbleDrawable = message.isSentMessage()
                    ? ViewUtils.getMessageBubbleBackground(getContext(), R.drawable.sent_message_backplate_ft)
                    : getContext().getDrawable(R.drawable.received_message_backplate_ft);
            mBubbleLayout.setBackground(bubbleDrawable);
        } else if (mBubbleContent instanceof ContentVisualFileMessage){
            mBubbleLayout.setBackground(null);
        }

        // Sent plain file content also loses all bubble layout padding.
        if (mBubbleContent instanceof ContentFileMessage && mMessage.isSentMessage()) {
            mBubbleLayout.setPadding(0,0,0,0);
        }
    }

    /**
     * An empty list hides the badge, one participant shows that contact, and more than one calls
     * showContact with null. The visibility read at the start is written back at the end, so the
     * badge keeps its prior visibility in every branch.
     */
    private void loadContactBadge(final List<Participant> participants) {
        final int visibility = mContactBadge.getVisibility();

        final RequestManager glide = mRequestManager;
        final ConversationContactBadge contactBadge = mContactBadge;

        final int participantsSize = participants.size();
        if (participantsSize == 0) {
            contactBadge.setVisibility(View.GONE);
        } else if (participantsSize == 1) {
            contactBadge.showContact(glide, participants.get(0));
        } else if (participantsSize > 1) {
            contactBadge.showContact(glide, null);
        }

        mContactBadge.setVisibility(visibility);
    }

    /**
     * Wraps the single participant in a one-element list, so it always takes the single-contact
     * branch.
     */
    private void loadContactBadge(final Participant participants) {
        loadContactBadge(Arrays.asList(participants));
    }

    /**
     * Sent messages show the user's own badge. Received messages with more than one participant
     * show the sender: a Joyn user message's contact, the MMS sender, or the SMS address. A Joyn
     * message that isn't a user message leaves the badge unchanged.
     */
    public void setContactBadge(final Message msg, final List<Participant> participants) {
        if (msg.isSentMessage()) {
            loadContactBadge(Participant.MYSELF_PARTICIPANT);
        } else {
            if (participants.size() > 1) {
                if (msg instanceof JoynMessage) {
                    final JoynMessage joynMessage = (JoynMessage) msg;
                    ImMessage imMessage = joynMessage.mImMsg;
                    if (imMessage instanceof ImUserMessage) {
                        final ImUserMessage userMessage = (ImUserMessage) imMessage;
                        final Participant participant = new Participant(userMessage.getContact().toString());
                        loadContactBadge(participant);
                    }
                } else if (msg instanceof  MmsMessage) {
                    final MmsMessage mmsMessage = (MmsMessage) msg;
                    final Participant from = mmsMessage.mParticipantsInfo.mFrom;
                    loadContactBadge(from);
                } else if (msg instanceof SmsMessage) {
                    final SmsMessage smsMessage = (SmsMessage) msg;
                    final Participant from = new Participant(smsMessage.mAddress);
                    loadContactBadge(from);
                } else {
                    loadContactBadge(participants);
                }
            } else {
                // One sender = one contact
                loadContactBadge(participants);
            }
        }
    }

    public void setParticipantStrings(String participantString) {
        mMessageTimestampView.setParticipantStrings(participantString);
    }

    /**
     * Ignored unless the content view implements LinkifyTextViewListener.
     */
    public void setHighlightPattern(Pattern highlightPattern) {
        View bubbleContent = mBubbleContent;
        if (bubbleContent instanceof LinkifyTextView.LinkifyTextViewListener) {
            LinkifyTextView.LinkifyTextViewListener linkifyTextViewListener =
                    (LinkifyTextView.LinkifyTextViewListener) bubbleContent;
            linkifyTextViewListener.setHighlightPattern(highlightPattern);
        }
    }

    @Override
    public void setStacked(boolean isStacked) {
        mIsStacked = isStacked;
        View bubbleContent = mBubbleContent;
        if (bubbleContent instanceof MessageContentStackable) {
            MessageContentStackable stackable = (MessageContentStackable) bubbleContent;
            stackable.setStacked(mIsStacked);
        }
    }

    public void setTimestampAndContactBadgeVisibility(StackedVisibility stackedVisibility) {
        // INVISIBLE and GONE both make the badge INVISIBLE, keeping its space; only the timestamp
        // differs. USE_STACKED_STATUS gives a stacked bubble a gone timestamp and invisible badge,
        // and otherwise shows both.
        switch (stackedVisibility) {
            case INVISIBLE:
                setTimestampVisibility(View.INVISIBLE);
                if (mContactBadge != null) {
                    mContactBadge.setVisibility(View.INVISIBLE);
                }
                break;
            case GONE:
                setTimestampVisibility(View.GONE);
                if (mContactBadge != null) {
                    mContactBadge.setVisibility(View.INVISIBLE);
                }
                break;
            case USE_STACKED_STATUS:
                setTimestampVisibility(mIsStacked ? View.GONE : View.VISIBLE);
                if (mContactBadge != null) {
                    mContactBadge.setVisibility(mIsStacked ? View.INVISIBLE : View.VISIBLE);
                }
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Invalid visibility, make sure it's one of the defined" +
                        " visibilities in StackedVisibility");
        }
    }

    private void setTimestampVisibility(int visibility) {
        // An opened stacked timestamp is never hidden here, so an expanded timestamp survives
        // visibility updates.
        if (getLastAnimationState() != TimestampAnimationState.OPENED) {
            mMessageTimestampView.setVisibility(visibility);
        }
    }

    /**
     * Scales the bubble from a corner beside the contact badge. LTR sent or RTL received bubbles
     * pivot at the badge's left edge; all other bubbles pivot at its right edge. The Y pivot is
     * the bubble's bottom.
     */
    public final Animator getContentAnimator(final Context context, final Message message) {
        if ((context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR &&
                message.isSentMessage()) ||
                (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL &&
                        message.isReceivedMessage())) {
            mBubbleLayout.setPivotX(mContactBadge.getLeft());
        } else {
            mBubbleLayout.setPivotX(mContactBadge.getRight());
        }

        mBubbleLayout.setPivotY(mBubbleLayout.getHeight());
        final float normalScale = ResourceUtils.getFloat(getResources(),
                R.dimen.bubble_content_animator_normal_scale);
        // The starting scale is applied to the view right away, before the caller starts the
        // returned animator.
        mBubbleLayout.setScaleX(normalScale);
        mBubbleLayout.setScaleY(normalScale);

        AnimatorSet animatorSet;
        if (message.isSentMessage()) {
            // The cast requires the animator resource's root to be a set. Sent and received
            // bubbles use separate resources.
            animatorSet = (AnimatorSet) AnimatorInflater
                    .loadAnimator(context, R.animator.sent_bubble_content_animator);
            animatorSet.setTarget(mBubbleLayout);
        } else {
            animatorSet = (AnimatorSet) AnimatorInflater
                    .loadAnimator(context, R.animator.received_bubble_content_animator);
            animatorSet.setTarget(mBubbleLayout);
        }

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // When the animation ends, the status controller is rebound to whatever message
                // the bubble holds at that moment.
                mMessageStatusController.setMessage(mMessage);
            }
        });

        return animatorSet;
    }

    public void setContactBadgeAlpha(float alpha) {
        mContactBadge.setAlpha(alpha);
    }

    final void animateTimestamp(TimestampAnimationState state, long animationDuration) {
        // Requests are dropped while an animation runs or when the bubble isn't stacked.
        if (mTimestampIsAnimating || !mIsStacked) {
            return;
        }
        animateStackedTimestamp(state, animationDuration);
    }

    /**
     * Animates the timestamp height between 0 and its minimum height. For a minimum height of 48
     * px, OPENED runs 0 to 48 and CLOSED runs 48 to 0.
     */
    private void animateStackedTimestamp(final TimestampAnimationState animateToState, long animationDuration) {
        int animateFromMinHeight = 0, animateToMinHeight = 0;

        switch (animateToState) {
            case OPENED:
                animateToMinHeight = mMessageTimestampView.getMinimumHeight();
                break;
            case CLOSED:
                animateFromMinHeight = mMessageTimestampView.getMinimumHeight();
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Invalid animation state, make sure it's one of the defined" +
                        " animation states in TimestampAnimationState");
        }

        // Recorded before the animator starts, so a toggle during the run already sees the new
        // target.
        mLastAnimationState = animateToState;
        ValueAnimator animator =
                ValueAnimator.ofInt(animateFromMinHeight, animateToMinHeight).setDuration(animationDuration);
        // The view is shown when opening starts and hidden only after closing ends, so the height
        // change stays visible both ways.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTimestampIsAnimating = false;
                if (animateToState == TimestampAnimationState.CLOSED) {
                    mMessageTimestampView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                mTimestampIsAnimating = true;
                if (animateToState == TimestampAnimationState.OPENED) {
                    mMessageTimestampView.setVisibility(View.VISIBLE);
                }
            }
        });
        final ViewGroup.LayoutParams layoutParams = mMessageTimestampView.getLayoutParams();
        // Each frame writes the animated value into the shared layout params and reapplies them,
        // which triggers a new layout.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (int) animation.getAnimatedValue();
                layoutParams.height = height;
                mMessageTimestampView.setLayoutParams(layoutParams);
            }
        });
        animator.start();
    }

    /**
     * Callback invoked when the user tries to open the action bar by long pressing
     * on an object in the bubble.
     */
    private View.OnCreateContextMenuListener mObjectContextListener =
            new View.OnCreateContextMenuListener() {
                @Override
                public final void onCreateContextMenu(final ContextMenu menu, final View v,
                        final ContextMenu.ContextMenuInfo menuInfo) {
                    Object tag = v.getTag(R.id.mms_attachment_caption);
                    String caption = (tag != null) ? tag.toString() : null;
                    Object iconContentUri = v.getTag(R.id.mms_attachment_icon);
                    Uri clickableUri =
                            iconContentUri instanceof Uri ? (Uri) iconContentUri : null;
                    MessageActionsController controller;
                    if (clickableUri != null) {
                        controller = new MessageActionsController(getContext(),
                                mConversationId, mMessage, clickableUri, caption);
                        mClickableController = controller;
                    } else {
                        controller = new MessageActionsController(getContext(),
                                mConversationId, mMessage, 0);
                    }
                    controller.createObjectContextMenu(menu);
                }
            };

    @Override
    public final void onActionBarShown() {
        mBubbleLayout.setPressed(false);
    }

    /**
     * Adds a link menu only for a LinkifyTextView holding a clickable URI; any other view gets no
     * items. The URI is cleared afterward, so a later long press without a link doesn't reuse it.
     */
    private View.OnCreateContextMenuListener mTextViewContextListener =
            new View.OnCreateContextMenuListener() {
                @Override
                public final void onCreateContextMenu(final ContextMenu menu, final View v,
                                                      final ContextMenu.ContextMenuInfo menuInfo) {
                    if (v instanceof LinkifyTextView) {
                        LinkifyTextView textView = ((LinkifyTextView) v);
                        Uri clickableUri = textView.getClickableUri();
                        if (clickableUri != null) {
                            clickableUri = textView.getClickableUri();
                            new MessageActionsController(getContext(),
                                    mConversationId, mMessage, clickableUri, null).createLinkContextMenu(menu);
                            textView.setClickableUri(null);
                        }
                    }
                }
            };

    /**
     * Every bubble reports itself as markable.
     */
    public boolean isMarkable() {
        return true;
    }
}
