/*
 * Owns the current stage's Player2 map and drives its lifecycle. loadStageMap loads the tiles
 * through MapLoader, then gathers portal cells into a list, spawns pickups and units, sizes the
 * viewport from the tile dimensions and fetches the stage's background images. centerOn, setTarget
 * and moveToward move the visible window, and render paints the background strip, a sky colour, an
 * optional parallax strip and tile layer 0 from that window state. bindServices must run first,
 * because the six service fields start null.
 */
package velmevio;

public final class MapController {
   public Player2 map = new Player2();
   /**
    * Indexed by progress stage, parallel to stageNames (39 entries each); -1 means the stage has
    * no image of that kind.
    */
   private short[] backgroundIds = new short[]{184, 184, 184, 185, 185, 185, 185, 184, 184, 184,
           190, 190, 190, 190, 190, 186, 186, 186, 186, 186, 186, 186, 188, 188,
           188, 188, 189, 189, 189, 189, 189, 189, 189, 189, 187, 187, 187, -1, -1};
   private short[] parallaxIds = new short[]{153, 153, 153, 156, 156, 156, 156, 153, 153, 153, 166, 166, 166, 166,
           166, 158, 158, 158, 158, 158, 158, 156, 163, 163, 163, 163, -1, -1,
           -1, -1, -1, -1, -1, -1, 161, 161, 161, -1, -1};
   public final String[] stageNames = new String[]{"草丛入口", "草丛深处", "草丛出口", "平原北部", "灌木丛", "平原南部", "远古高地",
           "沼泽入口", "暗黑沼泽", "沼泽出口", "江边上游", "江边中游", "江边下游", "艾兰特江", "艾珀斯江", "港口正门", "港口广场", "港口中心", "后街", "港口仓库",
           "港口码头", "卡迪的梦", "北海西部", "北海", "北海东部", "寒波警戒线", "哈纳山脚", "哈纳山腰", "哈纳山顶", "西峰入口", "西峰中部", "龙之巢", "北海上空",
           "王城上空", "北部城墙", "南部城墙", "王城秘道", "魔王城", "练习模式"};
   /**
    * Captured once at construction; bindServices copies the services out of it.
    */
   private GameState game = GameState.instance;
   private GameSaveManager saveManager;
   private MapLoader mapLoader;
   private Dialog dialog;
   private ScreenPainter screen;
   private UnitController unitController;
   private StageController stage;

   public final void bindServices() {
      saveManager = game.saveManager;
      mapLoader = game.mapLoader;
      dialog = game.dialog;
      screen = game.screen;
      unitController = game.unitController;
      stage = game.stage;
   }

   /**
    * The argument is not read, and the stage comes from saved progress. The order matters: portals
    * are scanned from the freshly loaded cells, and computeViewport needs the loaded tile sizes
    * and map dimensions.
    */
   public final void loadStageMap(short i) {
      game.frameTick = 0;
      mapLoader.loadMap(saveManager.progress.stage, 0, map);
      collectPortals();
      spawnPickupsAndUnits();
      computeViewport();
      loadBackgrounds();
   }

   /**
    * Requests each image with flag false, while render fetches the same ids with true.
    */
   public final void loadBackgrounds() {
      map.backgroundId = backgroundIds[saveManager.progress.stage];
      map.parallaxId = parallaxIds[saveManager.progress.stage];
      if (map.backgroundId >= 0) {
         dialog.getImage(map.backgroundId, false);
      }

      if (map.parallaxId >= 0) {
         dialog.getImage(map.parallaxId, false);
      }
   }

   /**
    * The portal nodes are dropped before the loader releases the map they were gathered from.
    */
   public final void releaseMap() {
      clearPortals();
      mapLoader.releaseMap(map);
   }

