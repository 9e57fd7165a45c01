package velmevio;

public final class MapLoader {
	private GameState game;
	
	private ResourceLoader mapReader;
	private Dialog tileCache;
	private ScreenPainter scene;

	public MapLoader()
	{
		game = GameState.instance;
	}
	
	private boolean[] clipped = new boolean[600];

	public final void bindResources() 
	{
		mapReader = game.resourceLoader; 
		tileCache = game.fontLoader;
		scene = game.renderer;
	}
	
	/**
	* HUMAP_LoadMap
	*/
	public final void loadMap(
	        int id1,
	        int id2,
	        Player2 map)
	{   
	    int offset = 0;
	    
	    GameState.log("HUMAP_LoadMap(" + map + ") " + (id1*100+id2)); 
	    
	    map.mapId = id1 * 100 + id2;

	    byte[] data = null;
	    if((data = mapReader.readMapEntry(id1, id2)) == null)
	        return;
	    
	    map.tileCount = ResourceLoader.readIntLE(data, offset, 1); offset += 1;
	    if(map.tileCount <= 0)
	        return;
	    
	    // tiles
	    map.tileIds = new short[map.tileCount];
	    short[] tiles = map.tileIds;
	    int index = 0;
	    for(int i = 0; i < map.tileCount; i++) {
	        final int id = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        tiles[index++] = (short)id;
	        tileCache.load(id, false);
	    }
	    
	    if(map.header == null)
	        map.header = new Equipment();
	    
	    // header
	    offset = map.header.read(data, offset);
	    
	    int extent;
	    
	    if(map.header.scaleX != 1 || map.header.scaleY != 1)
	            GameState.log("HUMAP_LoadMap");
	    
	    extent = map.header.cols * map.header.scaleX * map.header.rows * map.header.scaleY;
	    
	    map.tilesWide = (short)(map.header.cols * map.header.scaleX);
	    map.tilesHigh = (short)(map.header.rows * map.header.scaleY);
	    
	    map.tileWidth = map.header.tileWidth;
	    map.tileHeight = map.header.tileHeight;
	    
	    map.entryCount = map.header.entryCount;
	    
	    map.cells = new MapCell[extent];

	    for(int i = 0; i < extent; i++)
	    {
	        map.cells[i] = new MapCell();
	        final MapCell cell = map.cells[i];
	        
	        for(int j = 0; j < 3; j++) {
	            cell.layer0[j] = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        }
	        
	        for(int j = 0; j < 3; j++) {
	            cell.layer1[j] = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        }
	        
	        cell.attribute = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        offset += 2;
	        
	        if(cell.attribute >= 10000)
	            GameState.log("Portal: i=" + i + ",Att=" + cell.attribute);
	    }
	    
	    map.entries = new Vec3[map.header.entryCount];
	    
	    for(int i = 0; i < map.header.entryCount; i++)
	    {
	        map.entries[i] = new Vec3();
	        
	        final Vec3 transit = map.entries[i];
	        transit.x = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        transit.y = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        transit.target = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	    }
	    
	    mergeRects(map);
	}
	
