/*
 * Hosts one advanced widget proxy inside a bare activity for testing. onCreate builds a root
 * layout with an overlay placeholder, creates the proxy for this package, wires it to the host
 * callbacks in mHost and asks it to configure. The configure result decides whether the widget
 * view is added now, is added later when the host's onConfigured arrives, or is dropped and the
 * activity ends. Each lifecycle callback is forwarded to the proxy after the Activity superclass,
 * and setDummy lets the same flow run without those superclass calls.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.UUID;

/**
 * Test activity that hosts an advanced widget proxy.
 */
public abstract class WidgetTestActivity extends Activity {

    private RelativeLayout mRoot;
    private RelativeLayout mPlaceholder;
    private AdvWidgetProxy mWidget;
    /**
     * Set when configure reports 0; onConfigured acts only while it is set and clears it first, so
     * a repeated callback is ignored.
     */
    private boolean mConfigPending = false;
    /**
     * Only calls made after setDummy see it, so it must be set before onCreate.
     */
    private boolean mDummy = false;

    /**
     * Marks this activity as a dummy; the Activity super calls are then skipped.
     */
    public void setDummy() {
        mDummy = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        if (!mDummy) {
            super.onCreate(savedInstanceState);
        }
        mRoot = new RelativeLayout(context);
        mPlaceholder = new RelativeLayout(context);
        // Added first, so the widget view later inserted at index 0 sits beneath it, and
        // full-screen effects added to the placeholder draw over the widget.
        mRoot.addView(mPlaceholder);

        String packageName = context.getPackageName();
        mWidget = AdvWidgetProxy.createAdvWidgetProxy(context, packageName);
        if (mWidget == null) {
            throw new RuntimeException("createAdvWidgetProxy failed!");
        }
        // A fresh random id each time onCreate runs.
        mWidget.setId(UUID.randomUUID());

        // mHost is built by a field initializer, so it already exists here although it is declared
        // further down.
        mWidget.init(mHost);
        mWidget.setActivity(this);
        mWidget.onCreate(context);

        int ret = mWidget.configure(context);
        // 1 adds the widget now, -1 removes it and ends the activity, 0 defers the decision to
        // mHost.onConfigured, and any other value does nothing.
        switch (ret) {
            case 1:
                addWidget();
                break;
            case -1:
                mWidget.remove();
                if (!mDummy) {
                    finish();
                }
                break;
            case 0:
                mConfigPending = true;
                break;
            default:
                break;
        }
        if (!mDummy) {
            setContentView(mRoot);
        }
    }

    protected Context getContext() {
        return this;
    }

    private void addWidget() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int[] span = mWidget.getSpanXY();
        // The screen is split into a 4 by 5 grid, multiplying before the integer division: span
        // {2, 1} on a 720 by 1280 display gives 360 by 256 pixels.
        int widgetWidth = span[0] * dm.widthPixels / 4;
        int widgetHeight = span[1] * dm.heightPixels / 5;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
        mRoot.addView(mWidget.getContentView(), 0, lp);
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        if (!mDummy) {
            super.onPause();
        }
        mWidget.onPause();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        if (!mDummy) {
            super.onResume();
        }
        mWidget.onResume();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        if (!mDummy) {
            super.onStop();
        }
        mWidget.onStop();
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        if (!mDummy) {
            super.onStart();
        }
        mWidget.onStart();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        if (!mDummy) {
            super.onDestroy();
        }
        mWidget.onDestroy();
        // The proxy is removed after its onDestroy on every destroy.
        mWidget.remove();
    }


    private AdvWidgetHost mHost = new AdvWidgetHost() {

        @Override
        public void removeFullScreenEffect(View view) {
            mPlaceholder.removeView(view);
        }

        @Override
        public void addFullScreenEffect(View view) {
            mPlaceholder.addView(view);
        }

        @Override
        public void onConfigured(int response) {
            if (mConfigPending) {
                mConfigPending = false;
                mWidget.onConfigured(response);
                if (response == 1) {
                    addWidget();
                } else {
                    mWidget.remove();
                    finish();
                }
            }
        }
    };
}
