package velmevio;

final class TextBlock {

    String title;
    String[] lines = new String[6];
    short[] lineX = new short[6];
    short[] lineY = new short[6];
    short lineCount;
    ImageSprite[] icons = new ImageSprite[6];
}
