package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.ui.controller.ResizeProgressListener;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImSettingApi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * This class is used to handle the updating of text to be displayed in a TextInput box and
 * the corresponding main conversation view with relevant info. Three components are shown to the user;
 * - Text field for typing text message.
 * - Text type info box (not used for joyn mode)
 * - Line information field for showing how many messages will be sent or received (not used for joyn mode)
 */
public abstract class TextInputInfoBoxHandler implements TextWatcher, Composer.ComposerListener, ResizeProgressListener {
    /**
     * Interface to listen for text field changes. Implemented by the text input box to update
     * text input layout.
     */
    public interface TextAddedOrDeletedListener {
        /**
         * Callback method for when the first character is entered into the text field
         */
        void onFirstTextEntered();

        /**
         * Callback method for when all text has been removed from the text field
         */
        void onAllTextDeleted();
    }

    /** The line number data needs to update only when it has been changed. */
    private int mOldNbrLines = -1;

    /** Last accepted message text, restored when the SMS segment limit is exceeded. */
    private CharSequence mBeforeMsgText = "";

    /** The flag to restore the text when the SMS segment limit was exceeded. */
    private boolean mReverseMsgFlg = false;

    /** The max length currently applied by the length filter. */
    private int mCurrentMaxLenFil = 0;

    /** Max message size for the current conversation. */
    private int mMaxImMessageSize;

    /** The character set used. This is determined based on the IM protocol. */
    private Charset mImMessageCharset;

    /** The resize progress of the video, -1 means not resizing. */
    private int mResizeProgress = -1;
    private Uri mResizedVideo;

    /** The information on message resize */
    protected String mResizeInfo;
    protected String mResizeInfoUri;

    /** The information of message type */
    protected String mMessageTypeInfo;

    /** The information of SMS segment count */
    protected String mPrimaryInfo;

    /** The information of remaining or used characters in the segment */
    protected String mSecondaryInfo;

    private Composer mComposer;
    private Handler mHandler;
    Context mContext;
    private SizeFilter mMmsInputFilter;
    private Toast mToast;
    TextAddedOrDeletedListener mAddOrDeleteListener;
    TextView mTextInput;

    private boolean mJoynMode;

