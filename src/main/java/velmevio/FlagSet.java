/*
 * Holds saved progress counters, per-hero and per-stage arrays, and hint flags. The constructor
 * sizes the arrays and reset clears most of the state.
 */
package velmevio;

final class FlagSet {

    short stage;
    int score;
    int money;
    int playTime;
    byte scriptIndex;
    byte pendingPoints;
    byte difficulty;
    byte revives;
    byte entryPoint;
    boolean[] unlocked;
    byte[] heroLevels;
    boolean[] learned;
    boolean[] itemFlags;
    boolean[] revealedNodes;
    boolean[] clearedStages;
    int[] stageScores;
    boolean[] hintsShown;
    byte questStep;
    byte questItem;
    byte selectedHero;
    byte selectedSkill;
    byte entryMode;
    byte lastEvent;
    int bestCombo;

    FlagSet() {
        // These array sizes are repeated as literals in reset's loops, so changing one length
        // means changing its loop too.
        this.unlocked = new boolean[5];
        this.heroLevels = new byte[5];
        this.learned = new boolean[58];
        this.itemFlags = new boolean[14];
        this.revealedNodes = new boolean[39];
        this.clearedStages = new boolean[39];
        this.stageScores = new int[39];
        this.hintsShown = new boolean[13];
    }

    /**
     * Zeroes stage through entryPoint and every array. It leaves questStep, questItem,
     * selectedHero, selectedSkill, entryMode, lastEvent and bestCombo unchanged.
     */
    final void reset() {
        this.stage = 0;
        this.score = 0;
        this.money = 0;
        this.playTime = 0;
        this.scriptIndex = 0;
        this.pendingPoints = 0;
        this.difficulty = 0;
        this.revives = 0;
        this.entryPoint = 0;

        for (int i = 0; i < 5; ++i) {
            this.unlocked[i] = false;
        }

        for (int i = 0; i < 5; ++i) {
            this.heroLevels[i] = 0;
        }

        for (int i = 0; i < 58; ++i) {
            this.learned[i] = false;
        }

        for (int i = 0; i < 14; ++i) {
            this.itemFlags[i] = false;
        }

        for (int i = 0; i < 39; ++i) {
            this.revealedNodes[i] = false;
        }

        for (int i = 0; i < 39; ++i) {
            this.clearedStages[i] = false;
        }

        for (int i = 0; i < 39; ++i) {
            this.stageScores[i] = 0;
        }

        // hintsShown has 13 entries, matching the 13 hint texts that GameTimer.start loads and
        // marks.
        for (int i = 0; i < 13; ++i) {
            this.hintsShown[i] = false;
        }
    }
}
