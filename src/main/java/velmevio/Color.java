/*
 * BaseRecord subtype of five byte fields: tile position, per-axis step and a mode.
 */
package velmevio;

final class Color extends BaseRecord {
    byte tileX;
    byte tileY;
    byte stepX;
    byte stepY;
    byte mode;
}
