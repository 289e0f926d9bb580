// Stand-in for com.sonyericsson.theme.RuntimeThemeConfiguration, of an outside device theme
// library not served by any registry.
package com.sonyericsson.theme;

import android.content.ComponentName;
import android.content.res.Configuration;

public final class RuntimeThemeConfiguration {

    private RuntimeThemeConfiguration() {
    }

    /**
     * @return the theme component the configuration names, or null: a plain Android configuration,
     *         as here, names none, so the default theme is in use.
     */
    public static ComponentName getThemeComponentFromConfiguration(Configuration config) {
        return null;
    }
}
