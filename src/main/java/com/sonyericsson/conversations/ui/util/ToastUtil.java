package com.sonyericsson.conversations.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.sonyericsson.conversations.R;

/**
 * Class to make Toast creation a bit easier.
 */
public final class ToastUtil {

    /**
     * Shows a short toast message at the top.
     *
     * @param context The context.
     * @param stringResourceId The string resource id.
     */
    public static void showShortToastAtTop(final Context context, final int stringResourceId) {
        showToast(context, stringResourceId, Toast.LENGTH_SHORT, Gravity.TOP);
    }

    /**
     * Shows a long toast message at the top.
     *
     * @param context The context.
     * @param stringResourceId The string resource id.
     */
    public static void showLongToastAtTop(final Context context, final int stringResourceId) {
        showToast(context, stringResourceId, Toast.LENGTH_LONG, Gravity.TOP);
    }

    /**
     * Shows a long toast message at the top.
     *
     * @param context The context.
     * @param message The toast text.
     */
    public static void showLongToastAtTop(final Context context, final CharSequence message) {
        showToast(context, message, Toast.LENGTH_LONG, Gravity.TOP);
    }

    /**
     * Shows a long toast message at the bottom.
     *
     * @param context The context.
     * @param stringResourceId The string resource id.
     */
    public static void showLongToastAtBottom(final Context context, final int stringResourceId) {
        showToast(context, stringResourceId, Toast.LENGTH_LONG, Gravity.BOTTOM);
    }

    /**
     * Creates a long toast message at the top.
     *
     * @param context The context.
     * @param message The toast text.
     * @return The toast.
     *         Will return null if context is null or if text is empty.
     */
    public static Toast createTopLongToast(final Context context, final CharSequence message) {
        // Unlike the show methods, this returns null instead of silently doing nothing, so callers
        // must null-check.
        if (context != null && !TextUtils.isEmpty(message)) {
            return createToast(context, message, Toast.LENGTH_LONG, Gravity.TOP);
        }
        return null;
    }

    /**
     * Shows a toast message with the specified duration and gravity.
     *
     * @param context The context.
     * @param stringResourceId The string resource id.
     * @param duration The duration parameter.
     * @param gravity The gravity parameter.
     */
    public static void showToast(final Context context,
            final int stringResourceId,
            final int duration,
            final int gravity) {
        // A null context is ignored quietly, because resolving the string needs the context.
        if (context != null) {
            CharSequence chars = context.getResources().getText(stringResourceId);
            showToast(context, chars, duration, gravity);
        }
    }

    /**
     * Shows a toast with the specified text, duration and gravity on the main thread.
     *
     * @param context The context.
     * @param message The toast text.
     * @param duration The duration parameter.
     * @param gravity The gravity parameter.
     */
    public static void showToast(final Context context,
            final CharSequence message,
            final int duration,
            final int gravity) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        // Posting to the main looper lets this be called from any thread, since toasts must be
        // created on a looper thread. The toast appears asynchronously, even when called from the
        // main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Toast toast = createToast(context, message, duration, gravity);
                if (toast != null) {
                    toast.show();
                }
            }
        });

    }

    @SuppressLint("ShowToast")
    static Toast createToast(final Context context,
            final CharSequence message,
            final int duration,
            final int gravity) {
        Toast toast = Toast.makeText(context, message, duration);
        // Only TOP and BOTTOM adjust placement; any other gravity value keeps the platform default
        // position.
        switch (gravity) {
            case Gravity.TOP: {
                // TOP applies the padding dimension as a vertical offset from the top edge.
                int offset = context.getResources().getDimensionPixelOffset(R.dimen.toast_padding);
                toast.setGravity(Gravity.TOP, 0, offset);
                break;
            }

            case Gravity.BOTTOM: {
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            }

            default:
                // NOOP
                break;
        }
        return toast;
    }
}
