package com.sonyericsson.conversations.ui.recipientlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.RecipientDropdownItemData;
import com.sonyericsson.conversations.ui.ConversationContactBadge;

/**
 * A row of the recipient dropdown: contact badge, name, destination and its type. The
 * {@link RecipientEditorDropdownLayouter} binds it.
 */
public final class RecipientDropdownItemView extends FrameLayout {

    /**
     * One data object per row view, which the layouter fills on each bind. These fields are
     * package-private so the layouter can reach them directly.
     */
    final RecipientDropdownItemData mDropdownItemData = new RecipientDropdownItemData();
    final RequestManager mRequestManager;
    ConversationContactBadge mContactBadge;
    TextView mContactNameTextView;
    TextView mContactDetailsTextView;
    TextView mContactDetailTypeTextView;

    public RecipientDropdownItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Image loads are tied to the inflating context.
        mRequestManager = Glide.with(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views are looked up once after inflation. All of these fields are null until then.
        mContactBadge = (ConversationContactBadge) findViewById(R.id.contact_badge);
        mContactNameTextView = (TextView) findViewById(R.id.contact_name);
        mContactDetailsTextView = (TextView) findViewById(R.id.contact_details);
        mContactDetailTypeTextView = (TextView) findViewById(R.id.contact_detail_type);
    }
}
