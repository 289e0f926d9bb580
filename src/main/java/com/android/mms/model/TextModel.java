package com.android.mms.model;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * The text of a slide; its size is the size of the text in UTF-8, the charset it is sent in.
 */
public class TextModel extends RegionMediaModel {
    private String mText = "";

    public TextModel(Context context, String contentType, String src, RegionModel region) {
        // No Uri and size 0 until setText, which sets the size from the text.
        super(context, "text", contentType, src, null, 0, region);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        // Size is the UTF-8 byte count, not the character count: "é" counts 2. Null is kept as the
        // empty string.
        mSize = mText.getBytes(StandardCharsets.UTF_8).length;
    }
}
