/*
 * Groups a name, a description and an ImageSprite, none of them initialised here.
 */
package velmevio;

final class KeyValue {
    String name;
    String description;
    ImageSprite image;
}
