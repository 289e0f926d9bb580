/*
 * Binds one conversation entry, either a plain text message, an MMS or a SIM-stored message, into
 * a chat bubble with a header, body or slideshow, a contact badge, a star toggle and an optional
 * checkbox. View references are looked up once in onFinishInflate and reused, and each bind starts
 * with initViews so a recycled view carries no state from the previous item. For plain text,
 * setMessageBodyText stores the raw body, convertToDecoratedText builds mDecoratedText from it,
 * and setMessage then shows that decorated text, so those calls need to come in that order. Touch
 * handling is split between pressed-state mirroring, star clicks guarded by an animation flag, and
 * a mark mode that intercepts all touches and reports clicks by list position.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.android.mms.model.ImageModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.data.SomcPduPersister;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.MmsParticipantsInfo;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.settings.Settings;
import com.sonyericsson.conversations.ui.util.ConversationItemDecorator;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.sonyericsson.conversations.ui.util.PrioritizedAsyncTask;
import com.sonyericsson.idd.api.Idd;

import java.util.ArrayList;
import java.util.List;

/**
 * A MessageItem displays information about a
 * single conversation item. It may either be a text message or an mms message.
 * @see MessageItemView for details
 */
public class MessageItemBubbleView extends MessageItemView implements Checkable {

    private static final String TAG = MessageItemBubbleView.class.getSimpleName();

    /**
     * Formats header dates; set by setDateFormatter or setSimMessage and read in setMessage, which
     * fails with a null pointer if no formatter was set beforehand.
     */
    private DateFormatter mDateFormatter;

    private LinearLayout mSlideShowView;

    private LinearLayout mListItemPadding;

    private View mBubbleView;

    private CheckedTextView mCheckBox;

    private TextView mBodyTextView;

    private TextView mSubjectTextView;

    private TextView mDateSeparatorTextView;

    private LinearLayout mAttachmentList;

    private ImageView mAttachmentIndicator;

    private TextView mHeaderTextView;

    private ImageView mHeaderIconView;

    private ImageView mHeaderIconPriorityView;

    // Original message text, kept so that it can be decorated again later.
    private String mMessageText;

    /**
     * Body text after getDecoratedText, written only by convertToDecoratedText and shown by
     * setMessage for non-MMS messages; null when the stored text is empty.
     */
    private CharSequence mDecoratedText;

    /**
     * Appended to the header date when the message direction is 0; never null, because
     * setParticipantStrings maps null to an empty string.
     */
    private String mSenderString = "";

    private String mReceiverString = "";

    private ConversationContactBadge mContactBadge;

    /**
     * Pending async contact photo load, kept so a rebind can cancel it before it paints an older
     * participant into the badge.
     */
    private SetSingleContactImageTask mSetImageTask;

    /**
     * Body text view visible and slideshow container hidden; MODE_SLIDESHOW is the reverse, and
     * any other value hides both.
     */
    private static final int MODE_TEXT = 0;

    private static final int MODE_SLIDESHOW = 1;

    private ImageView mStarOutlightIconView;
    private ImageView mStarIconView;
    StarIconClickListener clickListener = null;
    private Animation mStarOutlightShowAnim;
    private Animation mStarOutlightDimAnim;
    private Animation mShowStaredIconAnim;
    /**
     * True from the start of the star show animation until it ends; while set, star clicks are
     * ignored.
     */
    private boolean mAnimationShowing;

    /**
     * Volatile so a task stored from one thread is seen by a getPopulateAsyncTask call on another.
     */
    private volatile PrioritizedAsyncTask<?, ?, ?> asyncTask;
    int mCurrentPosition;
    /**
     * Mark mode: when true the view intercepts every touch and clicks are reported to mListener
     * with mCurrentPosition.
     */
    private boolean mIsInMarked = false;
    /**
     * Checked state returned by isChecked, despite the field's name.
     */
    private boolean mIsCheckable = false;
    /**
     * Whether the receiver text may be added to the header for non-zero directions; reloaded from
     * MmsConfig on each setMessage and forced true for multi-recipient messages.
     */
    private boolean mSenderNameVisible = true;

    public MessageItemBubbleView(Context context) {
        super(context);
    }

