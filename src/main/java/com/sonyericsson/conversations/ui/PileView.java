/*
 * Shows adapter items either as a small tilted pile of up to three items or as a normal scrolling
 * grid, and animates between the two through a state machine held in mState. setState stores a
 * state, tells the PileViewListener, and for some states lays the view out; layoutChildren then
 * picks a per-state routine that lays out children and builds and starts their view animations.
 * Animation listeners post the next setState when a set ends, so expand runs pre-expansion,
 * expanding and then expanded, and collapse runs collapsing, post-collapse, fading and then
 * complete. Pile geometry comes from three resource slots, the absolute bounds given to
 * setCollapsedBounds and a static window top offset.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.sonyericsson.conversations.R;

import java.util.ArrayList;

/**
 * A pile of items that animates between a collapsed pile and an expanded
 * {@link GridView}.
 */
public class PileView extends GridView {
    /**
     * Log tag for the warnings written when pre-expansion has to rebuild a missing animation.
     */
    private static final String TAG = "PileView";

    /**
     * Sets the pile view to start pre-expansion animations.
     */
    public static final int STATE_PREEXPANSION = 10;

    /**
     * Sets the pile view to start expansion animations.
     */
    public static final int STATE_EXPANDING = 20;

    /**
     * Sets the pile view to start collapsing animations.
     */
    public static final int STATE_COLLAPSING = 40;

    /**
     * Sets the pile view to collapse without animation.
     */
    public static final int STATE_COLLAPSED = 0;

    /**
     * Sets the pile view to expand without animation.
     */
    public static final int STATE_EXPANDED = 30;

    /**
     * Sets the pile view to start post-collapse animations.
     */
    public static final int STATE_RUNNING_POSTCOLLAPSE = 50;

    /**
     * Sets the pile view to start fading out after the collapse.
     */
    public static final int STATE_POSTCOLLAPSE_FADING = 60;

    /**
     * The pile view has completed the post-collapse animations.
     */
    public static final int STATE_POSTCOLLAPSE_COMPLETE = 70;

    /**
     * Used to name the left of the end-point for the pile during retention.
     */
    public static final String SP_BOUNDS_LEFT = "bounds_left";

    /**
     * Used to name the top of the end-point for the pile during retention.
     */
    public static final String SP_BOUNDS_TOP = "bounds_top";

    /**
     * Used to name the right of the end-point for the pile during retention.
     */
    public static final String SP_BOUNDS_RIGHT = "bounds_right";

    /**
     * Used to name the bottom of the end-point for the pile during retention.
     */
    public static final String SP_BOUNDS_BOTTOM = "bounds_bottom";

    /**
     * Defines the key for the preference storage of the pile view's location.
     */
    public static final String SP_PVLOCATION = "PileView_location";

    // Pre-expansion animation variables
    private static final int PREEXPANSION_TRANSLATION_DURATION = 185;
    /**
     * Durations and offsets are in milliseconds. Scaling starts 20 ms into the set and lasts 115
     * ms, so it ends at 135 ms, before the 185 ms slide ends.
     */
    private static final int PREEXPANSION_SCALING_DURATION = 115;
    private static final int PREEXPANSION_SCALING_OFFSET = 20;
    /**
     * The expansion scale starts from this same factor, so an item grows back from the size
     * pre-expansion shrank it to.
     */
    private static final float PREEXPANSION_SCALING_FACTOR = 0.88f;
    private static final Interpolator PREEXPANSION_COMMON_INTERPOLATOR =
        new AccelerateInterpolator();

    // Expansion animation variables
    private static final int EXPANSION_ROTATION_DURATION = 400;
    /**
     * All three offsets are zero, so scale, rotation and slide start together and the set lasts
     * 500 ms, the longest member, under one shared overshoot curve.
     */
    private static final int EXPANSION_SCALING_DURATION = 350;
    private static final int EXPANSION_TRANSLATION_DURATION = 500;
    private static final int EXPANSION_TRANSLATION_OFFSET = 0;
    private static final int EXPANSION_ROTATION_OFFSET = 0;
    private static final int EXPANSION_SCALING_OFFSET = 0;
    private static final Interpolator EXPANSION_COMMON_INTERPOLATOR =
        new OvershootInterpolator();

    // Collapse animation variables
    private static final int COLLAPSE_ROTATION_DURATION = 150;
    /**
     * The 150 ms rotation settles the item at its pile angle well before the 350 ms slide reaches
     * the pile.
     */
    private static final int COLLAPSE_TRANSLATION_DURATION = 350;
    private static final int COLLAPSE_ROTATION_OFFSET = 0;
    private static final int COLLAPSE_TRANSLATION_OFFSET = 0;
    private static final Interpolator COLLAPSE_INTERPOLATOR =
        new AccelerateInterpolator();

    // Post-collapse animation variables
    private static final long POSTCOLLAPSE_FADEOUT_DURATION = 300;
    /**
     * The 640 ms tuck runs after the collapse set, and the 300 ms fade is started only once the
     * last child's tuck has ended.
     */
    private static final int POSTCOLLAPSE_TRANSLATION_DURATION = 640;
    private static final Interpolator POSTCOLLAPSE_TRANSLATION_INTERPOLATOR =
        new OvershootInterpolator();