	/**
	* HUMAP_ReCalcRect<br>
	* Merges runs of consecutive tiles into rectangles; the remaining
	* width and height of each run are stored in bits 24-31 and 16-23.
	*/
	private void mergeRects(Player2 map) {
	    
	    final short[] tiles = map.tileIds;

	    for(int layer = 0; layer < 2; layer++) {
	        for(int stY = 0; stY < map.tilesHigh; stY++)
	        {
	            for(int stX = 0; stX < map.tilesWide; stX++)
	            {
	                int k = stY*map.tilesWide + stX;
	                int currInfo = map.cells[k].layer0[layer];
	                if((currInfo & ~0xffff) != 0 || currInfo == 0xffff)
	                    continue;
	                
	                int currRes = map.cells[k].layer1[layer];
	                ImageSprite currPlan = tileCache.load(tiles[currRes], false);
	                
	                int col = currPlan.x / map.tileWidth;
	                int row = currPlan.y / map.tileHeight;
	                
	                int stPtCol = currInfo % col;
	                int stPtRow = currInfo / col;
	                
	                int wCount = stPtCol + 1;
	                int i1 = stX+1;
	                for(; (i1 < map.tilesWide) && (wCount < col); i1++, wCount++) {
	                    int testInfo = map.cells[stY*map.tilesWide + i1].layer0[layer];
	                    if((testInfo & ~0xffff) != 0 || testInfo == 0xffff)
	                        break;
	                    
	                    if(map.cells[stY*map.tilesWide + i1].layer1[layer] != currRes)
	                        break;

	                    if((testInfo-currInfo) != (wCount-stPtCol))
	                        break;
	                }
	                wCount -= stPtCol;
	                
	                int hCount = stPtRow + 1;
	                int i2 = stY + 1;
	                for(; (i2 < map.tilesHigh) && (hCount < row); i2++, hCount++) {
	                    int i223 = stPtCol;
	                    int ie = stX;
	                    for(; ie < stX + wCount; ie++, i223++)
	                    {
	                        if((map.cells[i2*map.tilesWide + ie].layer0[layer] & ~0xffff) != 0)
	                        {
	                            GameState.log("HUMAP_ReCalcRect");
	                            break;
	                        }
	                        if(map.cells[i2*map.tilesWide + ie].layer0[layer] == 0xffff
	                                || map.cells[i2*map.tilesWide + ie].layer1[layer] != currRes)
	                             break;

	                        if(map.cells[i2*map.tilesWide + ie].layer0[layer] - currInfo != i223 - stPtCol + (i2 - stY) * col)
	                             break;
	                    }
	                    if(ie != stX + wCount)
	                            break;
	                }
	                
	                int aX = stY + (i2 - stY);
	                int aY = stX + (i1 - stX);
	                
	                for(int i = stY; i < aX; i++) {
	                    for(int x = stX; x < aY; x++) {
	                        map.cells[i*map.tilesWide + x].layer0[layer] |= (((hCount-stPtRow-(i-stY))<<16)|((wCount-(x-stX))<<24));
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
        GameState.log("HUMAP_ReleaseMap(" + map + ") ");
        
        map.tileIds = null;
        map.cells = null;
        map.entries = null;
        
        game.map = null;
        scene.buffer = null;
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
        final short[] tiles = map.tileIds;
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
                
                int k = y*map.tilesWide + x;
                int spanW = (map.cells[k].layer0[0] >>> 24);
                int spanH = (map.cells[k].layer0[0] >> 16) & 0xff;
                int id1 = (map.cells[k].layer0[0]) & 0xffff;
                if(id1 == 0xffff)
                    continue;
                
                ImageSprite t = tileCache.load(tiles[map.cells[k].layer1[0]], true);
                final int column = t.x >> 4;
                drawTile(offX + (ax<<4), offY + (ay<<4), spanW<<4, spanH <<4, t, (id1 % column) << 4, (id1 / column) << 4);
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
        final short[] tiles = map.tileIds;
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
                
                final MapCell cell = map.cells[y*map.tilesWide + x];
                int spanW = (cell.layer0[1] >>> 24);
                int spanH = (cell.layer0[1] >> 16) & 0xff;
                int terraId = (cell.layer0[1]) & 0xffff;
                if(terraId == 0xffff)
                    continue;
                
                final ImageSprite t = tileCache.load(tiles[cell.layer1[1]], true);
                final int column = t.x >> 4;
                drawTile(offX + (ax<<4), offY + (ay<<4), spanW <<4, spanH <<4, t, (terraId % column) << 4, (terraId / column) << 4);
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
    public static short getTileAttribute(Player2 hdr, int x, int y)
    {
        if ((x < 0) || (x > hdr.tilesWide - 1))
            return 1;
        
        if ((y < 0) || (y > hdr.tilesHigh - 1))
          return 1;
        
        final MapCell k = hdr.cells[y*hdr.tilesWide + x];
        if(k == null) {
            return (short)0;
        } else {
            return (short)k.attribute;
        }
    }

	/**
	 * Returns the attribute of the tile under pixel (x, y), or 1 outside the map.
	 */
	public static short getTileAttributeAtPixel(Player2 hdr, int x, int y)
	{
	    if ((x < 0) || (x > (hdr.tilesWide - 1)*hdr.tileWidth))
            return 1;
        
        if ((y < 0) || (y > (hdr.tilesHigh - 1)*hdr.tileHeight))
          return 1;

        x /= hdr.tileWidth;
        y /= hdr.tileHeight;
        
        final MapCell k = hdr.cells[y*hdr.tilesWide + x];
        if(k == null) {
            return (short)0;
        } else {
            return (short)k.attribute;
        }
	}
	
	/**
	* Blits a region of the tile sheet, clipped to the sheet and to the 240x320 screen.
	*/
	private void drawTile(int destX,
	        int destY,
	        int srcW,
	        int srcH,
	        ImageSprite map,
	        int srcTx,
	        int srcTy)
	{
	    if(srcTx < 0) {
	        srcW += srcTx;
	        srcTx = 0;
	    }
	    if(srcTy < 0) {
            srcH -= srcTy;
            srcTy = 0;
        }
	    if(srcTx + srcW > map.x) {
	        srcW = map.x - srcTx;
	    }
	    if(srcTy + srcH > map.y) {
	        srcH = map.y - srcTy;
	    }
	    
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
	    
	    if(spanW <= 0 || spanH <= 0)
	        return;
	    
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

	    game.painter.drawRegion(map.image, srcTx, srcTy, spanW, spanH, 0, spanPx, spanPy, 20);
	}
}
