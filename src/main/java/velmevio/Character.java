/*
 * Holds one actor's flags, stats, grid and pixel position, animation states and links to a target
 * and a master Character. The constructor creates the motion and state-cell objects and fills all
 * eight effect slots, so none of them is null after construction.
 */
package velmevio;

final class Character extends Record {
	boolean facingRight;
	boolean alive;
	boolean team;
	boolean wasHit;
	boolean dying;
	
	byte offsetY;
	byte unitClass;
	byte hitstun;
	
	short maxHealth;

	boolean invincible;
	short health;
	short defense;
	short targetColumn;
	
	int id;
	int type;
	int kind;
	int machine;
	short groundY;
	int hitCount;

	Point position = new Point();
	Point cell = new Point();

	StatusFlags motion;
	ActorAnim stateCell;

	StateCodec frontOverlay = new StateCodec();
	StateCodec backOverlay = new StateCodec();
	StateCodec animation = new StateCodec();
	UnitSlot[] effects = new UnitSlot[8];
	
	BaseRecord data;
	Character target;
	Character master;
	ActorSlot emoticon = new ActorSlot();
	
	Character() {
		motion = new StatusFlags();
        stateCell = new ActorAnim();
		for (int i = 0; i < 8; i++) {
			effects[i] = new UnitSlot();
		}
	}
}
