package velmevio;

final class LevelState extends BaseRecord {
    BattleActor[] layers;
    Character camera;
    short scrollX;
    short scrollY;
    boolean loaded;
    boolean paused;
    byte phase;
    byte stage;
    byte step;
    byte lap;
    short speedX;
    short speedY;
    short speedZ;
    boolean jumping;
    byte lives;
    byte hits;
    byte combo;
    short timeLeft;
    short bonus;
    boolean won;
    byte rank;
    short score;
    byte level;
    byte skillPoints;
    StateCodec startPoint = new StateCodec();
    StateCodec endPoint = new StateCodec();
    byte[] keys = new byte[3];
    byte[][] keyGrid;
    byte[] tags = new byte[30];
    Enemy[] enemies = new Enemy[3];
    short[] hitTimers = new short[30];
    UnitSlot[] props = new UnitSlot[30];

    public LevelState() {
        this.keyGrid = new byte[3][];
        for (int i = 0; i < 3; i++) {
            this.keyGrid[i] = new byte[3];
        }

        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i] = new Enemy();
        }

        for (int i = 0; i < this.props.length; i++) {
            this.props[i] = new UnitSlot();
        }
    }
}
