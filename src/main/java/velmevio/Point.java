/*
 * Mutable int coordinate pair; reset() sets both to the origin (0, 0).
 */
package velmevio;

final class Point {

    int x;
    int y;

    final void reset() {
        this.x = 0;
        this.y = 0;
    }
}
