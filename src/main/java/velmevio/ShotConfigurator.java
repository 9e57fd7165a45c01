package velmevio;

public final class ShotConfigurator {
	private GameState game;
	private StageController cache;

	public ShotConfigurator() {
		this.game = GameState.instance;
	}
	
	public final void bindResources() {
		this.cache = game.stage;
	}

	/**
	* Fills in the shot values for the given type.
	*/
	public static void applyShotConfig(Stats gain,
	        int configType,
	        int damage,
	        boolean inverted)
	{
		switch (configType) 
		{
		case 10:
			gain.mp = 4;
			gain.attack = 5;
			gain.defense = 256;
			break;                        
		case 11:
		    gain.mp = 30;
		    gain.attack = 15;
            gain.defense = 128;
		    break;
		case 12:
		    gain.mp = 0;
			gain.attack = 100;
			gain.defense = 42;
			break;
		case 19:
			gain.mp = 10;
			gain.attack = 30;
			gain.defense = 64;
			break;                        
		default:
		    gain.mp = 0;
            gain.attack = 0;
            gain.defense = 0;
            break;
		}
		
        gain.code = (short)configType;

        gain.hp = damage;

		if (!inverted)
			gain.mp = -gain.mp;
	}

	/**
	 * Builds a shot event and hands it to the stage for the target.
	 */
	public final boolean createAction(
	        Character source,
	        Character target,
	        int configType,
	        BaseState dst)
	{
	    Cursor gear = new Cursor();
	    gear.source = source;
	    gear.offset = configType;
	    gear.reader = dst;
	    return cache.handleEvent(target, gear);
	}
}
