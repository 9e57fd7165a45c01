package velmevio;

final class ChargeData extends BaseRecord {
	Rect chargeState = new Rect();
	int chargeTime;
}
