/*
 * Parses a 12-byte header of seven one-byte grid values followed by five skipped bytes.
 */
package velmevio;

final class Equipment {

    short columns;
    short rows;
    short columnFactor;
    short rowFactor;
    short tileWidth;
    short tileHeight;
    short spawnCount;

    /**
     * Reads one byte per field starting at index and returns the index just past the header:
     * starting at 40, it returns 52.
     */
    public final int read(byte[] buf, int index) {
        this.columns = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.rows = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.columnFactor = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.rowFactor = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.tileWidth = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.tileHeight = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        this.spawnCount = (short) ResourceLoader.readIntLE(buf, index, 1);
        index++;
        // The five trailing bytes are stepped over unread but still counted in the returned index.
        ++index; // skip
        index += 2; // skip
        index += 2; // skip
        return index;
    }
}
