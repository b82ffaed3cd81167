/*
 * Creates threads whose name depends on the kind given at construction: 0, 1 and 2 each give a
 * fixed name, and any other value gives a daemon thread named for torrent metadata polling.
 */
package app.concurrent;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    private final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0 :
                return new Thread(runnable, "cx-mt-engine");
            case 1 :
                return new Thread(runnable, "cwkj-subtitle-probe");
            case 2 :
                return new Thread(runnable, "cx-asr-engine");
            // Only this branch marks its thread as a daemon, so it does not keep the JVM alive;
            // threads for kinds 0 to 2 are non-daemon.
            default :
                Thread t = new Thread(runnable, "torrent-metadata-poll");
                t.setDaemon(true);
                return t;
        }
    }
}