   /**
    * The cell counts are rounded up to cover the span and then made even. With 16-wide tiles,
    * (240+15)/16 = 15 is odd and becomes 16 columns. With 16-high tiles, (320+15)/16 = 20 rows.
    */
   public final void computeViewport() {
      int cells;
      if ((cells = (240 + (map.tileWidth - 1)) / map.tileWidth) % 2 != 0) {
         ++cells;
      }

      map.viewColumns = cells;
      if ((cells = (320 + (map.tileHeight - 1)) / map.tileHeight) % 2 != 0) {
         ++cells;
      }

      map.viewRows = cells;
      map.scrollX = 0;
      map.scrollY = 0;
      // Places the grid 19 above the end of the 320 span; 20 rows of 16 give -19.
      map.viewTop = (short)(320 - map.viewRows * map.tileHeight - 19);
      map.viewLeft = 0;
      // Narrow maps are centred horizontally: 10 columns of 16 give viewLeft (240-160)/2 = 40, and
      // the view shrinks to the map's width.
      if (map.viewColumns > map.columns) {
         map.viewLeft = (short)(240 - map.columns * map.tileWidth >> 1);
         map.viewColumns = map.columns;
      }

      // Short maps are bottom-aligned the same way, and the row count is clamped to the map.
      if (map.viewRows > map.rows) {
         map.viewTop = (short)(320 - map.rows * map.tileHeight - 19);
         map.viewRows = map.rows;
      }

   }

   /**
    * Stops at once when there is no spawn list, even if spawnCount is nonzero.
    */
   public final void spawnPickupsAndUnits() {
      int count = map.spawnCount;
      if (map.spawns == null) {
         return;
      }

      for(int i = 0; i < count; ++i) {
         Vec3 entry;
         byte kind;
         // Values from 30000 upward are pickup entries, the rest are units
         if ((entry = map.spawns[i]).type >= 30000) {
            // Kinds 12 and up, other than 52–56, always spawn. Lower kinds and 52–56 spawn only
            // while learned[kind-1] is false; for example, type 30053 checks learned[52].
            if ((kind = (byte)(entry.type - 30000)) >= 12 && (kind < 52 || kind > 56)) {
               unitController.spawnPickup(entry.column, entry.row, kind);
            } else if (!saveManager.progress.learned[kind - 1]) {
               unitController.spawnPickup(entry.column, entry.row, kind);
            }
         } else if (entry.type >= 38) {
            stage.createUnit(entry.type, entry.column, entry.row);
         }
      }

   }

   /**
    * Complements spawnPickupsAndUnits by creating only the entries whose type is 37 or less.
    */
   public final void spawnScriptUnits() {
      int count = map.spawnCount;
      if (map.spawns == null) {
         return;
      }

      for(int i = 0; i < count; ++i) {
         Vec3 entry;
         if ((entry = map.spawns[i]).type <= 37) {
            stage.createUnit(entry.type, entry.column, entry.row);
         }
      }

   }

   /**
    * Appends a SpriteInfo for each cell with an attribute from 10000 to 20000 inclusive, except
    * three fixed cells on maps 1301, 1400 and 1401. The two ends fail decodeCell's strict range,
    * so those entries carry only their coordinates.
    */
   public final void collectPortals() {
      for(short row = 0; row < map.rows; ++row) {
         for(short col = 0; col < map.columns; ++col) {
            MapCell cell;
            if ((cell = map.cells[row * map.columns + col]).attribute >= 10000 && cell.attribute <= 20000 && (map.mapId != 1301 || col != 39 || row != 18) && (map.mapId != 1400 || col != 49 || row != 18) && (map.mapId != 1401 || col != 39 || row != 18)) {
               short value = (short) cell.attribute;
               SpriteInfo info = new SpriteInfo();
               decodeCell(value, info);
               info.column = col;
               info.row = row;
               map.portals = ListNode.appendNode(map.portals, info);
            }
         }
      }

   }

   public final void clearPortals() {
      if (map.portals != null) {
         map.portals = map.portals.removeAll();
      }

   }

