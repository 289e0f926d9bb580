/*
 * Builds a read-only preview of a composed message from the serializable "draft" extra, and
 * finishes at once when that extra is missing. The subject and text views are hidden when they are
 * empty. Each attachment uri becomes an image view when its MIME type is an image type, and
 * otherwise a text view showing the uri's last path segment.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.draft.Draft;
import com.velnenor.conversations.util.MediaUtil;

/**
 * Shows the message being composed, handed over as the extra "draft", as it will be sent: its
 * subject, text and attachments.
 */
public class DraftPreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Draft draft = (Draft) getIntent().getSerializableExtra("draft");
        if (draft == null) {
            finish();
            return;
        }
        setContentView(R.layout.semc_draft_preview);
        setText(R.id.draft_preview_subject, draft.getSubject());
        setText(R.id.draft_preview_text, draft.getBodyText());

        LinearLayout attachments = (LinearLayout) findViewById(R.id.draft_preview_attachments);
        // A draft without uris shows only its subject and text; the attachments container stays
        // empty.
        if (draft.getUris() == null) {
            return;
        }
        for (Uri uri : draft.getUris()) {
            String mimeType = MediaUtil.getMimeType(this, uri);
            if (ContentType.isImageType(mimeType)) {
                ImageView image = new ImageView(this);
                // Adjusting the view bounds lets the image view follow the picture's aspect ratio
                // instead of keeping a fixed frame.
                image.setAdjustViewBounds(true);
                image.setImageURI(uri);
                attachments.addView(image);
            } else {
                TextView name = new TextView(this);
                name.setText(uri.getLastPathSegment());
                attachments.addView(name);
            }
        }
    }

    private void setText(int viewId, String text) {
        TextView view = (TextView) findViewById(viewId);
        // Null or empty text hides the view as GONE, so it leaves no gap in the layout.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }
}
