package com.sonyericsson.conversations.data;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for marshalling ContentValues objects.
 * The marshalled ContentValues are put as JSON strings into a
 * {@link android.content.ContentValues} object.
 */
final class ContentValuesMarshaller {

    /**
     * Marshals inbox ContentValues.
     * @param cv Target ContentValues
     * @param contentValues The ContentValues to marshal
     */
    static void marshalInboxCV(final ContentValues cv, final ContentValues contentValues) {
        final String inboxCvColumn = "cvs_messagebox";
        marshalContentValues(cv, inboxCvColumn, contentValues);
    }
    /**
     * Marshals address ContentValues.
     * @param cv Target ContentValues
     * @param contentValues The ContentValues to marshal
     */
    static void marshalAddrsCV(final ContentValues cv, final ContentValues[] contentValues) {
        // An empty array leaves cv untouched, including addr_count.
        if (contentValues.length > 0) {
            // Retrieve Addr_count and convert it to int
            Integer addrCount = cv.getAsInteger("addr_count");
            // A missing count counts as zero, so the first column is cvs_addr_1.
            if (addrCount == null) {
                addrCount = 0;
            }
            // Numbering carries on from any existing addr_count, so repeated calls append. For
            // example, with addr_count 2 and three entries the columns are cvs_addr_3 to
            // cvs_addr_5, and addr_count becomes 5.
            for (int i = 1; i <= contentValues.length; i++) {
                // Build addressCV column name and marshal addressCV
                final String addressCvColumn = "cvs_addr_"
                        + (addrCount + i);
                marshalContentValues(cv, addressCvColumn,
                        contentValues[i - 1]);
            }
            // Set updated addr_count
            addrCount += contentValues.length;
            cv.put("addr_count", addrCount);
        }
    }
    /**
     * Marshals content values.
     *
     * @param cv Target ContentValues
     * @param columnName Target column
     * @param contentValues The content values to marshal
     */
    static void marshalContentValues(final ContentValues cv,
            final String columnName,
            final ContentValues contentValues) {
        // A blank column, or null or empty values, writes nothing, so the target column stays
        // absent rather than holding an empty JSON object.
        if (!TextUtils.isEmpty(columnName) && contentValues != null && contentValues.size() > 0) {
            JSONObject contentJson = new JSONObject();
            for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
                try {
                    // Every value is stored as its string form, so types are lost; a null value
                    // would throw here.
                    contentJson.put(entry.getKey().toString(),
                            entry.getValue().toString());
                } catch (JSONException e) {
                    // JSONException is rethrown unchecked so callers need not handle it.
                    throw new RuntimeException(e);
                }
            }
            cv.put(columnName, contentJson.toString());
        }
    }
}
