package velmevio;

import javax.microedition.lcdui.Image;

final class ImageSprite {
    int x;
    int y;
    Image image;
}
