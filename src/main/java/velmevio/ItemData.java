package velmevio;

final class ItemData extends DataBase {
	int price;
	byte itemType;
	byte rarity;
	short iconIndex;
}
