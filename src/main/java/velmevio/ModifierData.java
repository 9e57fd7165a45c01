package velmevio;

final class ModifierData extends DataBase {
	byte modifier;
}
