package velmevio;

final class StatusData extends DataBase {
	boolean active;
	byte level;
	Timer timer = new Timer();
}
