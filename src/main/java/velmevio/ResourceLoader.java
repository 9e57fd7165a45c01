package velmevio;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/** Reads packed game resources from the JAR (/r/scp.pak, /r/dat.pak, /r/*.map,
 *  /r/*.spr) and keeps save data in timestamped record stores. */
public class ResourceLoader {
    private GameState game;
    /** Scratch buffer for reading the 2-byte entry length prefixes. */
    public byte[] buffer = new byte[24];

    public ResourceLoader() {
        this.game = GameState.instance;
    }

    // ===================== RECORD STORE =====================
    // Record layout: [0..7] save timestamp, [8..] payload.
    /** Read a record's payload bytes (skipping the 8-byte timestamp header) into a fresh array. */
    public static byte[] loadRecord(int id) {
        if (id < 0) return null;
        try {
            RecordStore store = RecordStore.openRecordStore("IAD_" + id, false);
            byte[] data = null;
            boolean ok = false;
            byte[] raw = store.getRecord(1);
            if (raw != null && raw.length > 8) {
                data = new byte[raw.length - 8];
                for (int i = 0; i < data.length; i++) data[i] = raw[i + 8];
                ok = true;
            }
            store.closeRecordStore();
            if (!ok) return null;
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Write a timestamped payload to record 1, creating it if needed. */
    public final boolean saveRecord(int id, byte[] data) {
        byte[] raw = new byte[data.length + 8];
        long now = System.currentTimeMillis();
        byte[] stamp = new byte[8];
        for (int i = 0; i < 8; i++) stamp[i] = (byte) ((now >>> (i * 8)) & 0xFF);
        for (int i = 0; i < 8; i++) raw[i] = stamp[i];
        for (int i = 0; i < data.length; i++) raw[i + 8] = data[i];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("IAD_" + id, true);
            if (store.getNumRecords() <= 0) store.addRecord(raw, 0, raw.length);
            else store.setRecord(1, raw, 0, raw.length);
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try { if (store != null) store.closeRecordStore(); } catch (Exception e) { }
            return false;
        }
    }

    // ===================== PACKED RESOURCE READERS =====================
    /** Skips idx length-prefixed entries of /r/scp.pak and returns the next one, including its 2-byte length header. */
    public final byte[] readScpEntry(int idx) {
        byte[] ret = null;
        try {
            InputStream is = ResourceLoader.class.getResourceAsStream("/r/scp.pak");
            if (is == null) return null;
            DataInputStream in = new DataInputStream(is);
            byte[] buf = this.buffer;
            for (int i = 0; i < idx; i++) {
                in.readFully(buf, 0, 2);
                in.skipBytes(readIntLE(buf, 0, 2));
            }
            in.readFully(buf, 0, 2);
            int len = readIntLE(buf, 0, 2);
            ret = new byte[len + 2];
            writeShortLE(ret, 0, (short) len);
            in.readFully(ret, 2, len);
            is.close();
            return ret;
        } catch (Exception ex) {
            GameState.log("HURES_ResOpen_SCP failed. /r/" + idx);
            ret = null;
        }
        return ret;
    }

    /** Skips idx length-prefixed entries of /r/dat.pak and returns the next one, including its 2-byte length header. */
    public final byte[] readDatEntry(int idx) {
        byte[] ret = null;
        try {
            InputStream is = ResourceLoader.class.getResourceAsStream("/r/dat.pak");
            if (is == null) return null;
            DataInputStream in = new DataInputStream(is);
            byte[] buf = this.buffer;
            for (int i = 0; i < idx; i++) {
                in.readFully(buf, 0, 2);
                in.skipBytes(readIntLE(buf, 0, 2));
            }
            in.readFully(buf, 0, 2);
            int len = readIntLE(buf, 0, 2);
            ret = new byte[len + 2];
            writeShortLE(ret, 0, (short) len);
            in.readFully(ret, 2, len);
            is.close();
            return ret;
        } catch (Exception ex) {
            GameState.log("HURES_ResOpen_DAT failed. /r/" + idx);
            ret = null;
        }
        return ret;
    }

    /** Reads entry idx of /r/&lt;file&gt;.map without its length header; for map files 32 and 33 the rest of the stream is read. */
    public final byte[] readMapEntry(int file, int idx) {
        byte[] ret = null;
        try {
            InputStream is = ResourceLoader.class.getResourceAsStream("/r/" + file + ".map");
            if (is == null) return null;
            DataInputStream in = new DataInputStream(is);
            byte[] buf = this.buffer;
            for (int i = 0; i < idx; i++) {
                in.readFully(buf, 0, 2);
                in.skipBytes(readIntLE(buf, 0, 2));
            }
            in.readFully(buf, 0, 2);
            int len = readIntLE(buf, 0, 2);
            if (file == 32 || file == 33) len = is.available();
            ret = new byte[len];
            in.readFully(ret, 0, len);
            is.close();
            return ret;
        } catch (Exception ex) {
            GameState.log("HURES_ResOpen_MAP failed. ");
            ret = null;
        }
        return ret;
    }

    /** Raw sprite-frame bytes: read all bytes of /r/&lt;name&gt;_&lt;frame&gt;.spr. */
    public final byte[] readSprite(String name, int frame) {
        byte[] ret = null;
        try {
            InputStream is = ResourceLoader.class.getResourceAsStream("/r/" + name + "_" + frame + ".spr");
            if (is == null) return null;
            int len = is.available();
            ret = new byte[len];
            new DataInputStream(is).readFully(ret, 0, len);
            is.close();
        } catch (Exception ex) {
            GameState.log("HURES_ResOpen_SPR failed. ");
            ret = null;
        }
        return ret;
    }

    // ---------- byte helpers ----------
    /** Read 'bytes' bytes little-endian from buf starting at offset. */
    public static int readIntLE(byte[] buf, int offset, int bytes) {
        int res = 0;
        int shift = 0;
        for (int i = 0; i < bytes; i++) {
            res += (buf[offset + i] & 0xFF) << shift;
            shift += 8;
        }
        return res;
    }

    /** Write an int as 4 bytes little-endian. */
    public static int writeIntLE(byte[] buf, int offset, int val) {
        buf[offset] = (byte) val;
        buf[offset + 1] = (byte) (val >> 8);
        buf[offset + 2] = (byte) (val >> 16);
        buf[offset + 3] = (byte) (val >> 24);
        return offset + 4;
    }

    /** Write a short as 2 bytes little-endian. */
    public static int writeShortLE(byte[] buf, int offset, short val) {
        buf[offset] = (byte) val;
        buf[offset + 1] = (byte) (val >> 8);
        return offset + 2;
    }

    /** Decode 'len' bytes as UTF-8 to a trimmed String; empty on failure. */
    public static String readString(byte[] buf, int offset, int len) {
        String s = null;
        try {
            s = new String(buf, offset, len, "UTF-8");
            s = s.trim();
        } catch (Exception ex) {
            s = "";
        }
        return s;
    }

    /** Byte-copy 'n' bytes from src, starting at offset, into dst[0..n). */
    public static void copyBytes(byte[] src, byte[] dst, int offset, int n) {
        for (int i = 0; i < n; i++) dst[i] = src[offset + i];
    }
}
