/*
 * Pairs an lcdui Image with int width and height fields stored beside it.
 */
package velmevio;

import javax.microedition.lcdui.Image;

final class ImageSprite {
    int width;
    int height;
    Image image;
}
