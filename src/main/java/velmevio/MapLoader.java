/*
 * Loads a tile map from a resource entry into a Player2 map, precomputes merged tile rectangles,
 * draws two tile layers onto the back buffer and answers attribute lookups. bindResources must run
 * after construction and before any loading, releasing or drawing, because the loader, dialog and
 * screen are only taken from the shared GameState there. loadMap parses the sheet list, header,
 * cells and spawns. mergeRects then stores in each cell how far its rectangle still extends.
 * drawLayer0 and drawLayer1 read those counts so that each rectangle is blitted once through
 * drawTile. Both draw methods share the clipped scratch array.
 */
package velmevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MapLoader {
	private GameState game;
	
	private ResourceLoader loader;
	private Dialog dialog;
	private ScreenPainter screen;

	public MapLoader()
	{
		game = GameState.instance;
	}
	
	/**
	 * Scratch flags for the drawing window, one per visible cell at row*width+col. The array grows
	 * when a larger window is drawn and is never shrunk.
	 */
	private boolean[] clipped = new boolean[600];

	public final void bindResources() 
	{
		loader = game.loader; 
		dialog = game.dialog;
		screen = game.screen;
	}
	
	/**
	* HUMAP_LoadMap
	*/
	public final void loadMap(
	        int stage,
	        int entry,
	        Player2 map)
	{   
	    // Read position in data; each field advances it by its byte width.
	    int offset = 0;
	    
	    GameState.log("HUMAP_LoadMap(" + map + ") " + (stage*100+entry)); 
	    
	    // mapId is set before any read, so it holds stage*100+entry even if loading stops early;
	    // stage 3, entry 7 gives 307.
	    map.mapId = stage * 100 + entry;

	    byte[] data = null;
	    // With no entry data the method returns before touching the map's arrays.
	    if((data = loader.readMapEntry(stage, entry)) == null)
	        return;
	    
	    // The first byte is the sheet count; zero or less ends the load before any cells exist.
	    map.tileSheetCount = ResourceLoader.readIntLE(data, offset, 1); offset += 1;
	    if(map.tileSheetCount <= 0)
	        return;
	    
	    // tiles
	    map.tileSheetIds = new short[map.tileSheetCount];
	    short[] sheetIds = map.tileSheetIds;
	    int index = 0;
	    for(int i = 0; i < map.tileSheetCount; i++) {
	        final int id = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        sheetIds[index++] = (short)id;
	        // Requests each sheet image now, because mergeRects later reads these images' sizes.
	        dialog.getImage(id, false);
	    }
	    
	    if(map.header == null)
	        map.header = new Equipment();
	    
	    // header
	    offset = map.header.read(data, offset);
	    
	    int extent;
	    
	    if(map.header.columnFactor != 1 || map.header.rowFactor != 1)
	            GameState.log("HUMAP_LoadMap");
	    
	    // The cell count uses the scaled sizes; 10 columns with factor 2 and 8 rows with factor 1
	    // give 20 × 8 = 160 cells.
	    extent = map.header.columns * map.header.columnFactor * map.header.rows * map.header.rowFactor;
	    
	    map.columns = (short)(map.header.columns * map.header.columnFactor);
	    map.rows = (short)(map.header.rows * map.header.rowFactor);
	    
	    map.tileWidth = map.header.tileWidth;
	    map.tileHeight = map.header.tileHeight;
	    
	    map.spawnCount = map.header.spawnCount;
	    
	    map.cells = new MapCell[extent];

	    // Each cell takes 16 bytes: three 2-byte tile values, three 2-byte indexes into
	    // tileSheetIds, a 2-byte attribute, then two bytes that are skipped.
	    for(int i = 0; i < extent; i++)
	    {
	        map.cells[i] = new MapCell();
	        final MapCell cell = map.cells[i];
	        
	        // A tile value of 0xffff marks an empty layer for both merging and drawing. Layers 0
	        // and 1 are drawn; layer 2 is only stored.
	        for(int j = 0; j < 3; j++) {
	            cell.tiles[j] = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        }
	        
	        for(int j = 0; j < 3; j++) {
	            cell.sheets[j] = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        }
	        
	        cell.attribute = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        offset += 2;
	        
	        if(cell.attribute >= 10000)
	            GameState.log("Portal: i=" + i + ",Att=" + cell.attribute);
	    }
	    
	    // Each spawn takes 6 bytes: type, column and row.
	    map.spawns = new Vec3[map.header.spawnCount];
	    
	    for(int i = 0; i < map.header.spawnCount; i++)
	    {
	        map.spawns[i] = new Vec3();
	        
	        final Vec3 transit = map.spawns[i];
	        transit.type = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        transit.column = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        transit.row = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	    }
	    
	    // Merging has to follow the cell reads, because it writes span counts into the high bits
	    // of tiles[0] and tiles[1].
	    mergeRects(map);
	}
	
	/**
	* HUMAP_ReCalcRect<br>
	* Merges runs of consecutive tiles into rectangles; the remaining
	* width and height of each run are stored in bits 24-31 and 16-23.
	*/
	private void mergeRects(Player2 map) {
	    
	    final short[] sheetIds = map.tileSheetIds;

	    // Only layers 0 and 1 are merged; layer 2 keeps its raw 16-bit value.
	    for(int layer = 0; layer < 2; layer++) {
	        for(int stY = 0; stY < map.rows; stY++)
	        {
	            for(int stX = 0; stX < map.columns; stX++)
	            {
	                int k = stY*map.columns + stX;
	                int currInfo = map.cells[k].tiles[layer];
	                // Skips empty cells, and cells already covered by an earlier rectangle, whose
	                // high bits were set below. This check keeps each cell in exactly one
	                // rectangle.
	                if((currInfo & ~0xffff) != 0 || currInfo == 0xffff)
	                    continue;
	                
	                int currRes = map.cells[k].sheets[layer];
	                ImageSprite sheet = dialog.getImage(sheetIds[currRes], false);
	                
	                // Sheet size in tiles. A 64-pixel-wide sheet with 16-pixel tiles has 4
	                // columns, so tile 5 sits at column 1, row 1.
	                int sheetColumns = sheet.width / map.tileWidth;
	                int sheetRows = sheet.height / map.tileHeight;
	                
	                int stPtCol = currInfo % sheetColumns;
	                int stPtRow = currInfo / sheetColumns;
	                
	                // wCount counts sheet columns from the sheet's left edge. The run therefore
	                // cannot pass the sheet's last column, where consecutive indexes wrap to the
	                // next sheet row.
	                int wCount = stPtCol + 1;
	                int runEndX = stX+1;
	                for(; (runEndX < map.columns) && (wCount < sheetColumns); runEndX++, wCount++) {
	                    int testInfo = map.cells[stY*map.columns + runEndX].tiles[layer];
	                    if((testInfo & ~0xffff) != 0 || testInfo == 0xffff)
	                        break;
	                    
	                    if(map.cells[stY*map.columns + runEndX].sheets[layer] != currRes)
	                        break;

	                    // A neighbour extends the run only if its index continues the sequence.
	                    // With tiles 5, 6 and 7 on a 4-column sheet, the loop stops at wCount 4
	                    // with runEndX = stX + 3, and subtracting stPtCol leaves a width of 3.
	                    if((testInfo-currInfo) != (wCount-stPtCol))
	                        break;
	                }
	                wCount -= stPtCol;
	                
	                int hCount = stPtRow + 1;
	                int runEndY = stY + 1;
	                // Grows the rectangle downwards one row at a time. Each row must repeat the
	                // run one sheet row further on: 9, 10, 11 under 5, 6, 7 passes, since 9 - 5 =
	                // 0 + 1 × 4.
	                for(; (runEndY < map.rows) && (hCount < sheetRows); runEndY++, hCount++) {
	                    int tileX = stPtCol;
	                    int cellX = stX;
	                    for(; cellX < stX + wCount; cellX++, tileX++)
	                    {
	                        // A cell already merged into another rectangle ends the row check. The
	                        // incomplete row then fails the test below, and the rectangle stops
	                        // above it.
	                        if((map.cells[runEndY*map.columns + cellX].tiles[layer] & ~0xffff) != 0)
	                        {
	                            GameState.log("HUMAP_ReCalcRect");
	                            break;
	                        }
	                        if(map.cells[runEndY*map.columns + cellX].tiles[layer] == 0xffff
	                                || map.cells[runEndY*map.columns + cellX].sheets[layer] != currRes)
	                             break;

	                        if(map.cells[runEndY*map.columns + cellX].tiles[layer] - currInfo != tileX - stPtCol + (runEndY - stY) * sheetColumns)
	                             break;
	                    }
	                    // Any row that did not match across the whole width ends the downward
	                    // growth.
	                    if(cellX != stX + wCount)
	                            break;
	                }
	                
	                // endY equals runEndY and endX equals runEndX, so the rectangle covers rows
	                // stY to runEndY-1 and columns stX to runEndX-1.
	                int endY = stY + (runEndY - stY);
	                int endX = stX + (runEndX - stX);
	                
	                for(int i = stY; i < endY; i++) {
	                    for(int x = stX; x < endX; x++) {
	                        // Each cell stores the width (bits 24-31) and height (bits 16-23) left
	                        // from itself to the rectangle's right and bottom edges. In the 3×2
	                        // example the top-left cell gets width 3 and height 2, and the
	                        // bottom-right cell gets 1 and 1. Drawing from any cell therefore
	                        // covers just the rest of its rectangle.
	                        map.cells[i*map.columns + x].tiles[layer] |= (((hCount-stPtRow-(i-stY))<<16)|((wCount-(x-stX))<<24));
	                    }
	                }
	            }
	        }
	    }
	}
	
    /**
     * HUMAP_ReleaseMap
     */
    public final void releaseMap(Player2 map)
    {
        // Besides the map arrays, this also clears the shared pixel buffer and the screen buffer;
        // they stay null until something sets them again.
        GameState.log("HUMAP_ReleaseMap(" + map + ") ");
        
        map.tileSheetIds = null;
        map.cells = null;
        map.spawns = null;
        
        game.pixelBuffer = null;
        screen.buffer = null;
    }

    /**
     * Draws layer 0 of the given window of tiles.
     */
    public final void drawLayer0(
            int offX,
            int offY,
            Player2 map,
            int startCol,
            int startRow,
            int width,
            int height)
    {
        final short[] sheetIds = map.tileSheetIds;
        final int endX = startCol + width;
        final int endY = startRow + height;

        // Grows the shared scratch array for a larger window and reuses it otherwise.
        if(clipped.length < width * height)
             clipped = new boolean[width * height];

        // Clears the flags for this window on every call, since they still hold the last draw of
        // either layer.
        for(int i = 0; i < width * height; i++)
            clipped[i] = false;
        
        for(int y = startRow, ay = 0; y < endY; y++,ay++)
        {
            for(int x = startCol, ax = 0; x < endX; x++,ax++) 
            {
                // This cell was already painted as part of a rectangle that started above or to
                // the left.
                if(clipped[ay*width + ax])
                    continue;
                
                int k = y*map.columns + x;
                // The unsigned shift keeps width counts above 127 positive. The height sits in
                // bits 16-23 and the tile index in the low 16 bits.
                int spanW = (map.cells[k].tiles[0] >>> 24);
                int spanH = (map.cells[k].tiles[0] >> 16) & 0xff;
                int tileIndex = (map.cells[k].tiles[0]) & 0xffff;
                if(tileIndex == 0xffff)
                    continue;
                
                ImageSprite sheet = dialog.getImage(sheetIds[map.cells[k].sheets[0]], true);
                // Drawing treats tiles as 16 pixels: the sheet's column count is width / 16. Tile
                // 5 on a 64-pixel sheet is read from source (16, 16).
                final int columns = sheet.width >> 4;
                // The remaining span becomes the blit size; width 3 and height 2 give a 48×32
                // pixel region at this window cell's screen position.
                drawTile(offX + (ax<<4), offY + (ay<<4), spanW<<4, spanH <<4, sheet, (tileIndex % columns) << 4, (tileIndex / columns) << 4);
                // Marks every window cell the blit covered, cut off at the window edge, so later
                // cells in this pass skip them.
                for(int vY = ay; (vY < ay + spanH) && (vY < height); vY++) {
                    for(int vX = ax; (vX < ax + spanW) && (vX < width); vX++) {
                        clipped[vY*width + vX] = true;
                    }
                }
            }
        }
    }
	
    /**
     * Draws layer 1 of the given window of tiles.
     */
    public final void drawLayer1(
            int offX,
            int offY,
            Player2 map,
            int startCol,
            int startRow,
            int width,
            int height)
    {
        // Same procedure as drawLayer0, applied to tiles[1] and sheets[1], using the same clipped
        // array.
        final short[] sheetIds = map.tileSheetIds;
        final int endX = startCol + width;
        final int endY = startRow + height;

        if(clipped.length < width * height)
             clipped = new boolean[width * height];

        for(int i = 0; i < width * height; i++)
            clipped[i] = false;
        
        for(int y = startRow, ay = 0; y < endY; y++,ay++)
        {
            for(int x = startCol, ax = 0; x < endX; x++,ax++) 
            {
                if(clipped[ay*width + ax])
                    continue;
                
                final MapCell cell = map.cells[y*map.columns + x];
                int spanW = (cell.tiles[1] >>> 24);
                int spanH = (cell.tiles[1] >> 16) & 0xff;
                int tileIndex = (cell.tiles[1]) & 0xffff;
                if(tileIndex == 0xffff)
                    continue;
                
                final ImageSprite sheet = dialog.getImage(sheetIds[cell.sheets[1]], true);
                final int columns = sheet.width >> 4;
                drawTile(offX + (ax<<4), offY + (ay<<4), spanW <<4, spanH <<4, sheet, (tileIndex % columns) << 4, (tileIndex / columns) << 4);
                for(int vY = ay; (vY < ay + spanH) && (vY < height); vY++) {
                    for(int vX = ax; (vX < ax + spanW) && (vX < width); vX++) {
                        clipped[vY*width + vX] = true;
                    }
                }
            }
        }
    }
	
	/**
	* Returns the attribute of the tile at (x, y), or 1 outside the map.
	*/
    public static short getTileAttribute(Player2 map, int x, int y)
    {
        // Coordinates are cells. Anything outside the map returns 1, and an unfilled cell slot
        // returns 0.
        if ((x < 0) || (x > map.columns - 1))
            return 1;
        
        if ((y < 0) || (y > map.rows - 1))
          return 1;
        
        final MapCell cell = map.cells[y*map.columns + x];
        if(cell == null) {
            return (short)0;
        } else {
            return (short)cell.attribute;
        }
    }

	/**
	 * Returns the attribute of the tile under pixel (x, y), or 1 outside the map.
	 */
	public static short getTileAttributeAtPixel(Player2 map, int x, int y)
	{
	    // Pixel bounds are columns*tileWidth by rows*tileHeight. With 16-pixel tiles, pixel x 35
	    // maps to column 2 after the division below.
	    if ((x < 0) || (x > map.columns*map.tileWidth - 1))
            return 1;
        
        if ((y < 0) || (y > map.rows*map.tileHeight - 1))
          return 1;

        x /= map.tileWidth;
        y /= map.tileHeight;
        
        final MapCell cell = map.cells[y*map.columns + x];
        if(cell == null) {
            return (short)0;
        } else {
            return (short)cell.attribute;
        }
	}
	
	/**
	* Blits a region of the tile sheet, clipped to the sheet and to the 240x320 screen.
	*/
	private void drawTile(int destX,
	        int destY,
	        int srcW,
	        int srcH,
	        ImageSprite sheet,
	        int srcTx,
	        int srcTy)
	{
	    // First clips the source region to the sheet; a negative source x trims the width by that
	    // amount.
	    if(srcTx < 0) {
	        srcW += srcTx;
	        srcTx = 0;
	    }
	    if(srcTy < 0) {
            srcH -= srcTy;
            srcTy = 0;
        }
	    // Trims the width and height so the region ends inside the sheet.
	    if(srcTx + srcW > sheet.width) {
	        srcW = sheet.width - srcTx;
	    }
	    if(srcTy + srcH > sheet.height) {
	        srcH = sheet.height - srcTy;
	    }
	    
	    // Then clips the destination to the 240×320 screen. For example, destX -5 with width 32
	    // gives a 27-pixel span drawn at x 0.
	    int spanPx = destX;
	    int spanPy = destY;
	    int spanW = srcW;
	    int spanH = srcH;
	    
	    if(spanPx < 0) {
	        spanW += spanPx;
	        spanPx = 0;
	    }
	    
	    if(spanPx + spanW > 240) {
	        spanW = 240 - spanPx;
	    }

	    if(spanPy < 0) {
	        spanH += spanPy;
	        spanPy = 0;
	    }
	    
	    if(spanPy + spanH > 320) {
	        spanH = 320 - spanPy;
	    }
	    
	    // Nothing is left on screen, so no draw call is made.
	    if(spanW <= 0 || spanH <= 0)
	        return;
	    
	    // When the left edge was cut off, the source origin moves right by the same amount so the
	    // visible part lines up. In the example, srcTx grows by 5.
	    if(srcW != spanW) {
	        if(destX < 0) {
	            srcTx -= destX;
	        }
	    }
	    
	    if(srcH != spanH) {
	        if(destY < 0) {
	            srcTy -= destY;
	        }
	    }

	    // Copies the region unscaled and untransformed onto the back buffer, anchored at its
	    // top-left corner.
	    game.backGraphics.drawRegion(sheet.image, srcTx, srcTy, spanW, spanH, Sprite.TRANS_NONE, spanPx, spanPy, Graphics.TOP | Graphics.LEFT);
	}
}
