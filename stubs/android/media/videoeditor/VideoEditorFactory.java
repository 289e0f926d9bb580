// Stand-in for android.media.videoeditor.VideoEditorFactory, of a platform API that is gone from
// the platform and is served by no registry.
package android.media.videoeditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class VideoEditorFactory {

    private VideoEditorFactory() {
    }

    /**
     * Opens a project in the given folder, which must exist.
     */
    public static VideoEditor create(String projectPath) throws IOException {
        if (!new File(projectPath).isDirectory()) {
            throw new IOException("No project folder: " + projectPath);
        }
        return new VideoEditor() {
            private final List<MediaVideoItem> mItems = new ArrayList<MediaVideoItem>();

            @Override
            public void addMediaItem(MediaVideoItem mediaItem) {
                if (mediaItem.getEditor() != this) {
                    throw new IllegalArgumentException("Item of another project");
                }
                mItems.add(mediaItem);
            }

            @Override
            public void removeAllMediaItems() {
                mItems.clear();
            }

            @Override
            public void release() {
                mItems.clear();
            }
        };
    }
}
