package velmevio;

final class ItemData extends BaseRecord {
	int targetId;
	byte stepX;
	byte stepY;
	short power;
}
