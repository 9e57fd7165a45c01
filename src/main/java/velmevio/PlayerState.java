package velmevio;

final class PlayerState {
	int level;
	
	int[] slotA = new int[5];
	int[] slotB = new int[5];
	int[] slotC = new int[5];
	int[] slotD = new int[5];
	
	short timer;
	
	byte state;
	
	MoveTarget mainAction = new MoveTarget();
	MoveTarget[] actions = new MoveTarget[5];
	MoveTarget currentAction = new MoveTarget();
	
	StateCodec[] stats = new StateCodec[5];
	StateCodec mainStat = new StateCodec();
    StateCodec extraStat = new StateCodec();
	
	PlayerState() 
	{        
	    for(int i = 0; i < 5; i++) {
	        actions[i] = new MoveTarget();
	    }
	    for (int i = 0; i < 5; i++) {
            stats[i] = new StateCodec();
        }
	}
}
