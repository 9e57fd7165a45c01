/*
 * Named entry with six parallel slots for lines, skill ids, bonuses and icons, plus a success
 * chance.
 */
package velmevio;

final class TextBlock {

    String name;
    String[] lines = new String[6];
    short[] skillIds = new short[6];
    short[] bonus = new short[6];
    short successChance;
    ImageSprite[] icons = new ImageSprite[6];
}
