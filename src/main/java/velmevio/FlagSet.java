package velmevio;

final class FlagSet {

    short progress;
    int score;
    int money;
    int playTime;
    byte chapter;
    byte area;
    byte difficulty;
    byte lives;
    byte checkpoint;
    boolean[] unlocked;
    byte[] levels;
    boolean[] eventFlags;
    boolean[] itemFlags;
    boolean[] collected;
    boolean[] seen;
    int[] counts;
    boolean[] minigamesPlayed;

    FlagSet() {
        this.unlocked = new boolean[5];
        this.levels = new byte[5];
        this.eventFlags = new boolean[58];
        this.itemFlags = new boolean[14];
        this.collected = new boolean[39];
        this.seen = new boolean[39];
        this.counts = new int[39];
        this.minigamesPlayed = new boolean[13];
    }

    final void reset() {
        this.progress = 0;
        this.score = 0;
        this.money = 0;
        this.playTime = 0;
        this.chapter = 0;
        this.area = 0;
        this.difficulty = 0;
        this.lives = 0;
        this.checkpoint = 0;

        for (int i = 0; i < 5; ++i) {
            this.unlocked[i] = false;
        }

        for (int i = 0; i < 5; ++i) {
            this.levels[i] = 0;
        }

        for (int i = 0; i < 58; ++i) {
            this.eventFlags[i] = false;
        }

        for (int i = 0; i < 14; ++i) {
            this.itemFlags[i] = false;
        }

        for (int i = 0; i < 39; ++i) {
            this.collected[i] = false;
        }

        for (int i = 0; i < 39; ++i) {
            this.seen[i] = false;
        }

        for (int i = 0; i < 39; ++i) {
            this.counts[i] = 0;
        }

        for (int i = 0; i < 13; ++i) {
            this.minigamesPlayed[i] = false;
        }
    }
}
