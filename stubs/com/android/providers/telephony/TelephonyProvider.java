/*
 * Stand-in of the host's telephony provider (authority "telephony"), which Robolectric lacks:
 * content://telephony/carriers and /carriers/current, the APN table. It starts with one MMS APN
 * whose MMSC is on this machine (see MmsSmsDatabaseHelper.MMSC_PORT_PROPERTY).
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class TelephonyProvider extends ContentProvider {

    private MmsSmsDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    /** Fills args with the values of the constraint that the URI puts on the carriers. */
    private static String constraint(Uri uri, List<String> args) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !"carriers".equals(path.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (path.size() == 1) {
            return null;
        }
        if ("current".equals(path.get(1))) {
            return "current = 1";
        }
        args.add(path.get(1));
        return "_id = ?";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = MmsSmsDatabaseHelper.where(constraint(uri, args), selection);
        return mOpenHelper.getReadableDatabase().query("carriers", projection, where,
                MmsSmsDatabaseHelper.args(args, selectionArgs), null, null, sortOrder);
    }

    /**
     * Unlike the platform's provider, which lets callers holding the APN write permission change
     * carriers, this stub refuses every change.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The APNs are read only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The APNs are read only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The APNs are read only here");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
