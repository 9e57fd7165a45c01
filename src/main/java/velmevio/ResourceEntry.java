/*
 * Plain data holder for a name, description, points, frame and image.
 */
package velmevio;

final class ResourceEntry {
	String name;
	String description;
	short points;
	byte frame;
	ImageSprite image;
}
