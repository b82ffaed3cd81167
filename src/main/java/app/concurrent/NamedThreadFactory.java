package app.concurrent;

import com.pririnex.cwkj.mt.MtEngineBridge;
import com.pririnex.cwkj.subtitle.SubtitleBridge;
import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge;
import com.pririnex.cwkj.torrent.TorrentSession;

import java.util.concurrent.ThreadFactory;

/**
 * Gives each engine its own thread name. Any kind other than 0 to 2 gets the torrent poll thread.
 */
public final class NamedThreadFactory implements ThreadFactory {
    private final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0 :
                int nativeArg = MtEngineBridge.ZERO;
                return new Thread(runnable, "cx-mt-engine");
            case 1 :
                int nativeArg2 = SubtitleBridge.initMarker;
                return new Thread(runnable, "cwkj-subtitle-probe");
            case 2 :
                int nativeArg3 = SubtitleAsrBridge.initMarker;
                return new Thread(runnable, "cx-asr-engine");
            default :
                int nativeArg4 = TorrentSession.MIXED_MODE_ALGORITHM;
                Thread t = new Thread(runnable, "torrent-metadata-poll");
                // Only the torrent poll thread is a daemon, so it alone does not keep the VM
                // running.
                t.setDaemon(true);
                return t;
        }
    }
}
