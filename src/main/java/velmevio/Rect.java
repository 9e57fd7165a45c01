/*
 * Mutable rectangle storing position and size as four package-visible int fields.
 */
package velmevio;

final class Rect {

    int x;
    int y;
    int width;
    int height;
}
