package velmevio;

final class Character extends Record {
	boolean isAlive;
	boolean isVisible;
	boolean team;
	boolean wasHit;
	boolean dying;
	
	byte direction;
	byte animFrame;
	byte hitstun;
	
	short hp;

	boolean invincible;
	short attackPower;
	short defense;
	short targetColumn;
	
	int id;
	int y;
	int width;
	int height;
	short layer;
	int hitCount;

	Point moveState = new Point();
	Point prevState = new Point();

	StatusFlags motion;
	ActorAnim animator;

	StateCodec timer = new StateCodec();
	StateCodec altTimer = new StateCodec();
	StateCodec statC = new StateCodec();
	UnitSlot[] slots = new UnitSlot[8];
	
	BaseRecord owner;
	Character target;
	Character parent;
	ActorSlot actorSlot = new ActorSlot();
	
	Character() {
		motion = new StatusFlags();
        animator = new ActorAnim();
		for (int i = 0; i < 8; i++) {
			slots[i] = new UnitSlot();
		}
	}
}
