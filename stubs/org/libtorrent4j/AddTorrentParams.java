// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): add-torrent parameters, parsed from a magnet link (btih as 40 hex or 32 base32, dn, tr).
package org.libtorrent4j;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.libtorrent4j.swig.add_torrent_params;
import org.libtorrent4j.swig.torrent_flags_t;

/**
 * Reads magnet links in Java rather than through libtorrent's native parser, and keeps only the
 * info-hash, name and trackers.
 */
public final class AddTorrentParams {
    private final add_torrent_params p;

    AddTorrentParams(add_torrent_params p) {
        this.p = p;
    }

    public static AddTorrentParams parseMagnetUri(String uri) {
        if (uri == null || !uri.regionMatches(true, 0, "magnet:?", 0, 8)) throw new IllegalArgumentException("invalid magnet link: " + uri);
        add_torrent_params p = new add_torrent_params();
        // Like a fresh libtorrent torrent: auto-managed and paused until the caller says otherwise.
        p.set_flags(TorrentFlags.AUTO_MANAGED.or_(TorrentFlags.PAUSED));
        List<String> trackers = new ArrayList<>();
        for (String part : uri.substring(8).split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String key = part.substring(0, eq).toLowerCase(Locale.ROOT);
            String value = decode(part.substring(eq + 1));
            // A btmh hash only sets has_v2 here, while libtorrent also keeps the v2 hash itself.
            if (key.equals("xt") || key.startsWith("xt.")) {
                String lower = value.toLowerCase(Locale.ROOT);
                if (lower.startsWith("urn:btih:")) p.set_info_hash_v1(parseBtih(value.substring(9)));
                else if (lower.startsWith("urn:btmh:")) p.set_has_v2(true);
            } else if (key.equals("dn")) {
                p.set_name(value);
            } else if (key.equals("tr") || key.startsWith("tr.")) {
                trackers.add(value);
            }
        }
        if (p.get_info_hash_v1() == null && !p.get_has_v2()) throw new IllegalArgumentException("missing info-hash in magnet link: " + uri);
        p.set_trackers(trackers);
        return new AddTorrentParams(p);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid escaping in magnet link", e);
        }
    }

    private static byte[] parseBtih(String s) {
        if (s.length() == 40) return Sha1Hash.parseHex(s).bytes();
        if (s.length() != 32) throw new IllegalArgumentException("invalid btih: " + s);
        byte[] out = new byte[20];
        long buffer = 0;
        int bits = 0;
        int n = 0;
        for (char c : s.toUpperCase(Locale.ROOT).toCharArray()) {
            int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
            if (v < 0) throw new IllegalArgumentException("invalid btih: " + s);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) (buffer >> bits);
            }
        }
        return out;
    }

    public InfoHash getInfoHashes() {
        byte[] v1 = p.get_info_hash_v1();
        return new InfoHash(v1 == null ? null : new Sha1Hash(v1));
    }

    public String getName() {
        return p.get_name();
    }

    public String getSavePath() {
        return p.get_save_path();
    }

    public void setSavePath(String value) {
        p.set_save_path(value);
    }

    public List<String> getTrackers() {
        return p.get_trackers();
    }

    public void setTrackers(List<String> value) {
        p.set_trackers(value);
    }

    public torrent_flags_t getFlags() {
        return p.get_flags();
    }

    public void setFlags(torrent_flags_t flags) {
        p.set_flags(flags);
    }

    /**
     * Maps levels by enum ordinal, so DEFAULT is 2 here; libtorrent4j uses libtorrent's levels 0
     * to 7, with default at 4.
     */
    public Priority[] filePriorities() {
        int[] levels = p.get_file_priorities();
        Priority[] out = new Priority[levels.length];
        for (int i = 0; i < levels.length; i++) out[i] = Priority.values()[levels[i]];
        return out;
    }

    public void filePriorities(Priority[] priorities) {
        int[] levels = new int[priorities.length];
        for (int i = 0; i < priorities.length; i++) levels[i] = priorities[i].ordinal();
        p.set_file_priorities(levels);
    }

    public add_torrent_params swig() {
        return p;
    }
}
