/*
 * Shows area information in a list row's TextView for conversations with exactly one participant
 * who has no contact id. setCityId shows the value cached on the Conversation, or submits a lookup
 * to a pool of five threads. The task stores the result on the conversation and posts it to the
 * view only if the view's tag still equals the conversation's thread id. Submitted futures are
 * queued so that executeRunnable can trim old ones and clear can cancel pending work. close also
 * shuts the pool down, after which new submissions are rejected.
 */
package com.sonyericsson.conversations.cityid;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.Participant;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CityIdDecorator {

    private static final String TAG = "CityIdDecorator";

    private static final int MAX_THREAD_NUMBER = 5;
    /**
     * Queue length above which the oldest futures are polled. For example, with 24 queued, two are
     * removed, leaving 22 before the new one is added.
     */
    private static final int MAX_EXECUTOR_NUMBER = 22;
    private static final int RUNNALE_EXECUTED_OK = 1;

    /**
     * In multiple choice mode setCityId starts no new lookups; cached values are still shown.
     */
    private int mListviewMode = ListView.CHOICE_MODE_NONE;

    private ConcurrentLinkedQueue<Future<Integer>> mFuture =
            new ConcurrentLinkedQueue<Future<Integer>>();

    private ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_THREAD_NUMBER,
            new ThreadFactory() {

                final private AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    // Pool threads are numbered from 1 in creation order.
                    return new Thread(r, "CityIdDecorator  " + mCount.getAndIncrement());
                }
            });

    public void setListviewMode(int aListviewMode) {

        // Entering multiple choice mode cancels pending lookups, because setCityId will not start
        // new ones in that mode.
        if (aListviewMode == ListView.CHOICE_MODE_MULTIPLE) {
            clear();
        }
        mListviewMode = aListviewMode;
    }

    /**
     * Drains the queue and interrupts unfinished lookups with cancel(true); futures that are
     * already done are simply dropped.
     */
    public void clear() {
        while (true) {
            Future<Integer> f = mFuture.poll();
            if (f == null) {
                break;
            } else if (f.isDone() != true) {
                f.cancel(true);
            }
        }
        mFuture.clear();
    }

    public void close() {
        clear();
        if (mFuture != null) {
            mExecutor.shutdownNow();
        }
    }

    private void executeRunnable(Runnable r) {

        // Cancel the oldest pending lookups once too many are queued
        while (mFuture.size() > MAX_EXECUTOR_NUMBER) {
            Future<Integer> f = mFuture.poll();
            if (!((f == null) || (f.isDone() == true))) {
                f.cancel(true);
            }
        }
        // Each lookup is tracked so that trimming, clear and close can cancel it.
        Future<Integer> f = mExecutor.submit(r, RUNNALE_EXECUTED_OK);
        mFuture.add(f);
    }

    public void setCityId(final Context context,
            final Conversation conversation, final TextView textView) {
        List<Participant> participants = conversation.getParticipants();
        // The view is hidden first and made visible only when a value is set. Rows for group
        // conversations or known contacts therefore stay hidden.
        textView.setVisibility(View.GONE);
        int size = participants.size();
        if ((size == 1) && (size == 1)) {
            Participant p = participants.get(0);
            long contactId = p.getContactId();
            // Only numbers that are not linked to a contact (id -1) get area information.
            if (contactId == -1) {
                textView.setText("");
                final String cacheCityId = conversation.getCityId();

                // A null or empty cached value starts a lookup unless the list is in multiple
                // choice mode. Otherwise the cached value is shown, which in multiple choice mode
                // can be empty.
                if ((TextUtils.isEmpty(cacheCityId))
                        && (mListviewMode != ListView.CHOICE_MODE_MULTIPLE)) {

                    final Participant fp = p;
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            String cityId = CityIdHelper.getCityIdInfo(context,
                                    fp.getAddress(), false);
                            // The result is kept on the conversation even if the row has since
                            // been reused for another conversation.
                            conversation.setCityId(cityId);
                            Object o = textView.getTag();

                            // Only update the view if it still shows this conversation
                            if (o.equals(conversation.getThreadId())) {
                                final String fcityId = cityId;
                                // Posting sets the text and visibility on the view's UI thread
                                // instead of the pool thread.
                                textView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        textView.setText(fcityId);
                                        textView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    };
                    executeRunnable(r);
                } else {
                    textView.setText(cacheCityId);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
