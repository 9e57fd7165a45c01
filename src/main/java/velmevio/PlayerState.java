package velmevio;

final class PlayerState {
	int level;
	
	int[] slotA = new int[5];
	int[] slotB = new int[5];
	int[] slotC = new int[5];
	int[] slotD = new int[5];
	
	short timer;
	
	byte state;
	
	TileMap mainAction = new TileMap();
	TileMap[] actions = new TileMap[5];
	TileMap currentAction = new TileMap();
	
	Frame[] stats = new Frame[5];
	Frame mainStat = new Frame();
    Frame extraStat = new Frame();
	
	PlayerState() 
	{        
	    for(int i = 0; i < 5; i++) {
	        actions[i] = new TileMap();
	    }
	    for (int i = 0; i < 5; i++) {
            stats[i] = new Frame();
        }
	}
}