   public final void render() {
      short color;
      if (map.backgroundId >= 0) {
         color = 0;
         ImageSprite background = dialog.getImage(map.backgroundId, true);

         // Draws 240/width + 1 copies so the row spans 240 even when width does not divide it;
         // width 100 gives 3 copies.
         for(int i = 0; i < 240 / background.width + 1; ++i) {
            saveManager.drawSpriteAnchored(map.viewLeft + i * background.width, 301, background.width, background.height, background, 0, 0, 0, 0, 0, 6);
         }

         // Sky colour above the background strip
         switch(map.backgroundId) {
         case 184:
            color = (short)screen.toRgb565(141, 201, 177);
            break;
         case 185:
            color = (short)screen.toRgb565(82, 124, 198);
            break;
         case 186:
            color = (short)screen.toRgb565(24, 49, 115);
            break;
         case 187:
            color = (short)screen.toRgb565(107, 44, 156);
            break;
         case 188:
            color = (short)screen.toRgb565(90, 116, 189);
            break;
         case 189:
            color = (short)screen.toRgb565(107, 77, 206);
            break;
         case 190:
            color = (short)screen.toRgb565(247, 240, 198);
         }

         // The fill ends where the strip starts at 301; an id with no case fills with 0.
         screen.fillRect(map.viewLeft, 0, 240, 301 - background.height, color);
      }

      // The parallax strip is drawn only when the settings mode is 0 or below.
      if (map.parallaxId >= 0 && saveManager.settings.mode <= 0) {
         // The strip scrolls at 20% of the tile scroll: firstColumn 10 with 16-wide tiles shifts
         // it by 32. The copy count uses 20% of the map width, so 50 columns of 16 give 160 and
         // 240/160+1 = 2 copies.
         int stripWidth = map.tileWidth * map.columns * 20 / 100;
         int scrollOffset = map.tileWidth * map.firstColumn * 20 / 100;
         int top = map.tileHeight * (map.rows - map.firstRow - 3) + 8;
         ImageSprite overlay = dialog.getImage(map.parallaxId, true);

         for(int i = 0; i < 240 / stripWidth + 1; ++i) {
            saveManager.drawSpriteAnchored(map.viewLeft - scrollOffset + i * overlay.width, map.viewTop - map.scrollY + top, overlay.width, overlay.height, overlay, 0, 0, 0, 0, 0, 6);
         }
      }

      // Tile layer 0 is drawn last, over both backgrounds, and shifted back by the sub-tile
      // scroll.
      mapLoader.drawLayer0(map.viewLeft - map.scrollX, map.viewTop - map.scrollY, map, map.firstColumn, map.firstRow, map.drawColumns, map.drawRows);
   }

   /**
    * Walks down one column from startRow to the first walkable cell, and returns map.rows when
    * there is none.
    */
   public final int findRowFrom(int col, int startRow) {
      int row = startRow;

      for(; row < map.rows && !isWalkable(map.cells[row * map.columns + col].attribute); ++row) {
      }

      return row;
   }

   /**
    * Jumps the focus straight to (x, y) and resets the step counter that moveToward advances.
    */
   public final void setTarget(int x, int y) {
      map.focusStep = 0;
      map.focusX = (short)x;
      map.focusY = (short)y;
      setFocusTarget(x, y);
   }

   /**
    * Each call closes focusStep/steps of the remaining gap. Going from 0 to 100 with steps 4, it
    * reaches 0, 25, 62, 90 and then 100. It returns true once the focus sits on the target, or
    * snaps to it when the step count passes steps.
    */
   public final boolean moveToward(int x, int y, int steps) {
      if (map.focusX == x && map.focusY == y) {
         return true;
      } else if (map.focusStep > steps) {
         map.focusStep = (byte)steps;
         map.focusX = (short)x;
         map.focusY = (short)y;
         setFocusTarget(x, y);
         return true;
      } else {
         map.focusX = (short)(map.focusX + (x - map.focusX) * map.focusStep / steps);
         map.focusY = (short)(map.focusY + (y - map.focusY) * map.focusStep / steps);
         map.focusStep = (byte)(map.focusStep + 1);
         return false;
      }
   }

