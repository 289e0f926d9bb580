/*
 * Carries an event type from the SMIL player to a single SmilElement, whose dispatchEvent sets the
 * target before calling its listeners. Until then getTarget and getCurrentTarget return null, and
 * both then name the same element.
 */
package com.android.mms.dom.smil;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * An event the SMIL player sends to an element; it does not bubble and cannot be cancelled.
 */
public class SmilEvent implements Event {
    private String mType;
    private EventTarget mTarget;
    /**
     * Wall-clock milliseconds taken when the event is created, not when it is dispatched.
     */
    private final long mTimeStamp = System.currentTimeMillis();

    public SmilEvent(String type) {
        mType = type;
    }

    void setTarget(EventTarget target) {
        mTarget = target;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public EventTarget getTarget() {
        return mTarget;
    }

    @Override
    public EventTarget getCurrentTarget() {
        return mTarget;
    }

    @Override
    public short getEventPhase() {
        return AT_TARGET;
    }

    @Override
    public boolean getBubbles() {
        return false;
    }

    @Override
    public boolean getCancelable() {
        return false;
    }

    @Override
    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public void stopPropagation() {
    }

    @Override
    public void preventDefault() {
    }

    @Override
    public void initEvent(String type, boolean canBubble, boolean cancelable) {
        // Only the type changes; the bubble and cancel flags are ignored because getBubbles and
        // getCancelable always return false.
        mType = type;
    }
}
