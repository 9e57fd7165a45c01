package velmevio;

final class StateCodec {
    byte type;
    short level;
    short count;
    short extra;
    byte flags;

    final void reset() {
        type = 0;
        level = 0;
        count = 0;
        extra = 0;
        flags = 0;
    }

    final int writeTo(byte[] bytes, int offset) {
        bytes[offset] = type;
        bytes[offset + 1] = (byte) level;
        bytes[offset + 2] = (byte) count;
        bytes[offset + 3] = (byte) extra;
        bytes[offset + 4] = flags;
        return offset + 5;
    }

    final int readFrom(byte[] bytes, int offset) {
        type = (byte) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        level = (short) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        count = (short) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        extra = (short) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        flags = (byte) ResourceLoader.readIntLE(bytes, offset, 1);
        offset++;
        return offset;
    }
}
