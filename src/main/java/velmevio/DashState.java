/*
 * BaseRecord with two flags, blast coordinates and two StateCodec overlays that the constructor
 * creates.
 */
package velmevio;

final class DashState extends BaseRecord {

    boolean enraged;
    boolean flashOn;
    int blastX;
    int blastY;
    StateCodec backOverlay;
    StateCodec frontOverlay;

    DashState() {
        this.backOverlay = new StateCodec();
        this.frontOverlay = new StateCodec();
    }
}
