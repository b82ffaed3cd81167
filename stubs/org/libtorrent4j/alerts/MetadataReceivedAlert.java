// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): posted when a magnet's metadata is found in the local swarm folder.
package org.libtorrent4j.alerts;

public final class MetadataReceivedAlert extends AbstractAlert<Object> {
    public MetadataReceivedAlert(String message) {
        super(AlertType.METADATA_RECEIVED, message);
    }
}
