package com.velnenor.jms.intent;

import android.content.Intent;

import com.velnenor.jms.util.ErrorUtil;

/**
 * Adds one intent to the queue and then drains the whole queue, so intents left from earlier
 * passes get retried too.
 */
public final class RcsIntentProcessor$1 implements Runnable {
    final RcsIntentProcessor mProcessor;
    final Intent mRcsIntent;

    public RcsIntentProcessor$1(RcsIntentProcessor processor, Intent intent) {
        this.mProcessor = processor;
        this.mRcsIntent = intent;
    }

    @Override
    public final void run() {
        try {
            this.mProcessor.mRcsIntentsPendingProcessing.add(this.mRcsIntent);
            RcsIntentProcessor.processPendingRcsIntents(this.mProcessor);
        } catch (RuntimeException e) {
            ErrorUtil.handleTerminalCheckedException("Failed to process rcs intents!", e);
        }
    }
}
