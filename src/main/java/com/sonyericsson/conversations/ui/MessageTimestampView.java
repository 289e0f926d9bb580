/*
 * Builds the small header row of one message bubble: the status or time text, an optional sender
 * prefix, a message-type label, and the priority, group, delivery-tick, read and SIM-slot
 * indicators. setMessage starts an asynchronous load of whether the conversation has a wallpaper.
 * When that load completes, and only if the view still shows the same message, the callback stores
 * mHasWallpaper and fills every child view. The colour and icon getters read mHasWallpaper, so
 * they give correct results only after that store. For a message younger than the stacked-messages
 * delay, a runnable is posted to rebuild the header text once the delay has passed; it is removed
 * on the next bind and on detach.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.telephony.SmsManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.DisplayNameDecorator;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.itemview.file.FileDecorator;
import com.sonyericsson.conversations.messages.itemview.file.FileProgressHandler;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.MmsParticipantsInfo;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.ui.controller.MessageStatusController;
import com.sonyericsson.conversations.ui.persist.ConversationWallpaperManager;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.OnComplete1;
import com.velnenor.forklift.PropertyLoader;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImFileMessage.Status;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImMessageStorageApi.ImMessageType;
import com.velnenor.jms.message.ImUserMessage;

import java.lang.ref.WeakReference;

/**
 * Viewer class for displaying the header of a message.
 */
public class MessageTimestampView extends LinearLayout implements MessageContent {

    /**
     * Message currently bound to the view. Asynchronous callbacks compare against it by reference
     * and drop their result once the view has been rebound to another message.
     */
    Message mMessage;

    TextView mHeaderText;

    /**
     * Sender text set through setParticipantStrings. It is read only while the header text is
     * built, for received SMS and for received MMS without multiple recipients.
     */
    private String mSenderString;

    /**
     * Written by the wallpaper-load callback. It selects the white tint instead of the default
     * colours for the text, group icon, delivery tick and read icon.
     */
    private boolean mHasWallpaper;

    /**
     * The three mLastUsed fields hold what the previous bind rendered. They let a header change be
     * animated only when the same message is redrawn, not when the view is reused for a different
     * message.
     */
    private String mLastUsedMessageKey = null;

    private int mLastUsedHeaderIcon = 0;

    private SpannableStringBuilder mLastUsedMessageHeaderText = null;

    private ImageView mHeaderIcon;

    private ImageView mDeliveryTickIcon;

    private ImageView mPriorityIcon;

    private ImageView mJoynMessageReadIcon;

    private TextView mMessageTypeIndicator;

    private View mHeaderSimCardContainer;
    private ImageView mHeaderSimCardIcon;
    private TextView mHeaderSimCardText;

    /**
     * Weak handle to the pending timestamp refresh. It starts empty so that get() returns null
     * before anything has been posted, and the view itself never keeps the runnable alive.
     */
    WeakReference<Runnable> mUpdateTask = new WeakReference<Runnable>(null);

