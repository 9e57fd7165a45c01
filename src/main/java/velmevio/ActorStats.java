package velmevio;

final class ActorStats extends BaseRecord {
	int count;
	short timer;
}
