package velmevio;

final class ItemData extends BaseRecord {
	int price;
	byte itemType;
	byte rarity;
	short iconIndex;
}
