package velmevio;

public final class MapController {
   public Player2 map = new Player2();
   private short[] baseTiles = new short[]{184, 184, 184, 185, 185, 185, 185, 184, 184, 184,
           190, 190, 190, 190, 190, 186, 186, 186, 186, 186, 186, 186, 188, 188,
           188, 188, 189, 189, 189, 189, 189, 189, 189, 189, 187, 187, 187, -1, -1};
   private short[] overTiles = new short[]{153, 153, 153, 156, 156, 156, 156, 153, 153, 153, 166, 166, 166, 166,
           166, 158, 158, 158, 158, 158, 158, 156, 163, 163, 163, 163, -1, -1,
           -1, -1, -1, -1, -1, -1, 161, 161, 161, -1, -1};
   public final String[] labels = new String[]{"草丛入口", "草丛深处", "草丛出口", "平原北部", "灌木丛", "平原南部", "远古高地",
           "沼泽入口", "暗黑沼泽", "沼泽出口", "江边上游", "江边中游", "江边下游", "艾兰特江", "艾珀斯江", "港口正门", "港口广场", "港口中心", "后街", "港口仓库",
           "港口码头", "卡迪的梦", "北海西部", "北海", "北海东部", "寒波警戒线", "哈纳山脚", "哈纳山腰", "哈纳山顶", "西峰入口", "西峰中部", "龙之巢", "北海上空",
           "王城上空", "北部城墙", "南部城墙", "王城秘道", "魔王城", "练习模式"};
   private GameState game = GameState.instance;
   private GameSaveManager painter;
   private MapLoader tiles;
   private Dialog sprites;
   private ScreenPainter palette;
   private UnitController effects;
   private StageController animator;

   public final void bindServices() {
      painter = game.saveManager;
      tiles = game.mapLoader;
      sprites = game.dialog;
      palette = game.screen;
      effects = game.unitController;
      animator = game.stage;
   }

   public final void beginTurn(short i) {
      game.frameTick = 0;
      tiles.loadMap(painter.progress.stage, 0, map);
      buildObjects();
      drawEffects();
      computeViewport();
      updateSprites();
   }

   public final void updateSprites() {
      map.w = baseTiles[painter.progress.stage];
      map.h = overTiles[painter.progress.stage];
      if (map.w >= 0) {
         sprites.getImage(map.w, false);
      }

      if (map.h >= 0) {
         sprites.getImage(map.h, false);
      }
   }

   public final void commit() {
      clearObjects();
      tiles.releaseMap(map);
   }

   public final void computeViewport() {
      int cells;
      if ((cells = (240 + (map.sx - 1)) / map.sx) % 2 != 0) {
         ++cells;
      }

      map.id = cells;
      if ((cells = (320 + (map.sy - 1)) / map.sy) % 2 != 0) {
         ++cells;
      }

      map.xp = cells;
      map.scrollX = 0;
      map.scrollY = 0;
      map.mp = (short)(320 - map.xp * map.sy - 19);
      map.hp = 0;
      if (map.id > map.sz) {
         map.hp = (short)(240 - map.sz * map.sx >> 1);
         map.id = map.sz;
      }

      if (map.xp > map.dx) {
         map.mp = (short)(320 - map.dx * map.sy - 19);
         map.xp = map.dx;
      }

   }

   public final void drawEffects() {
      int count = map.timeMax;
      if (map.positions == null) {
         return;
      }

      for(int i = 0; i < count; ++i) {
         Vec3 entry;
         byte kind;
         // Values from 30000 upward are effect entries, the rest are units
         if ((entry = map.positions[i]).x >= 30000) {
            if ((kind = (byte)(entry.x - 30000)) >= 12 && (kind < 52 || kind > 56)) {
               effects.spawnPickup(entry.y, entry.z, kind);
            } else if (!painter.progress.learned[kind - 1]) {
               effects.spawnPickup(entry.y, entry.z, kind);
            }
         } else if (entry.x >= 38) {
            animator.createUnit(entry.x, entry.y, entry.z);
         }
      }

   }

   public final void drawAnimations() {
      int count = map.timeMax;
      if (map.positions == null) {
         return;
      }

      for(int i = 0; i < count; ++i) {
         Vec3 entry;
         if ((entry = map.positions[i]).x <= 37) {
            animator.createUnit(entry.x, entry.y, entry.z);
         }
      }

   }

   public final void buildObjects() {
      for(short row = 0; row < map.dx; ++row) {
         for(short col = 0; col < map.sz; ++col) {
            MapCell cell;
            if ((cell = map.items[row * map.sz + col]).attribute >= 10000 && cell.attribute <= 20000 && (map.time != 1301 || col != 39 || row != 18) && (map.time != 1400 || col != 49 || row != 18) && (map.time != 1401 || col != 39 || row != 18)) {
               short value = (short) cell.attribute;
               SpriteInfo info = new SpriteInfo();
               decodeCell(value, info);
               info.width = col;
               info.height = row;
               map.inventory = ListNode.appendNode(map.inventory, info);
            }
         }
      }

   }

   public final void clearObjects() {
      if (map.inventory != null) {
         map.inventory = map.inventory.tail();
      }

   }

