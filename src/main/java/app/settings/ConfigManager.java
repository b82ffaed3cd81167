package app.settings;

import app.config.PayConfig;
import app.pay.PayUtils;

/** Holds the pay helpers' settings: the config put in PayUtils.sharedConfig, else the default. */
public final class ConfigManager {
    private static final PayConfig CONFIG = new PayConfig();

    private ConfigManager() {
    }

    public static PayConfig getConfig() {
        PayConfig shared = PayUtils.sharedConfig;
        return shared != null ? shared : CONFIG;
    }
}
