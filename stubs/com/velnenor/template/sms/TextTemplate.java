// Stand-in for com.velnenor.template.sms.TextTemplate, of an outside text-template library not served by any registry.
package com.velnenor.template.sms;

import java.io.Serializable;

/**
 * One text template: an id, its text, and whether the user wrote it.
 */
public class TextTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mId;

    private String mText;

    boolean mUserDefined;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setAsUserDefinedTemplate(boolean userDefined) {
        mUserDefined = userDefined;
    }
}
