package velmevio;

final class BossState extends BaseRecord {

    int phase;
    int[] timers;

    BossState() {
        this.timers = new int[2];
    }
}
