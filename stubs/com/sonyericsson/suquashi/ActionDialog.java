// Stand-in for com.sonyericsson.suquashi.ActionDialog, of an outside device UI library not served
// by any registry.
package com.sonyericsson.suquashi;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog of actions, closed at once when one is picked.
 */
public class ActionDialog extends Dialog {

    public ActionDialog(Context context) {
        super(context);
    }

    public void dismissNow() {
        dismiss();
    }
}
