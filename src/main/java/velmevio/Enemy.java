/*
 * Plain holder for level, experience, crit chance and height integers.
 */
package velmevio;

final class Enemy {

    int level;
    int exp;
    int critChance;
    int height;
}
