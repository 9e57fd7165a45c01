package velmevio;

final class TimerData extends DataBase {
	int elapsed;
	byte phase;
}
