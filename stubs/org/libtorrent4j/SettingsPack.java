// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a settings pack that keeps what is set (an unset value reads as false, 0 or "").
package org.libtorrent4j;

import java.util.LinkedHashMap;
import java.util.Map;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.settings_pack.bool_types;
import org.libtorrent4j.swig.settings_pack.int_types;
import org.libtorrent4j.swig.settings_pack.string_types;

public final class SettingsPack {
    private final settings_pack sp;

    /**
     * Package-private in this stub, whereas libtorrent4j declares its SettingsPack(settings_pack)
     * constructor public, so code outside this package can only start from the empty pack of the
     * no-argument constructor.
     */
    SettingsPack(settings_pack sp) {
        this.sp = sp;
    }

    public SettingsPack() {
        this(new settings_pack());
    }

    public settings_pack swig() {
        return sp;
    }

    public boolean getBoolean(int name) { return sp.get_bool(name); }
    public SettingsPack setBoolean(int name, boolean value) { sp.set_bool(name, value); return this; }
    public int getInteger(int name) { return sp.get_int(name); }
    public SettingsPack setInteger(int name, int value) { sp.set_int(name, value); return this; }
    public String getString(int name) { return sp.get_str(name); }
    public SettingsPack setString(int name, String value) { sp.set_str(name, value); return this; }

    public SettingsPack setDhtBootstrapNodes(String value) { return setString(string_types.dht_bootstrap_nodes.swigValue(), value); }
    public SettingsPack setEnableDht(boolean value) { return setBoolean(bool_types.enable_dht.swigValue(), value); }
    public SettingsPack setEnableLsd(boolean value) { return setBoolean(bool_types.enable_lsd.swigValue(), value); }
    public SettingsPack connectionsLimit(int value) { return setInteger(int_types.connections_limit.swigValue(), value); }
    public SettingsPack activeDhtLimit(int value) { return setInteger(int_types.active_dht_limit.swigValue(), value); }
    public int activeLimit() { return getInteger(int_types.active_limit.swigValue()); }
    public SettingsPack activeLimit(int value) { return setInteger(int_types.active_limit.swigValue(), value); }
    public int activeDownloads() { return getInteger(int_types.active_downloads.swigValue()); }
    public SettingsPack activeDownloads(int value) { return setInteger(int_types.active_downloads.swigValue(), value); }
    public int activeSeeds() { return getInteger(int_types.active_seeds.swigValue()); }
    public SettingsPack activeSeeds(int value) { return setInteger(int_types.active_seeds.swigValue(), value); }
    public int getMaxMetadataSize() { return getInteger(int_types.max_metadata_size.swigValue()); }
    public SettingsPack setMaxMetadataSize(int value) { return setInteger(int_types.max_metadata_size.swigValue(), value); }

    /** Copies every value set in from into to. */
    static void copy(settings_pack from, settings_pack to) {
        for (string_types k : string_types.values()) if (from.has_val(k.swigValue())) to.set_str(k.swigValue(), from.get_str(k.swigValue()));
        for (int_types k : int_types.values()) if (from.has_val(k.swigValue())) to.set_int(k.swigValue(), from.get_int(k.swigValue()));
        for (bool_types k : bool_types.values()) if (from.has_val(k.swigValue())) to.set_bool(k.swigValue(), from.get_bool(k.swigValue()));
    }

    /** The set values by setting name, for the saved session state. */
    static Map<String, Object> toMap(settings_pack sp) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (string_types k : string_types.values()) if (sp.has_val(k.swigValue())) out.put(k.name(), sp.get_str(k.swigValue()));
        for (int_types k : int_types.values()) if (sp.has_val(k.swigValue())) out.put(k.name(), (long) sp.get_int(k.swigValue()));
        for (bool_types k : bool_types.values()) if (sp.has_val(k.swigValue())) out.put(k.name(), sp.get_bool(k.swigValue()));
        return out;
    }

    /** Reads the values of a saved session state back (names it does not know are skipped). */
    static settings_pack fromMap(Map<?, ?> map) {
        settings_pack sp = new settings_pack();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = e.getKey().toString();
            Object v = e.getValue();
            for (string_types k : string_types.values()) if (k.name().equals(key)) sp.set_str(k.swigValue(), StandinBencode.str(v));
            for (int_types k : int_types.values()) if (k.name().equals(key)) sp.set_int(k.swigValue(), ((Long) v).intValue());
            for (bool_types k : bool_types.values()) if (k.name().equals(key)) sp.set_bool(k.swigValue(), ((Long) v) != 0);
        }
        return sp;
    }
}
