// Stand-in for libtorrent4j (whose Linux natives are x86-only and lack members the code uses): the add-torrent parameters (hash, name, path, trackers, flags, priorities, pieces).
package org.libtorrent4j.swig;

import java.util.ArrayList;
import java.util.List;

public final class add_torrent_params {
    private byte[] v1;
    private boolean v2;
    private String name = "";
    private String savePath = "";
    private List<String> trackers = new ArrayList<>();
    private torrent_flags_t flags = new torrent_flags_t(0);
    private int[] filePriorities = new int[0];
    private bitfield havePieces = new bitfield(0, false);

    public byte[] get_info_hash_v1() { return v1; }
    public void set_info_hash_v1(byte[] hash) { v1 = hash; }
    public boolean get_has_v2() { return v2; }
    public void set_has_v2(boolean value) { v2 = value; }
    public String get_name() { return name; }
    public void set_name(String value) { name = value; }
    public String get_save_path() { return savePath; }
    public void set_save_path(String value) { savePath = value; }
    /**
     * The trackers list and the priorities array are copied in and out, so changes made to what a
     * getter returns never reach these params; SWIG getters in libtorrent4j instead wrap the
     * stored member.
     */
    public List<String> get_trackers() { return new ArrayList<>(trackers); }
    public void set_trackers(List<String> value) { trackers = new ArrayList<>(value); }
    public torrent_flags_t get_flags() { return flags; }
    public void set_flags(torrent_flags_t value) { flags = value; }
    public int[] get_file_priorities() { return filePriorities.clone(); }
    public void set_file_priorities(int[] value) { filePriorities = value.clone(); }
    public bitfield get_have_pieces() { return havePieces; }
    public void set_have_pieces(bitfield value) { havePieces = value; }
}
