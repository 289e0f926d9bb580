package com.velnenor.jms.intent;

import com.velnenor.jms.util.ErrorUtil;

/**
 * Drains the queue without adding an intent, for retrying intents that are still waiting, such as
 * after the services reconnect.
 */
public final class RcsIntentProcessor$2 implements Runnable {
    final RcsIntentProcessor mProcessor;

    public RcsIntentProcessor$2(RcsIntentProcessor processor) {
        this.mProcessor = processor;
    }

    @Override
    public final void run() {
        try {
            RcsIntentProcessor.processPendingRcsIntents(this.mProcessor);
        } catch (RuntimeException e) {
            ErrorUtil.handleTerminalCheckedException("Failed to process rcs intents!", e);
        }
    }
}
