// Stand-in for com.velnenor.template.sms.TextTemplateFactory, of an outside text-template library not served by any registry.
package com.velnenor.template.sms;

import android.content.Context;

public final class TextTemplateFactory {

    private TextTemplateFactory() {
    }

    public static TextTemplateManager newInstance(Context context) {
        return new TextTemplateManager(context);
    }
}
