/*
 * Five settings fields, four ints and an enabled flag, defaulting to zero and false.
 */
package velmevio;

final class Region {
    int volume;
    int mode;
    int speedLevel;
    int optionFlag;
    boolean enabled;
}
