// Stand-in for media3's MimeTypes (Google's repository only): the MIME type names the app compares.
package androidx.media3.common;

public final class MimeTypes {
    public static final String TEXT_VTT = "text/vtt";
    public static final String TEXT_SSA = "text/x-ssa";
    public static final String TEXT_UNKNOWN = "text/x-unknown";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String APPLICATION_MEDIA3_CUES = "application/x-media3-cues";

    private MimeTypes() {
    }
}
