package velmevio;

final class Holder {
    BaseScene source = null;

    public Holder(BaseScene scene) {
    }
}
