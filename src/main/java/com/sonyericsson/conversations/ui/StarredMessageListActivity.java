/*
 * Lists starred messages. A CursorLoader queries the telephony MmsSms provider for rows with
 * star_status=1, ordered by normalized_date, and feeds the cursor into a
 * StarredMessageListCursorAdapter. The loader takes its projection from the adapter, so the
 * adapter must be created before initLoader runs in onCreate. Each finished load swaps the cursor
 * in and shows the empty text only when the adapter has no rows. A contact listener, added in
 * onCreate and removed in onDestroy, redraws the rows when contact data changes.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.util.ContactLookup;

/**
 * StarredMessageList Activity.
 */
public class StarredMessageListActivity extends Activity
     implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the loader most recently built by onCreateLoader.
     */
    protected CursorLoader mLoader = null;

    /**
     * Milliseconds passed to setUpdateThrottle. A burst of provider changes causes at most one
     * reload every 350 ms.
     */
    protected static final int UPDATE_CURSER_DELAY = 350;

    private StarredMessageListCursorAdapter mStarredMessageAdapter;
    private ListView mStarredMessageList;

    private TextView mStarredMessageListEmptyText;
    private FrameLayout mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.semc_conversation_starredmessagelist);

        mContentView = (FrameLayout) findViewById(R.id.starmessage_content_view);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The content area is at least as tall as the display; for example, 1920 pixels on a
        // 1080x1920 portrait display. onConfigurationChanged recomputes this value because the
        // height changes with rotation.
        mContentView.setMinimumHeight(size.y);

        mStarredMessageList = (ListView) findViewById(R.id.starmessagelist_view);
        mStarredMessageList.setTextDirection(View.TEXT_DIRECTION_LTR);
        mStarredMessageList.setHeaderDividersEnabled(false);
        mStarredMessageList.setItemsCanFocus(true);

        mStarredMessageListEmptyText = (TextView) findViewById(
                R.id.starmessage_emptytext_view);

        // Starts with no cursor; onLoadFinished supplies one once the query completes.
        mStarredMessageAdapter = new StarredMessageListCursorAdapter(this, null, 1, false);
        mStarredMessageList.setAdapter(mStarredMessageAdapter);

        // Loader id 0 with no arguments. If a loader with id 0 already exists, initLoader reuses
        // it instead of calling onCreateLoader again.
        getLoaderManager().initLoader(0, null, this);
        ContactLookup.getInstance().addContactLookupListener(mContactLookupListener);
    }

    @Override
    public void onDestroy() {
        ContactLookup.getInstance().removeContactLookupListener(mContactLookupListener);
        super.onDestroy();
    }

    // Called back when contact data changes
    private ContactLookup.ContactLookupListener mContactLookupListener = new
            ContactLookup.ContactLookupListener() {
        @Override
        public void onContactLookupChanged() {
            // Only need the list re-drawn
            if (mStarredMessageAdapter != null) {
                mStarredMessageAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uriTemp = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI,
                "all-star-message");
        uriTemp = uriTemp.buildUpon().appendQueryParameter("semc_ext", "true")
                .build();
        // Keeps only starred rows. The condition is written literally, so no selection arguments
        // are passed.
        String selection = " star_status=1 ";

        mLoader = new CursorLoader(this, uriTemp,
                mStarredMessageAdapter.getQueryProjection(), selection,
                null, "normalized_date");
        mLoader.setUpdateThrottle(UPDATE_CURSER_DELAY);
        return mLoader;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mContentView.setMinimumHeight(size.y);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mStarredMessageAdapter != null) {
            // swapCursor, unlike changeCursor, does not close the old cursor, which the loader
            // owns and closes itself.
            mStarredMessageAdapter.swapCursor(data);
        }
        onUpdateContainerView();
    }

    private void onUpdateContainerView() {
        // Skipped while finishing. isEmpty is true both for a null cursor and for zero rows, so
        // the empty text shows in either case.
        if (!isFinishing()
                && (mStarredMessageListEmptyText != null)
                && (mStarredMessageAdapter != null)
                && (mStarredMessageList != null)) {
            boolean isEmpty = mStarredMessageAdapter.isEmpty();
            mStarredMessageListEmptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        mStarredMessageAdapter.swapCursor(null);
    }

}
