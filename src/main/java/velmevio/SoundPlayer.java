package velmevio;

import javax.microedition.media.Player;

final class SoundPlayer {

    int state;
    Player player;
}
