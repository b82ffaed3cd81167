package app.settings;

import app.config.PayConfig;

/** Holds the pay helpers' settings. */
public final class ConfigManager {
    private static final PayConfig CONFIG = new PayConfig();

    private ConfigManager() {
    }

    public static PayConfig getConfig() {
        return CONFIG;
    }
}
