package velmevio;

final class FlagData extends DataBase {
	byte flags;
}
