/*
 * Shows the composer's status lines: message type, a combined primary/secondary indicator, and a
 * resize-progress row with a video thumbnail and the user's own badge. The superclass calls
 * updateTextInputInfoBoxes, which always hops onto the UI thread and refreshes every view from the
 * inherited info fields in one pass. The Glide request manager and the multi-SIM flag are fixed
 * when the object is built and shared by later refreshes. forceRefreshInfoBoxes only restarts the
 * input method on the text input.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;

import java.util.Locale;

/**
 * Manage text input local info boxes
 */
public final class LocalTextInputInfoBoxHandler extends TextInputInfoBoxHandler {

    private final TextView mMessageTypeInfoView;
    private final TextView mMessageIndicator;
    private final View mResizeInfoView;
    private final TextView mResizeInfoTextView;
    private final ImageView mResizeInfoImageView;
    private final boolean mIsMultiSimActive;
    private final InputMethodManager mInputMethodManager;
    private RequestManager mRequestManager;

    private final ConversationContactBadge mBadge;

    /**
     * Single constructor.
     *
     * @param context The context
     * @param composer The composer
     * @param textInput  The edit text view for the user input
     * @param handler The handler
     * @param messageTypeInfoView The textview to show the message type info
     * @param messageIndicator The textview to show the message indicator info
     * @param resizeInfoView The view holding resize information
     * @param resizeInfoTextView The textview showing the resize info
     * @param resizeInfoImageView The imageview showing the resized video thumbnail
     * @param badge The contact badge shown with the resize info
     */
    public LocalTextInputInfoBoxHandler(final Activity context, Composer composer, TextView textInput,
            Handler handler, TextView messageTypeInfoView, TextView messageIndicator,
            View resizeInfoView, TextView resizeInfoTextView,
                     ImageView resizeInfoImageView, ConversationContactBadge badge) {
        super(context, composer, textInput, handler);
        mMessageTypeInfoView = messageTypeInfoView;
        mMessageIndicator = messageIndicator;

        // When the default locale's tag is exactly iw-IL, the indicator is forced to
        // right-to-left; any other tag, even another Hebrew variant, keeps the view's default
        // direction.
        if (Locale.getDefault().toLanguageTag().equals("iw-IL")) {
            mMessageIndicator.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        mResizeInfoView = resizeInfoView;
        mResizeInfoTextView = resizeInfoTextView;
        mResizeInfoImageView = resizeInfoImageView;
        mBadge = badge;
        // Read only once here, so a SIM change later on does not alter how the indicator is
        // filled.
        mIsMultiSimActive = SubscriptionUtil.getInstance().isMultiSimActive();
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Bound to the activity's lifecycle; it loads both the badge image and the resize
        // thumbnail.
        mRequestManager = Glide.with(context);
    }

    /**
     * Update the text input info boxes
     */
    @Override
    protected final void updateTextInputInfoBoxes() {

        // Ensure all UI updates occur on the UI thread.
        final Activity activity = (Activity) mContext;

        // Activity.runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so callers may trigger refreshes from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {

                // The info fields read below are inherited; when updateInfoTexts reports false,
                // every view keeps what it last showed.
                if (!updateInfoTexts()) {
                    return;
                }

                StringBuilder messageIndicatorInfo = new StringBuilder();

                // With multi sim active, the indicator shows the message type info only
                if (mIsMultiSimActive && !TextUtils.isEmpty(mMessageTypeInfo)) {
                    mMessageIndicator.setVisibility(View.VISIBLE);
                    mMessageIndicator.setText(mMessageTypeInfo);
                } else {
                    if (!TextUtils.isEmpty(mPrimaryInfo)) {
                        messageIndicatorInfo.append(mPrimaryInfo);
                    }

                    // The separator is added only when both parts exist: "A" and "B" give "A / B",
                    // while an empty primary with "B" gives just "B".
                    if (!TextUtils.isEmpty(mSecondaryInfo)) {
                        if (!TextUtils.isEmpty(messageIndicatorInfo)) {
                            messageIndicatorInfo.append(" / ");
                        }
                        messageIndicatorInfo.append(mSecondaryInfo);
                    }

                    // INVISIBLE rather than GONE keeps the view's space, so the layout does not
                    // shift as the info comes and goes.
                    if (TextUtils.isEmpty(mMessageTypeInfo)) {
                        mMessageTypeInfoView.setVisibility(View.INVISIBLE);
                    } else {
                        mMessageTypeInfoView.setVisibility(View.VISIBLE);
                        mMessageTypeInfoView.setText(mMessageTypeInfo);
                    }

                    if (TextUtils.isEmpty(messageIndicatorInfo)) {
                        mMessageIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        mMessageIndicator.setVisibility(View.VISIBLE);
                        if (!mMessageIndicator.getText().equals(messageIndicatorInfo)) {
                            mMessageIndicator.setText(messageIndicatorInfo.toString());
                        }
                    }
                }


                if (MmsConfig.DEBUG) {
                    LogUtil.d("progressInfo: " + mResizeInfo);
                    LogUtil.d("videoUri: " + mResizeInfoUri);
                }

                // Falls back to Uri.EMPTY so the thumbnail loader never gets a parse of an empty
                // string.
                Uri resizeInfoUri = !TextUtils.isEmpty(mResizeInfoUri) ? Uri.parse(mResizeInfoUri) : Uri.EMPTY;

                // An empty resize text hides the whole row with GONE, thumbnail and badge
                // included.
                if (TextUtils.isEmpty(mResizeInfo)) {
                    mResizeInfoView.setVisibility(View.GONE);
                } else {
                    mResizeInfoView.setVisibility(View.VISIBLE);
                    // The badge always shows the local user here, never the conversation's
                    // participants.
                    mBadge.showContact(mRequestManager, Participant.MYSELF_PARTICIPANT);

                    if (!mResizeInfoTextView.getText().equals(mResizeInfo)) {
                        mResizeInfoTextView.setText(mResizeInfo);
                    }
                    ImageHandler.loadVideoThumbnailUseLoading(mRequestManager, resizeInfoUri, mResizeInfoImageView);
                }

                if (MmsConfig.DEBUG) {
                    LogUtil.d("messageIndicatorInfo: " + mMessageIndicator.getText());
                }
            }
        });
    }

    @Override
    protected final void forceRefreshInfoBoxes() {
        // Restarting input makes the keyboard rebind to the text field.
        mInputMethodManager.restartInput(mTextInput);
    }
}
