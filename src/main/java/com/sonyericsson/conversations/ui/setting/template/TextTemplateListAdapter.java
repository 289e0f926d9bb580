/*
 * Holds the templates in a list in memory and draws one row per template. Its mode decides whether
 * each row shows a check box. Adding, editing and removing change that list and then redraw. The
 * fragment reads the same list through getItems for saving.
 */
package com.sonyericsson.conversations.ui.setting.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sonyericsson.conversations.R;
import com.velnenor.template.sms.TextTemplate;

import java.util.ArrayList;
import java.util.List;

public class TextTemplateListAdapter extends BaseAdapter {

    public static final int ADAPTER_MODE_NORMAL = 1;

    public static final int ADAPTER_MODE_MULTIPLE_SELECT = 2;

    /**
     * Used both as the first id and as the step added to the last id.
     */
    private static final int TEXT_TEMPLATE_ID_START = 1;

    private List<TextTemplate> mItems = new ArrayList<TextTemplate>();

    private Context mContext;

    private int mMode;

    public TextTemplateListAdapter(Context context, int mode) {
        mContext = context;
        mMode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextTemplate template = (TextTemplate) getItem(position);
        TextTemplateListItemView itemView = (TextTemplateListItemView) LayoutInflater.from(
                mContext).inflate(R.layout.semc_text_template_setting_item, null);

        itemView.setTemplateText(template.getText());

        // Check boxes are shown only in multiple-select mode.
        boolean isCheckable = false;
        if (mMode == ADAPTER_MODE_MULTIPLE_SELECT) {
            isCheckable = true;
        }
        itemView.setCheckableMode(isCheckable);

        return itemView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are template ids, not positions.
        return mItems.get(position).getId();
    }

    /**
     * The new template gets an id one above the last row's id, is marked user-defined and goes to
     * the end of the list.
     */
    public void addTextTemplate(String text) {
        TextTemplate template = new TextTemplate();
        template.setId(getNewId());
        template.setText(text);
        template.setAsUserDefinedTemplate(true);
        mItems.add(template);
        notifyDataSetChanged();
    }

    public void editTextTemplate(int position, String text) {
        TextTemplate template = (TextTemplate) getItem(position);

        if (null != template) {
            template.setText(text);
            template.setAsUserDefinedTemplate(true);
            mItems.set(mItems.indexOf(template), template);
            notifyDataSetChanged();
        }
    }

    public void removeTextTemplates(ArrayList<Integer> ids) {
        for (Integer id : ids) {
            for (TextTemplate template : mItems) {
                // Breaking after the first match removes at most one template per id. It also
                // stops the iteration right after the removal, since continuing over a list
                // changed this way would throw ConcurrentModificationException. Ids that match no
                // row are ignored.
                if (template.getId() == id) {
                    mItems.remove(template);
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }

    public void setData(List<TextTemplate> data) {
        // A null list keeps the current rows.
        if (null != data) {
            mItems = data;
        }
        notifyDataSetChanged();
    }

    public List<TextTemplate> getItems() {
        return mItems;
    }

    private int getNewId() {
        // Uses the last row's id, not the largest one: ids [1, 2, 5] give 6, and an empty list
        // gives 1.
        int newId = TEXT_TEMPLATE_ID_START;
        int count = getCount();
        if (0 != count) {
            newId = mItems.get(count - 1).getId() + TEXT_TEMPLATE_ID_START;
        }
        return newId;
    }

    /**
     * Changes only the mode; rows show it only after the caller calls notifyDataSetChanged.
     */
    public void switchCursorAdapterMode(int mode) {
        mMode = mode;
    }
}
