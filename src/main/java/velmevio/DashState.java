package velmevio;

final class DashState extends BaseRecord {

    boolean facingLeft;
    boolean grounded;
    int timer;
    int speed;
    StateCodec start;
    StateCodec end;

    DashState() {
        this.start = new StateCodec();
        this.end = new StateCodec();
    }
}
