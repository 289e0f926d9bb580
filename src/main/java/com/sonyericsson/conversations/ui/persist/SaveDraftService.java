package com.sonyericsson.conversations.ui.persist;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;

/**
 * Used in asynchronous draft saving. This IntentService processes every SaveDraftTask in the
 * MessagePersistManager queue and shows a toast if any of the tasks asks for it.
 */
public class SaveDraftService extends IntentService {

    private static final String TAG = "SaveDraftService";

    private static final int MSG_DISPLAY_TOAST_SAVED = 1;

    /**
     * Created on the service's main thread, so the toast is shown there rather than on the
     * IntentService worker thread.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DISPLAY_TOAST_SAVED:
                    // show the pop-up after save operation is ended completely
                    Toast t = Toast.makeText(SaveDraftService.this,
                            R.string.conversations_strings_composer_toast_draft_saved_txt,
                            Toast.LENGTH_SHORT);
                    if (MmsConfig.isSaveDraftDialogEnabled()) {
                        t.setGravity(Gravity.CENTER, 0, 0);
                    }
                    t.show();
                    break;
            }
        }
    };

    public SaveDraftService() {
        super("SaveDraftService");
    }

    /**
     * Runs every queued SaveDraftTask until the queue is empty, then signals the manager that
     * persisting is done and shows the saved toast if any task requested it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Each start drains the whole queue, so later intents may find it empty and do nothing.
        if (intent != null) {
            boolean saved = false;
            boolean isNeedToPopupToast = false;
            MessagePersistManager manager = MessagePersistManager.getInstance();
            SaveDraftTask task = manager.pollSaveDraftTask();
            while (task != null) {

                // run the task, then get its pop-up flag
                task.run();
                // Once any task asks for the toast it stays requested; later tasks cannot turn it
                // off.
                if (isNeedToPopupToast == false) {
                    isNeedToPopupToast = task.needToPopupToast();
                }

                // The flag is read after run() because saveDraft() may clear it on failure.
                task = manager.pollSaveDraftTask();
                saved = true;
            }
            // persistDone() is skipped when nothing was polled, so an empty pass leaves the
            // ongoing state as it is.
            if (saved) {
                manager.persistDone();
                if (isNeedToPopupToast) {
                    // The handler is on the main loop
                    mHandler.sendEmptyMessage(MSG_DISPLAY_TOAST_SAVED);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
