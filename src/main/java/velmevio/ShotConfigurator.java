/*
 * Fills knockback, kind and damage on a Stats hit from a hit type and a facing, and wraps shot
 * events for the stage. applyShotConfig is static. sendEvent needs bindResources to have run
 * first, because stage is taken from GameState there.
 */
package velmevio;

public final class ShotConfigurator {
	private GameState game;
	private StageController stage;

	public ShotConfigurator() {
		this.game = GameState.instance;
	}
	
	public final void bindResources() {
		this.stage = game.stage;
	}

	/**
	* Fills in the shot values for the given type.
	*/
	public static void applyShotConfig(Stats hit,
	        int hitType,
	        int damage,
	        boolean facingRight)
	{
		// Types 10, 11, 12 and 19 get fixed knockback values; any other type gets zero for all
		// three.
		switch (hitType) 
		{
		case 10:
			hit.knockbackX = 4;
			hit.knockbackY = 5;
			hit.knockbackSpeed = 256;
			break;                        
		case 11:
		    hit.knockbackX = 30;
		    hit.knockbackY = 15;
            hit.knockbackSpeed = 128;
		    break;
		case 12:
		    hit.knockbackX = 0;
			hit.knockbackY = 100;
			hit.knockbackSpeed = 42;
			break;
		case 19:
			hit.knockbackX = 10;
			hit.knockbackY = 30;
			hit.knockbackSpeed = 64;
			break;                        
		default:
		    hit.knockbackX = 0;
            hit.knockbackY = 0;
            hit.knockbackSpeed = 0;
            break;
		}
		
        hit.kind = (short)hitType;

        hit.damage = damage;

		// Facing left negates X, so type 11 facing left gives knockbackX -30 and knockbackY 15.
		if (!facingRight)
			hit.knockbackX = -hit.knockbackX;
	}

	/**
	 * Builds a shot event and hands it to the stage for the target.
	 */
	public final boolean sendEvent(
	        Character source,
	        Character target,
	        int eventType,
	        BaseState payload)
	{
	    Cursor event = new Cursor();
	    event.source = source;
	    event.kind = eventType;
	    event.payload = payload;
	    // Builds a fresh Cursor on each call; the result is whatever the stage's handler returns.
	    return stage.handleEvent(target, event);
	}
}
