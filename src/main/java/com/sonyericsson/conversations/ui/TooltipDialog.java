/*
 * Shows a dialog beside an anchor view. A bitmap copy of the anchor is drawn over the anchor's
 * screen position, so it stays visible above the dimmed background, and a pointer image is centred
 * on the anchor. Builder fields are copied into the dialog once, at build time. showToolTip()
 * shows the dialog right away if the anchor already has a position and a size; otherwise a global
 * layout listener shows it on a later pass. That same listener re-runs layoutTooltipDialog()
 * whenever the anchor moves while the dialog is visible. On dismiss, the listener is told whether
 * an anchor click caused it, and the layout listener is removed.
 */
package com.sonyericsson.conversations.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

/**
 * TooltipDialog shows a tooltip like dialog on the top or below of a specifies anchor view.
 */
public final class TooltipDialog extends Dialog {

    /**
     * Copies every builder field, so changing the builder after build() has no effect on this
     * dialog.
     */
    private TooltipDialog(final Context context, Builder builder) {
        super(context, R.style.TooltipDialogTheme);
        mContext = context;
        mToolTipTextResId = builder.mToolTipTextResId;
        mWidthResId = builder.mWidthResId;
        mPlaceAboveAnchor = builder.mPlaceAboveAnchor;
        mAnchorView = builder.mAnchorView;
        mOnTooltipDismissListener = builder.mOnTooltipDismissListener;
        mTooltipYOffsetResId = builder.mTooltipYOffsetResId;
    }


    private final int mToolTipTextResId;
    private final int mWidthResId;
    private final boolean mPlaceAboveAnchor;
    final View mAnchorView;
    private final int mTooltipYOffsetResId;
    final OnTooltipDismissListener mOnTooltipDismissListener;
    private final Context mContext;
    /**
     * Set only by the anchor-copy click handler, just before dismiss(), and read by the dismiss
     * listener; any other way of dismissing leaves it false.
     */
    boolean mDismissedByAnchorClicked = false;

    /**
     * The listener callback while tooltip dismiss.
     */
    public interface OnTooltipDismissListener {

        /**
         * Callback for tooltip dismiss.
         *
         * @param dismissedByAnchorClicked true if the dialog was dismissed by
         *                                 clicking the anchor view, or else false.
         */
        public void onDismissTooltip(boolean dismissedByAnchorClicked);

    }

    /**
     * TooltipDialog Builder.
     */
    public final static class Builder {
        public int mToolTipTextResId;
        public int mWidthResId;
        public boolean mPlaceAboveAnchor;
        public View mAnchorView;
        public OnTooltipDismissListener mOnTooltipDismissListener;
        /**
         * -1 is the "unset" marker checked in layoutTooltipDialog(); with it, the pointer and text
         * keep their layout positions.
         */
        public int mTooltipYOffsetResId = -1;

        /**
         * Build a TooltipDialog according to context.
         *
         * @param context The context of current activity.
         * @return A TooltipDialog instance.
         */
        public final TooltipDialog build(final Context context) {
            return new TooltipDialog(context, this);
        }
    }

    /**
     * Show tooltip dialog.
     */
    public final void showToolTip() {
        int[] anchorViewpos = new int[2];
        mAnchorView.getLocationOnScreen(anchorViewpos);
        // A screen position of (0,0) or a zero width or height is taken to mean the anchor is not
        // laid out yet. The bitmap snapshot needs a non-zero size.
        if ((anchorViewpos[0] != 0 || anchorViewpos[1] != 0) && mAnchorView.getHeight() > 0
                && mAnchorView.getWidth() > 0) {
            //When the height and width of anchor view are larger than 0, then get its position,
            //         if the valid position found or else listen the change of anchor view
            show();
        }

        // Registers at most one layout listener per dialog; onDismiss removes it.
        if (mAnchorViewLayoutListener == null) {
            mAnchorViewLayoutListener = new AnchorViewLayoutListener(mAnchorView);
            mAnchorView.getViewTreeObserver().addOnGlobalLayoutListener(mAnchorViewLayoutListener);
        }
    }

