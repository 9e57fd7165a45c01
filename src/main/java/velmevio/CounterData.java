package velmevio;

final class CounterData extends DataBase {
	int count;
}
