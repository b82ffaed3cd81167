package app.config;

/** Settings of the pay helpers. */
public class PayConfig {
    /** Whether PayUtils.getCachedValue may use the value cache. */
    public boolean cacheEnabled = true;
}
