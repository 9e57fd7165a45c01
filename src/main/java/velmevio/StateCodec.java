/*
 * Five small animation fields that serialize to exactly five bytes at a caller-given offset.
 * writeTo and readFrom both return the next free offset, so callers can chain several records
 * through one buffer, and readFrom must see the same field order that writeTo produced.
 */
package velmevio;

final class StateCodec {
    byte type;
    short frame;
    short ticks;
    short frameTicks;
    byte nextType;

    final void reset() {
        type = 0;
        frame = 0;
        ticks = 0;
        frameTicks = 0;
        nextType = 0;
    }

    /**
     * Each short keeps only its low byte, so a frame of 300 is stored as 44.
     */
    final int writeTo(byte[] bytes, int offset) {
        bytes[offset] = type;
        bytes[offset + 1] = (byte) frame;
        bytes[offset + 2] = (byte) ticks;
        bytes[offset + 3] = (byte) frameTicks;
        bytes[offset + 4] = nextType;
        return offset + 5;
    }

    /**
     * Reads one byte per field in write order through readIntLE with length 1, and returns offset
     * + 5.
     */
    final int readFrom(byte[] bytes, int offset) {
        type = (byte) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        frame = (short) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        ticks = (short) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        frameTicks = (short) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        nextType = (byte) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        return offset;
    }
}