    public MessageItemBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resolves every child view once, tags the bubble with this object so code holding only the
     * bubble can get back to the item, and attaches one shared touch listener to both the whole
     * item and the body text so either one highlights the bubble.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContactBadge = (ConversationContactBadge)findViewById(R.id.conversation_contact_badge);
        mBubbleView = findViewById(R.id.message_item);
        mHeaderTextView =(TextView)findViewById(R.id.message_item_header_text);
        mHeaderIconView = (ImageView)findViewById(R.id.message_item_header_icon);
        mStarOutlightIconView = (ImageView)findViewById(R.id.message_item_star_outlight_icon);
        mStarIconView = (ImageView)findViewById(R.id.message_item_star);
        mAttachmentIndicator = (ImageView)findViewById(R.id.message_item__attachment_indicator);
        mHeaderIconPriorityView = (ImageView)findViewById(R.id.message_item_header_icon_priority);
        mBodyTextView = (TextView) findViewById(R.id.message_item_body_text);
        mSubjectTextView = (TextView) findViewById(R.id.message_item_subject_text);
        mSlideShowView = (LinearLayout) findViewById(R.id.message_item_slideshow);
        mAttachmentList = (LinearLayout) findViewById(R.id.message_item_attachmentlist);
        mDateSeparatorTextView = (TextView)findViewById(R.id.message_item_date_separator);
        mListItemPadding = (LinearLayout) findViewById(R.id.message_item_padding);
        mCheckBox = (CheckedTextView) findViewById(
                R.id.messagelistcheckable_item_checkbox);

