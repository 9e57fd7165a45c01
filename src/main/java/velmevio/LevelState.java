/*
 * Mutable per-level record extending BaseRecord: counters, timers and flags, plus fixed arrays
 * sized 3 and 30. The constructor fills skillSlots, weapons and props so none has a null slot
 * afterwards, while skills stays null.
 */
package velmevio;

final class LevelState extends BaseRecord {
    BattleActor[] skills;
    Character camera;
    short expPoints;
    short maxMp;
    boolean loaded;
    boolean paused;
    byte phase;
    byte stage;
    byte recoverTime;
    byte lap;
    short shotTimer;
    short weapon;
    short mp;
    boolean doubleJumped;
    byte lives;
    byte hits;
    byte combo;
    short timeLeft;
    short powerTimer;
    boolean won;
    byte rank;
    short score;
    byte level;
    byte skillPoints;
    StateCodec dashWindow = new StateCodec();
    StateCodec endPoint = new StateCodec();
    byte[] weaponSkillPoints = new byte[3];
    byte[][] skillSlots;
    byte[] skillLevels = new byte[30];
    Enemy[] weapons = new Enemy[3];
    short[] skillCooldowns = new short[30];
    UnitSlot[] props = new UnitSlot[30];

    public LevelState() {
        // Three separate rows of three bytes each, so each row can be replaced on its own.
        this.skillSlots = new byte[3][];
        for (int i = 0; i < 3; i++) {
            this.skillSlots[i] = new byte[3];
        }

        // These loops use the array lengths, so resizing weapons or props above still fills every
        // slot.
        for (int i = 0; i < this.weapons.length; i++) {
            this.weapons[i] = new Enemy();
        }

        for (int i = 0; i < this.props.length; i++) {
            this.props[i] = new UnitSlot();
        }
    }
}
