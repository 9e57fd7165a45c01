package velmevio;

final class StatusData extends BaseRecord {
	boolean active;
	byte level;
	Timer timer = new Timer();
}