        mBubbleView.setTag(this);
        setTouchListener(mTextViewOnTouchListener);
        mBodyTextView.setOnTouchListener(mTextViewOnTouchListener);
        initStarIconView();
    }

    /**
     * Fallback for a slideshow that could not be built: switches to text mode and shows the
     * corrupt-message string in italics, coloured with the sent-text colour for direction 0 and
     * the received-text colour otherwise; with no message bound, the current colour is kept.
     */
    @Override
    protected void onSlideshowCreated(boolean slideshowCreated) {
        if (!slideshowCreated) {
            setViewMode(MODE_TEXT);
            mBodyTextView.setText(R.string.conversations_strings_messagetext_corrupt_message_txt);
            mBodyTextView.setTypeface(mBodyTextView.getTypeface(), Typeface.ITALIC);

            if (mMessage != null) {
                if (mMessage.getDirection() == 0) {
                    int color = getResources().getColor(R.color.mms_sent_message_text_color);
                    mBodyTextView.setTextColor(color);
                } else {
                    int color = getResources().getColor(R.color.mms_recv_message_text_color);
                    mBodyTextView.setTextColor(color);
                }
            }
        }
    }

    /**
     * Receives each slide view produced for this message and appends it to the slideshow container
     * in the order it arrives.
     */
    @Override
    public void onViewProduced(View view) {
        mSlideShowView.addView(view);
    }

    public void setDateFormatter(DateFormatter dateFormatter) {
        this.mDateFormatter = dateFormatter;
    }

    /**
     * Stores the participant texts that may be appended to the message header.
     * Null values are stored as empty strings.
     * @param sender the sender text
     * @param receiver the receiver text
     */
    void setParticipantStrings(String sender, String receiver) {
        mSenderString = (sender != null) ? sender : "";
        mReceiverString = (receiver != null) ? receiver : "";
    }

    /**
     * Sets the text of the Date Separator that will be displayed above the header.
     * In case of null, the Separator is not visible.
     */
    public void setDateSeparator(String dateSeparatorText) {

        // Separator and top padding are exclusive: a separator takes the padding's place, and a
        // null text restores the padding instead.
        if (dateSeparatorText != null) {
            mDateSeparatorTextView.setText(dateSeparatorText);
            mDateSeparatorTextView.setVisibility(View.VISIBLE);
            mListItemPadding.setVisibility(View.GONE);
        } else {
            mDateSeparatorTextView.setVisibility(View.GONE);
            mListItemPadding.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets everything a previous bind may have shown (slides, attachments, indicator, body,
     * header icons, subject) so later steps only need to turn on what applies; the subject view is
     * null-checked because findViewById returns null when the layout has no such id.
     */
    protected void initViews() {
        mSlideShowView.removeAllViews();
        mAttachmentList.removeAllViews();
        mAttachmentList.setVisibility(View.GONE);
        mAttachmentIndicator.setVisibility(View.GONE);
        mBodyTextView.setText(null);

        mHeaderIconView.setVisibility(View.GONE);
        mHeaderIconPriorityView.setVisibility(View.GONE);

        if (mSubjectTextView != null) {
            mSubjectTextView.setText(null);
            mSubjectTextView.setVisibility(View.GONE);
        }
    }

    private void setViewMode(int mode) {
        mBodyTextView.setVisibility(mode == MODE_TEXT ? View.VISIBLE : View.GONE);
        mSlideShowView.setVisibility(mode == MODE_SLIDESHOW ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies UiConfig's receive-bubble drawable; called from setSimMessage and for box 0 in
     * setMessage.
     */
    private void setBubbleBackground() {
        mBubbleView.setBackgroundResource(UiConfig.getReceiveBubbleBackground());
    }

    public View getBubbleView() {
        return mBubbleView;
    }

    /**
     * Any unfinished photo task is cancelled first so a late result cannot overwrite the badge.
     * Sent messages get the user's own image; a single participant not yet in cache gets an async
     * photo load; everything else, including an empty list, goes to the decorator. The list must
     * be non-null unless isSentMessage is true, since size() is called on it.
     */
    public void setContactBadge(boolean isSentMessage, List<Participant> participants) {
        if (mSetImageTask != null
                && mSetImageTask.getStatus() != PrioritizedAsyncTask.Status.FINISHED) {
            mSetImageTask.cancel(true);
        }
        if (isSentMessage) {
            ConversationItemDecorator.setMyselfImage(getContext(), mContactBadge);
        } else if (participants.size() == 1 && !participants.get(0).isInCache()){
            mSetImageTask = new SetSingleContactImageTask(getContext(), participants.get(0));
            mSetImageTask.start();
        } else {
            ConversationItemDecorator.setContactImage(getContext(), participants, mContactBadge);
        }
    }

    /**
     * Binds a message read from the SIM: no date separator, a fresh formatter, a badge built from
     * the bare phone number, and a text-mode body with the star icons hidden because such messages
     * cannot be starred here.
     */
    public void setSimMessage(long date, String phoneNumber, String body) {
        initViews();
        setDateSeparator(null);
        setDateFormatter(DateFormatter.getFormatter(getContext()));

        List<Participant> participantList = new ArrayList<Participant>();
        participantList.add(new Participant(phoneNumber));
        ConversationItemDecorator.setContactImage(getContext(), participantList, mContactBadge);

        if (!TextUtils.isEmpty(body)) {
            // Remove all occurrences of "\r".
            body = body.replaceAll("\r", "");
            CharSequence text = getDecoratedText(body);
            mBodyTextView.setText(text);
            addTextLinks(mBodyTextView, text);
        } else {
            if (UiConfig.isSendEmptyMessageEnabled()) {
                mBodyTextView.setText(R.string.conversations_strings_no_body_txt);
            }
        }

        mBodyTextView.setTypeface(mBodyTextView.getTypeface(), Typeface.NORMAL);
        setViewMode(MODE_TEXT);
        setBubbleBackground();
        mHeaderTextView.setText(mDateFormatter.format(date, false));

        mStarOutlightIconView.setVisibility(View.INVISIBLE);
        mStarIconView.setVisibility(View.INVISIBLE);

    }

    /**
     * Binds a message in this order: reset views, fill body or slideshow, build header text, pick
     * the header icon, set up the star, then the priority icon. The order matters:
     * updateMultipleRecipientsIcon may set mSenderNameVisible, which the header switch reads
     * afterwards, and a delivery icon chosen afterwards replaces the multiple-recipients icon.
     */
    @Override
    public void setMessage(Message msg, long threadId) {
        this.mMessage = msg;
        this.mThreadId = threadId;

        String headerText = "";
        int headerIconRsrc = 0;
        initViews();
        mSenderNameVisible = MmsConfig.isSenderNameVisible();
        if (msg instanceof MmsMessage) {
            MmsMessage mmsMsg = (MmsMessage) msg;
            // The attachment indicator is shown only when the settings flag is on, defaulting to
            // false, and the MMS reports a file attached.
            if (Settings.getInstance(getContext())
                    .getBoolean("semc_pref_key_enable_attachment_indicator", false)) {
                if (mmsMsg.isFileAttached()) {
                    mAttachmentIndicator.setVisibility(View.VISIBLE);
                }
            }

            String subject = mmsMsg.getSubject();
            // A subject is shown only when subjects are enabled, the layout has a subject view and
            // Composer accepts it as user-defined; an empty subject becomes the no-subject string
            // only when empty messages are enabled, otherwise the view stays hidden.
            if (MmsConfig.getMmsSubjectEnabled() && mSubjectTextView != null
                    && Composer.isUserDefinedSubject(subject)) {

                if (TextUtils.isEmpty(subject) && UiConfig.isSendEmptyMessageEnabled()) {
                    subject = getContext().getString(R.string.conversations_strings_no_subject_txt);
                }
                if (!TextUtils.isEmpty(subject)) {
                    mSubjectTextView.setText(subject);
                    mSubjectTextView.setVisibility(View.VISIBLE);
                }
            }

            // Three outcomes for an MMS: downloaded with empty content under the empty-message
            // settings shows the no-body text; downloaded otherwise shows the slideshow; not
            // downloaded shows the italic notification text.
            if (mmsMsg.isDownloaded()) {
                if (MmsConfig.getMmsSubjectEnabled() && UiConfig.isSendEmptyMessageEnabled()
                        && mmsMsg.isContentEmpty()) {
                    mBodyTextView.setText(R.string.conversations_strings_no_body_txt);
                    mBodyTextView.setTypeface(mBodyTextView.getTypeface(), Typeface.NORMAL);
                    setViewMode(MODE_TEXT);
                } else {
                    setViewMode(MODE_SLIDESHOW);

                    createSlideshowSync(mmsMsg);

                    try {
                        SlideshowModel slideshow = mmsMsg.getBriefSlideshow();
                        // Attachment rows are built only when there is at most one slide; the
                        // first slide's image part is then unloaded through the persister after
                        // the brief slideshow is used. An MmsException skips both steps and leaves
                        // the slideshow as already built.
                        if (!slideshow.hasMoreThanOneSlide()) {
                            createAttachmentViews(slideshow, mAttachmentList);
                        }
                        SlideModel slide = slideshow.get(0);
                        ImageModel imageModel = slide != null ? slide.getImage() : null;
                        if (imageModel != null) {
                            SomcPduPersister persister = SomcPduPersister
                                    .getSomcPduPersister(getContext());
                            persister.unloadPartForBriefImage(imageModel.getUri());
                        }
                    } catch (MmsException e) {
                    }
                }
            } else {
                // Nothing to show yet.
                mBodyTextView.setText(R.string.conversations_strings_messagetext_mmsnotification_txt);
                mBodyTextView.setTypeface(mBodyTextView.getTypeface(), Typeface.ITALIC);
                setViewMode(MODE_TEXT);
            }
            updateMultipleRecipientsIcon(((MmsMessage) msg));
        } else {

            // Uses mDecoratedText, not the raw body, so convertToDecoratedText has to have run for
            // this message or a previous item's text can appear.
            if (!TextUtils.isEmpty(mDecoratedText)) {
                mBodyTextView.setText(mDecoratedText);
                addTextLinks(mBodyTextView, mDecoratedText);
            } else {
                if (UiConfig.isSendEmptyMessageEnabled()) {
                    mBodyTextView.setText(R.string.conversations_strings_no_body_txt);
                }
            }
            mBodyTextView.setTypeface(mBodyTextView.getTypeface(), Typeface.NORMAL);
            setViewMode(MODE_TEXT);
        }

        // Box 0 sets the background and then deliberately falls through to the default date
        // header. Boxes 2, 4 and 5 replace the date with the sending, send-failed and queued
        // strings. For example, box 3 with direction 0 gives the formatted date followed by
        // mSenderString.
        switch (msg.box) {
            case 0:
                setBubbleBackground();
                // fall through
            default:
                headerText = mDateFormatter.format(msg.date, false);
                if (MmsConfig.showParticipantsInMessageHeader()) {
                    if (mMessage.getDirection() == 0) {
                        headerText = headerText + mSenderString;
                    } else if (mSenderNameVisible) {
                        headerText = headerText + mReceiverString;
                    }
                }
                break;
            case 2:
                headerText = getContext().getString(R.string.conversations_strings_sending_txt);
                break;
            case 4:
                headerText = getContext().getString(R.string.conversations_strings_send_failed_txt);
                break;
            case 5:
                headerText = getContext().getString(
                        R.string.conversations_strings_queued_for_sending_txt);
                break;
        }
        mHeaderTextView.setText(headerText);

        // Box 4 takes precedence over delivery status, so a failed send shows the failure icon
        // even if deliveryStatus is 2; with status 2 the report icon is used, with 3 the failure
        // icon, and otherwise none.
        if (msg.box == 4) {
            headerIconRsrc = R.drawable.conv_delivery_failure;
        } else if (msg.deliveryStatus == 2) {
            headerIconRsrc = R.drawable.conv_delivery_report;
        } else if (msg.deliveryStatus == 3) {
            headerIconRsrc = R.drawable.conv_delivery_failure;
        }

        //Setup the star icon
        mStarOutlightIconView.setVisibility(View.INVISIBLE);
        // The star tag records the state the icon shows, STAR for starStatus 1 and UNSTAR
        // otherwise, so the state can be read back from the view.
        mStarIconView
                .setImageResource(mMessage.starStatus == 1
                        ? R.drawable.conv_btn_star_big_buttonless_dark_on
                        : R.drawable.conv_btn_star_big_buttonless_off);
        mStarIconView.setTag(mMessage.starStatus == 1
                ? STAR
                : UNSTAR);

        // No icon resource leaves the header icon as initViews or updateMultipleRecipientsIcon
        // left it.
        if (headerIconRsrc != 0) {
            mHeaderIconView.setImageResource(headerIconRsrc);
            mHeaderIconView.setVisibility(View.VISIBLE);
        }
        updatePriorityIcon(msg);

    }

    /**
     * Updates only the star visuals; mMessage.starStatus is read, not changed. An already starred
     * message switches to the off icon without animation, while an unstarred one gets the on icon
     * plus the outlight and show-star animations, which block further star clicks until the
     * show-star animation ends. Each call increments the named Idd counter by one.
     */
    public void starMessageWithAnimation() {
        if (mStarOutlightShowAnim == null) {
            initStarAnimation();
        }

        if (mMessage.starStatus == 1) {
            mStarIconView.setImageResource(R.drawable.conv_btn_star_big_buttonless_off);
        } else {
            mStarIconView.setImageResource(R.drawable.conv_btn_star_big_buttonless_dark_on);
            //add animation
            mStarOutlightIconView.startAnimation(mStarOutlightShowAnim);
            mStarOutlightIconView.setVisibility(View.VISIBLE);
            mStarIconView.startAnimation(mShowStaredIconAnim);
            mAnimationShowing = true;
        }
        Idd.incCounter("com.sonyericsson.conversations", "Cnt_ContextItem_StarIconClicked", 1);
    }
    
    /**
     * Tag values placed on the star view by setMessage to mirror the message's star status.
     */
    static String STAR = "star";
    static String UNSTAR = "unstar";

    /**
     * The listener is kept in a field and the star is made clickable explicitly so taps reach the
     * listener.
     */
    private void initStarIconView() {
        clickListener = new StarIconClickListener();
        mStarIconView.setClickable(true);
        mStarIconView.setOnClickListener(clickListener);
    }

    /**
     * Loads the three animations once and chains them: when the outlight show ends the dim
     * animation starts, and when dim ends the outlight is hidden. The two chaining listeners are
     * attached only when the dim animation is first created, so a repeat call neither stacks
     * listeners nor reloads animations. The flag is reset at the end so clicks are accepted after
     * setup.
     */
    private void initStarAnimation() {

        if (mStarOutlightShowAnim == null) {
            mStarOutlightShowAnim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.semc_conversation_star_message_outlight);
        }
        mStarOutlightIconView.setImageResource(R.drawable.conv_btn_star_big_buttonless_outlight);
        if (mStarOutlightDimAnim == null) {
            mStarOutlightDimAnim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.semc_conversation_star_message_outlight_dim);

            mStarOutlightShowAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mStarOutlightIconView.startAnimation(mStarOutlightDimAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mStarOutlightDimAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mStarOutlightIconView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        if (mShowStaredIconAnim == null) {
            mShowStaredIconAnim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.semc_conversation_star_message_showstar);

            mShowStaredIconAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimationShowing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        mAnimationShowing = false;
    }

    /**
     * isClickable here is the enclosing item's, so star taps are ignored while the item is not
     * clickable as well as during the animation; the action controller receives the whole item
     * view.
     */
    private class StarIconClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignore star clicks while the star animation is running.
            if (!mAnimationShowing && isClickable()) {
                getActionController().starMessage(MessageItemBubbleView.this);
            }
        }
    }

    /**
     * Finds each slide whose image view carries this uri as its tag under the attachment-icon key,
     * then shows the bitmap stretched to fit plus the video indicator. A null thumbnail, or a
     * slide lacking either view, is skipped.
     */
    @Override
    public void onThumbnailReady(Uri uri, Bitmap thumbnail) {
        for (int i = 0; i < mSlideShowView.getChildCount(); i++) {

            View view = mSlideShowView.getChildAt(i);

            ImageView imageView = (ImageView) view.findViewById(R.id.mms_slide_image);
            ImageView videoIndicatorView = (ImageView) view
                    .findViewById(R.id.mms_slide_video_indicator);
            boolean isThumbnailValid = thumbnail != null && videoIndicatorView != null
                    && imageView != null;

            if (isThumbnailValid
                    && uri.equals(imageView.getTag(R.id.mms_attachment_icon))) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap(thumbnail);
                videoIndicatorView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Only for direction 1: a message with multiple recipients shows the multiple-recipients
     * header icon and forces the receiver text into the header.
     */
    private void updateMultipleRecipientsIcon(MmsMessage message) {
        if (message.getDirection() == 1) {
            MmsParticipantsInfo pi = message.fetchParticipantsInfo();
            if (pi.hasMultipleRecipients()) {
                mHeaderIconView.setImageResource(R.drawable.conv_multiple_recipients_indication);
                mHeaderIconView.setVisibility(View.VISIBLE);
                mSenderNameVisible = true;
            }
        }
    }

    /**
     * Photo load split across the task's priority phases: the high-priority phase does nothing,
     * the low-priority phase fetches the participant's photo into mPersonPhoto, and the post phase
     * hands participant and photo, possibly null, to the badge.
     */
    private class SetSingleContactImageTask extends PrioritizedAsyncTask<Void, Void, Void> {

        private Bitmap mPersonPhoto = null;
        private Participant mParticipant;
        private Context mContext;

        public SetSingleContactImageTask(Context context, Participant participant) {
            mParticipant = participant;
            mContext = context;
        }

        @Override
        protected void onPostExecuteLowPriority(Void result) {
            if (mContactBadge != null) {
                mContactBadge.showContact(mParticipant, mPersonPhoto);
            }
        }

        @Override
        protected Void doInBackgroundHighPriority(Void... params) {
            return null;
        }

        @Override
        protected Void doInBackgroundLowPriority(Void... params) {
            mPersonPhoto = mParticipant.getPersonPhoto(mContext);
            return null;
        }

        /**
         * start is the entry point setContactBadge uses; it runs the task with no parameters.
         */
        @Override
        public void start() {
            execute();
        }

    };

    /**
     * Stores the state and pushes it to the checkbox at once so the two never disagree.
     */
    @Override
    public void setChecked(boolean checked) {
        mIsCheckable = checked;
        updateCheckBoxStatus();
    }

    @Override
    public boolean isChecked() {
        return mIsCheckable;
    }

    @Override
    public void toggle() {
        setChecked(!mIsCheckable);
    }

    public void updateCheckBoxStatus() {
        mCheckBox.setChecked(isChecked());
    }

    /**
     * Mark mode shows the checkbox, routes item clicks to the bubble listener and widens the
     * bubble's right margin to make room for it; leaving mark mode hides the checkbox and restores
     * the normal margin. The cast requires the bubble's parent to be a RelativeLayout, and
     * setLayoutParams is called again so the changed margin triggers a relayout.
     */
    public void setCheckableMode(boolean markable) {
        mIsInMarked = markable;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mBubbleView.getLayoutParams();
        if (markable) {
            mCheckBox.setVisibility(View.VISIBLE);
            setOnClickListener(mViewOnClickListener);

            lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.bubble_with_checkbox_right_margin);
        } else {
            setClickable(true);
            mCheckBox.setVisibility(View.GONE);
            lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.bubble_right_margin);
        }
        mBubbleView.setLayoutParams(lp);
    }

    /**
     * Returning true in mark mode takes every touch from the children, so star clicks and body
     * links do nothing and the tap reaches the item's own click listener instead.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsInMarked;
    }

    public void setMarkedListener(MessageListFragment.BubbleClickListener listener) {
        this.mListener = listener;
    }

    public void setCurrentPos(int position) {
        this.mCurrentPosition = position;
    }

    /**
     * Mirrors press and release onto the bubble so it highlights when the text or item is touched;
     * returning false lets the touched view go on with its normal click and link handling.
     */
    private OnTouchListener mTextViewOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mBubbleView.setPressed(true);
            } else if (action == MotionEvent.ACTION_UP) {
                mBubbleView.setPressed(false);

            }
            return false;
        }

    };

    /**
     * Reports the tapped position only while in mark mode and with a listener set through
     * setMarkedListener.
     */
    private OnClickListener mViewOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mIsInMarked && mListener != null) {
                mListener.onBubbleClicked(mCurrentPosition);
            }
        }
    };

    private MessageListFragment.BubbleClickListener mListener;

    /**
     * Priority 0 shows the high icon and 2 the low icon; any other value leaves the icon hidden as
     * initViews set it.
     */
    private void updatePriorityIcon(Message msg) {
        if (msg.getPriority() == 0) {
            mHeaderIconPriorityView.setImageResource(R.drawable.conv_priority_high);
            mHeaderIconPriorityView.setVisibility(View.VISIBLE);
        } else if (msg.getPriority() == 2) {
            mHeaderIconPriorityView.setImageResource(R.drawable.conv_priority_low);
            mHeaderIconPriorityView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebinding the same body is a no-op, so an item showing that text is not reset. A new body
     * resets the views, strips every carriage return and shows the plain text; an empty or null
     * body leaves the text view cleared. Because null never equals the stored text, a null body
     * after a null body still runs the reset.
     */
    public void setMessageBodyText(String body) {

        if (mMessageText == null || !mMessageText.equals(body)) {
            // Keep the original message text for later (in case we decide to re-decorate
            // it). Do this EVEN IF the string is blank.
            mMessageText = body;
            // Cleanup before setting the text to its begin parameters.
            initViews();

            if (!TextUtils.isEmpty(body)) {
                StringBuilder bodyTextBuilder = new StringBuilder(body);
                int i;
                while ((i = bodyTextBuilder.indexOf("\r")) >= 0) {
                    bodyTextBuilder.deleteCharAt(i);
                }
                body = bodyTextBuilder.toString();
                mBodyTextView.setText(body);
            }

        }

    }

    /**
     * Generates the decorated text from the stored message text.
     */
    public void convertToDecoratedText() {
        if (!TextUtils.isEmpty(mMessageText)) {
            mDecoratedText = getDecoratedText(mMessageText);
        } else {
            mDecoratedText = null;
        }
    }

    /**
     * The task tracked for populating this item; it is only stored and returned here.
     */
    public PrioritizedAsyncTask<?, ?, ?> getPopulateAsyncTask() {
        return asyncTask;
    }

    public void setPopulateAsyncTask(PrioritizedAsyncTask<?, ?, ?> task) {
        asyncTask = task;
    }

    public Message getMessage() {
        return this.mMessage;
    }
}
