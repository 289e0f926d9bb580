package com.sonyericsson.advancedwidget.framework;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * The receiving end of a {@link Proxy}. The two ends may come from different class loaders, so a
 * stub is handed over as a plain Map: putting a function name with its parameters runs
 * {@link #call(String, Object)} and answers with its result. Nothing is stored.
 */
public abstract class Stub extends AbstractMap<String, Object> {

    @Override
    public Object put(final String function, final Object params) {
        // This returns the result of call where Map.put would return the previous value. Nothing
        // is kept.
        return call(function, params);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // The empty entry set makes AbstractMap's get, size and containsKey see an empty map.
        return Collections.emptySet();
    }

    protected abstract Object call(final String function, final Object params);
}
