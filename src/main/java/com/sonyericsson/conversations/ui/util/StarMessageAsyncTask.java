/*
 * Toggles the star flag of one message in the background: it writes star_status as 0 when the
 * message's current value is 1 and as 1 otherwise, updating the message's own URI through the
 * content resolver.
 */
package com.sonyericsson.conversations.ui.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SqliteWrapper;
import android.os.AsyncTask;

import com.sonyericsson.conversations.model.Message;

public class StarMessageAsyncTask extends AsyncTask<Message, Void, Boolean> {

    private Context mContext;

    public StarMessageAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Message... messages) {
        // A null array or a null first message writes nothing, and only the first message is ever
        // used. The result is true on every path.
        if (messages == null || messages[0] == null) {
            return true;
        }
        ContentValues values = new ContentValues();
        // Toggle the star status of the message
        values.put("star_status",
                (messages[0].starStatus == 1) ? 0 : 1);
        SqliteWrapper.update(mContext, mContext.getContentResolver(), messages[0].getUri(), values,
                null, null);
        return true;
    }

}
