/*
 * Viewer that loads the URI from its launching intent into a GifImageView and ties that view's
 * GifController to the activity lifecycle, stopping the animation on pause and starting it on
 * resume.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.conversations.R;

/**
 * The gifviewer activity class.
 */
public class GifViewerActivity extends Activity {
    private GifController mAnimationImagePlayer;
    private GifImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.semc_conversation_gifviewer);
        mImageView = (GifImageView)findViewById(R.id.conversation_gifimageview);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            try {
                mImageView.setImageURI(uri);
            } catch (IllegalArgumentException e) {
                // A URI rejected with IllegalArgumentException ends the activity before any
                // controller is fetched.
                finish();
                return;
            }
            // This stays null when the intent has no data or the view has no controller, so
            // onPause and onResume check it before use.
            mAnimationImagePlayer = mImageView.getController();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAnimationImagePlayer != null) {
            mAnimationImagePlayer.stopAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAnimationImagePlayer != null) {
            mAnimationImagePlayer.startAnimation();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // return false to avoid opening search dialog
        return false;
    }
}
