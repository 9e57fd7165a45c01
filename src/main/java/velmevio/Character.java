package velmevio;

final class Character extends BaseScene {
	boolean isAlive;
	boolean isVisible;
	boolean isGrounded;
	boolean isAttacking;
	boolean isDead;
	
	byte direction;
	byte animFrame;
	byte hitstun;
	
	short hp;

	boolean invincible;
	short attackPower;
	short defense;
	short speed;
	
	int x;
	int y;
	int width;
	int height;

	Point moveState = new Point();
	Point prevState = new Point();

	Movement controller;
	ActorAnim animator;

	Frame statA = new Frame();
	Frame statB = new Frame();
	Frame statC = new Frame();
	UnitSlot[] slots = new UnitSlot[8];
	
	DataBase owner;
	Character target;
	Character parent;
	ActorSlot actorSlot = new ActorSlot();
	
	Character() {
		controller = new Movement();
        animator = new ActorAnim();
		for (int i = 0; i < 8; i++) {
			slots[i] = new UnitSlot();
		}
	}
}
