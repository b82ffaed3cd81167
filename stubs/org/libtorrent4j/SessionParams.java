// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): session start parameters: the settings, possibly read back from a saved session state.
package org.libtorrent4j;

import java.util.Map;
import org.libtorrent4j.swig.settings_pack;

public final class SessionParams {
    private settings_pack settings = new settings_pack();

    /** Reads a state saved by SessionManager.saveState(); throws IllegalArgumentException if it is not one. */
    public SessionParams(byte[] state) {
        try {
            Map<?, ?> top = (Map<?, ?>) StandinBencode.decoder(state).decodeAll();
            Map<?, ?> saved = (Map<?, ?>) top.get("settings");
            if (saved == null) throw new IllegalArgumentException("no settings in session state");
            settings = SettingsPack.fromMap(saved);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid session state", e);
        }
    }

    public SessionParams(SettingsPack pack) {
        setSettings(pack);
    }

    public void setSettings(SettingsPack pack) {
        settings = new settings_pack();
        SettingsPack.copy(pack.swig(), settings);
    }

    /** The stand-in always reads and writes plain files. */
    public void setPosixDiskIO() {
    }

    settings_pack settings() {
        return settings;
    }
}
