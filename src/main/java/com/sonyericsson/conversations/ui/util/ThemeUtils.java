/*
 * Picks a shared color filter for the theme currently set in the device configuration. The static
 * initializer builds one multiply-mode PorterDuffColorFilter per theme service and stores it in a
 * map keyed by that service's short class name. getColorFilter asks getThemeName for the short
 * class name of the active theme component, then looks it up in the map. The map is filled only
 * during class initialization, so every call hands out the same filter instances and no filter is
 * built per request.
 */
package com.sonyericsson.conversations.ui.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.sonyericsson.theme.RuntimeThemeConfiguration;

import java.util.HashMap;
import java.util.Map;

public class ThemeUtils {

    private static final int THEME_DEFAULT_ALPHA = 0xFF000000;

    /**
     * Position of the alpha entry in each four-entry color array; createColorfilter adds this
     * entry to the one at the light index.
     */
    private static final int THEME_COLOR_INDEX_ALPHA = 0;

    private static final int THEME_COLOR_INDEX_DARK = 1;

    private static final int THEME_COLOR_INDEX_MEDIUM = 2;

    private static final int THEME_COLOR_INDEX_LIGHT = 3;

    /**
     * Keys start with a dot because ComponentName.getShortClassName drops the package prefix and
     * keeps the leading dot when the class lives inside the component's package, so these strings
     * must match that form exactly.
     */
    private static final String THEME_NAME_GREEN = ".GreenThemeService";
    private static final String THEME_NAME_YELLOW = ".YellowThemeService";
    private static final String THEME_NAME_ORANGE = ".OrangeThemeService";
    private static final String THEME_NAME_RED = ".RedThemeService";
    private static final String THEME_NAME_PURPLE = ".PurpleThemeService";
    private static final String THEME_NAME_PINK = ".PinkThemeService";
    private static final String THEME_NAME_BLACK = ".BlackThemeService";
    private static final String THEME_NAME_BLUE = ".BlueThemeService";
    private static final String THEME_NAME_RAINBOW = ".RainbowThemeService";

    /**
     * Map cache to prevent the regeneration of ColorFilters
     */
    private static final Map<String, ColorFilter> sThemeColorFilters
            = new HashMap<String, ColorFilter>();

    /**
     * Pre-calculate the colorfilters for all themes
     */
    static {
        // Each array follows the order set by the index constants: alpha, dark, medium, light.
        // Only the alpha and light entries affect the resulting filter.
        sThemeColorFilters
                .put(THEME_NAME_GREEN, createColorfilter(new int[] {
                        0xff000000,
                        0x00024300,
                        0x00388C01,
                        0x004ED546
                }));
        sThemeColorFilters
                .put(THEME_NAME_YELLOW, createColorfilter(new int[] {
                        0xff000000,
                        0x008D4A01,
                        0x00EE8C00,
                        0x00FFBA00
                }));
        sThemeColorFilters
                .put(THEME_NAME_ORANGE, createColorfilter(new int[] {
                        0xff000000,
                        0x006F1F00,
                        0x00BD3B02,
                        0x00EDB730
                }));
        sThemeColorFilters
                .put(THEME_NAME_RED, createColorfilter(new int[] {
                        0xff000000,
                        0x005F0000,
                        0x00A30103,
                        0x00F04F9A
                }));
        sThemeColorFilters
                .put(THEME_NAME_PURPLE, createColorfilter(new int[] {
                        0xff000000,
                        0x0040015A,
                        0x006D00AB,
                        0x00B400FF
                }));
        sThemeColorFilters
                .put(THEME_NAME_PINK, createColorfilter(new int[] {
                        0xff000000,
                        0x00710058,
                        0x00C424CA,
                        0x00DB52FA
                }));
        sThemeColorFilters
                .put(THEME_NAME_BLACK, createColorfilter(new int[] {
                        0xff000000,
                        0x00292929,
                        0x00aaaaaa,
                        0x00ffffff
                }));
        sThemeColorFilters
                .put(THEME_NAME_BLUE, createColorfilter(new int[] {
                        0xff000000,
                        0x0000519C,
                        0x00009BEB,
                        0x0009AFED
                }));
        sThemeColorFilters
                .put(THEME_NAME_RAINBOW, createColorfilter(new int[] {
                        0xff000000,
                        0x00005773,
                        0x00008C8E,
                        0x0044E1D9
                }));
    }

    /**
     * Retrieves a colorfilter based on the current selected theme
     *
     * @param context The context
     * @return A colorfilter or null if the color filter couldn't be generated
     */
    public static ColorFilter getColorFilter(Context context) {
        // When getThemeName returns null, or the name is not one of the nine keys, HashMap.get
        // returns null, so callers must handle a null filter.
        return sThemeColorFilters.get(getThemeName(context));
    }

    /**
     * Creates a colorfilter based on the provided array
     *
     * @param colors The colors used to generate the color filter.
     *            Must contain 4 values {Base, Dark, Medium, Light}
     * @return The ColorFilter
     */
    private static ColorFilter createColorfilter(int[] colors) {
        // The alpha entry holds only the top byte and the light entry only the lower three bytes,
        // so adding them behaves like a bitwise OR and cannot carry. For example, the green
        // entries give 0xff000000 + 0x004ED546 = 0xff4ED546, an opaque color that MULTIPLY mode
        // multiplies into each drawn pixel.
        return new PorterDuffColorFilter(colors[THEME_COLOR_INDEX_ALPHA]
                + colors[THEME_COLOR_INDEX_LIGHT], PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Retrieves the name of the current themeservice used
     *
     * @param context The context
     * @return The theme name or null if theme could not be retrieved
     */
    private static String getThemeName(Context context) {
        String themeName = null;
        // Any Exception thrown while reading the resources or resolving the theme component is
        // swallowed. themeName then stays null, which makes getColorFilter return null instead of
        // failing.
        try {
            Configuration cfg = context.getResources().getConfiguration();
            ComponentName currentTheme = RuntimeThemeConfiguration
                    .getThemeComponentFromConfiguration(cfg);
            // A null component means the configuration names no runtime theme, so the method
            // returns null.
            if (currentTheme != null) {
                themeName = currentTheme.getShortClassName();
            }
        } catch (Exception ignored) {
            // do nothing
        }
        return themeName;
    }

}
