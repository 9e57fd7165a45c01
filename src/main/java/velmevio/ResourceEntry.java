package velmevio;

final class ResourceEntry {
	String name;
	String path;
	short code;
	byte kind;
	ImageSprite image;
}
