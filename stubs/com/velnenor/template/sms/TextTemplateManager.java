// Stand-in for com.velnenor.template.sms.TextTemplateManager, of an outside text-template library not served by any registry.
package com.velnenor.template.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the text templates, in their order, as a JSON array in the app's own shared preferences
 * file "text_templates". Adding, editing and deleting is done by saving the changed list.
 */
public class TextTemplateManager {

    private static final String TAG = "TextTemplateManager";

    private static final String PREFS_NAME = "text_templates";

    private static final String KEY_TEMPLATES = "templates";

    private static final Object LOCK = new Object();

    private final SharedPreferences mPrefs;

    TextTemplateManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public List<TextTemplate> loadAllTexTemplate() {
        List<TextTemplate> templates = new ArrayList<TextTemplate>();
        synchronized (LOCK) {
            try {
                JSONArray array = new JSONArray(mPrefs.getString(KEY_TEMPLATES, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    TextTemplate template = new TextTemplate();
                    template.setId(item.getInt("id"));
                    template.setText(item.getString("text"));
                    template.setAsUserDefinedTemplate(item.getBoolean("user"));
                    templates.add(template);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Stored templates could not be read", e);
            }
        }
        return templates;
    }

    public void saveAllTextTemplate(List<TextTemplate> templates) {
        JSONArray array = new JSONArray();
        try {
            for (TextTemplate template : new ArrayList<TextTemplate>(templates)) {
                JSONObject item = new JSONObject();
                item.put("id", template.getId());
                item.put("text", template.getText());
                item.put("user", template.mUserDefined);
                array.put(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Templates could not be stored", e);
            return;
        }
        synchronized (LOCK) {
            mPrefs.edit().putString(KEY_TEMPLATES, array.toString()).commit();
        }
    }
}
