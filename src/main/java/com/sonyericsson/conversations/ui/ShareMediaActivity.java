package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.conversations.permission.PermissionControllerActivity;
import com.sonyericsson.conversations.permission.PermissionUtils;

/**
 * Entry for content shared from other apps. The share goes on, with its data, to the
 * conversation list, which opens it in a new message; while mandatory permissions are missing
 * they are asked for first, and PermissionControllerActivity then returns here.
 */
public class ShareMediaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (PermissionUtils.hasMandatoryPermissions(this)) {
            intent.setClass(this, ConversationListActivity.class);
        } else {
            intent.setClass(this, PermissionControllerActivity.class);
            intent.putExtra("return-activity", PermissionUtils.SHARE_MEDIA_ACTIVITY);
        }
        startActivity(intent);
        finish();
    }
}
