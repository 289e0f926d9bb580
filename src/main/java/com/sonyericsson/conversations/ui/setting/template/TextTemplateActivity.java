/*
 * Hosts the text template settings screen. It inflates a layout that already contains a
 * TextTemplateFragment, keeps a reference to it, and passes that fragment's custom view and action
 * menu through to tests. Both test accessors return null when the fragment was not found or after
 * onDestroy has cleared it.
 */
package com.sonyericsson.conversations.ui.setting.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.sonyericsson.conversations.R;

public class TextTemplateActivity extends Activity {

    private TextTemplateFragment mTextTemplateFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.somc_texttemplate);
        mTextTemplateFragment = (TextTemplateFragment)getFragmentManager().findFragmentById(
                R.id.settings_detail_container);
    }

    @Override
    protected void onDestroy() {
        mTextTemplateFragment = null;
        super.onDestroy();
    }

    public View getCustomViewForTest() {
        if (mTextTemplateFragment != null) {
            return mTextTemplateFragment.getCustomViewForTest();
        }
        return null;
    }

    public Menu getActionMenuForTest() {
        if (mTextTemplateFragment != null) {
            return mTextTemplateFragment.getActionMenuForTest();
        }
        return null;
    }
}
