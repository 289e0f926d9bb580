package com.sonyericsson.conversations.ui.attachments.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.conversations.location.manager.MapVendorManager;
import com.sonyericsson.conversations.location.ui.LocationEditActivity;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.util.ViewUtils;

/**
 * Attachment bar action that attaches a location: a map picture and its address and link,
 * chosen in the location screen.
 */
public final class LocationAction extends AttachmentBarAction {

    @Override
    public final boolean isAvailable(Context context) {
        return MapVendorManager.isLocationSharingAvailable(context);
    }

    @Override
    public final void handleButtonClicked() {
        getParent().requestResult(mMenuItemEnum,
                new Intent(getParent().getActivity(), LocationEditActivity.class));
    }

    @Override
    public final void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Attachment.Builder builder = new Attachment.Builder();
            builder.mNewUri = data.getData();
            builder.mNewText = data.getStringExtra(LocationEditActivity.LOCATION_DETAILS);
            builder.mNewIsLocation = true;
            getParent().sendAttachment(builder.build(), ViewUtils.isPortraitMode());
        }
    }
}