    private int mTooltipWidth;
    private View mRootView;
    private ImageView mTooltipAnchor;
    private ImageView mTooltipPointer;
    private View mToolTipTextOuterLayout;
    AnchorViewLayoutListener mAnchorViewLayoutListener = null;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.tooltip_dialog_layout, null);

        // The placement flag decides which pair of anchor-copy and pointer views from the layout
        // is made visible and used for positioning.
        if (mPlaceAboveAnchor) {
            mTooltipAnchor = (ImageView) mRootView.findViewById(R.id.tooltip_anchor_below);
            mTooltipPointer = (ImageView) mRootView.findViewById(R.id.tooltip_point_below);
        } else {
            mTooltipAnchor = (ImageView) mRootView.findViewById(R.id.tooltip_anchor_above);
            mTooltipPointer = (ImageView) mRootView.findViewById(R.id.tooltip_point_above);
        }
        mTooltipAnchor.setVisibility(View.VISIBLE);
        mTooltipPointer.setVisibility(View.VISIBLE);

        // The same pixel width is applied to the message text here and to the window in
        // layoutTooltipDialog().
        mTooltipWidth = (int) mContext.getResources().getDimensionPixelSize(mWidthResId);
        TextView bodyAnchorTextView = (TextView) mRootView
                .findViewById(R.id.tooltip_window_text_message);
        bodyAnchorTextView.setText(mContext.getResources().getText(mToolTipTextResId));
        bodyAnchorTextView.setWidth(mTooltipWidth);
        mToolTipTextOuterLayout = mRootView.findViewById(R.id.tooltip_window_text_layout);

        setContentView(mRootView);

        getWindow().setDimAmount(
                mContext.getResources().getFraction(R.fraction.tooltip_background_transparency, 1, 1));

        // Touching outside the dialog cancels it, which still runs the dismiss listener with the
        // flag left false.
        setCanceledOnTouchOutside(true);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (mOnTooltipDismissListener != null) {
                    mOnTooltipDismissListener.onDismissTooltip(mDismissedByAnchorClicked);
                }
                mAnchorView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        mAnchorViewLayoutListener);
            }
        });

        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        // The flag must be set before dismiss() because the dismiss listener reads it; a click
        // anywhere else on the root dismisses with false.
        mTooltipAnchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mDismissedByAnchorClicked = true;
                dismiss();
            }
        });

        // Runs after setContentView so the inflated views can be measured.
        layoutTooltipDialog();
    }

    private void layoutTooltipDialog() {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int screenWidth = size.x;
        final int screenHeight = size.y;

        final int[] anchorViewPos = new int[2];
        mAnchorView.getLocationOnScreen(anchorViewPos);
        final int x = anchorViewPos[0];
        final int y = anchorViewPos[1];

        Bitmap anchorViewBitmap = loadBitmapFromView(mAnchorView);
        mTooltipAnchor.setImageBitmap(anchorViewBitmap);
        mTooltipAnchor.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int yOffset;
        if (mPlaceAboveAnchor) {
            // With BOTTOM gravity, y is measured up from the screen bottom, so the window's bottom
            // edge lines up with the anchor copy's bottom. Example: screen height 1920, anchor y
            // 1500, copy height 100 gives an offset of 320.
            yOffset = screenHeight - y - mTooltipAnchor.getMeasuredHeight();
        } else {
            int statusbarHeight = getSystemDimenValue(mContext, "status_bar_height");
            // With TOP gravity, the status bar height is subtracted from the anchor's screen y.
            // Example: y 400 and a 60 px status bar give 340.
            yOffset = y - statusbarHeight;
        }

        mRootView.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final int anchorCenterX = x + mTooltipAnchor.getMeasuredWidth() / 2;
        int xOffset;

        // Keeps the window on screen horizontally. With a 1080 px screen and a 600 px root: anchor
        // centre 1000 gives 480 (right clamp), centre 200 gives 0 (left clamp), and centre 540
        // gives 240 (centred).
        if (anchorCenterX + mRootView.getMeasuredWidth() / 2 > screenWidth) {
            xOffset = screenWidth - mRootView.getMeasuredWidth();
        } else if (anchorCenterX - mRootView.getMeasuredWidth() / 2 < 0) {
            xOffset = 0;
        } else {
            xOffset = anchorCenterX - mRootView.getMeasuredWidth() / 2;
        }

        // Shifts the anchor copy inside the window so it sits at the anchor's real screen x, even
        // when the window was clamped.
        mTooltipAnchor.setTranslationX(x - xOffset);

        mTooltipPointer.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centres the pointer on the anchor's centre, relative to the window's left edge.
        mTooltipPointer.setTranslationX(
                (anchorCenterX - xOffset) - mTooltipPointer.getMeasuredWidth() / 2);

        // The extra offset moves only the pointer and the text, not the anchor copy, so the copy
        // stays over the real anchor.
        if (mTooltipYOffsetResId != -1) {
            int yOffsetRes = (int) mContext.getResources()
                    .getDimensionPixelSize(mTooltipYOffsetResId);
            mTooltipPointer.setTranslationY(yOffsetRes);
            mToolTipTextOuterLayout.setTranslationY(yOffsetRes);
        }

        final Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The gravity corner sets what wlp.x and wlp.y are measured from: START with BOTTOM when
        // placed above the anchor, START with TOP otherwise.
        wlp.gravity = Gravity.START | (mPlaceAboveAnchor
                ? Gravity.BOTTOM
                : Gravity.TOP);
        wlp.x = xOffset;
        wlp.y = yOffset;
        window.setAttributes(wlp);
        window.setLayout(mTooltipWidth,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Snapshots the view at its current size into an ARGB bitmap, so the view must have a non-zero
     * width and height.
     */
    private static Bitmap loadBitmapFromView(final View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Re-applies the view's current bounds before drawing it onto the canvas.
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

    private static int getSystemDimenValue(final Context context, final String dimenName) {
        final Resources resources = context.getResources();
        // Looks up a platform dimension by name in the "android" package.
        final int resId = resources.getIdentifier(dimenName, "dimen", "android");
        return resources.getDimensionPixelSize(resId);
    }

    /**
     * Remembers the anchor's last seen screen position so that layout passes which do not move the
     * anchor are skipped.
     */
    final class AnchorViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private View mAnchorView;
        private int mAnchorX = 0;
        private int mAnchorY = 0;

        public AnchorViewLayoutListener(final View anchorView) {
            mAnchorView = anchorView;
            int[] pos = new int[2];
            mAnchorView.getLocationOnScreen(pos);
            mAnchorX = pos[0];
            mAnchorY = pos[1];
        }

        @Override
        public void onGlobalLayout() {
            TooltipDialog tooltipDialog = TooltipDialog.this;

            int[] anchorViewPosition = new int[2];
            mAnchorView.getLocationOnScreen(anchorViewPosition);
            final int x = anchorViewPosition[0];
            final int y = anchorViewPosition[1];
            if (tooltipDialog.isShowing()) {
                // Re-positions the dialog only when the anchor has actually moved since the
                // previous pass.
                if (x != mAnchorX || y != mAnchorY) {
                    tooltipDialog.layoutTooltipDialog();
                }
            } else if (tooltipDialog.mRootView == null && mAnchorView.getWidth() > 0
                    && mAnchorView.getHeight() > 0) {
                // Shows the dialog on the first layout pass where the anchor has a size, if it has
                // never been shown. This covers the case where showToolTip() found the anchor not
                // yet laid out.
                tooltipDialog.show();
            }
            // Records the position after every pass, whether or not the dialog is showing, so the
            // next comparison uses the latest location.
            mAnchorX = x;
            mAnchorY = y;
        }
    }
}
