/*
 * Drives the status area of an outgoing message bubble. It sorts each bound message into one
 * BubbleStatus, then shows a queued, error or undelivered icon or a delayed progress bar, fades in
 * the timestamp and delivery tick when the status changes, and announces the change for
 * accessibility. setMessage is the entry point: it classifies the message through getStatus, whose
 * helpers match joyn text, geolocation and file statuses against the fixed lists below, and match
 * other messages against their box and deliveryStatus numbers. A static cache shared by every
 * controller remembers the status each message key had at its last bind, so a real transition can
 * be told apart from a plain rebind. Tapping the status icon opens a popup whose resend and delete
 * choices go to the MessageActionsController.
 */
package com.sonyericsson.conversations.ui.controller;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.ui.MessageActionsDelegate;
import com.sonyericsson.conversations.ui.MessageBubbleView;
import com.sonyericsson.conversations.ui.MessageTimestampView;
import com.sonyericsson.conversations.ui.TooltipDialog;
import com.sonyericsson.conversations.ui.animation.Scenario;
import com.sonyericsson.conversations.ui.util.MessageActionsController;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.jms.message.ImChatMessage;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImMessageStorageApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Controller layer handling the message status, responsible for updating the message status and
 * play animation when needed.
 */
public final class MessageStatusController
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, MessageActionsDelegate {

    /**
     * Listener for getting message status popup menus.
     */
    public interface MessageStatusPopupMenuListener {
        /**
         * Called when popup menu is shown.
         *
         * @param view Message bubble view.
         * @param popupMenu Message status popup menu.
         */
        public void popupMenuShown(MessageBubbleView view, PopupMenu popupMenu);
    }

    /**
     * Joyn text statuses treated as sent or received. getStatus tests this group last, after the
     * failed, progress, queued and delivered groups.
     */
    private static final List<ImChatMessage.Status> IM_TEXT_MESSAGE_SENT_OR_RECEIVED_STATES = Arrays.asList(
            ImChatMessage.Status.RECEIVED, ImChatMessage.Status.SENT, ImChatMessage.Status.DISPLAY_REPORT_REQUESTED);

    /**
     * Same members as the text list, but matched against getImGeolocMessageStatus for geolocation
     * messages.
     */
    private static final List<ImChatMessage.Status> IM_GEOLOC_MESSAGE_SENT_OR_RECEIVED_STATES = Arrays.asList(
            ImChatMessage.Status.RECEIVED, ImChatMessage.Status.SENT, ImChatMessage.Status.DISPLAY_REPORT_REQUESTED);

    /**
     * For file transfers, only INVITED counts as sent or received.
     */
    private static final List<ImFileMessage.Status> IM_FILE_MESSAGE_SENT_OR_RECEIVED_STATES = Arrays.asList(
            ImFileMessage.Status.INVITED);

    /**
     * DISPLAYED counts as delivered too, so a message the other side has displayed still gets the
     * delivered tick.
     */
    private static final List<ImChatMessage.Status> IM_TEXT_MESSAGE_DELIVERED_STATES = Arrays.asList(
            ImChatMessage.Status.DELIVERED, ImChatMessage.Status.DISPLAYED);

    private static final List<ImChatMessage.Status> IM_GEOLOC_MESSAGE_DELIVERED_STATES = Arrays.asList(
            ImChatMessage.Status.DELIVERED, ImChatMessage.Status.DISPLAYED);

    /**
     * File transfers count as delivered once the invitation is delivered or the file is
     * downloaded.
     */
    private static final List<ImFileMessage.Status> IM_FILE_MESSAGE_DELIVERED_STATES = Arrays.asList(
            ImFileMessage.Status.INVITATION_DELIVERED, ImFileMessage.Status.FILE_DOWNLOADED);

    private static final List<ImChatMessage.Status> IM_TEXT_MESSAGE_QUEUED_STATES = Arrays.asList(
            ImChatMessage.Status.QUEUED);

    private static final List<ImChatMessage.Status> IM_GEOLOC_MESSAGE_QUEUED_STATES = Arrays.asList(
            ImChatMessage.Status.QUEUED);

    /**
     * INITIATING is also in the in-progress list. getStatus tests in-progress before queued, so an
     * INITIATING transfer is classed IN_PROGRESS and never QUEUED. The paused states get the
     * queued icon.
     */
    private static final List<ImFileMessage.Status> IM_FILE_MESSAGE_QUEUED_STATES = Arrays.asList(
            ImFileMessage.Status.INITIATING, ImFileMessage.Status.QUEUED, ImFileMessage.Status.PAUSED,
            ImFileMessage.Status.PAUSED_BY_SYSTEM, ImFileMessage.Status.PAUSED_BY_USER);

    /**
     * Only file messages consult a status list for progress. Joyn text and geolocation messages
     * fall through to the box test in messageIsInProgress.
     */
    private static final List<ImFileMessage.Status> IM_FILE_MESSAGE_IN_PROGRESS_STATES = Arrays.asList(
            ImFileMessage.Status.STARTED, ImFileMessage.Status.INITIATING, ImFileMessage.Status.ACCEPTING);

    /**
     * Any of these text statuses makes getStatus return FAILED before any other group is checked.
     */
    private static final List<ImChatMessage.Status> IM_TEXT_MESSAGE_FAILED_STATES = Arrays.asList(
            ImChatMessage.Status.REJECTED, ImChatMessage.Status.FAILED, ImChatMessage.Status.FAILED_SEND,
            ImChatMessage.Status.FAILED_DELIVERY, ImChatMessage.Status.FAILED_DISPLAY,
            ImChatMessage.Status.REJECTED_SPAM);

    private static final List<ImChatMessage.Status> IM_GEOLOC_MESSAGE_FAILED_STATES = Arrays.asList(
            ImChatMessage.Status.REJECTED, ImChatMessage.Status.FAILED, ImChatMessage.Status.FAILED_SEND,
            ImChatMessage.Status.FAILED_DELIVERY, ImChatMessage.Status.FAILED_DISPLAY,
            ImChatMessage.Status.REJECTED_SPAM);

    /**
     * The only public list, so it is wrapped as unmodifiable and callers cannot change it. The
     * private lists are fixed-size Arrays.asList views used only here.
     */
    public static final List<ImFileMessage.Status> IM_FILE_MESSAGE_FAILED_STATES =
            Collections.unmodifiableList(Arrays.asList(
                    ImFileMessage.Status.REJECTED,
                    ImFileMessage.Status.ABORTED, ImFileMessage.Status.FAILED, ImFileMessage.Status.ABORTED_BY_USER,
                    ImFileMessage.Status.ABORTED_BY_REMOTE, ImFileMessage.Status.ABORTED_BY_SYSTEM,
                    ImFileMessage.Status.REJECTED_BY_SECONDARY_DEVICE, ImFileMessage.Status.REJECTED_BY_INACTIVITY,
                    ImFileMessage.Status.REJECTED_SPAM, ImFileMessage.Status.REJECTED_LOW_SPACE,
                    ImFileMessage.Status.REJECTED_MAX_SIZE, ImFileMessage.Status.REJECTED_MAX_FILE_TRANSFERS,
                    ImFileMessage.Status.REJECTED_BY_USER, ImFileMessage.Status.REJECTED_BY_REMOTE,
                    ImFileMessage.Status.REJECTED_MEDIA_FAILED, ImFileMessage.Status.FAILED_INITIATION,
                    ImFileMessage.Status.FAILED_DATA_TRANSFER, ImFileMessage.Status.FAILED_SAVING,
                    ImFileMessage.Status.FAILED_INVITATION_DELIVERY, ImFileMessage.Status.FAILED_FILE_DOWNLOAD,
                    ImFileMessage.Status.FAILED_SEND, ImFileMessage.Status.REJECTED_BY_SYSTEM));

    /**
     * Time interval between message send/receive and progress indication.
     */
    private static final int PROGRESS_DELAY_INTERVAL = 3000;

    /**
     * Cached status at bind time.
     */
    private static LruCache<String, BubbleStatus> mBubbleStatusCache = new LruCache<String, BubbleStatus>(20);

    /**
     * Used to read animation durations and delays for the scenarios.
     */
    private final Resources mResources;

    /**
     * Used for strings, the accessibility service, the popup theme and the tooltip.
     */
    private final Context mContext;

    private final MessageBubbleView mBubbleView;

    private final ProgressBar mStatusProgress;

    private final ImageView mStatusIcon;

    /**
     * Last scenario started by setBubbleSuccessful. It is stopped at the next real rebind so an
     * old fade cannot keep running over reset views.
     */
    private Scenario mAnimScenario;

    private final MessageTimestampView mMessageTimestamp;

    private final ImageView mDeliveryTickIcon;

    /**
     * Filled in lazily by getBubbleLayout on first use.
     */
    private View mBubbleLayout = null;

    /**
     * Target of the popup menu actions. onClick and onMenuItemClick use it without a null check,
     * so it must be set before the status icon can be tapped.
     */
    private MessageActionsController mController;

    /**
     * Last message that got past isMessageChanged. It is read by that check and by both delayed
     * runnables when they run.
     */
    private Message mLastMessage = null;

    /**
     * The message date moved onto the SystemClock.elapsedRealtime time base, so the 3000 ms
     * progress delay is measured on a clock that does not jump when wall time changes.
     */
    private long mElapsedMessageDate;

    /**
     * Created on the thread that builds the controller and uses that thread's looper. It runs the
     * delayed progress and timestamp checks.
     */
    private final Handler mHandler = new Handler();

    /**
     * Listener for setting message status popup menu.
     */
    public MessageStatusPopupMenuListener mMessageStatusPopupMenuListener;
    /**
     * Posted by showStatusProgress while the message is still too recent. It checks the last bound
     * message again when it runs, so a message that left IN_PROGRESS during the wait gets no
     * progress bar. Calling showStatusProgress may post it once more if the interval still has not
     * passed.
     */
    private final Runnable mPostInProgressCheck = new Runnable() {
        @Override
        public final void run() {
            if (mLastMessage != null && getStatus(mLastMessage) == BubbleStatus.IN_PROGRESS) {
                showStatusProgress();
            }
        }
    };

    /**
     * Constructor of MessageStatusController.
     *
     * @param bubbleView the message bubble view
     */
    public MessageStatusController(MessageBubbleView bubbleView) {
        mResources = bubbleView.getResources();
        mContext = bubbleView.getContext();
        mBubbleView = bubbleView;
        // Child views are looked up once here. They must exist in the bubble's layout, because
        // later code uses them without null checks.
        mStatusProgress = (ProgressBar) bubbleView.findViewById(R.id.message_status_progress);
        mStatusIcon = (ImageView) bubbleView.findViewById(R.id.message_status_icon);
        // Only the status icon gets this controller as its click listener, so onClick always
        // receives that icon.
        mStatusIcon.setOnClickListener(this);
        mMessageTimestamp = (MessageTimestampView) bubbleView.findViewById(R.id.message_item_header);
        mDeliveryTickIcon = (ImageView) bubbleView.findViewById(R.id.message_item_delivery_tick_icon);
    }

    /**
     * Set message actions controller.
     *
     * @param controller Message actions controller to set
     */
    @Override
    public void setMessageActionsController(MessageActionsController controller) {
        mController = controller;
    }

    /**
     * Looked up on first use and kept, since the bubble view passed to the constructor never
     * changes.
     */
    private View getBubbleLayout() {
        if (mBubbleLayout == null) {
            mBubbleLayout = mBubbleView.findViewById(R.id.message_bubble);
        }
        return mBubbleLayout;
    }

    /**
     * Clears the cache shared by all controllers. After this, the next bind of any message has no
     * previous status, so it shows its state without animation or announcement.
     */
    public static void clearMessageStatusCache() {
        mBubbleStatusCache.evictAll();
    }

    /**
     * Sets the message to bind to the message bubble view.
     *
     * @param message
     *            the message to bind
     *
     */
    public void setMessage(Message message) {

        // Received messages get no status UI. The method returns before touching the cache, the
        // views or mLastMessage.
        if (message.isReceivedMessage()) {
            return;
        }

        // Moves the message date onto the elapsed-realtime base. Example: wall clock 1,000,000,
        // message.date 998,000 (2000 ms ago), elapsedRealtime 50,000, giving 48,000.
        mElapsedMessageDate = SystemClock.elapsedRealtime()
                - (System.currentTimeMillis() - message.date);
        String key = message.getKey();
        BubbleStatus status = getStatus(message);
        // Read before the put below, so previousStatus is the status stored at the last bind of
        // this key by any controller. It is null if the key was never bound or was evicted from
        // the 20-entry LRU.
        BubbleStatus previousStatus = mBubbleStatusCache.get(key);
        mBubbleStatusCache.put(key, status);

        // When the same message is bound again with the same status, nothing is redrawn, so a
        // running animation or a pending check continues undisturbed.
        if (!isMessageChanged(message, status, previousStatus)) {
            return;
        }

        if (mAnimScenario != null) {
            mAnimScenario.stop();
        }

        // Brings alphas and visibility back to a neutral state so each case below only has to
        // switch on its own indicator.
        resetViews();

        // Drops checks scheduled for an earlier binding so they cannot act on this message.
        mHandler.removeCallbacks(mPostInProgressCheck);
        mHandler.removeCallbacks(mPostSentCheck);

        switch (status) {
            case IN_PROGRESS:
                showStatusProgress();

                // The progress bar itself waits PROGRESS_DELAY_INTERVAL; only non-joyn messages
                // also hide the timestamp meanwhile.
                if (message instanceof JoynMessage) {
                    // We don't want to hide the timestamp for joyn messages.
                    mMessageTimestamp.setAlpha(1);
                } else {
                    // Hide timestamp until message is uploaded
                    mMessageTimestamp.setAlpha(0);
                }
                break;
            case QUEUED:
                showStatusIcon(R.drawable.ic_note_queued);
                break;
            case SENT_OR_RECEIVED:
                // Animates the tick-free sent state only when the cached status differs; see
                // setBubbleSuccessful.
                setBubbleSuccessful(previousStatus, status, false);
                break;
            case DELIVERED:
                setBubbleSuccessful(previousStatus, status, true);
                break;
            case FAILED:
            case DELIVERY_FAILED:
                showStatusIcon(R.drawable.ic_note_error);
                break;
            case UNDELIVERED:
                showStatusIcon(R.drawable.ic_undelivered);
                // Only joyn text messages in a visible conversation, with the setting allowing it,
                // get the tooltip.
                if (shallShowUndeliveredTooltip(message)) {
                    showUndeliveredTooltip();
                }
                break;
            // Reached for UNKNOWN. resetViews has already hidden both indicators, so only the
            // bubble alpha is set.
            default:
                setBubbleFullOpaque();
                break;
        }

        // Runs for every real rebind, but it only announces when a cached status exists and
        // differs from the new one.
        handleAccessibility(previousStatus, status);

        // Recorded last, after the views are updated, so isMessageChanged and the runnables see
        // this message from now on.
        mLastMessage = message;
    }

    /**
     * Announces the new status as spoken text. Example: cached QUEUED and now SENT_OR_RECEIVED
     * sends the message-sent string. No event is sent when accessibility is off.
     */
    private void handleAccessibility(BubbleStatus previousStatus, BubbleStatus status) {
        if (mContext == null) {
            return;
        }

        // Announce only status changes of an already bound message
        if (previousStatus != null && status != previousStatus) {

            AccessibilityManager manager = (AccessibilityManager)
                    mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (!manager.isEnabled()) {
                return;
            }

            int resourceId;

            // IN_PROGRESS and UNKNOWN are not announced. FAILED, DELIVERY_FAILED and UNDELIVERED
            // share one failure string.
            switch (status) {
                case IN_PROGRESS:
                case UNKNOWN:
                    return;
                case QUEUED:
                    resourceId = R.string.conversations_strings_accessibility_message_queued_txt;
                    break;
                case SENT_OR_RECEIVED:
                    resourceId = R.string.conversations_strings_accessibility_message_sent_txt;
                    break;
                case DELIVERED:
                    resourceId = R.string.conversations_strings_accessibility_message_delivered_txt;
                    break;
                case FAILED:
                case DELIVERY_FAILED:
                case UNDELIVERED:
                    resourceId = R.string.conversations_strings_accessibility_message_failed_txt;
                    break;
                default:
                    ErrorUtil.handleUnsupportedCase("Case not handled in handleAccessibility");
                    return;
            }

            AccessibilityEvent evt = AccessibilityEvent.obtain();
            evt.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            evt.setClassName(this.getClass().getName());
            evt.setPackageName(mContext.getPackageName());

            // If the string resource is missing, the error is reported and the event is still sent
            // without that text.
            try {
                evt.getText().add(mContext.getResources().getString(resourceId));
            } catch (Resources.NotFoundException e) {
                ErrorUtil.handleUnsupportedCase("Case not handled in handleAccessibility");
            }

            manager.sendAccessibilityEvent(evt);
        }
    }

    /**
     * Order sets priority, so failure states win over progress and success states. Example: a
     * non-joyn message with box 3 and deliveryStatus 3 fails messageIsFailed (box is not 4) and
     * then matches messageDeliveryIsFailed, giving DELIVERY_FAILED. With deliveryStatus 2 instead,
     * it reaches DELIVERED before the sent test.
     */
    private static BubbleStatus getStatus(Message message) {

        if (messageIsFailed(message)) {
            return BubbleStatus.FAILED;
        }

        if (messageDeliveryIsFailed(message)) {
            return BubbleStatus.DELIVERY_FAILED;
        }

        if (messageIsUndelivered(message)) {
            return BubbleStatus.UNDELIVERED;
        }

        if (messageIsInProgress(message)) {
            return BubbleStatus.IN_PROGRESS;
        }

        if (messageIsQueued(message)) {
            return BubbleStatus.QUEUED;
        }

        if (messageIsDelivered(message)) {
            return BubbleStatus.DELIVERED;
        }

        if (messageIsSentOrReceived(message)) {
            return BubbleStatus.SENT_OR_RECEIVED;
        }

        return BubbleStatus.UNKNOWN;
    }

    /**
     * Any joyn type other than text or geolocation is read as a file transfer. Non-joyn messages
     * match only box 3 or 0 with a deliveryStatus other than 3.
     */
    private static boolean messageIsSentOrReceived(Message message) {
        boolean result;
        if (message instanceof JoynMessage) {
            final JoynMessage joynMessage = (JoynMessage) message;
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
                // Text
                ImChatMessage.Status status = joynMessage.getImTextMessageStatus();
                result = IM_TEXT_MESSAGE_SENT_OR_RECEIVED_STATES.contains(status);
            } else if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.GEOLOC_MESSAGE) {
                ImChatMessage.Status status = joynMessage.getImGeolocMessageStatus();
                result = IM_GEOLOC_MESSAGE_SENT_OR_RECEIVED_STATES.contains(status);
            } else {
                // Filetransfer
                ImFileMessage.Status status = joynMessage.getImFileMessageStatus();
                result = IM_FILE_MESSAGE_SENT_OR_RECEIVED_STATES.contains(status);
            }
        } else {
            // Sent (3) or box 0 messages count as sent unless their delivery failed (3)
            result = ((message.box == 3 || message.box == 0) &&
                    (message.deliveryStatus != 3));
        }
        return result;
    }

    /**
     * Public. For non-joyn messages the result depends only on deliveryStatus 2 and ignores box.
     * Inside getStatus it is only reached after the failure, progress and queued tests have
     * failed.
     */
    public static boolean messageIsDelivered(Message message) {

        boolean result;
        if (message instanceof JoynMessage) {
            final JoynMessage joynMessage = (JoynMessage) message;
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
                // Text
                ImChatMessage.Status status = joynMessage.getImTextMessageStatus();
                result = IM_TEXT_MESSAGE_DELIVERED_STATES.contains(status);
            } else if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.GEOLOC_MESSAGE) {
                ImChatMessage.Status status = joynMessage.getImGeolocMessageStatus();
                result = IM_GEOLOC_MESSAGE_DELIVERED_STATES.contains(status);
            } else {
                // Filetransfer
                ImFileMessage.Status status = joynMessage.getImFileMessageStatus();
                result = IM_FILE_MESSAGE_DELIVERED_STATES.contains(status);
            }
        } else {
            result = (message.deliveryStatus == 2);
        }
        return result;
    }

    /**
     * Joyn messages match their queued lists. Other messages match only box 5.
     */
    private static boolean messageIsQueued(Message message) {
        boolean result;
        if (message instanceof JoynMessage) {
            final JoynMessage joynMessage = (JoynMessage) message;
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
                // Text
                ImChatMessage.Status status = joynMessage.getImTextMessageStatus();
                result = IM_TEXT_MESSAGE_QUEUED_STATES.contains(status);
            } else if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.GEOLOC_MESSAGE) {
                ImChatMessage.Status status = joynMessage.getImGeolocMessageStatus();
                result = IM_GEOLOC_MESSAGE_QUEUED_STATES.contains(status);
            } else {
                // Filetransfer
                ImFileMessage.Status status = joynMessage.getImFileMessageStatus();
                result = IM_FILE_MESSAGE_QUEUED_STATES.contains(status);
            }
        } else {
            result = (message.box == 5);
        }
        return result;
    }

    /**
     * Joyn file messages are judged only by their status list and never by box. Every other
     * message, joyn or not, is in progress when box is 2.
     */
    private static boolean messageIsInProgress(Message message) {
        if (message instanceof JoynMessage) {
            final JoynMessage joynMessage = (JoynMessage) message;
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
                ImFileMessage.Status status = joynMessage.getImFileMessageStatus();
                return IM_FILE_MESSAGE_IN_PROGRESS_STATES.contains(status);
            }
        }
        return (message.box == 2);
    }

    /**
     * Joyn messages are checked against the failed list for their type. Other messages fail only
     * with box 4.
     */
    private static boolean messageIsFailed(Message message) {

        boolean result;
        if (message instanceof JoynMessage) {
            final JoynMessage joynMessage = (JoynMessage) message;
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
                // Text
                ImChatMessage.Status status = joynMessage.getImTextMessageStatus();
                result = IM_TEXT_MESSAGE_FAILED_STATES.contains(status);
            } else if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.GEOLOC_MESSAGE) {
                ImChatMessage.Status status = joynMessage.getImGeolocMessageStatus();
                result = IM_GEOLOC_MESSAGE_FAILED_STATES.contains(status);
            } else {
                // Filetransfer
                ImFileMessage.Status status = joynMessage.getImFileMessageStatus();
                result = IM_FILE_MESSAGE_FAILED_STATES.contains(status);
            }
        } else {
            result = (message.box == 4);
        }
        return result;
    }

    private static boolean messageDeliveryIsFailed(Message message) {
        // Failed delivery never applies to joyn messages
        if (message instanceof JoynMessage) {
            return false;
        } else {
            // Both deliveryStatus values 3 and 64 count, but only together with box 3.
            return message.box == 3 && (message.deliveryStatus == 3
                    || message.deliveryStatus == 64);
        }
    }

    private static boolean messageIsUndelivered(Message message) {
        // Relies only on the joyn flag, not on any status list, so it applies to every joyn
        // message type.
        return message instanceof JoynMessage && ((JoynMessage) message).mIsUndeliveredMessage;
    }

    /**
     * Restores the alphas that a previous scenario or in-progress bind may have left at 0, and
     * hides both indicators.
     */
    private void resetViews() {
        mStatusIcon.setAlpha(1);
        mMessageTimestamp.setAlpha(1);

        mStatusProgress.setVisibility(View.GONE);
        mStatusIcon.setVisibility(View.GONE);
    }

    /**
     * When the last message's deliveryStatus is 1, it shows the timestamp once more than
     * PROGRESS_DELAY_INTERVAL has passed since the message date. Otherwise it posts itself again
     * after another interval.
     */
    private final Runnable mPostSentCheck = new Runnable() {
        @Override
        public final void run() {
            if (mLastMessage != null && mLastMessage.deliveryStatus == 1) {
                if ((SystemClock.elapsedRealtime() - mElapsedMessageDate) > PROGRESS_DELAY_INTERVAL) {
                    mMessageTimestamp.setVisibility(View.VISIBLE);
                    mMessageTimestamp.setAlpha(1);
                } else {
                    mHandler.postDelayed(mPostSentCheck, PROGRESS_DELAY_INTERVAL);
                }
            }
        }
    };

    /**
     * Builds the sent transition. It hides the tick, gives the progress bar to the builder's
     * remove step, and fades the timestamp in after the configured delay.
     */
    private Scenario createSentScenario() {

        // Hide the delivered tick icon
        mDeliveryTickIcon.setVisibility(View.GONE);

        int timeDur = mResources.getInteger(R.integer.bubble_timestamp_animation_duration);

        // A single target value makes the animator start from the timestamp's alpha at that moment
        // and end at 1.
        ObjectAnimator timestampAnimator = ObjectAnimator
                .ofFloat(mMessageTimestamp, View.ALPHA, 1);
        timestampAnimator.setStartDelay(mResources.getInteger(
                R.integer.bubble_timestamp_animation_delay));

        return new Scenario.Builder()
                .remove(mStatusProgress)
                .animate(timestampAnimator.setDuration(timeDur))
                .build();
    }

    /**
     * Builds the delivered transition. The tick is made visible first and faded to alpha 1, while
     * the progress bar and status icon are both given to remove steps.
     */
    private Scenario createDeliveredScenario() {
        int timeDur = mResources.getInteger(R.integer.status_icon_tick_animation_duration);
        mDeliveryTickIcon.setVisibility(View.VISIBLE);

        ObjectAnimator tickAnimator = ObjectAnimator
                .ofFloat(mDeliveryTickIcon, View.ALPHA, 1);
        tickAnimator.setStartDelay(
                mResources.getInteger(
                        R.integer.bubble_timestamp_animation_delay));

        return new Scenario.Builder()
                .remove(mStatusProgress)
                .remove(mStatusIcon)
                .animate(tickAnimator.setDuration(timeDur))
                .build();
    }

    /**
     * True on the first bind, when a different message key is bound, or when the status differs
     * from the cached one.
     */
    private boolean isMessageChanged(Message message, BubbleStatus status, BubbleStatus previousStatus) {
        return (mLastMessage == null || !message.getKey().equals(mLastMessage.getKey()) || status != previousStatus);
    }

    @Override
    public final void onClick(View view) {
        // The popup uses a themed context so it picks up the EditorialPopupMenu style instead of
        // the bubble's own theme.
        ContextThemeWrapper themeContext = new ContextThemeWrapper(mContext, R.style.EditorialPopupMenu);

        PopupMenu popupMenu = new PopupMenu(themeContext, view);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.unsuccessfull_message_dialog_menu);

        // Items are only ever switched to visible here. Any item not chosen keeps the visibility
        // the inflated menu gives it.
        if (mController.isResendVisible()) {
            popupMenu.getMenu().findItem(R.id.resend).setVisible(true);
        }

        // Resend as SMS takes priority. The MMS item is considered only when SMS is not offered.
        if (mController.isResendAsSmsVisible()) {
            popupMenu.getMenu().findItem(R.id.resend_as_sms).setVisible(true);
        } else if (mController.isResendAsMmsVisible()) {
            popupMenu.getMenu().findItem(R.id.resend_as_mms).setVisible(true);
        }

        // Deleting is not offered for undelivered joyn messages
        boolean imMsgGroup = true;
        // Reads the controller's message, not mLastMessage, to decide whether delete is offered.
        if (mController.mMessage instanceof JoynMessage) {
            final JoynMessage joynMessage = (JoynMessage) mController.mMessage;
            if (joynMessage.mIsUndeliveredMessage) {
                // Hide delete
                imMsgGroup = false;
            }
        }
        if (imMsgGroup) {
            popupMenu.getMenu().findItem(R.id.delete).setVisible(true);
        }

        // The listener gets the menu before show(), so it can still change the items.
        if (mMessageStatusPopupMenuListener != null) {
            mMessageStatusPopupMenuListener.popupMenuShown(mBubbleView, popupMenu);
        }

        popupMenu.show();
    }

    /**
     * Returns false for ids not listed, so other handlers can process them. The SMS and MMS items
     * both lead to resendJoynAsXms.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.resend:
                mController.resendMessage();
                break;
            case R.id.resend_as_sms:
            case R.id.resend_as_mms:
                mController.resendJoynAsXms();
                break;
            case R.id.delete:
                mController.deleteMessage();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Shows the progress bar only after PROGRESS_DELAY_INTERVAL. Example: mElapsedMessageDate
     * 48,000 and now 50,000 gives 2000, not above 3000, so the check is posted. When it runs at
     * 53,000 the gap is 5000 and the bar appears if the message is still IN_PROGRESS.
     */
    private void showStatusProgress() {
        if ((SystemClock.elapsedRealtime() - mElapsedMessageDate) > PROGRESS_DELAY_INTERVAL) {
            mStatusIcon.setVisibility(View.GONE);
            mStatusProgress.setVisibility(View.VISIBLE);
        } else {
            mHandler.postDelayed(mPostInProgressCheck, PROGRESS_DELAY_INTERVAL);
        }
    }

    /**
     * Sets a spoken description for the three known icons. Any other drawable gets a null
     * description. The progress bar is hidden so only the icon shows.
     */
    private void showStatusIcon(int drawableId) {
        String contentDescription = null;
        switch (drawableId) {
            case R.drawable.ic_note_queued:
                contentDescription = mContext.getString(
                        R.string.conversations_strings_accessibility_message_queued_icon_txt);
                break;
            case R.drawable.ic_note_error:
                contentDescription = mContext.getString(
                        R.string.conversations_strings_accessibility_message_error_icon_txt);
                break;
            case R.drawable.ic_undelivered:
                contentDescription = mContext.getString(
                        R.string.conversations_strings_accessibility_message_undelivered_icon_txt);
                break;
        }

        mStatusIcon.setImageResource(drawableId);
        mStatusIcon.setContentDescription(contentDescription);

        mStatusProgress.setVisibility(View.GONE);
        mStatusIcon.setVisibility(View.VISIBLE);
    }

    private void setBubbleFullOpaque() {
        getBubbleLayout().setAlpha(1f);
    }

    /**
     * Animates only on a real transition from a cached status. A first bind, or a bind after
     * eviction, gets a static opaque bubble. The status icon is set transparent before the
     * scenario starts.
     */
    private void setBubbleSuccessful(BubbleStatus previousStatus, BubbleStatus status, boolean delivered) {
        if (previousStatus != null && status != previousStatus) {
            mStatusIcon.setAlpha(0);
            mAnimScenario = delivered ? createDeliveredScenario() : createSentScenario();
            mAnimScenario.start();
        } else {
            // No animated transition, so make the bubble fully opaque here.
            setBubbleFullOpaque();
        }
        mMessageTimestamp.setAlpha(1);
    }

    /**
     * The tooltip is anchored above the status icon, so that icon must already be visible, which
     * showStatusIcon ensures just before. Showing it is then recorded through the settings
     * manager.
     */
    private void showUndeliveredTooltip() {
        final TooltipDialog.Builder tooltipBuilder = new TooltipDialog.Builder();
        tooltipBuilder.mAnchorView = mStatusIcon;
        tooltipBuilder.mWidthResId = R.dimen.tooltip_undelivered_width;
        tooltipBuilder.mToolTipTextResId = R.string.conversation_chat_tooltip_undelivered;
        tooltipBuilder.mTooltipYOffsetResId = R.dimen.no_size;
        tooltipBuilder.mPlaceAboveAnchor = true;
        TooltipDialog toolTip = tooltipBuilder.build(mContext);
        toolTip.showToolTip();
        ApiHolder.getApis().getSettingsManager().setUndeliveredTooltipShown();
    }

    /**
     * True only for joyn text messages while the conversation manager reports the conversation
     * visible and the settings manager allows the tooltip.
     */
    private static boolean shallShowUndeliveredTooltip(Message message) {
        boolean shallShow;
        if (message instanceof JoynMessage) {
            final JoynMessage joynMessage = (JoynMessage) message;
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {

                if (ApiHolder.getApis().getConversationManager().mConversationVisibility &&
                        ApiHolder.getApis().getSettingsManager().shouldShowUndeliveredTooltip()) {
                    shallShow = true;
                } else {
                    shallShow = false;
                }

            } else {
                shallShow = false;
            }
        } else {
            shallShow = false;
        }
        return shallShow;
    }

    /**
     * Eight known states, see getStatus() for order of operation
     */
    enum BubbleStatus {
        /**
         * Declaration order carries no priority. Classification precedence comes only from the
         * test order in getStatus.
         */
        SENT_OR_RECEIVED, DELIVERED, QUEUED, IN_PROGRESS, FAILED, DELIVERY_FAILED, UNDELIVERED, UNKNOWN
    }
}
