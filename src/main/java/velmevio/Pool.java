/*
 * Holds 76 sprite-set and 8 effect-bank MoveTarget slots, one emoticon MoveTarget, a count, a
 * ListNode head and a load flag.
 */
package velmevio;

final class Pool {
    MoveTarget[] spriteSets = new MoveTarget[76];
    MoveTarget[] effectBanks = new MoveTarget[8];
    MoveTarget emoticonSprite = new MoveTarget();
    int count;
    ListNode units;
    boolean emoticonLoaded;

    /**
     * Both loops run to each array's own length, so no slot is null after construction.
     */
    Pool() {
        for (int i = 0; i < this.spriteSets.length; i++)
            this.spriteSets[i] = new MoveTarget();
        for (int i = 0; i < this.effectBanks.length; i++)
            this.effectBanks[i] = new MoveTarget();
    }
}