    /**
     * Initializes the handler with specific details like a textview for the text input, the composer widget.
     * 
     * @param context The context to use
     * @param composer The composer to listen for text input in
     * @param textView The text view to change according to the sms length limit
     * @param handler for ui thread
     */
    @SuppressWarnings("javadoc")
    TextInputInfoBoxHandler(Context context, Composer composer, TextView textView, Handler handler) {
        mContext = context;
        mComposer = composer;
        mTextInput = textView;
        mHandler = handler;
        // With MMS enabled, long text is limited by the 10000-byte UTF-8 filter. Otherwise the SMS
        // length filter starts from empty text.
        if (MmsConfig.getMmsEnabled()) {
            mToast = ToastUtil.createTopLongToast(mContext,
                    context.getString(R.string.conversations_strings_text_length_limit_reached_txt));
            mMmsInputFilter = new SizeFilter(StandardCharsets.UTF_8, mToast);
            applyMmsFilter();
        } else {
            mToast = null;
            applySmsFilter("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // unused
    }

    /**
     * Filters are applied on every change because joyn mode and the MMS setting can change between
     * keystrokes.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mJoynMode && mImMessageCharset != null) {
            // A new byte filter is set for each change, so it uses the size and charset from the
            // latest setJoynMode call.
            mTextInput.setFilters(new InputFilter[] {
                new SizeFilter(mMaxImMessageSize, mImMessageCharset)
            });
        } else if (MmsConfig.getMmsEnabled()) {
            applyMmsFilter();
        } else {
            applySmsFilter(s);
        }
    }

    /**
     * This runs after onTextChanged, which may have set mReverseMsgFlg through applySmsFilter.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (mComposer == null) {
            return;
        }

        boolean isTextMaxReached = false;
        if (!MmsConfig.getMmsEnabled()) {
            // Restore the last accepted text when the SMS segment limit was exceeded.
            if (mReverseMsgFlg) {
                // The flag is cleared before replace. The replace call notifies this watcher
                // again, and the nested callback must not restore a second time.
                mReverseMsgFlg = false;
                isTextMaxReached = true;
                s.replace(0, s.length(), mBeforeMsgText);
            }

            // if the message has been input to the whole filter max length, we need to show the toast.
            if (s.length() >= mCurrentMaxLenFil) {
                isTextMaxReached = true;
            }
        }

        // The previous composer text is read before setText. This lets the empty to non-empty
        // transitions be detected for the listener callbacks.
        String prev = mComposer.getText();
        mComposer.setText(s.toString(), true);

        if (TextUtils.isEmpty(s)) {
            // All text deleted. Notify listener.
            if (!TextUtils.isEmpty(prev) && mAddOrDeleteListener != null) {
                mAddOrDeleteListener.onAllTextDeleted();
            }
        } else {
            // Text entered. Notify listener.
            if (TextUtils.isEmpty(prev) && mAddOrDeleteListener != null) {
                mAddOrDeleteListener.onFirstTextEntered();
            }

            // if the content type is not a mms, we need to show the toast.
            // And/Or if changed the MMS limit, we need to show the toast ,too.
            if (isTextMaxReached || 
                    (mComposer.getComposerContentType() != 1 && mComposer.getSmsCounterInfo().isTextTooLong() && mTextInput.isFocused())) {
                String message = mContext.getString(R.string.conversations_strings_text_length_limit_reached_txt);
                if (!mJoynMode) {
                    showToastNonChecked(message);
                }
            }
        }

        int nbrLines = mTextInput.getLineCount();
        // A relayout is requested only when the line count changes. This keeps layout passes off
        // ordinary keystrokes.
        if (mOldNbrLines != nbrLines) {
            mTextInput.requestLayout();
        }
        mOldNbrLines = nbrLines;

        // If JoynMode, check if max message length is reached and in such case, show toast
        if (mJoynMode && mImMessageCharset != null
                && s.toString().getBytes(mImMessageCharset).length >= mMaxImMessageSize) {
        	
            // Show as toast always
            showToastNonChecked(mContext.getString(R.string.conversations_strings_rcs_max_characters_reached));
        }
    }

    /**
     * Identity check against the one MMS filter instance, so it is not reinstalled on every
     * keystroke. Installing it replaces any other filters on the view.
     */
    private void applyMmsFilter() {
        for (InputFilter filter : mTextInput.getFilters()) {
            if (filter == mMmsInputFilter) {
                // The MMS input filter is already applied
                return;
            }
        }
        mTextInput.setFilters(new InputFilter[] {
            mMmsInputFilter
        });
    }

    /**
     * Picks the SMS length limit for the current encoding and keeps the last text that fit within
     * the segment limit. When the text exceeds that limit, it sets mReverseMsgFlg so
     * afterTextChanged restores mBeforeMsgText.
     */
    private void applySmsFilter(CharSequence cs) {
        // Get max length according to the type.
        int maxLength16bit = getMaxLengthFilter(SmsMessage.ENCODING_16BIT, MmsConfig.getMaxSmsSegments());
        int maxLength7bit = getMaxLengthFilter(SmsMessage.ENCODING_7BIT, MmsConfig.getMaxSmsSegments());

        // Get the SMS parameters with calculateLength.
        int[] params = SmsMessage.calculateLength(cs, false);
        if (Log.isLoggable("Conversations", Log.VERBOSE)) {
            LogUtil.v("params[0] : " + params[0]);
            LogUtil.v("params[1] : " + params[1]);
            LogUtil.v("params[2] : " + params[2]);
            LogUtil.v("params[3] : " + params[3]);
            LogUtil.v("params[4] : " + params[4]);
        }

        // The max length filter is changed when the char type changed.
        if (params[3] == SmsMessage.ENCODING_7BIT) { // 7bit
            if (mCurrentMaxLenFil != maxLength7bit) {
                mTextInput.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(maxLength7bit)
                });
                mCurrentMaxLenFil = maxLength7bit;
                if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                    LogUtil.v("Changed MaxLength(" + maxLength7bit + ") : 7bit");
                }
            }
        } else { // 16bit
            if (mCurrentMaxLenFil != maxLength16bit) {
                mTextInput.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(maxLength16bit)
                });
                mCurrentMaxLenFil = maxLength16bit;
                if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                    LogUtil.v("Changed MaxLength(" + maxLength16bit + ") : 16bit");
                }
            }
        }

        // Message fits within the segment limit; remember it and return.
        if (params[0] <= MmsConfig.getMaxSmsSegments()) {
            // A copy of the current text is kept as the value to restore later.
            mBeforeMsgText = cs.subSequence(0, cs.length());
            return;
        }

        // Set the data for judgment
        mReverseMsgFlg = true;

        int beforeParams[];
        if (params[3] == SmsMessage.ENCODING_7BIT) {
            // The limit for one segment fewer is compared with the current use. More code units
            // than that limit means the text spilled into the extra segment. In that case the text
            // is cut to the full 7-bit limit and kept only if it then fits.
            if (params[1] > getMaxLengthFilter(SmsMessage.ENCODING_7BIT, params[0] - 1)) {
                // Truncate the message to the 7bit max length.
                int pasteMsgLenMax = maxLength7bit;
                if (cs.length() < pasteMsgLenMax) {
                    pasteMsgLenMax = cs.length();
                }
                cs = cs.subSequence(0, pasteMsgLenMax);
                params = SmsMessage.calculateLength(cs, false);

                if (params[0] <= MmsConfig.getMaxSmsSegments()) {
                    mBeforeMsgText = cs.subSequence(0, pasteMsgLenMax);
                }
            }
        } else { // 16bit
            beforeParams = SmsMessage.calculateLength(mBeforeMsgText, false);
            if ((beforeParams[1] < maxLength16bit)
                    && (mBeforeMsgText.length() <= MmsConfig.getMaxSmsSegments())) {
                mBeforeMsgText = cs.subSequence(0, maxLength16bit);
            } else {
                if (beforeParams[3] == SmsMessage.ENCODING_7BIT) {
                    mTextInput.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(maxLength7bit)
                    });
                    mCurrentMaxLenFil = maxLength7bit;
                }
            }
        } 
    }

    /**
     * Compute an appropriate max length in number of characters for the given encoding and number of segments.
     * @param encoding 3 for 16-bit encoding, otherwise 7-bit
     * @param segments Number of message segments.
     * @return Max length in number of characters
     */
    private static int getMaxLengthFilter(final int encoding, final int segments) {
    	final int maxLength;
        if (encoding == SmsMessage.ENCODING_16BIT) {
            if (segments == 1) {
                maxLength = SmsMessage.MAX_USER_DATA_BYTES / 2; // 70
            } else { // segments >= 2
                maxLength = segments * MAX_USER_DATA_BYTES_WITH_HEADER / 2;
            }
        } else { // 7bit
            if (segments == 1) {
                maxLength = SmsMessage.MAX_USER_DATA_SEPTETS;
            } else { // segments >= 2
                maxLength = segments * SmsMessage.MAX_USER_DATA_SEPTETS_WITH_HEADER;
            }
        }
        return maxLength;
    }

    /**
     * Per-segment payload once a concatenation header is added. It is used only for the 16-bit
     * multi-segment case.
     */
    private static final int MAX_USER_DATA_BYTES_WITH_HEADER = 134; // SmsMessage.MAX_USER_DATA_BYTES - 6 bytes (assuming 16-bit refs)
    
    /**
     * Called when a composer message type has changed.
     * 
     * @param oldMessageType The old type of the message
     * @param newMessageType The new type of the message
     */
    @Override
    public final void messageTypeChanged(int oldMessageType, int newMessageType) {
        updateTextInputInfoBoxes();
        // if the message type changed, or it became a group MMS, the infobox needs to change
        if (oldMessageType != -1 && newMessageType != 2) {
            if (newMessageType == 1 && oldMessageType != 2 && mComposer.shouldUseGroupMms()
                    || oldMessageType != newMessageType) {
                forceRefreshInfoBoxes();
            }
        }
    }

    /**
     * Called when the composer info box on the SMS counter has been updated
     * 
     * @param smsCounterInfo The updated counter info
     */
    @Override
    public final void smsCounterInfoChanged(SmsCounterInfo smsCounterInfo) {
        updateTextInputInfoBoxes();
    }

    @Override
    public final void onImageResizeCompleted(Conversation conversation, Uri image) {
        // Do nothing.
    }

    @Override
    public final void onImageResizeError(String message) {
        // Do nothing.
    }

    @Override
    public final void onVideoResizeProgress(final Conversation conversation, final int progress, final Uri resultUri) {
        // Resize callbacks are posted to the UI handler. The progress fields and views are only
        // touched on that thread.
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                ImConversationId imCid =
                        mComposer.getConversation().getId().getImConversationId();
                // Only progress for the conversation currently in the composer is shown.
                // Conversations without an IM id are ignored.
                if (imCid != ConversationId.IM_CONVERSATION_ID_NONE &&
                        imCid.equals(conversation.getId().getImConversationId())) {
                    mResizeProgress = progress;
                    mResizedVideo = resultUri;
                    updateTextInputInfoBoxes();
                }
            }
        });
    }

    @Override
    public final void onVideoResizeCompleted(final Conversation conversation, final Uri resultUri) {
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                ImConversationId imCid =
                        mComposer.getConversation().getId().getImConversationId();
                if (imCid != ConversationId.IM_CONVERSATION_ID_NONE &&
                        imCid.equals(conversation.getId().getImConversationId())) {
                    // Clearing progress to -1 makes updateInfoTexts show an empty resize text.
                    mResizeProgress = -1;
                    mResizedVideo = Uri.EMPTY;
                    updateTextInputInfoBoxes();
                }
            }
        });
    }

    @Override
    public final void onVideoResizeError(final Conversation conversation, String message) {
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                ImConversationId imCid =
                        mComposer.getConversation().getId().getImConversationId();
                if (imCid != ConversationId.IM_CONVERSATION_ID_NONE &&
                        imCid.equals(conversation.getId().getImConversationId())) {
                    mResizeProgress = -1;
                    mResizedVideo = Uri.EMPTY;
                    updateTextInputInfoBoxes();
                }
            }
        });
    }

    @Override
    public final void onNonResizableMediaFound(Conversation conversation, JoynMessage message, List<Uri> uris) {
        // Do nothing.
    }

    /**
     * Updates the info boxes
     * 
     * Must be implemented to update any views displaying information to the user.
     */
    protected abstract void updateTextInputInfoBoxes();

    /**
     * Forcefully refresh the info views to be updated according to text input.
     * 
     * Must be implemented to update any views displaying information to the user.
     */
    protected abstract void forceRefreshInfoBoxes();

    protected final boolean updateInfoTexts() {
        if (mComposer == null) {
            return false;
        }

        final String primaryInfoTxt;
        final String secondaryInfoTxt;
        final String messageTypeInfoTxt;
        int composerContentType = mComposer.getComposerContentType();
        final SmsCounterInfo smsCounterInfo = mComposer.getSmsCounterInfo();

        switch (composerContentType) {
            case 1:
                primaryInfoTxt = "";
                secondaryInfoTxt = "";
                messageTypeInfoTxt = mContext
                        .getString(R.string.conversations_strings_text_input_info_box_mms_txt);
                break;
            case 0:
            	// Show info text only for SMS
            	if (!mJoynMode) {
	                if (smsCounterInfo.mNumberOfSegments <= 0) {
	                    primaryInfoTxt = "";
	                    secondaryInfoTxt = "";
	                } else {
	                    if (smsCounterInfo.mNumberOfSegments > 1) {
	                        primaryInfoTxt = String.format(
	                                mContext.getString(R.string.conversations_strings_text_input_info_box_x_sms_txt),
	                                smsCounterInfo.mNumberOfSegments);
	                    } else {
	                        primaryInfoTxt = "";
	                    }
	                    // If more than 20 characters remain, no remaining count is shown. Instead,
	                    // just after a segment boundary, a short "+n" of characters used in the
	                    // new segment is shown.
	                    if (smsCounterInfo.mNumberOfRemainingCharsInSegment > 20) {
	                        if (smsCounterInfo.mNumberOfSegments == 2) {
	                            // With two segments, the threshold is subtracted from the used
	                            // count. Example: threshold 7 and 10 used shows "+3". This is
	                            // shown while used is at most 16.
	                            final int threshold;
                                switch (smsCounterInfo.mEncoding) {
                                    case 2:
                                        threshold = 6;
                                        break;
                                    case 3:
                                        threshold = 3;
                                        break;
                                    default:
                                        threshold = 7;
                                        break;
                                }
	                            if (smsCounterInfo.mNumberOfUsedCharsInSegment <= 9 + threshold) {
	                                secondaryInfoTxt = "+" + String.valueOf(smsCounterInfo.mNumberOfUsedCharsInSegment - threshold);
	                            } else {
	                                secondaryInfoTxt = "";
	                            }
	                        } else if (smsCounterInfo.mNumberOfSegments > 2) {
	                            // With three or more segments, "+n" is shown only for the first 9
	                            // used characters.
	                            if (smsCounterInfo.mNumberOfUsedCharsInSegment <= 9) {
	                                secondaryInfoTxt = "+" + String.valueOf(smsCounterInfo.mNumberOfUsedCharsInSegment);
	                            } else {
	                                secondaryInfoTxt = "";
	                            }
	                        } else {
	                            secondaryInfoTxt = "";
	                        }
	                    } else {
	                        // With 20 or fewer characters remaining, the remaining count itself is
	                        // shown.
	                        secondaryInfoTxt = String.valueOf(smsCounterInfo.mNumberOfRemainingCharsInSegment);
	                    }
	                }
            	} else {
                    primaryInfoTxt = "";
                    secondaryInfoTxt = "";
            	}
                messageTypeInfoTxt = "";
                break;
            default:
                primaryInfoTxt = "";
                secondaryInfoTxt = "";
                messageTypeInfoTxt = "";
                break;
        }

        // Returns true if any cached info string changed, so callers can skip redrawing otherwise.
        boolean updated = false;
        if (!primaryInfoTxt.equals(mPrimaryInfo)) {
            mPrimaryInfo = primaryInfoTxt;
            updated |= true;
        }
        if (!secondaryInfoTxt.equals(mSecondaryInfo)) {
            mSecondaryInfo = secondaryInfoTxt;
            updated |= true;
        }
        if (!messageTypeInfoTxt.equals(mMessageTypeInfo)) {
            mMessageTypeInfo = messageTypeInfoTxt;
            updated |= true;
        }

        final String updatedResizeInfoTxt;
        if (mResizeProgress == -1) {
            updatedResizeInfoTxt = "";
        } else {
            updatedResizeInfoTxt = mResizeProgress + "%";
        }
        if (!updatedResizeInfoTxt.equals(mResizeInfo)) {
            mResizeInfo = updatedResizeInfoTxt;
            // The URI is refreshed only when the progress text changes, and only when a URI is
            // known.
            if (mResizedVideo != null) {
                mResizeInfoUri = mResizedVideo.toString();
            }
            updated |= true;
        }

        return updated;
    }

    /**
     * Request update on type and count info
     */
    public final void update() {
        updateTextInputInfoBoxes();
        forceRefreshInfoBoxes();
    }

    /**
     * Posted to the UI handler. A single toast is reused, so repeated calls update the text
     * instead of stacking toasts.
     */
    private void showToastNonChecked(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (mToast == null) {
                    mToast = ToastUtil.createTopLongToast(mContext, message);
                } else {
                    mToast.setText(message);
                    mToast.setDuration(Toast.LENGTH_LONG);
                }
                mToast.show();
            }
        });
    }

    public final void start() {
        registerResizeListener();
        if (mTextInput != null) {
            mTextInput.addTextChangedListener(this);
        }
    }

    /**
     * Unregistering also resets the resize state, so a restart does not show stale progress.
     */
    public final void stop() {
        unregisterResizeListener();
        mTextInput.removeTextChangedListener(this);
    }

    private void unregisterResizeListener() {
        ApiHolder.getApis().getResizeManager().unregisterMediaResizeProgressListener(this);
        mResizeProgress = -1;
        mResizedVideo = Uri.EMPTY;
    }

    private void registerResizeListener() {
        ApiHolder.getApis().getResizeManager().registerMediaResizeProgressListener(this);
    }

    /**
     * Reads the IM charset and the max message size for the conversation type. If the settings API
     * is missing or fails, the previous values stay in use.
     */
    public final void setJoynMode(boolean joynMode) {
    	mJoynMode = joynMode;
		if (joynMode) {
	        final ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();
	        if (imSettingApi != null) {
	            try {
					mImMessageCharset = imSettingApi.getTextMessageCharset();
		            switch (mComposer.getConversation().getId().getType()) {
		            case NO_CONVERSATION:
		            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
		                mMaxImMessageSize = imSettingApi.getMaxOne2OneConversationMessageLength();
		            	break;
		            case JOYN_GROUP_CONVERSATION:
		            	mMaxImMessageSize = imSettingApi.getMaxGroupConversationMessageLength();
		            	break;
		            }
	            } catch (ImServiceException e) {
	                LogUtil.log("Could not set correct max message size based on rcs settings").flushAsError(e);
	            }
	        }
		}
        updateTextInputInfoBoxes();
    }

    /*package*/ static final class SizeFilter implements InputFilter {
        private int mMaxSize;
        private Charset mCharset;
        private Toast mToast;

        SizeFilter(int maxSize, Charset charset) {
            mMaxSize = maxSize;
            mCharset = charset;
        }

        SizeFilter(Charset charset, Toast toast) {
            mMaxSize = 10000;
            mCharset = charset;
            mToast = toast;
        }

        @Override
        public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest,
                final int dstart, final int dend) {
            // Empty input, do nothing.
            if (start == end) {
                return null;
            }

            // Size of the text that stays after the edit is everything in dest except the region
            // being replaced. Example: with a limit of 10, a 6-byte dest and 2 bytes being
            // replaced, 4 bytes stay and 6 remain for the source.
            final int charSequenceSize = getCharSequenceSize(dest);
            final int replacedRegionSize = charSequenceSize - getCharSequenceSize(dest.subSequence(dstart, dend));
            final int remainingSize = mMaxSize - replacedRegionSize;
            // Filter out everything because the rest of the text already fills the size limit.
            if (remainingSize <= 0) {
                if (MmsConfig.getMmsEnabled() && mToast != null) {
                    mToast.show();
                }
                return "";
            }

            // Only cut when the inserted text does not fit. Otherwise returning null keeps the
            // source unchanged.
            if (getCharSequenceSize(source.subSequence(start, end)) > remainingSize) {
                // The loop always stops inside the source, because the whole source is already
                // known to exceed the remaining size. It advances by whole code points, so a
                // surrogate pair is never split. prev is the last end index that still fits, and
                // it may equal start, which returns an empty sequence.
                int newLength = start;
                int prev = newLength;
                // Walk code points to avoid cutting a code point in half.
                while (getCharSequenceSize(source.subSequence(start, newLength)) <= remainingSize) {
                    prev = newLength;
                    newLength += Character.charCount(source.toString().codePointAt(newLength));
                }
                return source.subSequence(start, prev);
            }
            return null;
        }

        /**
         * Byte length in the filter's charset. For UTF-8 this is one to four bytes per code point.
         */
        private int getCharSequenceSize(final CharSequence sequence) {
            return sequence.toString().getBytes(mCharset).length;
        }
    }
}
