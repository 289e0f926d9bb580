// Stand-in for android.media.videoeditor.MediaProperties, of a platform API that is gone from the
// platform and is served by no registry.
package android.media.videoeditor;

public final class MediaProperties {

    public static final int VCODEC_H264 = 2;

    private MediaProperties() {
    }
}
