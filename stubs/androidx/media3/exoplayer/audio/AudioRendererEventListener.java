// Stand-in for media3's AudioRendererEventListener (Google's repository only): the helper
// DispatchTask kind 8 forwards to; plain, it does nothing.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface AudioRendererEventListener {
    final class EventDispatcher {
        public static void i(EventDispatcher dispatcher, Format format, DecoderReuseEvaluation evaluation) {
        }
    }
}
