// Stand-in for media3's Player (Google's repository only): the playback controls, getters and
// listener callbacks the app uses.
package androidx.media3.common;

import android.view.TextureView;
import androidx.media3.common.text.CueGroup;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void play();

    void pause();

    void seekTo(long positionMs);

    void release();

    int getPlaybackState();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    VideoSize getVideoSize();

    Tracks getCurrentTracks();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    void setVideoTextureView(TextureView textureView);

    void clearVideoTextureView(TextureView textureView);

    /**
     * This listener has only six callbacks, whereas media3's Player.Listener has many more, such
     * as onEvents and onPositionDiscontinuity.
     */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        default void onCues(CueGroup cueGroup) {
        }

        default void onTracksChanged(Tracks tracks) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }
}