   public final void render() {
      short color;
      if (map.w >= 0) {
         color = 0;
         ImageSprite background = sprites.getImage(map.w, true);

         for(int i = 0; i < 240 / background.width + 1; ++i) {
            painter.drawSpriteAnchored(map.hp + i * background.width, 301, background.width, background.height, background, 0, 0, 0, 0, 0, 6);
         }

         // Sky colour above the background strip
         switch(map.w) {
         case 184:
            color = (short)palette.toRgb565(141, 201, 177);
            break;
         case 185:
            color = (short)palette.toRgb565(82, 124, 198);
            break;
         case 186:
            color = (short)palette.toRgb565(24, 49, 115);
            break;
         case 187:
            color = (short)palette.toRgb565(107, 44, 156);
            break;
         case 188:
            color = (short)palette.toRgb565(90, 116, 189);
            break;
         case 189:
            color = (short)palette.toRgb565(107, 77, 206);
            break;
         case 190:
            color = (short)palette.toRgb565(247, 240, 198);
         }

         palette.fillRect(map.hp, 0, 240, 301 - background.height, color);
      }

      if (map.h >= 0 && painter.settings.mode <= 0) {
         int stripWidth = map.sx * map.sz * 20 / 100;
         int scrollOffset = map.sx * map.atk * 20 / 100;
         int top = map.sy * (map.dx - map.def - 3) + 8;
         ImageSprite overlay = sprites.getImage(map.h, true);

         for(int i = 0; i < 240 / stripWidth + 1; ++i) {
            painter.drawSpriteAnchored(map.hp - scrollOffset + i * overlay.width, map.mp - map.scrollY + top, overlay.width, overlay.height, overlay, 0, 0, 0, 0, 0, 6);
         }
      }

      tiles.drawLayer0(map.hp - map.scrollX, map.mp - map.scrollY, map, map.atk, map.def, map.spd, map.agi);
   }

   public final int findRowFrom(int col, int startRow) {
      int row = startRow;

      MapCell cell;
      for(; row < map.dx && !isWalkable((cell = map.items[row * map.sz + col]).attribute); ++row) {
      }

      return row;
   }

   public final void setTarget(int x, int y) {
      map.flags = 0;
      map.mpMax = (short)x;
      map.hpMax = (short)y;
      setScroll(x, y);
   }

   public final boolean moveToward(int x, int y, int steps) {
      if (map.mpMax == x && map.hpMax == y) {
         return true;
      } else if (map.flags > steps) {
         map.flags = (byte)steps;
         map.mpMax = (short)x;
         map.hpMax = (short)y;
         setScroll(x, y);
         return true;
      } else {
         map.mpMax = (short)(map.mpMax + (x - map.mpMax) * map.flags / steps);
         map.hpMax = (short)(map.hpMax + (y - map.hpMax) * map.flags / steps);
         map.flags = (byte)(map.flags + 1);
         return false;
      }
   }

   public final void centerOn(int x, int y) {
      map.atk = (short)(x / map.sx - (map.id >> 1));
      map.scrollX = (short)(x % map.sx);
      map.spd = (short)map.id;
      if (map.atk < 0) {
         map.atk = 0;
         map.scrollX = 0;
      }

      if (map.atk + map.id >= map.sz) {
         map.atk = (short)(map.sz - map.id);
         map.scrollX = 0;
      }

      if (map.scrollX > 0) {
         map.spd = (short)(map.spd + 1);
      }

      map.def = (short)(y / map.sy - map.xp / 2);
      map.scrollY = (short)(y % map.sy);
      map.agi = (short)map.xp;
      if (map.def < 0) {
         map.def = 0;
         map.scrollY = 0;
      }

      if (map.def + map.xp >= map.dx) {
         map.def = (short)(map.dx - map.xp);
         map.scrollY = 0;
      }

      if (map.scrollY > 0) {
         map.agi = (short)(map.agi + 1);
      }

   }

   public final void setScroll(int x, int y) {
      map.atkBonus = (short)x;
      map.defBonus = (short)y;
   }

   // Cell values between 10000 and 20000 carry a marker id and two further digits
   public static boolean decodeCell(short value, SpriteInfo info) {
      if (value > 10000 && value < 20000) {
         short rest = (short)(value - 10000);
         info.offsetX = (short)(rest / 1000);
         short remainder = (short)(rest % 1000);
         info.offsetY = (short)(remainder / 10);
         info.frameCount = (short)((short)(remainder % 100) % 10);
         return true;
      } else {
         return false;
      }
   }

   public static boolean isWalkable(int attribute) {
      if (attribute != 1 && attribute != 3 && attribute != 4 && attribute < 10000) {
         return false;
      } else {
         return true;
      }
   }

   public static boolean isBlocked(int attribute) {
      if (attribute != 0 && attribute != 1 && attribute != 3 && attribute != 4 && attribute < 10000) {
         return false;
      } else {
         return true;
      }
   }

   public final void highlightCell(Character character, int markerId) {
      if (map.inventory == null) {
         return;
      }

      ListNode list;
      int size = (list = map.inventory).size;

      for(int i = 0; i < size; ++i) {
         SpriteInfo info;
         if ((info = (SpriteInfo)map.inventory.getItem(i)).offsetX == markerId && MapLoader.getTileAttribute(map, info.width, info.height) != 20000) {
            character.prevState.x = info.width;
            character.prevState.y = info.height;
            animator.placeUnit(character, character.prevState.x, character.prevState.y);
            return;
         }
      }

   }

   public final void computeSmallViewport() {
      int cells;
      if ((cells = (240 + (map.sx - 1)) / map.sx) % 2 != 0) {
         ++cells;
      }

      map.id = cells;
      map.xp = 12;
      map.scrollX = 0;
      map.scrollY = 0;
      map.mp = (short)(320 - map.xp * map.sy - 19);
      map.mp = (short)(map.mp - (game.rowOffset << 4));
      map.hp = 0;
      if (map.id > map.sz) {
         map.hp = (short)(240 - map.sz * map.sx >> 1);
         map.id = map.sz;
      }

      if (map.xp > map.dx) {
         map.mp = (short)(320 - map.dx * map.sy - 19);
         map.xp = map.dx;
      }

   }
}
