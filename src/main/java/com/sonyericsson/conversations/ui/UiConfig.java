package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.UserManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.QuickContactBadge;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.ui.branding.BrandingPolicy;
import com.sonyericsson.conversations.ui.branding.FullBrandingPolicy;
import com.sonyericsson.conversations.ui.branding.PartialBrandingPolicy;
import com.velnenor.jms.setting.ImSettingApi;

/**
 * UiConfig has the methods to get device UI related configurations.
 */
public final class UiConfig {
    /**
     * Volatile so that other threads see a published policy. Two threads racing on first use may
     * each create one, and the last write wins.
     */
    private static volatile BrandingPolicy sBrandingPolicy;
    /**
     * -1 means not yet computed. Not volatile or synchronized, so callers are expected to stay on
     * one thread.
     */
    private static int sSentBubbleLightenedColor = -1;

    /**
     * Check whether texting text messaging is enabled.
     * @return true, if text messaging is enabled.
     */
    public static synchronized boolean isTextMessagingEnabled(final Context context) {
        // The DISALLOW_SMS user restriction alone decides the result. No telephony state is
        // checked.
        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        final boolean hasUserRestrictionNoSms = userManager.hasUserRestriction(UserManager.DISALLOW_SMS);
        return !hasUserRestrictionNoSms;
    }

    /**
     * Check is the device is tablet or not.
     * @param context the application context.
     * @return true if the deveice is tablet.
     */
    public static boolean isTablet(final Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Whether to enable the preview button in attachment dialog.
     *
     * @return Whether to enable the preview button.
     */
    public static boolean isPreviewButtonAvailable() {
        return MmsConfig.isComposerAttachmentPreviewEnabled();
    }

    public static int getPrimaryColor() {
        return getPrimaryColor(ConversationsApp.getAppContext());
    }

    public static Drawable getPrimaryDrawable() {
        int primaryColor = getPrimaryColor(ConversationsApp.getAppContext());
        // Despite the name, this is the lighter variant: 20% less saturation, 20% more value.
        int colorDarker = getBrighterAccentColor(primaryColor);
        StateListDrawable stateDrawable = new StateListDrawable();
        ColorDrawable accentDrawable = new ColorDrawable(primaryColor);
        ColorDrawable accentDrawableDarker = new ColorDrawable(colorDarker);

        // State order matters, because StateListDrawable uses the first matching state set.
        // Pressed must come before not-pressed.
        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, accentDrawableDarker);
        stateDrawable.addState(new int[] { -android.R.attr.state_pressed }, accentDrawable);
        return stateDrawable;
    }

    /**
     * Get current theme accent color.
     * @param context The context of current activity.
     * @return The integer color value.
     */
    public static int getAccentColor(final Context context) {
        TypedValue typedValue = new TypedValue();
        // Resolves against the given context's theme, so an application context may return a
        // different color than an activity context.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        return typedValue.data;

    }

    /**
     * Get the theme based accent color drawable.
     * @param context The context of current activity.
     * @return The state drawable.
     */
    public static Drawable getAccentDrawable(final Context context) {
        int accentColor = getAccentColor(context);
        int color_darker = getBrighterAccentColor(accentColor);
        StateListDrawable stateDrawable = new StateListDrawable();
        ColorDrawable accentDrawable = new ColorDrawable(accentColor);
        ColorDrawable accentDrawableDarker = new ColorDrawable(color_darker);

        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, accentDrawableDarker);
        stateDrawable.addState(new int[] { -android.R.attr.state_pressed }, accentDrawable);
        return stateDrawable;
    }

    /**
     * Get a brighter color for given color: 20% less saturation, 20% more value.
     *
     * @param color the color to get brighter color for.
     * @return the brighter color
     */
    private static int getBrighterAccentColor(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For example, saturation 0.5 becomes 0.4 and value 0.9 becomes 1.08. HSVToColor clamps
        // the value to 1, so already bright colors only lose saturation.
        hsv[1] = (float) (hsv[1] * 0.8);
        hsv[2] = (float) (hsv[2] * 1.2);
        return Color.HSVToColor(hsv);
    }

    /**
     * Get the default contact badge view base on theme.
     * 
     * @param context The context.
     * @return The default contact badge view.
     */
    @SuppressLint("InflateParams")
    public static QuickContactBadge getThemeDefaultContactBadge(final Context context) {
        QuickContactBadge badge = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The contact badge is a child of the inflated layout. The returned badge still belongs to
        // that inflated root.
        View contactbadge = inflater.inflate(R.layout.somc_conversation_quickcontactbadge, null);
        badge = (QuickContactBadge) contactbadge.findViewById(R.id.contact_badge);
        return badge;
    }

    /**
     * Get the branding policy.
     *
     * @return The branding policy impl.
     */
    public static BrandingPolicy getBrandingPolicy() {
        // The policy is computed once per process. Later changes to the IM setting are not picked
        // up until the process restarts.
        if (sBrandingPolicy != null) {
            return sBrandingPolicy;
        }

        // ApiHolder.getApis() is dereferenced without a null check here, unlike in
        // isRcseConfigured().
        ImSettingApi imSettingApi = ApiHolder.getApis().getImSettingApi();
        if (imSettingApi != null && imSettingApi.isBrandingPolicyFullyBranded()) {
            sBrandingPolicy = new FullBrandingPolicy();
        } else {
            sBrandingPolicy = new PartialBrandingPolicy();
        }

        return sBrandingPolicy;
    }

    /**
     * Get if RCSE is configured or not.
     *
     * @return If RCSE is configured or not.
     */
    public static boolean isRcseConfigured() {
        Apis apis = ApiHolder.getApis();
        if (apis == null) {
            return false;
        }
        SettingsManager settingsManager = apis.getSettingsManager();
        // Reads the configured flag field directly from the settings manager. A missing manager
        // counts as not configured.
        return settingsManager != null && settingsManager.mRcsConfigured;
    }

    /**
     * Gets sent bubble tint color which is based on primary color.
     *
     * @return sent bubble tint color
     */
    public static int getSentBubbleTintColor(final Context context) {
        // Cached after the first call. Call updateSentBubbleTintColor() after a theme or primary
        // color change to refresh it.
        if (sSentBubbleLightenedColor == -1) {
            updateSentBubbleTintColor(context);
        }
        return sSentBubbleLightenedColor;
    }

    /**
     * Recomputes the sent bubble tint color from the current primary color.
     *
     * @param context The context whose theme provides the primary color.
     */
    public static void updateSentBubbleTintColor(final Context context) {
        final int primaryColor = getPrimaryColor(context);
        final float brightnessFactor = 0.2f;
        // Keeps the RGB of the primary color and scales only its alpha. An opaque primary color
        // (alpha 255) gives an alpha of 51.
        int newAlpha = Math.round(Color.alpha(primaryColor) * brightnessFactor);
        sSentBubbleLightenedColor = Color.argb(newAlpha, Color.red(primaryColor),
                Color.green(primaryColor), Color.blue(primaryColor));
    }

    public static int getPrimaryColor(final Context context) {
        int resolvedPrimaryColor;
        TypedValue typedValue = new TypedValue();
        // resolveAttribute with resolveRefs true follows references. The data field is read as the
        // color whatever the resolved type is.
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        resolvedPrimaryColor = typedValue.data;
        return resolvedPrimaryColor;
    }

    public static int getSearchTextColor() {
        int resolvedSearchTextColor = -1;
        return resolvedSearchTextColor;
    }
}
