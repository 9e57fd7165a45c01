/*
 * Large mutable record that groups event, hint, session, target, combo, result and map viewport
 * fields. The constructor fills sessions, targets, codecs and hintTexts with fresh objects. cells,
 * tileSheetIds, spawns and portals stay null until something assigns them.
 */
package velmevio;

final class Player2 {

    short x;
    short y;
    boolean visible;
    boolean moving;
    byte eventState;
    byte eventStep;
    int eventTimer;
    short eventId;
    byte[] slotValues = new byte[2];
    short[] slotTypes = new short[2];
    short targetId;
    short[] slotAges = new short[2];
    int tileSheetCount;
    long startTime;
    long endTime;
    boolean hintActive;
    byte hintStep;
    byte hintId;
    BoxedInt textProgress = new BoxedInt(0);
    /**
     * Thirteen entries, each given its own Label by the constructor, so a text can be assigned
     * without a null check.
     */
    Label[] hintTexts = new Label[13];
    Timer timer = new Timer();
    int offsetX;
    int offsetY;
    short scrollX;
    short scrollY;
    boolean scrolling;
    short sessionCount;
    /**
     * All 64 Session objects exist from construction, whatever sessionCount holds.
     */
    Session[] sessions = new Session[64];
    boolean[] targetFlags = new boolean[8];
    MoveTarget[] targets = new MoveTarget[8];
    boolean locked;
    boolean finished;
    int frame;
    short areaX;
    short areaY;
    short areaWidth;
    short areaHeight;
    byte mode;
    byte subMode;
    byte choice;
    byte choiceCount;
    Character actor;
    StateCodec[] codecs = new StateCodec[3];
    MoveTarget currentTarget = new MoveTarget();
    boolean heroActing;
    boolean comboActive;
    int combo;
    int comboFade;
    int maxCombo;
    int bonusFrame;
    int bonusTimer;
    int waveKills;
    int rewardCount;
    int hitCount;
    int messageId;
    int iconSlot;
    boolean fadePending;
    boolean refreshNeeded;
    boolean flashing;
    int fadeColor;
    int zoomStep;
    int zoomCount;
    int zoomDelay;
    int resultStage;
    short posX;
    short posY;
    short markerX;
    short markerY;
    int introDelay;
    int skillCursor;
    int messageCount;
    short stageIndex;
    boolean ended;
    boolean cleared;
    int turnCount;
    int actionCount;
    int selectedIndex;

    /**
     * Map viewport and layout fields. header is an Equipment created up front, so its read method
     * can fill it in place.
     */
    int viewColumns;
    int viewRows;
    short viewLeft;
    short viewTop;
    short firstColumn;
    short firstRow;
    short drawColumns;
    short drawRows;
    short luck;
    short resultStep;
    int mapId;
    int spawnCount;
    short backgroundId;
    short parallaxId;
    short tileWidth;
    short tileHeight;
    short columns;
    short rows;
    short focusX;
    short focusY;
    short focusTargetX;
    short focusTargetY;
    byte focusStep;
    ListNode portals;
    MapCell[] cells;
    short[] tileSheetIds;
    Vec3[] spawns;
    Equipment header = new Equipment();
    Player2() {
        for (int i = 0; i < 64; ++i) {
            this.sessions[i] = new Session();
        }

        for (int i = 0; i < 8; ++i) {
            this.targets[i] = new MoveTarget();
        }

        for (int i = 0; i < 3; ++i) {
            this.codecs[i] = new StateCodec();
        }

        // This loop uses hintTexts.length, while the other loops use literals equal to their array
        // sizes.
        for (int i = 0; i < hintTexts.length; ++i) {
            this.hintTexts[i] = new Label();
        }
    }
}
