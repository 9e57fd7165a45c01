/*
 * Record extending BaseRecord with a phase number and a two-element summonIds array.
 */
package velmevio;

final class BossState extends BaseRecord {

    int phase;
    int[] summonIds;

    BossState() {
        this.summonIds = new int[2];
    }
}