    // Pile layout variables
    private static float sWindowAbsTop = -1f;
    /**
     * Recorded by onMeasure during pre-expansion and replayed by setState(STATE_EXPANDING) to
     * measure the grid at full size again.
     */
    private int mActualMeasureSpecW;
    private int mActualMeasureSpecH;
    /**
     * Absolute (l,t,r,b) copied in setCollapsedBounds; indices 1, 2 and 3 are read. Pre-expansion
     * measuring, expansion, collapse and post-collapse layout index it directly, so bounds must be
     * set before any of them runs.
     */
    private int[] mCollapsedBounds;
    /**
     * Three {x, y} pixel slots from resources. x counts in from the right edge of the pile, and
     * the three rows fix the pile at three items.
     */
    private int[][] COLLAPSED_POS_LOCATION;
    /**
     * Per-slot tilt in degrees; indices 0 to 2 are read, so the resource array needs at least
     * three entries.
     */
    private int[] COLLAPSED_POS_ROTATIONS;

    // Translation offsets for the pre-expansion and post-collapse animations
    private final float[] mPreExpansionTranslationParams = {
            getResources().getDimensionPixelSize(R.dimen.preexpansion_anim_x_diff),
            getResources().getDimensionPixelSize(R.dimen.preexpansion_anim_y_diff)};
    /**
     * Pixel x and y distance of the tuck slide. The collapse target is shifted back by this much,
     * so the tuck ends exactly on the pile slot.
     */
    private final float[] mPostCollapsingTranslationParams = {
            getResources().getDimensionPixelSize(R.dimen.postcollapseexpansion_anim_x_diff),
            getResources().getDimensionPixelSize(R.dimen.postcollapseexpansion_anim_y_diff)};

    /**
     * Set again by init through setState; layoutChildren, onMeasure, touch handling and drawChild
     * all branch on it.
     */
    private int mState = STATE_COLLAPSED;
    /**
     * Kept here and not passed to super, so it fires only from onTouchEvent on a collapsed tap.
     */
    private OnClickListener mOnClickListener = null;
    /**
     * Guards layoutChildrenPreExpansion against starting the animations twice; the launch runnable
     * clears it.
     */
    private boolean mPreexpandingInProgress = false;
    /**
     * Makes onPileDrawnForTheFirstTime a one-shot per instance.
     */
    private boolean mHasDrawnBefore = false;
    /**
     * Gets every state change from setState and the first-draw callback from draw.
     */
    private PileViewListener mExpansionListener = null;

    /**
     * Constructs a new pile view that animates from and to a specified location.
     *
     * @param context
     *            The context the view currently lives in.
     */
    public PileView(final Context context) {
        super(context);
        init();
    }

    /**
     * Constructs a new pile view that animates from and to a specified
     * location. The view attributes are defined in an xml file.
     *
     * @param context
     *            The context the view currently lives in.
     * @param attrs
     *            The attribute set to be used for the view.
     */
    public PileView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructs a new pile view that animates from and to a specified
     * location. The view attributes are defined in an xml file.
     *
     * @param context
     *            The context the view currently lives in.
     * @param attrs
     *            The attribute set to be used for the view.
     * @param defStyle
     *            The style definition to be used when creating the view.
     */
    public PileView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the field initializers, so resources are readable. The resource arrays are loaded
     * once per instance.
     */
    private void init() {
        // No listener or adapter exists yet, so here this only sets mState and turns the vertical
        // fading edge off; layoutChildren returns at once.
        setState(STATE_COLLAPSED);
        Resources r = getResources();

        COLLAPSED_POS_ROTATIONS = r.getIntArray(R.array.attachment_item_collapsed_rotations);
        COLLAPSED_POS_LOCATION = new int[][] {
                {
                        r.getDimensionPixelSize(R.dimen.attachment_item_collapsed_pos_1x), r
                                .getDimensionPixelSize(R.dimen.attachment_item_collapsed_pos_1y)
                },
                {
                        r.getDimensionPixelSize(R.dimen.attachment_item_collapsed_pos_2x), r
                                .getDimensionPixelSize(R.dimen.attachment_item_collapsed_pos_2y)
                },
                {
                        r.getDimensionPixelSize(R.dimen.attachment_item_collapsed_pos_3x), r
                                .getDimensionPixelSize(R.dimen.attachment_item_collapsed_pos_3y)
                }
        };
    }

    /**
     * Animate from collapsed to expanded.
     */
    protected void expand() {
        // setState for pre-expansion only notifies the listener; the animations start in the next
        // layout pass, when layoutChildren sees that state.
        if (mPreExpansionTranslationParams == null)
            setState(STATE_EXPANDING);
        else
            setState(STATE_PREEXPANSION);
    }

