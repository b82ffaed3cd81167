// Stand-in for media3's DefaultExtractorsFactory (Google's repository only): the stand-in has one
// container reader, for Matroska/WebM.
package androidx.media3.extractor;

import android.net.Uri;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import java.util.List;
import java.util.Map;

public final class DefaultExtractorsFactory {
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        return new Extractor[] {new MatroskaExtractor()};
    }
}
