/*
 * Holds a tab, five-entry cursor, selection, scroll-top and answer arrays, a depth and a message
 * byte, plus sprite and animation objects. The constructor fills both five-element sprite and
 * animation arrays, so none of their entries is null.
 */
package velmevio;

final class PlayerState {
	int tab;
	
	int[] cursor = new int[5];
	int[] selection = new int[5];
	int[] scrollTop = new int[5];
	int[] answer = new int[5];
	
	short depth;
	
	byte message;
	
	MoveTarget menuSprite = new MoveTarget();
	MoveTarget[] elfSprites = new MoveTarget[5];
	MoveTarget skillSprite = new MoveTarget();
	
	StateCodec[] elfAnims = new StateCodec[5];
	StateCodec menuAnim = new StateCodec();
    StateCodec markerAnim = new StateCodec();
	
	PlayerState() 
	{        
	    for(int i = 0; i < 5; i++) {
	        elfSprites[i] = new MoveTarget();
	    }
	    for (int i = 0; i < 5; i++) {
            elfAnims[i] = new StateCodec();
        }
	}
}
