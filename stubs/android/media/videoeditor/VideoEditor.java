// Stand-in for android.media.videoeditor.VideoEditor, of a platform API that is gone from the
// platform and is served by no registry.
package android.media.videoeditor;

/**
 * A video editing project: the media items it holds, in order.
 */
public interface VideoEditor {

    void addMediaItem(MediaVideoItem mediaItem);

    void removeAllMediaItems();

    /**
     * Ends the project and lets go of its items.
     */
    void release();
}
