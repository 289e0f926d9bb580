package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Update the infobox content via the ime private command
 */
public class IMETextInputInfoBoxHandler extends TextInputInfoBoxHandler {

    /**
     * Fed into an InputMethodManager private command that the input method reads to fill its info
     * boxes.
     */
    private static final String TAG = "IMETextInputInfoBoxHandler";

    /**
     * Tells the ime to set a non generic info box.
     */
    private static final String TEXT_INPUT_COMMAND_SET_INFO =
            "com.sonyericsson.android.textinput.SetInfo";

    private final InputMethodManager mInputMethodManager;

    /**
     * Constructor
     *
     * @param parentContext the parent context
     * @param parentComposer the parent composer
     * @param parentTextInput the parent input control
     * @param parentContentHost the handler
     */
    public IMETextInputInfoBoxHandler(Context parentContext, Composer parentComposer,
            TextView parentTextInput, Handler parentContentHost) {
        super(parentContext, parentComposer, parentTextInput, parentContentHost);
        mInputMethodManager = (InputMethodManager)mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void updateTextInputInfoBoxes(final boolean initialUpdate) {
        // Only sends when updateTextInputCommandArgs reports that there are arguments to send.
        if (updateTextInputCommandArgs()) {
            // Builds "<command>.primary_info=<value>;<command>.secondary_info=<value>" and passes
            // it as private IME options, alongside the same values sent as a private command
            // bundle.
            StringBuilder sb = new StringBuilder();
            sb.append(TEXT_INPUT_COMMAND_SET_INFO).append(".");
            sb.append("primary_info").append("=");
            sb.append(mTextInputCommandArgs.getString("primary_info"));
            sb.append(";");
            sb.append(TEXT_INPUT_COMMAND_SET_INFO).append(".");
            sb.append("secondary_info").append("=");
            sb.append(mTextInputCommandArgs.getString("secondary_info"));
            String options = sb.toString();
            mTextInput.setPrivateImeOptions(options);
            mInputMethodManager.sendAppPrivateCommand(mTextInput, TEXT_INPUT_COMMAND_SET_INFO,
                    mTextInputCommandArgs);
        }
    }

    @Override
    protected void forceRefreshInfoBoxes() {
        // Restarting input makes the input method read the editor options again, which picks up
        // the new private options.
        mInputMethodManager.restartInput(mTextInput);
    }
}
