// Stand-in for media3's AudioTrackAudioOutput (Google's repository only): the helper DispatchTask
// kind 9 forwards to; plain, it does nothing.
package androidx.media3.exoplayer.audio;

import android.media.AudioTrack;
import android.os.Handler;
import androidx.media3.common.util.ListenerSet;

public final class AudioTrackAudioOutput {
    public static void a(AudioTrack audioTrack, Handler handler, ListenerSet<?> listeners) {
    }
}
