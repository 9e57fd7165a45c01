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
		mapReader = game.loader; 
		tileCache = game.dialog;
		scene = game.screen;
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
	    
	    map.time = id1 * 100 + id2;

	    byte[] data = null;
	    if((data = mapReader.readMapEntry(id1, id2)) == null)
	        return;
	    
	    map.score = ResourceLoader.readIntLE(data, offset, 1); offset += 1;
	    if(map.score <= 0)
	        return;
	    
	    // tiles
	    map.stats = new short[map.score];
	    short[] tiles = map.stats;
	    int index = 0;
	    for(int i = 0; i < map.score; i++) {
	        final int id = ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        tiles[index++] = (short)id;
	        tileCache.getImage(id, false);
	    }
	    
	    if(map.equip == null)
	        map.equip = new Equipment();
	    
	    // header
	    offset = map.equip.read(data, offset);
	    
	    int extent;
	    
	    if(map.equip.attack != 1 || map.equip.defense != 1)
	            GameState.log("HUMAP_LoadMap");
	    
	    extent = map.equip.kind * map.equip.attack * map.equip.level * map.equip.defense;
	    
	    map.sz = (short)(map.equip.kind * map.equip.attack);
	    map.dx = (short)(map.equip.level * map.equip.defense);
	    
	    map.sx = map.equip.agility;
	    map.sy = map.equip.luck;
	    
	    map.timeMax = map.equip.cost;
	    
	    map.items = new MapCell[extent];

	    for(int i = 0; i < extent; i++)
	    {
	        map.items[i] = new MapCell();
	        final MapCell cell = map.items[i];
	        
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
	    
	    map.positions = new Vec3[map.equip.cost];
	    
	    for(int i = 0; i < map.equip.cost; i++)
	    {
	        map.positions[i] = new Vec3();
	        
	        final Vec3 transit = map.positions[i];
	        transit.x = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        transit.y = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	        transit.z = (short)ResourceLoader.readIntLE(data, offset, 2); offset += 2;
	    }
	    
	    mergeRects(map);
	}
	
	/**
	* HUMAP_ReCalcRect<br>
	* Merges runs of consecutive tiles into rectangles; the remaining
	* width and height of each run are stored in bits 24-31 and 16-23.
	*/
	private void mergeRects(Player2 map) {
	    
	    final short[] tiles = map.stats;

	    for(int layer = 0; layer < 2; layer++) {
	        for(int stY = 0; stY < map.dx; stY++)
	        {
	            for(int stX = 0; stX < map.sz; stX++)
	            {
	                int k = stY*map.sz + stX;
	                int currInfo = map.items[k].layer0[layer];
	                if((currInfo & ~0xffff) != 0 || currInfo == 0xffff)
	                    continue;
	                
	                int currRes = map.items[k].layer1[layer];
	                ImageSprite currPlan = tileCache.getImage(tiles[currRes], false);
	                
	                int col = currPlan.width / map.sx;
	                int row = currPlan.height / map.sy;
	                
	                int stPtCol = currInfo % col;
	                int stPtRow = currInfo / col;
	                
	                int wCount = stPtCol + 1;
	                int i1 = stX+1;
	                for(; (i1 < map.sz) && (wCount < col); i1++, wCount++) {
	                    int testInfo = map.items[stY*map.sz + i1].layer0[layer];
	                    if((testInfo & ~0xffff) != 0 || testInfo == 0xffff)
	                        break;
	                    
	                    if(map.items[stY*map.sz + i1].layer1[layer] != currRes)
	                        break;

	                    if((testInfo-currInfo) != (wCount-stPtCol))
	                        break;
	                }
	                wCount -= stPtCol;
	                
	                int hCount = stPtRow + 1;
	                int i2 = stY + 1;
	                for(; (i2 < map.dx) && (hCount < row); i2++, hCount++) {
	                    int i223 = stPtCol;
	                    int ie = stX;
	                    for(; ie < stX + wCount; ie++, i223++)
	                    {
	                        if((map.items[i2*map.sz + ie].layer0[layer] & ~0xffff) != 0)
	                        {
	                            GameState.log("HUMAP_ReCalcRect");
	                            break;
	                        }
	                        if(map.items[i2*map.sz + ie].layer0[layer] == 0xffff
	                                || map.items[i2*map.sz + ie].layer1[layer] != currRes)
	                             break;

	                        if(map.items[i2*map.sz + ie].layer0[layer] - currInfo != i223 - stPtCol + (i2 - stY) * col)
	                             break;
	                    }
	                    if(ie != stX + wCount)
	                            break;
	                }
	                
	                int aX = stY + (i2 - stY);
	                int aY = stX + (i1 - stX);
	                
	                for(int i = stY; i < aX; i++) {
	                    for(int x = stX; x < aY; x++) {
	                        map.items[i*map.sz + x].layer0[layer] |= (((hCount-stPtRow-(i-stY))<<16)|((wCount-(x-stX))<<24));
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
        
        map.stats = null;
        map.items = null;
        map.positions = null;
        
        game.pixelBuffer = null;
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
        final short[] tiles = map.stats;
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
                
                int k = y*map.sz + x;
                int spanW = (map.items[k].layer0[0] >>> 24);
                int spanH = (map.items[k].layer0[0] >> 16) & 0xff;
                int id1 = (map.items[k].layer0[0]) & 0xffff;
                if(id1 == 0xffff)
                    continue;
                
                ImageSprite t = tileCache.getImage(tiles[map.items[k].layer1[0]], true);
                final int column = t.width >> 4;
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
        final short[] tiles = map.stats;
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
                
                final MapCell cell = map.items[y*map.sz + x];
                int spanW = (cell.layer0[1] >>> 24);
                int spanH = (cell.layer0[1] >> 16) & 0xff;
                int terraId = (cell.layer0[1]) & 0xffff;
                if(terraId == 0xffff)
                    continue;
                
                final ImageSprite t = tileCache.getImage(tiles[cell.layer1[1]], true);
                final int column = t.width >> 4;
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
        if ((x < 0) || (x > hdr.sz - 1))
            return 1;
        
        if ((y < 0) || (y > hdr.dx - 1))
          return 1;
        
        final MapCell k = hdr.items[y*hdr.sz + x];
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
	    if ((x < 0) || (x > hdr.sz*hdr.sx - 1))
            return 1;
        
        if ((y < 0) || (y > hdr.dx*hdr.sy - 1))
          return 1;

        x /= hdr.sx;
        y /= hdr.sy;
        
        final MapCell k = hdr.items[y*hdr.sz + x];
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
	    if(srcTx + srcW > map.width) {
	        srcW = map.width - srcTx;
	    }
	    if(srcTy + srcH > map.height) {
	        srcH = map.height - srcTy;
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

	    game.backGraphics.drawRegion(map.image, srcTx, srcTy, spanW, spanH, 0, spanPx, spanPy, 20);
	}
}
