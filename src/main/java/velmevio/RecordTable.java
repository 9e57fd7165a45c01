/*
 * Preallocates 512 hidden TileSlot objects, sets count to 512, and fills a 320-entry short index
 * with -1.
 */
package velmevio;

final class RecordTable {
	int count;
	TileSlot tiles[]=new TileSlot[512];
	short tileIndex[] = new short[320];
    public RecordTable() {
        // 预分配512个TileSlot对象
        for (int i = 0; i < 512; i++) {
            tiles[i] = new TileSlot();
            tiles[i].visible = false;
        }
        count = 512;
        for (int i = 0; i < 320; i++) {
            tileIndex[i] = -1;
        }
    }
}
