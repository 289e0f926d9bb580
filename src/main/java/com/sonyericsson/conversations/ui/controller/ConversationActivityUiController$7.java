/*
 * Background task that either deletes a conversation's wallpaper or turns a chosen image into one
 * sized for the screen. For an image, it reads the EXIF orientation and loads the bitmap. It then
 * scales and rotates the bitmap to the display size and crops it around the center. The result is
 * cached under the conversation's key, and a WallpaperStoreRunnable is queued through the
 * manager's executeIoTask. After either path a completion callback is set that updates the message
 * list, while onError logs the failure and shows a toast.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.ui.persist.ConversationWallpaperManager;
import com.sonyericsson.conversations.ui.persist.WallpaperStoreRunnable;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.sonyericsson.conversations.util.ExifUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.HeavyProperty;
import com.velnenor.forklift.HeavyTask;

import java.io.IOException;

final class ConversationActivityUiController$7 extends HeavyTask {
    final ConversationActivityUiController this$0;
    final ConversationId val$conversationId;
    final Context val$context;
    final Uri val$selectedWallpaper;
    final ConversationWallpaperManager val$wallpapers;

    ConversationActivityUiController$7(ConversationActivityUiController controller, ConversationWallpaperManager wallpapers,
                                       Context context, Uri selectedWallpaper, ConversationId conversationId) {
        this.this$0 = controller;
        this.val$wallpapers = wallpapers;
        this.val$context = context;
        this.val$selectedWallpaper = selectedWallpaper;
        this.val$conversationId = conversationId;
    }

    public void onBackground() throws IOException {
        ConversationWallpaperManager manager = this.val$wallpapers;
        Context context = this.val$context;
        Uri wallpaperUri = this.val$selectedWallpaper;
        ConversationId conversationId = this.val$conversationId;
        // A null Uri means the wallpaper is removed rather than replaced.
        if(wallpaperUri == null) {
            manager.deleteWallpaper(context, conversationId);
        } else {
            int orientation = ExifUtil.getOrientation(context, wallpaperUri);
            // "window" is the window service name; without that service the display size cannot be
            // found, so a null service is raised as an IOException.
            WindowManager windowService = (WindowManager) context.getSystemService("window");
            if(windowService == null) {
                throw new IOException("Window service is null");
            }

            Display display = windowService.getDefaultDisplay();
            Point displaySize = MediaUtil.getDisplaySize(display, context);
            Bitmap srcBitmap = manager.loadFromUri(context, wallpaperUri);
            // Both steps use the width and height from displaySize; for a 1080x1920 display, each
            // is called with 1080 and 1920.
            Bitmap resizedBitmap = MediaUtil.scaleAndRotate(srcBitmap, displaySize.x, displaySize.y, orientation);
            Bitmap croppedBitmap = MediaUtil.cropCenterBitmap(resizedBitmap, displaySize.x, displaySize.y);
            // Each helper may return its input unchanged, so a bitmap is recycled only when a new
            // one replaced it; a bitmap passed through unchanged is not freed while later steps
            // still use it.
            if(resizedBitmap != srcBitmap) {
                srcBitmap.recycle();
            }

            if(croppedBitmap != resizedBitmap) {
                resizedBitmap.recycle();
            }

            String wallpaperKey = ConversationWallpaperManager.getWallpaperKeyFor(conversationId);
            // The cropped bitmap is cached under the key first, then the same bitmap and key are
            // handed to a WallpaperStoreRunnable run through executeIoTask, keyed by that string.
            manager.cacheWallpaper(croppedBitmap, wallpaperKey);
            manager.executeIoTask(new WallpaperStoreRunnable(this.val$wallpapers, this.val$context, croppedBitmap, wallpaperKey, this.val$conversationId), wallpaperKey);
            HeavyProperty<Boolean> prop_hasImage = manager.hasWallpaperAsHeavyProperty(context, conversationId);
            // Invalidating the property marks as stale any cached answer to whether this
            // conversation has a wallpaper.
            Forklift.getInstance().invalidateProperty(prop_hasImage);
        }

        // This line is reached only when the delete or store work did not throw, and only then is
        // the completion callback set.
        mOnCompleteImpl = new ConversationActivityUiController$7$1(this);
    }

    public void onError(Exception exception) {
        // Logs the exception and shows a short toast at the top of the controller's
        // mConversationListActivity.
        LogUtil.e("Could not store/delete wallpaper.", exception);
        ToastUtil.showShortToastAtTop(this.this$0.mConversationListActivity,
                com.sonyericsson.conversations.R.string.conversations_strings_action_changewallpaper_error_txt);
    }
}
