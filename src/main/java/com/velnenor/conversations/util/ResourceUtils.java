package com.velnenor.conversations.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Resource helpers.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * Reads a float resource, such as a dimen item of format float ("0.9").
     */
    public static float getFloat(Resources resources, int id) {
        TypedValue value = new TypedValue();
        // With resolveRefs set, a reference is followed to its final value.
        resources.getValue(id, value, true);
        return value.getFloat();
    }
}
