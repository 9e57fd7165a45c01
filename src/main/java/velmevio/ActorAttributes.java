package velmevio;

final class ActorAttributes extends BaseRecord {
	byte level;
	short duration;
}
