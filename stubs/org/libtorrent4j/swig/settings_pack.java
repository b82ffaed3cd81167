// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): a settings pack that keeps every value set, by setting id.
package org.libtorrent4j.swig;

import java.util.HashMap;
import java.util.Map;

public final class settings_pack {
    private final Map<Integer, Object> values = new HashMap<>();

    public synchronized void set_bool(int name, boolean value) { values.put(name, value); }
    public synchronized void set_int(int name, int value) { values.put(name, value); }
    public synchronized void set_str(int name, String value) { values.put(name, value); }
    public synchronized boolean has_val(int name) { return values.containsKey(name); }

    // An unset value reads as false, 0 or "".
    public synchronized boolean get_bool(int name) {
        Object v = values.get(name);
        return v instanceof Boolean && (Boolean) v;
    }

    public synchronized int get_int(int name) {
        Object v = values.get(name);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public synchronized String get_str(int name) {
        Object v = values.get(name);
        return v instanceof String ? (String) v : "";
    }

    /**
     * Only the stored values are cleared and the pack stays usable, whereas delete() in
     * libtorrent4j frees the native object.
     */
    public synchronized void delete() {
        values.clear();
    }

    public enum string_types {
        listen_interfaces, dht_bootstrap_nodes;

        public int swigValue() { return ordinal(); }
    }

    public enum int_types {
        piece_timeout, aio_threads, choking_algorithm, seed_choking_algorithm, max_queued_disk_bytes,
        unchoke_slots_limit, mixed_mode_algorithm, out_enc_policy, in_enc_policy, allowed_enc_level,
        connection_speed, request_timeout, max_out_request_queue, max_allowed_in_request_queue,
        peer_connect_timeout, hashing_threads, connections_limit, active_dht_limit, active_limit,
        active_downloads, active_seeds, max_metadata_size, upload_rate_limit, download_rate_limit;

        /**
         * The ids are libtorrent's type base plus the ordinal in this shorter enum, so they do not
         * match libtorrent's own ids for the same names; the same holds for bool_types and
         * string_types.
         */
        public int swigValue() { return 0x4000 + ordinal(); }
    }

    public enum bool_types {
        enable_outgoing_utp, enable_incoming_utp, enable_outgoing_tcp, enable_incoming_tcp,
        announce_to_all_trackers, announce_to_all_tiers, allow_multiple_connections_per_ip,
        enable_upnp, enable_natpmp, enable_dht, enable_lsd;

        public int swigValue() { return 0x8000 + ordinal(); }
    }

    public enum enc_policy {
        pe_forced(0), pe_enabled(1);

        private final int value;
        enc_policy(int value) { this.value = value; }
        public int swigValue() { return value; }
    }

    public enum enc_level {
        pe_both(3);

        private final int value;
        enc_level(int value) { this.value = value; }
        public int swigValue() { return value; }
    }
}
