package com.sonyericsson.advancedwidget.framework;

import java.util.Map;

/**
 * The calling end of a {@link Stub}, which it knows only as a Map.
 */
public abstract class Proxy {

    private final Map<String, Object> mComm;

    protected Proxy(final Map<String, Object> comm) {
        mComm = comm;
    }

    /**
     * Runs the function on the stub.
     *
     * @return The stub's result, or null if the function has none.
     */
    protected Object call(final String function, final Object params) {
        // Map.put is what both ends share across class loaders. A Stub's put returns the result of
        // its call, not a previous value.
        return mComm.put(function, params);
    }
}
