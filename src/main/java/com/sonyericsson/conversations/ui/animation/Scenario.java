/*
 * Runs a list of actions one after another, starting each one only when the previous one reports
 * completion through a single shared listener. The Builder collects actions in call order, either
 * hiding a view or running an Animator, and build() hands its list to a new Scenario. start()
 * creates a fresh iterator and starts the first action, and each completion callback advances that
 * iterator. Synchronous actions report completion inside their own start call, so a run of them
 * proceeds recursively on one call stack.
 */
package com.sonyericsson.conversations.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class Scenario {

    private final List<Action> mActionList;
    private ListIterator<Action> mActionIterator = null;
    /**
     * The same listener instance goes to every action, and each onComplete call moves on to the
     * next action.
     */
    private OnCompleteListener mOnActionCompleteListener = () -> startNexActionOrFinish();
    private boolean mIsPaused = false;

    private Scenario(List<Action> actionList) {
        mActionList = actionList;
    }

    public Scenario start() {
        // A new iterator is created here, so calling start again replays the list from the first
        // action.
        mActionIterator = mActionList.listIterator();
        mIsPaused = false;
        startNexActionOrFinish();
        return this;
    }

    public void stop() {
        // With the iterator dropped, any completion that arrives later returns early in
        // startNexActionOrFinish, so no further action starts.
        mActionList.clear();
        mActionIterator = null;
    }

    void startNexActionOrFinish() {
        // Does nothing before start() or after stop(). Once the iterator is exhausted, no more
        // actions start.
        if (mActionIterator == null || mIsPaused) {
            return;
        }
        if (mActionIterator.hasNext()) {
            mActionIterator.next().start(mOnActionCompleteListener);
        }
    }

    //Asynchronous Action
    interface Action {
        void start(OnCompleteListener onCompleteListener);
    }

    //Synchronous Action
    abstract static class SyncAction implements Action {
        abstract void call();

        @Override
        public final void start(OnCompleteListener onCompleteListener) {
            // The completion is reported only after call() returns, so the next action cannot
            // begin while this one's work is still running.
            call();
            onCompleteListener.onComplete();
        }
    }

    public interface Function1<V> {
        void call(V viewToRemove);
    }

    static final class ViewAction<View> extends SyncAction {

        private final WeakReference<View> mViewWeakReference;
        private final Function1<View> mFunctionImpl;

        private ViewAction(View viewToRemove, Function1<View> functionImpl) {
            mViewWeakReference = new WeakReference<>(viewToRemove);
            mFunctionImpl = functionImpl;
        }

        void call() {
            // If the view has already been collected, the function is skipped but completion still
            // fires, so the scenario keeps going.
            View view = mViewWeakReference.get();
            if (view != null) {
                mFunctionImpl.call(view);
            }
        }
    }

    static final class AnimationAction implements Action {
        private final Animator mAnimator;

        public AnimationAction(Animator animator) {
            mAnimator = animator;
        }

        /**
         * A listener is added on every start and removed once it reports completion, so each
         * start triggers completion only once.
         */
        @Override
        public void start(OnCompleteListener onCompleteListener) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                // Android reports a cancelled animation through onAnimationCancel and then
                // onAnimationEnd, so this flag stops the next action from starting twice.
                private boolean mCompleted = false;

                private void complete(Animator animation) {
                    if (mCompleted) {
                        return;
                    }
                    mCompleted = true;
                    // Removing the listener stops a later start of the same Animator from
                    // triggering this scenario's completion again.
                    animation.removeListener(this);
                    onCompleteListener.onComplete();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    complete(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    complete(animation);
                }
            });
            mAnimator.start();
        }
    }

    interface OnCompleteListener {
        /**
         * called internally to signalise the completion of an action
         */
        void onComplete();
    }

    public static final class Builder {

        private final ArrayList<Action> actions = new ArrayList<>();

        public Builder remove(android.view.View viewToRemove) {
            // The action holds only a weak reference and sets the view to GONE when its turn
            // comes.
            actions.add(new ViewAction<android.view.View>(viewToRemove,
                    view -> view.setVisibility(android.view.View.GONE)));
            return this;
        }

        public Builder animate(Animator animator) {
            actions.add(new AnimationAction(animator));
            return this;
        }

        public Scenario build() {
            // The actions then run in the order they were added.
            return new Scenario(actions);
        }
    }
}
