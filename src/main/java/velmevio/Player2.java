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
    byte[] slotTypes = new byte[2];
    short[] slotIds = new short[2];
    short targetId;
    short[] slotValues = new short[2];
    int score;
    long startTime;
    long endTime;
    boolean minigameActive;
    byte minigameStep;
    byte minigameId;
    BoxedInt textProgress = new BoxedInt(0);
    Label[] minigameTexts = new Label[13];
    Timer timer = new Timer();
    int offsetX;
    int offsetY;
    short scrollX;
    short scrollY;
    boolean scrolling;
    short sessionCount;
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
    int wave;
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

    int id;
    int xp;
    short hp;
    short mp;
    short atk;
    short def;
    short spd;
    short agi;
    short luck;
    short level;
    int time;
    int timeMax;
    short w;
    short h;
    short sx;
    short sy;
    short sz;
    short dx;
    short mpMax;
    short hpMax;
    short atkBonus;
    short defBonus;
    byte flags;
    ListNode inventory;
    MapCell[] items;
    short[] stats;
    Vec3[] positions;
    Equipment equip = new Equipment();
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

        for (int i = 0; i < minigameTexts.length; ++i) {
            this.minigameTexts[i] = new Label();
        }
    }
}
