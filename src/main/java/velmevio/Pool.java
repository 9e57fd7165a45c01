package velmevio;

final class Pool {
    MoveTarget[] slots = new MoveTarget[76];
    MoveTarget[] spareSlots = new MoveTarget[8];
    MoveTarget cursor = new MoveTarget();
    int count;
    ListNode stream;
    boolean open;

    Pool() {
        for (int i = 0; i < this.slots.length; i++)
            this.slots[i] = new MoveTarget();
        for (int i = 0; i < this.spareSlots.length; i++)
            this.spareSlots[i] = new MoveTarget();
    }
}
