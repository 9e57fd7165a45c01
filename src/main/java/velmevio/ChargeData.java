package velmevio;

final class ChargeData extends DataBase {
	Rect chargeState = new Rect();
	int chargeTime;
}
