package com.sonyericsson.conversations.ui.attachments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.PickerStateChangeListener;
import com.sonyericsson.conversations.ui.camera.InlineCameraFragment;
import com.sonyericsson.conversations.ui.util.ViewUtils;

/**
 * This class implements the container that hosts the
 * {@link AttachmentBarFragment}'s menu bar and the attachment picker, and animates
 * the picker opening and closing.
 */
public class AttachmentBarContainer extends ViewGroup {

    /**
     * Represents the state of the AttachmentBarContainer.
     */
    public enum PickerState {
        OPENING,
        OPENED,
        OPENING_FULLSCREEN,
        FULLSCREEN,
        CLOSING_FULLSCREEN,
        CLOSING,
        CLOSED
    }

    private final int mDefaultMenuBarHeight;
    private final int mDefaultDividerHeight;
    private int mDefaultAttachmentPickerHeight;
    private LinearLayout mMenuBarView;
    private View mDividerView;
    private FrameLayout mAttachmentPicker;
    PickerState mPickerState;
    private final TouchListener mTouchListener = new TouchListener();
    private PickerStateChangeListener mSelectedPickerFragment;
    private PickerStateChangeCallback mCallback;

    /**
     * Starts CLOSED; mCurrentDesiredHeight is 0 until the first height change, so onMeasure clamps
     * it up to the menu bar height.
     */
    public AttachmentBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        mDefaultAttachmentPickerHeight = res.getDimensionPixelSize(
                R.dimen.attachment_bar_initial_picker_height);
        mDefaultMenuBarHeight = res.getDimensionPixelSize(R.dimen.attachment_bar_menu_height);
        mDefaultDividerHeight = res.getDimensionPixelSize(R.dimen.attachment_bar_divider_line_width);
        mPickerState = PickerState.CLOSED;
    }

    int mCurrentDesiredHeight;
    private int mMenuBarHeight;
    private int mDividerHeight;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMenuBarView = (LinearLayout) findViewById(R.id.attachment_menu_bar);
        mDividerView = findViewById(R.id.attachment_bar_divider);
        mAttachmentPicker = (FrameLayout) findViewById(R.id.attachment_picker);
        setOnTouchListener(mTouchListener);

        // Listens for orientation changes, seen through layout, so an open picker can be resized.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Starts with the orientation at setup, so only a real switch is acted on.
            private boolean mLandscapeMode = !ViewUtils.isPortraitMode();

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean isLandscape = !ViewUtils.isPortraitMode();
                if (mLandscapeMode == isLandscape) {
                    return;
                }

                mLandscapeMode = isLandscape;
                if (mPickerState != PickerState.CLOSED) {
                    // make sure we adapt the size as soon as possible
                    setPickerState(isFullScreenAllowed() ? mPickerState : PickerState.OPENED, true);
                }
            }
        });
    }

    /**
     * Touch events typically only affect the container at the border between the picker and the
     * text editor. Therefore we only forward events to child views if they are likely to touch
     * this area.
     *
     * @param ev the event to handle
     * @return True if we handled the event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The swipe state tracked by the TouchListener.
        TouchListener l = mTouchListener;
        boolean handledEvent = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Always let the TouchListener process the ACTION_DOWN event so it can track a
                // swipe that may result if it moves.
                mTouchListener.onTouch(this, ev);

                // Let the TouchListener know if the child view in the pager can react to a swipe
                // down.  If currently in fullscreen, this is the only place we should visually
                // support swiping down to exit the picker.
                if (mSelectedPickerFragment != null) {
                    // The Boolean is unboxed into a primitive, so a null result throws
                    // NullPointerException.
                    Boolean pickerCanSwipeDown = mSelectedPickerFragment.canSwipeDown();
                    l.mCanChildViewSwipeDown = pickerCanSwipeDown;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Explicitly ignore the event so that we don't track the swipe.
                break;
            case MotionEvent.ACTION_UP:
                // Let the touch event continue to fall through to other areas.
                l.resetState();
                break;
            case MotionEvent.ACTION_MOVE:
                // If we currently have a fullscreen picker up, we only need to close it if the
                // child view in the pager won't react to the swipe.  So in that case, we should
                // always return true, either forwarding the event to the child view if it would
                // be handled, or forwarding it to ours so we can take action (close the picker).
                // If we are NOT in fullscreen, we should look to see if we can handle the swipe up
                // or down.
                boolean isFullscreen = mPickerState == PickerState.FULLSCREEN;

                // An empty branch on purpose: nothing is intercepted, so the child keeps the
                // gesture.
                if (l.mCanChildViewSwipeDown) {
                    // Let the child view in the pager handle the swipe since it can.
                } else if (!isFullscreen && l.mMoved) {
                    // We can scroll the main bar (moving up).  Intercept and let the touch
                    // listener finish up.
                    handledEvent = true;
                } else if (l.mMovedDown) {
                    // We can close the main bar (moving down).  Intercept and let the touch
                    // listener finish up.
                    handledEvent = true;
                } else {
                    // Let the TouchListener process the ACTION_MOVE event so it can track the
                    // swipe that may result now if it moves.  We should only do this if we don't
                    // see the swipe in either direction.
                    mTouchListener.onTouch(this, ev);

                    // If no swipe direction is known yet, the event just fed to the listener
                    // decides whether to intercept.
                    if (isFullscreen) {
                        handledEvent = l.mMovedDown;
                    } else {
                        handledEvent = l.mMoved;
                    }
                }
                break;
        }
        return handledEvent || super.onInterceptTouchEvent(ev);
    }

    final class TouchListener implements OnTouchListener {
        private MotionEvent mDownEvent;

        private int mDownHeight = -1;
        boolean mMoved = false;
        boolean mMovedDown = false;
        boolean mCanChildViewSwipeDown = false;

        private final float mFlingThresholdPx = getContext().getResources()
                .getDimensionPixelSize(R.dimen.attachment_container_fling_threshold);

        /** distance before a move counts as a swipe */
        private final int mTouchSlop;

        private TouchListener() {
            mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch without resizing when fullscreen is not possible
            // or the device is not in portrait.
            if (!isFullScreenAllowed() || !ViewUtils.isPortraitMode()) {
                return true;
            }

            LinearLayout menuBar = mMenuBarView;
            // Skip the touch events on buttons and icons (we currently let them do what they want
            // to do with this event).
            int x = (int) event.getX();
            int y = (int) event.getY();

            Rect r = new Rect();
            menuBar.getHitRect(r);
            // Touches on the menu bar are left to its buttons and are never tracked as a swipe.
            if (r.contains(x, y)) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownHeight = getHeight();
                    // Copied because the framework recycles the original event; the copy is only
                    // dropped, not recycled, in resetState().
                    mDownEvent = MotionEvent.obtain(event);
                    return true;

                case MotionEvent.ACTION_UP:
                    if (!mMoved || mDownEvent == null) {
                        return false;
                    }
                    boolean consumed = false;
                    float xDelta = event.getRawX() - mDownEvent.getRawX();
                    float deltaY = (event.getRawY() - mDownEvent.getRawY());

                    long timeDelta = (event.getEventTime() - mDownEvent.getEventTime());
                    // Speed in px/s, e.g. deltaY -300 over 150 ms gives -2000; negative means
                    // upward. A zero timeDelta gives infinity.
                    float speed = deltaY / (timeDelta / (float) 1000);
                    // Check if current moving direction is vertical enough,
                    // so that it should control the change of States.
                    float deltaRate = xDelta == 0 ? Float.POSITIVE_INFINITY
                            : Math.abs(deltaY) / Math.abs(xDelta);
                    if (deltaRate > 1.1f && Math.abs(speed) > mFlingThresholdPx) {
                        if (speed < 0 && mPickerState == PickerState.OPENED) {
                            setPickerState(PickerState.OPENING_FULLSCREEN);
                            consumed = true;
                        } else if (speed > 0) {
                            // In multi-window mode a downward fling from fullscreen closes the
                            // picker instead of returning to OPENED.
                            if (mPickerState == PickerState.FULLSCREEN
                                    && !((Activity) getContext()).isInMultiWindowMode()) {
                                setPickerState(PickerState.CLOSING_FULLSCREEN);
                            } else {
                                setPickerState(PickerState.CLOSING);
                            }
                            consumed = true;
                        }
                    }
                    if (!consumed) {
                        // A drag that did not become a fling goes back to the height for the
                        // current state.
                        setDesiredHeight(getDesiredHeight());
                    }
                    resetState();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mDownEvent != null && mPickerState != PickerState.CLOSED) {
                        float heightDelta = mDownEvent.getRawY() - event.getRawY();
                        // Dragging up increases the height, since the container grows from the
                        // bottom of the screen.
                        int newHeight = (int) (mDownHeight + heightDelta);
                        // Don't update the size if we haven't moved enough
                        if (Math.abs(mCurrentDesiredHeight - newHeight) >= 20) {
                            setDesiredHeight(newHeight);
                            mMoved = true;

                            // mMovedDown is set only once the downward drag passes the touch slop.
                            if (heightDelta < -mTouchSlop) {
                                mMovedDown = true;
                            }
                        }
                    }
                    break;
            }
            return mMoved;
        }

        void resetState() {
            mDownEvent = null;
            mDownHeight = -1;
            mMoved = false;
            mMovedDown = false;
            mCanChildViewSwipeDown = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Never taller than the parent allows, never shorter than the default menu bar height.
        int height = Math.min(mCurrentDesiredHeight, measuredHeight);

        // don't shrink below minimum height
        if (height < mDefaultMenuBarHeight) {
            height = mDefaultMenuBarHeight;
        }

        int pickerHeight = height;

        // Also, make sure we don't use more than the measured height.
        if (!isFullScreen() || !isFullScreenAllowed()) {
            if (requiresFullScreen()) {
                mMenuBarHeight = mDefaultMenuBarHeight;
                mDividerHeight = mDefaultDividerHeight;
            } else {
                // Shares out whatever height is left: the menu bar first, then the divider. These
                // can go to zero or negative when the picker takes the full height.
                int remainingHeight = measuredHeight - pickerHeight;
                mMenuBarHeight = Math.min(mDefaultMenuBarHeight, remainingHeight);
                mDividerHeight = Math.min(mDefaultDividerHeight,
                        remainingHeight - mMenuBarHeight);
            }
            measureChild(mMenuBarView, widthMeasureSpec, heightMeasureSpec);
            measureChild(mDividerView, widthMeasureSpec, heightMeasureSpec);
            pickerHeight = pickerHeight - mMenuBarHeight;
        }

        // Fall back to the default picker height if no space is left for the picker.
        if (pickerHeight <= 1) {
            pickerHeight = mDefaultAttachmentPickerHeight;
        }
        int childSpecHeight = MeasureSpec.makeMeasureSpec(pickerHeight, MeasureSpec.EXACTLY);
        measureChild(mAttachmentPicker, widthMeasureSpec, childSpecHeight);

        // The width of the container is the width of the attachmentPicker.
        setMeasuredDimension(mAttachmentPicker.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        top = 0;

        if (!isFullScreen() || !isFullScreenAllowed()) {
            // Uses the local top of the container as the offset, so the children start at its own
            // top edge.
            mMenuBarView.layout(0, top, width, top + mMenuBarHeight);
            top = top + mMenuBarHeight;

            // The divider is only placed while the picker is visible.
            if (mPickerState != PickerState.CLOSED) {
                mDividerView.layout(0, top, width, top + mDividerHeight);
                top = top + mDividerHeight;
            }
        }

        int pickerTop = top;
        mAttachmentPicker.layout(0, pickerTop, width, pickerTop + mAttachmentPicker.getMeasuredHeight());
    }

    /**
     * This callback is called as soon as the state has changed.
     * This doesn't mean that an animation reflecting the active state is necessarily running
     */
    interface PickerStateChangeCallback {
        void onPickerStateChange(PickerState newScreenState);
    }

    void setPickerStateChangeCallback(PickerStateChangeCallback callback) {
        mCallback = callback;
    }

    void setPickerState(PickerState state) {
        setPickerState(state, false);
    }

    void setFullScreenPickerFragment(PickerStateChangeListener fullScreenPicker) {
        mSelectedPickerFragment = fullScreenPicker;

        if (mSelectedPickerFragment != null) {
            mSelectedPickerFragment.onPickerStateChange(mPickerState);
        }
    }

    public final boolean isFullScreen() {
        return mPickerState == PickerState.FULLSCREEN;
    }

    /**
     * In multi-window mode only the inline camera may go fullscreen; in landscape any picker other
     * than the camera is refused. With no picker selected, fullscreen is not allowed.
     */
    private boolean isFullScreenAllowed(){
        if (((Activity) getContext()).isInMultiWindowMode()) {
            return mSelectedPickerFragment instanceof InlineCameraFragment;
        } else {
            if (!ViewUtils.isPortraitMode()
                    && (mSelectedPickerFragment != null
                    && !(mSelectedPickerFragment instanceof InlineCameraFragment))) {
                return false;
            }
            return mSelectedPickerFragment != null;
        }
    }


    private int getDesiredHeight() {
        switch (mPickerState) {
            case OPENING:
            case OPENED:
            case CLOSING_FULLSCREEN:
                // WRAP_CONTENT is a marker for picker, menu bar and divider at their default
                // sizes; setDesiredHeight works out the total.
                return LayoutParams.WRAP_CONTENT;
            case FULLSCREEN:
            case OPENING_FULLSCREEN:
                return getContext()
                        .getResources()
                        .getDisplayMetrics()
                        .heightPixels;
            // CLOSED collapses to the current menu bar height.
            default:
                return mMenuBarHeight;
        }
    }

    private void setDesiredHeight(final int desiredHeight) {
        final int heightFrom = mCurrentDesiredHeight;
        final int heightToFinal;

        // E.g. picker 600 + menu 120 + divider 2 gives 722.
        if (desiredHeight == LayoutParams.WRAP_CONTENT) {
            heightToFinal = mDefaultAttachmentPickerHeight + mDefaultMenuBarHeight +
                    mDefaultDividerHeight;
        } else {
            heightToFinal = desiredHeight;
        }

        // Stop animation in case we have a current one running
        clearAnimation();

        // Transitional states animate from the current height; settled states jump straight to the
        // target.
        switch (mPickerState) {
            case OPENING:
            case OPENING_FULLSCREEN:
            case CLOSING:
            case CLOSING_FULLSCREEN: {
                final int animatedDelta = heightToFinal - heightFrom;
                Animation bottomSheetAnim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Linear blend from the start height to the target height, shaped by the
                        // decelerate interpolator.
                        mCurrentDesiredHeight = (int) (heightFrom + animatedDelta * interpolatedTime);
                        requestLayout();
                    }
                };
                setAnimationDuration(bottomSheetAnim);
                bottomSheetAnim.setInterpolator(new DecelerateInterpolator());
                bottomSheetAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // move on to the state the finished animation led to
                        switch (mPickerState) {
                            case OPENING:
                                setPickerState(PickerState.OPENED);
                                break;
                            case CLOSING:
                                setPickerState(PickerState.CLOSED);
                                break;
                            case CLOSING_FULLSCREEN:
                                setPickerState(PickerState.OPENED);
                                break;
                            case OPENING_FULLSCREEN:
                                setPickerState(PickerState.FULLSCREEN);
                                break;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                startAnimation(bottomSheetAnim);
                break;
            }
            default: {
                mCurrentDesiredHeight = heightToFinal;
            }
        }
        requestLayout();
    }

    private void setPickerState(PickerState screenState, final boolean requestHeightChange) {
        // Re-entering the same state does nothing unless a height change is forced.
        if (screenState == mPickerState && !requestHeightChange) {
            return;
        }
        mPickerState = screenState;
        if (mCallback != null) {
            mCallback.onPickerStateChange(mPickerState);
        }
        if (mSelectedPickerFragment != null) {
            mSelectedPickerFragment.onPickerStateChange(mPickerState);
        }
        // Posted so the height update runs after the current call, e.g. after the landscape
        // redirect below has updated the state.
        ConversationsApp.getMainLooperHandler().post(new Runnable() {
            @Override
            public void run() {
                setDesiredHeight(getDesiredHeight());
            }
        });
        // always switch to fullscreen when in landscape mode
        if ((mPickerState == PickerState.OPENING || mPickerState == PickerState.OPENED)
                && requiresFullScreen()) {
            setPickerState(PickerState.FULLSCREEN);
        }
    }

    private boolean requiresFullScreen() {
        // always switch to fullscreen when in landscape mode
        boolean fullScreen = !ViewUtils.isPortraitMode();
        // or switch to fullscreen in multi window mode
        fullScreen = fullScreen || ((Activity) getContext()).isInMultiWindowMode();
        return fullScreen;
    }

    /**
     * Fullscreen transitions take 400 ms and the rest 250 ms; setDesiredHeight calls this only
     * with transitional states.
     */
    private void setAnimationDuration(Animation anim) {
        switch (mPickerState) {
            case OPENING_FULLSCREEN:
            case CLOSING_FULLSCREEN:
                anim.setDuration(400);
                break;
            case OPENING:
            case OPENED:
            case CLOSING:
            case CLOSED:
            case FULLSCREEN:
                anim.setDuration(250);
                break;
        }
    }
}
