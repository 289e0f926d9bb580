package com.sonyericsson.conversations.transition;

import android.os.Looper;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper class for starting a transition.
 * It ensures that only one transition runs on a scene root at a time.
 *
 * Use {@link TransitionHelper#beginOrIgnoreDelayedTransition}
 * instead of {@code android.transition.TransitionManager.beginDelayedTransition} API directly.
 */
public final class TransitionHelper {

    /**
     * Keyed by scene root and touched only on the UI thread, so no synchronization is used. An
     * entry is removed only by the end listener; a transition that never ends keeps its root
     * blocked.
     */
    private static Map<ViewGroup, Transition> sRunningTransitions = new HashMap<>();

    /**
     * Two transitions are never run on the same scene root at the same time.
     * If a transition is performing on the scene root, the new transition will be ignored.
     * Else, the new transition will start normally. Must be called from the UI thread.
     *
     * @param sceneRoot The root of the View hierarchy to run the transition on.
     * @param newTransition a new transition to be applied if there is no existing transition.
     */
    public static void beginOrIgnoreDelayedTransition(ViewGroup sceneRoot, Transition newTransition) {
        // Enforces the UI-thread rule, because the shared map is unsynchronized and transitions
        // must start on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Begin transition shall be called from UI thread only");
        }

        // A second request for the same root is dropped rather than queued, so its listener is
        // never attached.
        if (sRunningTransitions.containsKey(sceneRoot)) {
            return;
        }
        // Recorded before starting so the end callback always finds an entry to remove.
        sRunningTransitions.put(sceneRoot, newTransition);
        newTransition.addListener(new EndTransitionListener(sceneRoot));
        TransitionManager.beginDelayedTransition(sceneRoot, newTransition);
    }

    /**
     * the transition listener to remove the transition from storing list
     * once the transition has finished.
     */
    static final class EndTransitionListener implements Transition.TransitionListener {

        private final ViewGroup mSceneRoot;

        private EndTransitionListener(ViewGroup sceneRoot) {
            mSceneRoot = sceneRoot;
        }

        @Override
        public void onTransitionStart(Transition transition) {
            // do nothing
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            // Only the end callback frees the root; cancel, pause and resume leave the entry in
            // place.
            sRunningTransitions.remove(mSceneRoot);
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            // do nothing
        }

        @Override
        public void onTransitionPause(Transition transition) {
            // do nothing
        }

        @Override
        public void onTransitionResume(Transition transition) {
            // do nothing
        }
    }
}