    public MessageTimestampView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MessageTimestampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageTimestampView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every child lookup must happen here before setMessage is used, because the load callback
        // dereferences these fields without null checks.
        mMessageTypeIndicator = (TextView) findViewById(R.id.message_item_header_type_indicator);
        mHeaderIcon = (ImageView) findViewById(R.id.message_item_header_icon);
        mDeliveryTickIcon = (ImageView) findViewById(R.id.message_item_delivery_tick_icon);
        mHeaderText = (TextView) findViewById(R.id.message_item_header_text);
        mPriorityIcon = (ImageView) findViewById(R.id.message_item_header_icon_priority);
        mJoynMessageReadIcon = (ImageView) findViewById(R.id.message_item_read_icon);
        mHeaderSimCardContainer = findViewById(R.id.sim_card_container);
        mHeaderSimCardIcon = (ImageView) findViewById(R.id.sim_card_icon);
        mHeaderSimCardText = (TextView) findViewById(R.id.sim_card_text);
    }

    @Override
    public void setMessage(final Message message, final ConversationId conversationId) {
        final Context context = getContext();
        final Resources resources = getResources();
        // Without a context or resources nothing is rebound, and any previously bound message
        // stays in mMessage.
        if (context == null || resources == null) {
            return;
        }
        // Assigned before the load starts, so a callback still pending from an earlier bind sees a
        // different message and returns without touching the views.
        mMessage = message;

        PropertyLoader<Boolean> hasWallpaperLoader = ConversationWallpaperManager.getInstance()
                .hasWallpaperAsHeavyProperty(context, conversationId).loadWith(Forklift.getInstance());
        hasWallpaperLoader.setOnComplete(
                new OnComplete1<Boolean>() {
                    @Override
                    public void onComplete(Boolean hasWallpaper) {
                        if (mMessage != message) {
                            return;
                        }
                        mHasWallpaper = hasWallpaper;

                        setIcons(conversationId);

                        // Visibility depends on the conversation type, while the label text
                        // depends on the message type. Type 0 is SMS, 1 is MMS and 2 is chat; any
                        // other value is reported and the previous label text is kept.
                        mMessageTypeIndicator.setVisibility(isMessageTypeIndicatorVisible(
                                conversationId) ? View.VISIBLE : View.GONE);
                        switch (message.type) {
                            case 0:
                                mMessageTypeIndicator.setText(
                                        R.string.conversations_strings_message_type_indicator_sms_txt);
                                break;
                            case 1:
                                mMessageTypeIndicator.setText(
                                        R.string.conversations_strings_message_type_indicator_mms_txt);
                                break;
                            case 2:
                                mMessageTypeIndicator.setText(
                                        R.string.conversations_strings_message_type_indicator_chat_txt);
                                break;
                            default:
                                ErrorUtil.handleUnsupportedCase("Unsupported message type "
                                            + message.type);
                                break;
                        }
                        mMessageTypeIndicator.setTextColor(getHeaderViewTextColor());

                        // The icon and text are both computed before anything is drawn, so they
                        // can be compared with the previous bind to decide on an animation.
                        final int headerIcon = getHeaderIconResourceId();
                        final SpannableStringBuilder headerText =
                                getMessageHeaderText(getContext(), message, conversationId, mHeaderText);

                        final String messageKey = mMessage.getKey();
                        // An animation runs only for a non-null key equal to the last one whose
                        // icon or text changed. For example, the same key going from the sending
                        // text to a timestamp animates, while a new key never animates even if the
                        // text differs.
                        if (messageKey != null && messageKey.equals(mLastUsedMessageKey)
                                && (headerIcon != mLastUsedHeaderIcon
                                || !TextUtils.equals(headerText, mLastUsedMessageHeaderText))) {
                            TransitionManager.beginDelayedTransition(MessageTimestampView.this);
                        }

                        // These are recorded after the comparison, so the next bind compares
                        // against what is drawn now.
                        mLastUsedMessageKey = messageKey;
                        mLastUsedHeaderIcon = headerIcon;
                        mLastUsedMessageHeaderText = headerText;

                        // setIcons ran earlier in this callback and hid the read icon. The
                        // getMessageHeaderText call above may show it again, so this order must be
                        // kept or a shown read icon would be lost.
                        setHeaderIcon(headerIcon);

                        setHeaderText(headerText);
                        setHeaderSimCard(message);

                        // Only delivery status 2 or 0 shows the tick; every other status hides it,
                        // so a recycled view never keeps a stale tick.
                        if (mMessage.deliveryStatus == 2
                                        || mMessage.deliveryStatus == 0) {
                            mDeliveryTickIcon.setImageDrawable(getDeliveryTickIcon());
                            mDeliveryTickIcon.setVisibility(View.VISIBLE);
                        } else {
                            mDeliveryTickIcon.setVisibility(View.GONE);
                        }

                        // Any refresh queued for the previous message is removed before a new one
                        // may be posted.
                        Runnable runnable = mUpdateTask.get();
                        if (runnable != null) {
                            MessageTimestampView.this.removeCallbacks(runnable);
                        }
                        // A refresh is scheduled only when the message date lies in the past but
                        // within the delay. If the delay were 60000 ms and the message were 20000
                        // ms old, updateTime would be date plus 60000 and the post would fire
                        // about 40000 ms from now. Messages dated now or in the future, and older
                        // ones, get no refresh.
                        final long deltaTime = System.currentTimeMillis() - message.date;
                        if (deltaTime > 0 && deltaTime < MmsConfig.getStackedMessagesDelayTimeMillis()) {
                            final long updateTime =
                                    message.date + MmsConfig.getStackedMessagesDelayTimeMillis();
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The refresh does nothing once the view has been rebound or
                                    // detached. If it fires before updateTime, it reposts itself
                                    // for the remaining time. Otherwise it rebuilds only the
                                    // header text, once, without reposting and without touching
                                    // the icons.
                                    if (mMessage == message && isAttachedToWindow()) {
                                        if (updateTime > System.currentTimeMillis()) {
                                            postDelayed(mUpdateTask.get(), updateTime
                                                    - System.currentTimeMillis());
                                        } else {
                                            SpannableStringBuilder timestampHeaderText =
                                                    getMessageHeaderText(getContext(), message,
                                                            conversationId, mHeaderText);
                                            setHeaderText(timestampHeaderText);
                                            invalidate();
                                            requestLayout();
                                        }
                                    }
                                }
                            };
                            // The new runnable replaces the handle, so the next bind or detach can
                            // remove it from the queue.
                            mUpdateTask = new WeakReference<>(runnable);
                            postDelayed(mUpdateTask.get(), updateTime - System.currentTimeMillis());
                        }
                    }
                }
        );
        // The load is started only after its completion listener is attached.
        hasWallpaperLoader.start();
    }

    /**
     * Update the header text.
     *
     * @param headerText The text to show.
     */
    final void setHeaderText(SpannableStringBuilder headerText) {
        // The colour is reapplied on each call because mHasWallpaper may have changed since the
        // text was last set.
        mHeaderText.setText(headerText);
        mHeaderText.setTextColor(getHeaderViewTextColor());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view drops its pending refresh. Attaching it again does not repost the
        // refresh; only the next setMessage can.
        Runnable runnable = mUpdateTask.get();
        if (runnable != null) {
            MessageTimestampView.this.removeCallbacks(runnable);
        }
    }

    private void setIcons(final ConversationId conversationId) {
        // Priority 0 shows the high icon, 2 shows the low icon, and any other value hides it. The
        // read icon is always hidden here and can be shown again only by getMessageHeaderText.
        if (mMessage.mPriority == 0) {
            mPriorityIcon.setImageResource(R.drawable.conv_priority_high);
            mPriorityIcon.setVisibility(View.VISIBLE);
        } else if (mMessage.mPriority == 2) {
            mPriorityIcon.setImageResource(R.drawable.conv_priority_low);
            mPriorityIcon.setVisibility(View.VISIBLE);
        } else {
            mPriorityIcon.setVisibility(View.GONE);
        }

        mJoynMessageReadIcon.setVisibility(View.GONE);
    }

    /**
     * Set the drawable icon for the header.
     *
     * @param header The resource id.
     */
    private void setHeaderIcon(int header) {
        // A resource id of 0, as returned by getHeaderIconResourceId when no icon applies, hides
        // the view instead of loading a resource.
        if (header == 0) {
            mHeaderIcon.setVisibility(View.GONE);
        } else {
            mHeaderIcon.setImageResource(header);
            mHeaderIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This only ever shows the icon; hiding it is left to setIcons on each bind.
     */
    private void setJoynMessageReadIcon(int resourceId) {
        mJoynMessageReadIcon.setImageResource(resourceId);
        mJoynMessageReadIcon.setVisibility(View.VISIBLE);
    }

    private void setHeaderSimCard(Message message) {
        // The slot badge appears only on multi-SIM devices and only for SMS or MMS, so chat
        // messages always hide it.
        boolean simSlotViewNecessary = SubscriptionUtil.getInstance().isMultiSimDevice()
            && (message instanceof SmsMessage || message instanceof MmsMessage);
        if (simSlotViewNecessary) {
            final int subscriptionId;
            if (message instanceof SmsMessage) {
                subscriptionId = ((SmsMessage) message).getSubscriptionId();
            } else if (message instanceof MmsMessage) {
                subscriptionId = ((MmsMessage) message).getSubscriptionId();
            } else {
                ErrorUtil.handleUnsupportedCase(
                    "Unhandled message type was not filtered by shouldShowSimIcon()");
                subscriptionId = SmsManager.getDefaultSmsSubscriptionId();
            }

            mHeaderSimCardIcon.setImageResource(R.drawable.ic_dsds_timestamp_sim);
            // Slot index 0 is labelled "1", and any other index, including a negative one, is
            // labelled "2".
            int slot = SubscriptionUtil.getInstance().getSlotIndexFromSubscriptionId(subscriptionId);
            mHeaderSimCardText.setText(slot == 0 ? "1" : "2");
            mHeaderSimCardContainer.setVisibility(View.VISIBLE);
        } else {
            mHeaderSimCardContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Get the correct header drawable resource id to use for the current message item.
     *
     * @return the resource id.
     */
    private int getHeaderIconResourceId() {
        // The group icon applies only to a received MMS with delivery status -2, 1 or 2 whose
        // participant info reports multiple recipients. Every other message returns 0, which hides
        // the icon.
        if (mMessage.isReceivedMessage()
                && mMessage instanceof MmsMessage
                && (mMessage.deliveryStatus == -2
                        || mMessage.deliveryStatus == 1
                        || mMessage.deliveryStatus == 2)) {
            MmsParticipantsInfo info = ((MmsMessage) mMessage).fetchParticipantsInfo();
            if (info.mHasMultipleRecipiants) {
                return getGroupIconId();
            }
        }
        return 0;
    }

    /**
     * Get the correct header text to use for the given message item.
     *
     * @param context Context to use for resources.
     * @return The text.
     */
    final SpannableStringBuilder getMessageHeaderText(Context context, Message message
                ,ConversationId id, TextView holder) {
        // For a chat file message that is still transferring, each call creates a new
        // FileProgressHandler, registers its listener with the message storage API and returns its
        // progress text. Paused-by-system and failed transfers return the status text from
        // FileDecorator. Both early returns skip the timestamp and read-icon logic below.
        boolean isJoynMessage = message instanceof JoynMessage;

        JoynMessage joynMessage = null;
        if (isJoynMessage){
            joynMessage = (JoynMessage)message;
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
                ImFileMessage.Status status = joynMessage.getImFileMessageStatus();
                if (status == ImFileMessage.Status.STARTED) {
                    FileProgressHandler fileProgress = new FileProgressHandler(context, joynMessage, holder);
                    ApiHolder.getApis().getImMessageStorageApi().registerMessageEventListener(
                            fileProgress.getFileDeliveryListener());
                    return fileProgress
                            .getFormattedFileProgressText();
                } else if (status == ImFileMessage.Status.PAUSED_BY_SYSTEM
                        || MessageStatusController.IM_FILE_MESSAGE_FAILED_STATES
                        .contains(status)) {
                    return FileDecorator
                            .getStatusText(context, joynMessage);
                }
            }
        }

        // The folder value picks the base text: 2 sending, 3 sent, 4 send failed, 5 queued, and
        // anything else falls to the timestamp branch.
        final SpannableStringBuilder headerText = new SpannableStringBuilder();
        // Status
        switch (message.box) {
            case 2:
                headerText.append(context.getString(
                        R.string.conversations_strings_sending_txt));
                break;
            case 3:
                // For a sent message, statuses 64 and 3 show the failure text and the listed
                // statuses show the date. Any other status leaves the text empty.
                if (message.deliveryStatus == 64
                        || message.deliveryStatus == 3) {
                    headerText.append(context.getString(
                            R.string.conversations_strings_delivery_failed_txt));
                } else if (message.deliveryStatus == 0
                        || message.deliveryStatus == -1
                        || message.deliveryStatus == 32
                        || message.deliveryStatus == 2
                        || message.deliveryStatus == -2
                        || message.deliveryStatus == 1) {
                    headerText.append(DateFormatter.getFormatter(context)
                            .format(message.date, false));
                }
                break;
            case 4:
                headerText.append(context.getString(
                        R.string.conversations_strings_send_failed_txt));
                break;
            case 5:
                headerText.append(context.getString(
                        R.string.conversations_strings_queued_for_sending_txt));
                break;
            default:
                String address = null;
                    // In the default branch, non-received messages get only the date; received
                    // ones may get a sender prefix first.
                    if (message.isReceivedMessage()) {
                        if (isJoynMessage) {
                            // get the last sender only if the message is in a
                            // group...
                            if (id.getImConversationId().isGroupId()) {
                                JoynMessage receivedImMessage = (JoynMessage) message;
                                if ((receivedImMessage.mImMsgType == ImMessageType.TEXT_MESSAGE)
                                        || (receivedImMessage.mImMsgType == ImMessageType.FILE_MESSAGE)) {
                                    SpannableStringBuilder nameBuilder = new SpannableStringBuilder();
                                    nameBuilder = DisplayNameDecorator
                                            .appendDecoratedDisplayName(
                                                    nameBuilder,
                                                    ApiHolder
                                                            .getApis()
                                                            .getContactManager()
                                                            .getDisplayNameWithFallback(
                                                                    ((ImUserMessage) receivedImMessage.mImMsg)
                                                                            .getContact()
                                                                            .toString()));
                                    address = nameBuilder.toString();
                                }
                            }
                        } else if (message instanceof MmsMessage) {
                            MmsMessage mmsMessage = (MmsMessage) message;
                            address = mSenderString;
                            MmsParticipantsInfo info = mmsMessage.fetchParticipantsInfo();
                            address = ""; // Reset address
                            // For a received MMS with multiple recipients, the sender is the
                            // participant's person name, or its raw address when that name is
                            // empty. Without multiple recipients, mSenderString is used only when
                            // the config enables participants in headers.
                            if (info.mHasMultipleRecipiants) {
                                Participant from = info.mFrom;
                                if (from != null) {
                                    String displayName = from.getPersonName();
                                    if (!TextUtils.isEmpty(displayName)) {
                                        address += displayName;
                                    } else {
                                        address += from.getAddress();
                                    }
                                }
                            } else if (MmsConfig.showParticipantsInMessageHeader()) {
                                address += mSenderString;
                            }
                        } else if (message instanceof SmsMessage
                                        && MmsConfig.showParticipantsInMessageHeader()) {
                            address = mSenderString;
                        }
                        // A non-empty sender becomes a prefix followed by a comma and a space
                        // before the formatted date. An empty or null sender leaves just the date.
                        if (!TextUtils.isEmpty(address)) {
                            headerText.append(address).append(", ");
                        }
                    }
                    headerText.append(DateFormatter.getFormatter(context).format(message.date, false));
                }

            // Chat suffixes: a sent one-to-one message shows the read icon once it is displayed,
            // or for files once it is downloaded. A received file that is still only invited gets
            // a space and its formatted size appended.
            if (joynMessage != null) {
                ImMessageType imMsgType = joynMessage.mImMsgType;
                if (joynMessage.isSentMessage() && !joynMessage.mIsGroupMessage) {
                switch (imMsgType) {
                    case TEXT_MESSAGE:
                        if (joynMessage.mImMsgType != ImMessageType.TEXT_MESSAGE) {
                            throw new IllegalStateException("Message is not ImTextMessage type");
                        }
                        if (joynMessage.mImTextMessageDisplayed) {
                            setJoynMessageReadIcon(
                                    getJoynMessageReadIconId());
                        }
                        break;
                    case GEOLOC_MESSAGE:
                        if (joynMessage.mImMsgType != ImMessageType.GEOLOC_MESSAGE) {
                            throw new IllegalStateException("Message is not ImGeolocMessage type");
                        }
                        if (joynMessage.mImGeolocMessageDisplayed) {
                            setJoynMessageReadIcon(
                                    getJoynMessageReadIconId());
                        }
                        break;
                    case FILE_MESSAGE:
                        if (joynMessage.isImFileMessageDownloaded()) {
                            setJoynMessageReadIcon(
                                    getJoynMessageReadIconId());
                            }
                        break;
                    }
                } else if (joynMessage.isReceivedMessage()) {
                    if (imMsgType == ImMessageType.FILE_MESSAGE) {
                        Status fileMsgStatus = joynMessage.getImFileMessageStatus();
                        if (fileMsgStatus == Status.INVITED) {
                            headerText.append(" ");
                            headerText.append(FileDecorator.getFormattedFileSize(context,
                                    (ImFileMessage) joynMessage.mImMsg));
                        }
                    }
                }
            }

        return headerText;
    }

    /**
     * The value is read only when the header text is built, so a change shows up at the next bind
     * or refresh.
     */
    public void setParticipantStrings(String senderString) {
        mSenderString = senderString;
    }

    /**
     * The label is shown only when the IM settings API exists, UiConfig.isRcseConfigured() holds,
     * and the conversation is an XMS or an XMS-and-chat one-to-one conversation. Chat groups, no
     * conversation and unknown types hide it, and unknown types are also reported.
     */
    private boolean isMessageTypeIndicatorVisible(ConversationId convId) {
        boolean isIndicatorVisible;

        if (ApiHolder.getApis().getImSettingApi() == null) {
            isIndicatorVisible = false;
        } else if (!UiConfig.isRcseConfigured()) {
            isIndicatorVisible = false;
        } else {
            switch (convId.getType()) {
                case NO_CONVERSATION:
                    isIndicatorVisible = false;
                    break;

                case JOYN_GROUP_CONVERSATION:
                    isIndicatorVisible = false;
                    break;

                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                case XMS_CONVERSATION:
                    isIndicatorVisible = true;
                    break;

                default:
                    isIndicatorVisible = false;
                    ErrorUtil.handleUnsupportedCase("Unknown conversation type "
                            + convId.getType());
            }
        }

        return isIndicatorVisible;
    }

    private int getHeaderViewTextColor() {
        // White tint over a wallpaper, otherwise the normal timestamp colour; the same choice
        // drives the indicator text.
        return getContext().getColor(
                mHasWallpaper ? R.color.conversations_white_tint_color
                        : R.color.message_timestamp_text_color
        );
    }

    private int getGroupIconId() {
        return mHasWallpaper ? R.drawable.conv_multiple_recipients_indication_tinted_with_wallpaper
                : R.drawable.conv_multiple_recipients_indication_tinted;
    }

    private Drawable getDeliveryTickIcon() {
        Context context = getContext();
        // mutate() gives this drawable its own state, so the tint does not leak into other users
        // of the same check resource.
        Drawable icon = context.getDrawable(R.drawable.ic_check);
        if (mHasWallpaper) {
            icon.mutate()
                    .setTint(context.getColor(R.color.conversations_white_tint_color));
        } else {
            icon.mutate()
                    .setTint(context.getColor(R.color.conversation_delivery_tick_color));
        }
        return icon;
    }

    private int getJoynMessageReadIconId() {
        // Picks the wallpaper-tinted seen icon when a wallpaper is present, matching the text
        // colour choice.
        return mHasWallpaper ? R.drawable.ic_timestamp_seen_tinted_with_wallpaper
                : R.drawable.ic_timestamp_seen_tinted;
    }
}