   /**
    * Turns a position into a first tile and sub-tile scroll. With 16-wide tiles and 16 view
    * columns, x = 410 gives firstColumn 25-8 = 17, scrollX 10 and 17 drawn columns.
    */
   public final void centerOn(int x, int y) {
      map.firstColumn = (short)(x / map.tileWidth - (map.viewColumns >> 1));
      map.scrollX = (short)(x % map.tileWidth);
      map.drawColumns = (short)map.viewColumns;
      if (map.firstColumn < 0) {
         map.firstColumn = 0;
         map.scrollX = 0;
      }

      // Because the test is >=, a window ending exactly at the last column also zeroes scrollX.
      if (map.firstColumn + map.viewColumns >= map.columns) {
         map.firstColumn = (short)(map.columns - map.viewColumns);
         map.scrollX = 0;
      }

      // A partly scrolled first tile needs one extra column to fill the far edge.
      if (map.scrollX > 0) {
         map.drawColumns = (short)(map.drawColumns + 1);
      }

      map.firstRow = (short)(y / map.tileHeight - map.viewRows / 2);
      map.scrollY = (short)(y % map.tileHeight);
      map.drawRows = (short)map.viewRows;
      if (map.firstRow < 0) {
         map.firstRow = 0;
         map.scrollY = 0;
      }

      if (map.firstRow + map.viewRows >= map.rows) {
         map.firstRow = (short)(map.rows - map.viewRows);
         map.scrollY = 0;
      }

      if (map.scrollY > 0) {
         map.drawRows = (short)(map.drawRows + 1);
      }

   }

   public final void setFocusTarget(int x, int y) {
      map.focusTargetX = (short)x;
      map.focusTargetY = (short)y;
   }

   // Cell values between 10000 and 20000 carry a portal id and two further digits
   public static boolean decodeCell(short value, SpriteInfo info) {
      // For example, 12345 leaves rest 2345, so portalId is 2, entryIndex is 345/10 = 34 and
      // frameCount is 5.
      if (value > 10000 && value < 20000) {
         short rest = (short)(value - 10000);
         info.portalId = (short)(rest / 1000);
         short remainder = (short)(rest % 1000);
         info.entryIndex = (short)(remainder / 10);
         info.frameCount = (short)((short)(remainder % 100) % 10);
         return true;
      } else {
         return false;
      }
   }

   /**
    * True for 1, 3 and 4 and for any value of 10000 or above, so portal cells count as walkable.
    */
   public static boolean isWalkable(int attribute) {
      if (attribute != 1 && attribute != 3 && attribute != 4 && attribute < 10000) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Same as isWalkable, but also true for 0.
    */
   public static boolean isBlocked(int attribute) {
      if (attribute != 0 && attribute != 1 && attribute != 3 && attribute != 4 && attribute < 10000) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Uses the first portal with that id whose tile attribute is not 20000. If no portal matches or
    * the list is null, the character stays where it is.
    */
   public final void placeAtPortal(Character character, int portalId) {
      if (map.portals == null) {
         return;
      }

      int size = map.portals.size;

      for(int i = 0; i < size; ++i) {
         SpriteInfo info;
         if ((info = (SpriteInfo)map.portals.getItem(i)).portalId == portalId && MapLoader.getTileAttribute(map, info.column, info.row) != 20000) {
            character.cell.x = info.column;
            character.cell.y = info.row;
            stage.placeUnit(character, character.cell.x, character.cell.y);
            return;
         }
      }

   }

   /**
    * Like computeViewport, but with a fixed 12 rows and viewTop lifted by 16 for each
    * game.rowOffset. The short-map clamp below recomputes viewTop without that lift.
    */
   public final void computeSmallViewport() {
      int cells;
      if ((cells = (240 + (map.tileWidth - 1)) / map.tileWidth) % 2 != 0) {
         ++cells;
      }

      map.viewColumns = cells;
      map.viewRows = 12;
      map.scrollX = 0;
      map.scrollY = 0;
      map.viewTop = (short)(320 - map.viewRows * map.tileHeight - 19);
      map.viewTop = (short)(map.viewTop - (game.rowOffset << 4));
      map.viewLeft = 0;
      if (map.viewColumns > map.columns) {
         map.viewLeft = (short)(240 - map.columns * map.tileWidth >> 1);
         map.viewColumns = map.columns;
      }

      if (map.viewRows > map.rows) {
         map.viewTop = (short)(320 - map.rows * map.tileHeight - 19);
         map.viewRows = map.rows;
      }

   }
}
