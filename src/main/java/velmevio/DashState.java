package velmevio;

final class DashState extends BaseRecord {

    boolean enraged;
    boolean flashOn;
    int blastX;
    int blastY;
    StateCodec backEffect;
    StateCodec frontEffect;

    DashState() {
        this.backEffect = new StateCodec();
        this.frontEffect = new StateCodec();
    }
}
