package velmevio;

final class KeyValue {
    String name;
    String value;
    ImageSprite image;
}
