/*
 * Buffers incoming RCS broadcast intents and dispatches each one, by its action, to an
 * RcsIntentServiceApi callback. Every push and every connection change becomes a task on one
 * single-thread executor, and each task walks the whole pending list. Intents that need the RCS
 * services stay queued while any service is disabled or disconnected, and they are retried on the
 * next push or connect event. A RcsServiceException likewise leaves the failing intent and those
 * after it in the queue.
 */
package com.velnenor.jms.intent;

import static com.velnenor.jms.util.LogUtil.d;
import static com.velnenor.jms.util.LogUtil.log;

import android.content.Intent;

import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.contact.ContactId;
import com.velnenor.jms.environment.ConnectionStatusReader;
import com.velnenor.jms.environment.ImEnvironmentApi.ConnectionStatus;
import com.velnenor.jms.util.ErrorUtil;
import com.velnenor.jms.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RcsIntentProcessor {
    /**
     * With a single worker thread, tasks submitted here run one at a time in submission order, so
     * queuing and processing tasks never overlap on the unsynchronized pending list below.
     */
    public final Executor mIntentProcessorExecutor = Executors.newSingleThreadExecutor();
    /**
     * Intents are appended in arrival order, and the processing pass removes an intent only after
     * handling it, so an intent that could not be handled yet stays ahead of later ones.
     */
    final List<Intent> mRcsIntentsPendingProcessing = new ArrayList<>();
    final RcsIntentServiceApi mRcsIntentServiceApi;
    final ConnectionStatusReader mConnectionStatusReader;

    public RcsIntentProcessor(RcsIntentServiceApi rcsIntentServiceApi,
            ConnectionStatusReader connectionStatusReader) {
        mRcsIntentServiceApi = rcsIntentServiceApi;
        mConnectionStatusReader = connectionStatusReader;
    }

    /**
     * Queues the intent and processes the queue on the processor's thread.
     */
    public final void pushRcsIntentForProcessing(Intent intent) {
        // The list is changed inside the task rather than here, so the caller's thread does not
        // touch it.
        mIntentProcessorExecutor.execute(new QueueIntentRunnable(this, intent));
    }

    /**
     * Once connected, the intents still waiting for the services are processed.
     */
    public final void onConnectionStatusChange(ConnectionStatus connectionStatus) {
        // Any other status leaves the queue alone, and pending intents then wait for a later
        // connect event or the next pushed intent.
        switch (connectionStatus) {
            case IMS_CONNECTED:
            case SERVICE_CONNECTED:
                mIntentProcessorExecutor.execute(new RetryPendingIntentsRunnable(this));
                break;
            default:
                break;
        }
    }

    /**
     * Handles every pending intent it can, in list order, and removes only those; it returns early
     * when the list is empty.
     */
    static void processPendingRcsIntents(RcsIntentProcessor processor) {
        int pendingCount = processor.mRcsIntentsPendingProcessing.size();
        if (pendingCount == 0) {
            if (LogUtil.DEBUG) {
                d("No rcs intents to process right now.");
            }
            return;
        }

        if (LogUtil.DEBUG) {
            log("Trying to process ").add(pendingCount).add(" pending rcs intent(s)...").flushAsDebug();
        }
        // Handled intents are collected and removed after the loop, because removing from the
        // ArrayList while iterating over it would throw ConcurrentModificationException.
        List<Intent> handledIntents = new ArrayList<>(pendingCount);
        try {
            for (Intent intent : processor.mRcsIntentsPendingProcessing) {
                boolean processed = false;
                String action = intent.getAction();
                if (LogUtil.DEBUG) {
                    log("Rcs intent action ").add(action).flushAsDebug();
                }
                // These two actions are handled without checking the service connection.
                if ("com.garvivan.services.rcs.action.SERVICE_UP".equals(action)) {
                    processor.mRcsIntentServiceApi.onRcsServiceUp();
                    processed = true;
                } else if ("com.garvivan.services.rcs.chat.action.DELIVERY_EXPIRED".equals(action)) {
                    ContactId contactId = intent.getParcelableExtra("contact");
                    processor.mRcsIntentServiceApi.onRcsUndeliveredOne2OneMessagesDetected(contactId);
                    processed = true;
                } else {
                    // Services are checked in order; the first one that isn't connected decides the status
                    ConnectionStatusReader statusReader = processor.mConnectionStatusReader;
                    // For example, chat SERVICE_CONNECTED and file transfer SERVICE_DISABLED gives
                    // SERVICE_DISABLED, and capability, contact and history are then not queried.
                    // The status is read again for each intent in the loop.
                    ConnectionStatus servicesConnectionStatus = statusReader.getJmsConnectionStatus(statusReader.mRcsChatServiceApi);
                    if (servicesConnectionStatus == ConnectionStatus.SERVICE_CONNECTED) {
                        servicesConnectionStatus = statusReader.getJmsConnectionStatus(statusReader.mRcsFileTransferServiceApi);
                    }
                    if (servicesConnectionStatus == ConnectionStatus.SERVICE_CONNECTED) {
                        servicesConnectionStatus = statusReader.getJmsConnectionStatus(statusReader.mRcsCapabilityServiceApi);
                    }
                    if (servicesConnectionStatus == ConnectionStatus.SERVICE_CONNECTED) {
                        servicesConnectionStatus = statusReader.getJmsConnectionStatus(statusReader.mRcsContactServiceApi);
                    }
                    if (servicesConnectionStatus == ConnectionStatus.SERVICE_CONNECTED) {
                        servicesConnectionStatus = statusReader.getJmsConnectionStatus(statusReader.mRcsHistoryServiceApi);
                    }

                    switch (servicesConnectionStatus) {
                        // With a disabled or disconnected service the intent is left unprocessed
                        // and stays in the queue for a later pass.
                        case SERVICE_DISABLED:
                        case SERVICE_DISCONNECTED:
                            break;
                        default:
                            if ("com.garvivan.services.rcs.chat.action.NEW_ONE_TO_ONE_CHAT_MESSAGE".equals(action)) {
                                String messageId = intent.getStringExtra("messageId");
                                String mimeType = intent.getStringExtra("mimeType");
                                processor.mRcsIntentServiceApi.onRcsChatMessageReceived(messageId, mimeType);
                                processed = true;
                            } else if ("com.garvivan.services.rcs.filetransfer.action.NEW_FILE_TRANSFER".equals(action)) {
                                String transferId = intent.getStringExtra("transferId");
                                processor.mRcsIntentServiceApi.onRcsFileTransferInvitationReceived(transferId);
                                processed = true;
                            } else if ("com.garvivan.services.rcs.chat.action.NEW_GROUP_CHAT_MESSAGE".equals(action)) {
                                String messageId = intent.getStringExtra("messageId");
                                String mimeType = intent.getStringExtra("mimeType");
                                // Group chat messages use the same callback as one-to-one
                                // messages.
                                processor.mRcsIntentServiceApi.onRcsChatMessageReceived(messageId, mimeType);
                                processed = true;
                            } else if ("com.garvivan.services.rcs.chat.action.NEW_GROUP_CHAT".equals(action)) {
                                String chatId = intent.getStringExtra("chatId");
                                boolean isRestart = intent.getBooleanExtra("isRestart", false);
                                processor.mRcsIntentServiceApi.onRcsGroupChatInvitationReceived(chatId, isRestart);
                                processed = true;
                            } else if ("com.garvivan.services.rcs.action.SERVICE_PROVISIONING_DATA_CHANGED".equals(action)) {
                                processor.mRcsIntentServiceApi.onProvisioningDataChanged();
                                processed = true;
                            } else {
                                log("Someone sent an intent to JMS that is unsupported by JMS: '")
                                        .add(action)
                                        .add("'. Ignoring it for now but please make sure to not send this type of intents to JMS from whatever application that does this.")
                                        .flushAsError();
                                // Unsupported actions count as handled, so they are dropped
                                // instead of being retried on each later pass.
                                processed = true;
                            }
                            break;
                    }
                }
                if (processed) {
                    handledIntents.add(intent);
                }
            }
        } catch (RcsServiceException e) {
            // The loop stops at the intent whose callback threw. With 5 pending and 2 handled, the
            // log reports 3, and those 3 stay queued, the failing one included.
            log("Unable to process the last ").add(pendingCount - handledIntents.size()).add(" remaining rcs intents right now!").flushAsError(e);
        } finally {
            // Runs on success, on RcsServiceException and on a runtime exception, so intents
            // handled before a failure are still removed and not run again.
            if (handledIntents.size() > 0) {
                processor.mRcsIntentsPendingProcessing.removeAll(handledIntents);
            }

            if (LogUtil.DEBUG && processor.mRcsIntentsPendingProcessing.size() == 0) {
                d("No more rcs intents to process right now.");
            }
        }
    }

    /**
     * Task that appends one intent and then runs a processing pass, so each new intent also
     * retries older ones still waiting.
     */
    public static final class QueueIntentRunnable implements Runnable {
        final RcsIntentProcessor mProcessor;
        final Intent mRcsIntent;

        public QueueIntentRunnable(RcsIntentProcessor processor, Intent intent) {
            this.mProcessor = processor;
            this.mRcsIntent = intent;
        }

        @Override
        public final void run() {
            try {
                this.mProcessor.mRcsIntentsPendingProcessing.add(this.mRcsIntent);
                RcsIntentProcessor.processPendingRcsIntents(this.mProcessor);
            } catch (RuntimeException e) {
                // RcsServiceException is already caught inside the pass. This catches runtime
                // failures, after the pass's finally block has removed the intents handled so far.
                ErrorUtil.handleTerminalCheckedException("Failed to process rcs intents!", e);
            }
        }
    }

    /**
     * Task for a connect event that adds nothing and only reruns the pass over the waiting
     * intents.
     */
    public static final class RetryPendingIntentsRunnable implements Runnable {
        final RcsIntentProcessor mProcessor;

        public RetryPendingIntentsRunnable(RcsIntentProcessor processor) {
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
}