    /**
     * Animate from expanded to collapsed.
     */
    protected void collapse() {
        // setState for this state calls layoutChildren straight away, so the collapse animations
        // start from the children's current expanded positions.
        setState(STATE_COLLAPSING);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // The click flag goes to the view, but the listener is stored privately, so the grid's own
        // click handling never calls it.
        this.setClickable(true);
        mOnClickListener = l;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);
        // Lays children out at once for the current state, so a collapsed pile is built without
        // waiting for the next layout pass.
        layoutChildren();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        boolean retVal = false;
        // While collapsed, move events are consumed here and never reach the grid, so dragging
        // over the pile cannot scroll it; other actions and other states go through.
        if (mState == STATE_COLLAPSED && ev.getAction() == MotionEvent.ACTION_MOVE) {
            retVal = true;
        } else {
            retVal = super.dispatchTouchEvent(ev);
        }
        return retVal;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        boolean retVal = false;
        // While collapsed only DOWN and UP reach the grid, and every other action returns false.
        // On UP the click fires only if the grid handled the event.
        if (mState == STATE_COLLAPSED) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                retVal = super.onTouchEvent(ev);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                retVal = super.onTouchEvent(ev);
                if (mOnClickListener != null && retVal) {
                    mOnClickListener.onClick(this);
                }
            }
        } else {
            retVal = super.onTouchEvent(ev);
        }

        return retVal;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // During pre-expansion the height becomes the distance from the window top to the pile's
        // bottom; for example a bottom at 600 and a window top of 50 give 550. The given specs are
        // saved for setState(STATE_EXPANDING).
        if (getState() == STATE_PREEXPANSION) {
            mActualMeasureSpecW = widthMeasureSpec;
            mActualMeasureSpecH = heightMeasureSpec;
            height = (int)((mCollapsedBounds[3] - sWindowAbsTop));
        }

        // Re-applies the width measured by the grid with the possibly replaced height.
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        // Needs an Activity context because of the cast. The top of the window's visible display
        // frame becomes the y offset between screen and window coordinates.
        if (sWindowAbsTop == -1) {
            View decor = ((Activity)getContext()).getWindow().getDecorView();
            Rect outRect = new Rect();
            decor.getWindowVisibleDisplayFrame(outRect);
            sWindowAbsTop = (float)outRect.top;
        }
    }

    /**
     * Throws away all children and builds fresh views for the newest items, placed on the pile
     * slots and tilted; the grid's own layout is not used in this state.
     */
    private void layoutChildrenCollapsed() {
        removeAllViewsInLayout();
        int nbrOfPileItems = 0;
        PileViewItem currentChild = null;
        int nbrOfPositions = getCollapsedPositionCount();
        int i = 0;

        // Example with 5 items and 3 slots: 3 views are built, starting at item 2, and slot 2 is
        // used first. Items 2, 3 and 4 land on slots 2, 0 and 1, so each item's slot is its
        // adapter index modulo 3. That is the same rule layoutChildrenCollapsing uses. An empty
        // adapter builds nothing.
        nbrOfPileItems = getAdapter().getCount();
        int nbrOfViewsToGet = Math.min(nbrOfPileItems, nbrOfPositions);
        int firstViewToGet = nbrOfPileItems - nbrOfViewsToGet;
        int firstPositionToUse = firstViewToGet % nbrOfPositions;

        ((MessageContentAdapter)getAdapter()).setDeleteButtonEnabled(nbrOfPileItems == 1);

        // The adapter learns whether exactly one item is in the pile before the views are fetched.
        for (i = 0; i < nbrOfViewsToGet; i++) {
            // A null convert view forces a new view each time, and the cast requires the adapter
            // to return PileViewItem views. A null view is skipped.
            currentChild = (PileViewItem)getAdapter().getView(firstViewToGet + i, null, null);
            if (currentChild == null) {
                continue;
            }
            // Order matters: positionCollapsedChild stores the tilt that
            // createPreExpansionAnimation then reads back from getChildAt(i).
            addAndMeasureChild(currentChild, i);
            positionCollapsedChild(currentChild, (firstPositionToUse + i) % getCollapsedPositionCount());

            // The animation is only attached here, not started; layoutChildrenPreExpansion starts
            // it later. It is attached only when collapsed bounds are known.
            if (mPreExpansionTranslationParams != null && mCollapsedBounds != null) {
                currentChild.setAnimation(createPreExpansionAnimation(i));
            }
        }
    }

    /**
     * The launch is posted rather than run inside the callback, so the state change and relayout
     * happen on a later pass of the UI thread's message queue.
     */
    private AnimationListener getPreExpansionListener(final Runnable launchExpansion) {
        final PileView view = this;
        AnimationListener retVal = new AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                view.post(launchExpansion);
            }
        };
        return retVal;
    }

    private void layoutChildrenPreExpansion() {
        // This guard keeps repeated layout passes during pre-expansion from restarting the
        // animations. The flag is cleared when the expansion is launched, so a later
        // pre-expansion on the same instance runs again.
        if (mPreexpandingInProgress) {
            return;
        }
        mPreexpandingInProgress = true;
        // setState(STATE_EXPANDING) re-measures the view and moves it first; the following
        // layoutChildren then builds the expansion animations on the new layout.
        final Runnable launchExpansion = new Runnable() {
            @Override
            public void run() {
                mPreexpandingInProgress = false;
                setState(STATE_EXPANDING);
                layoutChildren();
            }
        };

        // With no slide offsets there is nothing to play, so expansion starts directly.
        if (mPreExpansionTranslationParams == null) {
            post(launchExpansion);
            return;
        }

        // Reuses the animations attached during collapsed layout. Only the last child carries the
        // listener, so expansion launches once; every set has the same timing, so they end
        // together.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Animation preExpansionAnimation = child.getAnimation();

            // A child without an attached animation gets one built here, with a logged warning.
            if (preExpansionAnimation == null) {
                preExpansionAnimation = createPreExpansionAnimation(i);
                Log.w(TAG, "pre-expansion animation was not prepared as it was expected to. " +
                    "Trying to recover");
            }
            if (preExpansionAnimation == null) {
                Log.w(TAG, "Unable to recover. Skipping to expanded state.");
                setState(STATE_EXPANDED);
                return;
            }

            if (i == getChildCount() - 1) {
                preExpansionAnimation.setAnimationListener(getPreExpansionListener(launchExpansion));
            }
            child.startAnimation(preExpansionAnimation);
        }
    }

    /**
     * Posts STATE_EXPANDED once the last item's set ends. That state does no layout itself, so the
     * next layout pass uses layoutChildrenExpanded.
     */
    private AnimationListener getExpandingListener() {
        final PileView view = this;
        return new AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                view.post(new Runnable() {

                    @Override
                    public void run() {
                        setState(STATE_EXPANDED);
                    }
                });
            }
        };
    }

    /**
     * Lets the grid place the children in their real cells, then gives each child a set that
     * starts at its pile slot and ends at zero offset, so items appear to fly out of the pile.
     */
    private void layoutChildrenExpanding() {
        ArrayList<Animation> expansionAnimationArray = new ArrayList<Animation>();

        // Let the grid view layout the children.
        super.layoutChildren();

        // Find the absolute top (y) position of from where the collapsed
        // animation starts
        float[][] collapsedPositions = getCollapsedPositionsAbs(mCollapsedBounds != null
                ? (int)mCollapsedBounds[1] : getTop());

        // Child i is mapped to slot i modulo 3, so with more than three children the slots repeat.
        for (int i = 0; i < getChildCount(); i++) {
            PileViewItem child = (PileViewItem)getChildAt(i);

            // Build an animation set for the current pile
            AnimationSet itemSet = createItemExpansionAnimation(
                    collapsedPositions[i % collapsedPositions.length], child);
            // Add the animation to the list of animations
            expansionAnimationArray.add(i, itemSet);
        }
        // Start the animation sequences.
        for (int i = 0; i < expansionAnimationArray.size(); i++) {
            Animation anim = expansionAnimationArray.get(i);

            // Only the last set gets the listener, so STATE_EXPANDED is posted once.
            if (i == expansionAnimationArray.size() - 1) {
                anim.setAnimationListener(getExpandingListener());
            }
            // This is the pile's own animation, not a child's. An earlier fade from the tuck
            // listener is set to fill after; clearing that flag stops its last frame from being
            // held over the expanded grid.
            Animation preExpansionAnimation = this
                    .getAnimation();
            if (preExpansionAnimation != null) {
                preExpansionAnimation.setFillAfter(false);
            }
            // The child index matches the index the set was built for, so each child gets its own
            // set.
            getChildAt(i).startAnimation(anim);
        }

    }

    /**
     * Plain grid layout; delete buttons are enabled for every item, unlike the collapsed pile.
     */
    private void layoutChildrenExpanded() {
        ((MessageContentAdapter)getAdapter()).setDeleteButtonEnabled(true);
        super.layoutChildren();
    }

    /**
     * Posts STATE_POSTCOLLAPSE_COMPLETE after the fade; that state does no layout and only
     * notifies the listener.
     */
    private AnimationListener getFadeListener() {
        return new AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                post(new Runnable() {

                    @Override
                    public void run() {
                        setState(STATE_POSTCOLLAPSE_COMPLETE);
                    }
                });
            }
        };
    }

    /**
     * Attached only to the last child's tuck. When it ends, the whole pile view is switched to
     * fading and the fade is started on it, so all children fade together.
     */
    private AnimationListener getTuckListener(final AlphaAnimation fade) {
        final PileView view = this;
        return new AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                post(new Runnable() {

                    @Override
                    public void run() {
                        setState(STATE_POSTCOLLAPSE_FADING);
                        view.startAnimation(fade);
                    }
                });
            }
        };
    }

    /**
     * Chains each child's collapse set into its tuck set. Only the first child's end moves the
     * state on, which re-lays out the pile view before the tucks play.
     */
    private AnimationListener getCollapseListener(final PileViewItem child,
            final boolean thisIsTheFirstChild, final AnimationSet tuck) {
        return new AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                child.startAnimation(tuck);
                if (thisIsTheFirstChild) {
                    setState(STATE_RUNNING_POSTCOLLAPSE);
                }
            }
        };
    }

    /**
     * Here the pile top is made window-relative by subtracting sWindowAbsTop, while expansion uses
     * the raw top; createPostCollapseAnimation adds sWindowAbsTop back to y.
     */
    private void layoutChildrenCollapsing() {
        // Find the (y) position of from where the collapsed animation starts
        float[][] collapsedPositions = getCollapsedPositionsAbs(mCollapsedBounds != null
                ? mCollapsedBounds[1] - (int)sWindowAbsTop : getTop());

        // Place the collapse items below the screen for the animation, i.e. the
        // items that will be visible during the drop-down animation. The
        // adapter view will not create views for these items unless they have
        // space allocated.
        int nbrOfNeededItemsBelowScreen = Math.min(getCollapsedPositionCount(), getAdapter()
                .getCount() - 1 - getLastVisiblePosition());
        // The grid only builds views for visible cells, so up to three items past the last visible
        // one are built by hand. Example: 10 items with position 5 last visible gives min(3, 4) =
        // 3 extra views. These start at positions firstVisible plus the child count.
        int firstOffScreenIndex = getFirstVisiblePosition() + getChildCount();
        for (int i = 0; i < nbrOfNeededItemsBelowScreen; i++) {
            View offScreenChild = getAdapter().getView(firstOffScreenIndex + i, null, this);
            if (offScreenChild != null) {

                // Measured exactly to the attachment item size, because these views never pass
                // through the grid's own measuring.
                offScreenChild.measure(MeasureSpec.makeMeasureSpec(getResources()
                        .getDimensionPixelSize(
                                R.dimen.attachment_item_width), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(
                                R.dimen.attachment_item_height),
                                MeasureSpec.EXACTLY));

                GridView.LayoutParams p = new GridView.LayoutParams(
                        GridView.LayoutParams.WRAP_CONTENT,
                        GridView.LayoutParams.WRAP_CONTENT);
                // Index -1 appends after the visible children, so the animation loop below, which
                // counts getChildCount, animates these extra views too.
                addViewInLayout(offScreenChild, -1, p);

                // Extra views sit on the bottom edge, each further left. With a width of 600, i =
                // 0, 1 and 2 give x centres of 300, 200 and 100, less half the child's width.
                int sign = i * -1;
                int xPos = (int)(getWidth() / 2f + sign * (getWidth() / 6f) - offScreenChild
                        .getWidth() / 2f);
                int yPos = getHeight();
                offScreenChild
                        .layout(xPos, yPos, xPos + offScreenChild.getMeasuredWidth(), yPos
                                + offScreenChild.getMeasuredHeight());
            }
        }

        // Start the animation,
        int nbrOfItemsAboveScren = getFirstVisiblePosition();
        // Child i shows adapter position firstVisible + i, so modulo 3 gives the same slot the
        // collapsed layout uses. For example, with firstVisible 4, child 0 goes to slot 1.
        for (int i = 0; i < getChildCount(); i++) {
            PileViewItem child = (PileViewItem)getChildAt(i);
            float[] collapsedPosition = collapsedPositions[(i + nbrOfItemsAboveScren)
                    % collapsedPositions.length];
            float[] diff = calculateDistanceForCollapse(collapsedPosition, child);
            AnimationSet collapse = createItemCollapseAnimation(diff);
            AnimationSet tuck = createPostCollapseAnimation(diff, collapsedPosition[2]);
            // Only the last child's tuck drives the fade, and only the first child's collapse end
            // drives STATE_RUNNING_POSTCOLLAPSE. The fade is set to fill after, so the pile stays
            // invisible once it ends.
            boolean thisIsTheLastChild = i == getChildCount() - 1;
            boolean isFirstChild = i == 0;
            if (thisIsTheLastChild) {
                final AlphaAnimation fade = new AlphaAnimation(1, 0);
                fade.setDuration(POSTCOLLAPSE_FADEOUT_DURATION);
                fade.setStartOffset(-1);
                fade.setFillAfter(true);
                fade.setAnimationListener(getFadeListener());
                tuck.setAnimationListener(getTuckListener(fade));
            }
            // The collapse listener starts the tuck on the same child as soon as its collapse set
            // ends.
            collapse.setAnimationListener(getCollapseListener(child, isFirstChild, tuck));
            child.startAnimation(collapse);
        }
    }

    /**
     * Called by the grid's layout passes and directly by setState and setAdapter. Post-collapse,
     * fading and complete fall to default, so layout passes then leave the animated children
     * untouched.
     */
    @Override
    protected void layoutChildren() {
        // Are we ready yet to layout the adapter views?
        if (getAdapter() == null) {
            return;
        }
        switch (mState) {
            case STATE_COLLAPSED:
                layoutChildrenCollapsed();
                break;

            case STATE_PREEXPANSION:
                layoutChildrenPreExpansion();
                break;

            case STATE_EXPANDING:
                layoutChildrenExpanding();
                break;
            case STATE_EXPANDED:
                layoutChildrenExpanded();
                break;

            case STATE_COLLAPSING:
                layoutChildrenCollapsing();
                break;

            default:
                break;
        }
    }

    /**
     * Reports the first draw once a listener is set; if the listener is set later, the next draw
     * reports it.
     */
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        if (!mHasDrawnBefore && mExpansionListener != null) {
            mExpansionListener.onPileDrawnForTheFirstTime(this);
            mHasDrawnBefore = true;
        }
    }

    /**
     * While collapsed, each child is drawn tilted by its stored pile rotation about its own
     * centre. For example, left 40, top 10 and size 100x80 give a pivot of (90, 50). Returning
     * false tells the parent no invalidate was issued.
     */
    @Override
    protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
        boolean retVal;
        if (mState == STATE_COLLAPSED) {
            int[] currentLocation = new int[] {-1, -1};
            child.getLocationOnScreen(currentLocation);
            int[] me = new int[] {-1, -1};
            getLocationOnScreen(me);

            float rotationAmount = ((PileViewItem)child).getRotation();
            float pivX = (float)child.getMeasuredWidth() / 2f + (float)child.getLeft();
            float pivY = (float)child.getMeasuredHeight() / 2f + (float)child.getTop();

            canvas.save();
            canvas.rotate(rotationAmount, pivX, pivY);
            canvas.translate(child.getLeft(), child.getTop());
            child.draw(canvas);
            retVal = false;
            canvas.restore();
        } else {
            retVal = super.drawChild(canvas, child, drawingTime);
        }
        return retVal;
    }

    /**
     * Sets the listener that will be notified when the pile state changes.
     *
     * @param listener
     *            The listener reacting on events like first draw and state
     *            changes.
     */
    public void setPileViewExpansionlistener(final PileViewListener listener) {
        // The listener gets every later setState and, if nothing has been drawn yet, the
        // first-draw callback.
        mExpansionListener = listener;
    }

    /**
     * Sets the position of the pile item in its collapsed (stored) state.
     *
     * @param bounds
     *            Rectangle array as (l,t,r,b) in absolute position
     */
    public void setCollapsedBounds(final int[] bounds) {
        // Null is ignored and keeps any earlier bounds. A four-element array is cloned, so later
        // changes to the caller's array have no effect. Any other length throws.
        if (bounds == null || bounds.length == 4) {
            if (bounds != null) {
                mCollapsedBounds = bounds.clone();
            }
        } else {
            throw new IllegalArgumentException(
                    "Illegal bounds submitted. Please provide bounds " +
                    "on the format (l,t,r,b) in absolute positions");
        }
    }

    /**
     * @return The current on-screen bounds of the view as (l,t,r,b) in
     *         absolute values
     */
    public int[] getCurrentBounds() {
        // Screen location plus size. For example, location (20, 100) with size 300x200 gives {20,
        // 100, 320, 300}.
        int[] location = new int[] {-1, -1};
        getLocationOnScreen(location);
        return new int[] {location[0], location[1], location[0] + getWidth(),
                location[1] + getHeight()};
    }

    /**
     * Used to know what kind of animation, if any, that is running for the pile item.
     *
     * @return The state which the view will have
     */
    public int getState() {
        return mState;
    }

    /**
     * Used to set what kind of animation to run for the pile item.
     */
    public void setState(final int newState) {
        // The listener hears the new state before any of the layout work below runs.
        mState = newState;
        if (mExpansionListener != null) {
            mExpansionListener.onPileViewStateSet(newState);
        }
        switch (newState) {
            case STATE_POSTCOLLAPSE_COMPLETE:
                break;

            case STATE_COLLAPSED:
                // Rebuilds the collapsed pile immediately and drops the fading edge the grid uses
                // while expanded.
                layoutChildren();
                setVerticalFadingEdgeEnabled(false);
                break;

            case STATE_PREEXPANSION:

                break;

            case STATE_EXPANDING:
                // mState is already EXPANDING, so onMeasure keeps the grid's full height. The view
                // is then moved to its screen position less the window top; for example, y 300
                // with a window top of 50 lays it out from 250.
                onMeasure(mActualMeasureSpecW, mActualMeasureSpecH);
                int[] locationonscreen = new int[] {-1, -1};
                getLocationOnScreen(locationonscreen);
                layout(locationonscreen[0], locationonscreen[1] - (int)(sWindowAbsTop),
                        locationonscreen[0] + getMeasuredWidth(), locationonscreen[1]
                                + getMeasuredHeight() - (int)(sWindowAbsTop));
                setVerticalFadingEdgeEnabled(true);
                break;

            case STATE_COLLAPSING:
                layoutChildren();
                break;

            case STATE_RUNNING_POSTCOLLAPSE:
                // Stretches the pile across the screen width and down to the collapsed bottom in
                // window coordinates, so the tucked items stay inside it. Then falls through to
                // the next case, which only breaks.
                int screenWidth = ((Activity)getContext()).getWindowManager().getDefaultDisplay()
                        .getWidth();
                setVerticalFadingEdgeEnabled(false);
                layout(0, 0, screenWidth, mCollapsedBounds[3] - (int)(sWindowAbsTop));

            case STATE_POSTCOLLAPSE_FADING:

                break;

            default:
                break;
        }
    }

    /**
     * An unspecified spec lets the child take its own preferred size, whatever the grid's column
     * width. addViewInLayout inserts at the given index without requesting another layout.
     */
    private void addAndMeasureChild(final View item, final int position) {
        // Layout the child in the position
        GridView.LayoutParams p = new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT,
                GridView.LayoutParams.WRAP_CONTENT);

        int myMSw = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int myMSh = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        item.measure(myMSw, myMSh);
        addViewInLayout(item, position, p);
    }

    /**
     * The slot x counts in from the right edge. For example, width 480, slot x 30 and child width
     * 100 give left 350 and right 450. The tilt is stored on the child for drawChild to read.
     */
    private void positionCollapsedChild(final PileViewItem currentChild, final int pos) {
        float[] relativePosition = getCollapsedPositionsRel()[pos];
        currentChild.layout(
                getWidth() - (int)relativePosition[0] - currentChild.getMeasuredWidth(),
                (int)relativePosition[1],
                getWidth() - (int)relativePosition[0],
                (int)relativePosition[1] + currentChild.getMeasuredHeight());
        currentChild.setRotation(relativePosition[2]);
    }

    /**
     * Builds a new {x, y + yOffset, rotation} row for each of the three slots on every call, so
     * callers may keep or change the result.
     */
    private float[][] getCollapsedPositionsAbs(final int yOffset) {
        return new float[][] {
                {
                        COLLAPSED_POS_LOCATION[0][0], COLLAPSED_POS_LOCATION[0][1] + yOffset,
                        COLLAPSED_POS_ROTATIONS[0]
                },
                {
                        COLLAPSED_POS_LOCATION[1][0], COLLAPSED_POS_LOCATION[1][1] + yOffset,
                        COLLAPSED_POS_ROTATIONS[1]
                },
                {
                        COLLAPSED_POS_LOCATION[2][0], COLLAPSED_POS_LOCATION[2][1] + yOffset,
                        COLLAPSED_POS_ROTATIONS[2]
                }
        };
    }

    /**
     * Zero offset gives the slot positions relative to the pile itself.
     */
    private float[][] getCollapsedPositionsRel() {
        return getCollapsedPositionsAbs(0);
    }

    /**
     * Always 3, the number of rows built by getCollapsedPositionsAbs.
     */
    private int getCollapsedPositionCount() {
        return getCollapsedPositionsRel().length;
    }

    /**
     * start is the distance from calculateDistanceForCollapse. The local copy of the offsets falls
     * back to zero when the field is unset.
     */
    private AnimationSet createPostCollapseAnimation(final float[] start, final float rotation) {
        float[] mPostCollapsingTranslationParams;
        if (this.mPostCollapsingTranslationParams != null) {
            mPostCollapsingTranslationParams = this.mPostCollapsingTranslationParams;
        } else {
            mPostCollapsingTranslationParams = new float[] {0f, 0f};
        }

        AnimationSet tuck = new AnimationSet(true);
        tuck.setInterpolator(POSTCOLLAPSE_TRANSLATION_INTERPOLATOR);
        tuck.setFillBefore(true);
        tuck.setFillAfter(true);

        // Same start and end angle, so the item stays at its pile tilt throughout the tuck.
        Animation tuckRotate = new RotateAnimation(rotation, rotation,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        // x starts where the collapse set ended, -start[0], and y adds the window top back. The
        // slide by the offsets then ends on the pile slot, because the collapse target was shifted
        // back by the same amount.
        float fromX = -start[0];
        float toX = -start[0] + mPostCollapsingTranslationParams[0];
        float fromY = start[1] + sWindowAbsTop;
        float toY = start[1] + mPostCollapsingTranslationParams[1] + sWindowAbsTop;

        Animation tuckTranslate = new TranslateAnimation(fromX, toX, fromY, toY);
        tuckTranslate.setDuration(POSTCOLLAPSE_TRANSLATION_DURATION);

        tuck.addAnimation(tuckRotate);
        tuck.addAnimation(tuckTranslate);
        tuck.setStartTime(Animation.START_ON_FIRST_FRAME);
        return tuck;
    }

    /**
     * Reads the tilt of the child at index i, so children must already be laid out and collapsed
     * bounds set.
     */
    private AnimationSet createPreExpansionAnimation(final int i) {
        AnimationSet preExpansionAnimationSet = new AnimationSet(true);
        preExpansionAnimationSet.setInterpolator(PREEXPANSION_COMMON_INTERPOLATOR);
        preExpansionAnimationSet.setStartTime(Animation.START_ON_FIRST_FRAME);
        preExpansionAnimationSet.setFillAfter(true);

        // Slides from (bounds right, bounds top less window top) by the pre-expansion offsets.
        Animation preExpansionTranslation = new TranslateAnimation(
                mCollapsedBounds[2],
                mCollapsedBounds[2] + mPreExpansionTranslationParams[0],
                mCollapsedBounds[1] - sWindowAbsTop,
                mCollapsedBounds[1] + mPreExpansionTranslationParams[1]
                - sWindowAbsTop);

        preExpansionTranslation.setDuration(PREEXPANSION_TRANSLATION_DURATION);

        float rot = ((PileViewItem) getChildAt(i)).getRotation();
        // Same start and end angle, so the child stays at its pile tilt during the slide.
        Animation preExpansionRotation = new RotateAnimation(rot,
                rot,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        preExpansionRotation.setDuration(PREEXPANSION_TRANSLATION_DURATION);

        // The four-argument scale pivots on the child's top-left corner.
        Animation preExpansionScaling = new ScaleAnimation(
                1.0f, PREEXPANSION_SCALING_FACTOR,
                1.0f, PREEXPANSION_SCALING_FACTOR);
        preExpansionScaling.setDuration(PREEXPANSION_SCALING_DURATION);
        preExpansionScaling.setStartOffset(PREEXPANSION_SCALING_OFFSET);

        preExpansionAnimationSet.addAnimation(preExpansionScaling);
        preExpansionAnimationSet.addAnimation(preExpansionRotation);
        preExpansionAnimationSet.addAnimation(preExpansionTranslation);

        return preExpansionAnimationSet;
    }

    /**
     * The pile slot's screen x is bounds right minus item width minus slot x. For example, 460 -
     * 100 - 20 = 340; adding an offset of 10 gives 350, and a child at screen x 30 starts 320 px
     * to the right of its cell.
     */
    private AnimationSet createItemExpansionAnimation(final float[] collapsedPosition, final PileViewItem child) {
        // If the pile requires a slide back to the original location first for
        // the animation.
        float preExpansionAnimationOffsetX = 0;
        if (mPreExpansionTranslationParams != null) {
            preExpansionAnimationOffsetX = mPreExpansionTranslationParams[0];
        }
        float preExpansionAnimationOffsetY = 0;
        if (mPreExpansionTranslationParams != null) {
            preExpansionAnimationOffsetY = mPreExpansionTranslationParams[1];
        }

        // Get the current (expanded) position of the current pile item parts
        int[] expandedPosition = new int[2];
        child.getLocationOnScreen(expandedPosition);

        // Calculate the relative distance between the pile parts when collapsed
        float childPositionX = mCollapsedBounds[2] - getResources().getDimensionPixelSize(
                                            R.dimen.attachment_item_width)
                                            - collapsedPosition[0];
        float[] diff = {
                childPositionX + preExpansionAnimationOffsetX - expandedPosition[0],
                collapsedPosition[1] + preExpansionAnimationOffsetY - expandedPosition[1],
                collapsedPosition[2]
        };

        // Create the x/y translation animation for the pile item
        Animation translate = new TranslateAnimation(diff[0], 0, diff[1], 0);
        translate.setDuration(EXPANSION_TRANSLATION_DURATION);
        translate.setStartOffset(EXPANSION_TRANSLATION_OFFSET);

        // Create the degree rotation animation for the pile item
        Animation rotate = new RotateAnimation(diff[2], 0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(EXPANSION_ROTATION_DURATION);
        rotate.setStartOffset(EXPANSION_ROTATION_OFFSET);

        // Create the scaling animation for the pile item
        Animation scale = new ScaleAnimation(PREEXPANSION_SCALING_FACTOR, 1.0f,
                PREEXPANSION_SCALING_FACTOR, 1.0f);
        scale.setDuration(EXPANSION_SCALING_DURATION);
        scale.setStartOffset(EXPANSION_SCALING_OFFSET);

        // Collect the animations for the pile item
        AnimationSet itemSet = new AnimationSet(true);
        itemSet.setInterpolator(EXPANSION_COMMON_INTERPOLATOR);
        itemSet.addAnimation(scale);
        itemSet.addAnimation(rotate);
        itemSet.addAnimation(translate);

        return itemSet;
    }

    /**
     * Moves from the grid cell to (-diff[0], diff[1]) and turns to the slot tilt. Fill-after holds
     * that pose until the tuck set starts.
     */
    private AnimationSet createItemCollapseAnimation(final float[] diff) {
        Animation translate = new TranslateAnimation(0, -diff[0], 0, diff[1]);
        translate.setDuration(COLLAPSE_TRANSLATION_DURATION);
        translate.setStartOffset(COLLAPSE_TRANSLATION_OFFSET);

        Animation rotate = new RotateAnimation(0f, diff[2],
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotate.setStartOffset(COLLAPSE_ROTATION_OFFSET);
        rotate.setDuration(COLLAPSE_ROTATION_DURATION);
        AnimationSet itemSet = new AnimationSet(true);
        itemSet.setInterpolator(COLLAPSE_INTERPOLATOR);
        itemSet.addAnimation(rotate);
        itemSet.addAnimation(translate);
        itemSet.setStartTime(Animation.START_ON_FIRST_FRAME);
        itemSet.setFillAfter(true);
        return itemSet;
    }

    /**
     * Returns {dx, dy, tilt}. dx is the child's screen x plus the post-collapse x offset minus the
     * slot's screen x, so a positive dx means the item must move left. dy is the slot y minus the
     * child's y minus the y offset.
     */
    private float[] calculateDistanceForCollapse(final float[] collapsedPosition, final PileViewItem child) {
        // Get the current (expanded) position of the pile item
        int[] expandedPosition = new int[2];
        child.getLocationOnScreen(expandedPosition);

        float preExpansionAnimationOffsetX = 0;
        if (mPostCollapsingTranslationParams != null) {
            preExpansionAnimationOffsetX = mPostCollapsingTranslationParams[0];
        }
        float preExpansionAnimationOffsetY = 0;
        if (mPostCollapsingTranslationParams != null) {
            preExpansionAnimationOffsetY = mPostCollapsingTranslationParams[1];
        }

        // Same slot x formula as expansion: bounds right minus item width minus slot x.
        float collChildPosX = mCollapsedBounds[2] - getResources().getDimensionPixelSize(
                R.dimen.attachment_item_width)
                - collapsedPosition[0];

        return new float[] {
                expandedPosition[0] + preExpansionAnimationOffsetX - collChildPosX,
                -(expandedPosition[1] + preExpansionAnimationOffsetY - collapsedPosition[1]),
                collapsedPosition[2]
        };


    }

}
