package com.android.mms.dom.smil;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An element of a SMIL document: a tag with attributes and child elements. An event sent to it
 * reaches the listeners added to it for the event's type.
 */
public class SmilElement implements EventTarget {
    private final String mTagName;
    private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
    private final ArrayList<SmilElement> mChildren = new ArrayList<SmilElement>();
    /**
     * Listener lists are copy-on-write so dispatchEvent can run them outside the lock. A listener
     * added or removed during dispatch does not disturb the loop in progress.
     */
    private final HashMap<String, CopyOnWriteArrayList<EventListener>> mListeners =
            new HashMap<String, CopyOnWriteArrayList<EventListener>>();

    public SmilElement(String tagName) {
        mTagName = tagName;
    }

    public String getTagName() {
        return mTagName;
    }

    /**
     * @return the value, or an empty string if the element has no such attribute
     */
    public String getAttribute(String name) {
        String value = mAttributes.get(name);
        return value == null ? "" : value;
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    /**
     * Returns the live map, not a copy, so changes made through it change the element.
     */
    Map<String, String> getAttributes() {
        return mAttributes;
    }

    public SmilElement appendChild(SmilElement child) {
        mChildren.add(child);
        return child;
    }

    public List<SmilElement> getChildNodes() {
        // A read-only view: children are added only through appendChild, and later additions show
        // through it.
        return Collections.unmodifiableList(mChildren);
    }

    /**
     * @return the first child with the tag, or null
     */
    public SmilElement getChild(String tagName) {
        for (SmilElement child : mChildren) {
            if (child.mTagName.equals(tagName)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public synchronized void addEventListener(String type, EventListener listener,
            boolean useCapture) {
        CopyOnWriteArrayList<EventListener> listeners = mListeners.get(type);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<EventListener>();
            mListeners.put(type, listeners);
        }
        // The same listener added twice for a type is called once per event, and one removal drops
        // it. useCapture is ignored because every listener runs at the target.
        listeners.addIfAbsent(listener);
    }

    @Override
    public synchronized void removeEventListener(String type, EventListener listener,
            boolean useCapture) {
        CopyOnWriteArrayList<EventListener> listeners = mListeners.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Hands the event, which must be a {@link SmilEvent}, to this element's listeners.
     */
    @Override
    public boolean dispatchEvent(Event event) {
        ((SmilEvent) event).setTarget(this);
        CopyOnWriteArrayList<EventListener> listeners;
        // The HashMap is read under the same lock that add and remove take. Handlers run after the
        // lock is released, so they may add or remove listeners.
        synchronized (this) {
            listeners = mListeners.get(event.getType());
        }
        if (listeners != null) {
            for (EventListener listener : listeners) {
                listener.handleEvent(event);
            }
        }
        // Always true, since a SmilEvent cannot be cancelled.
        return true;
    }
}
