/*
 * Pairs a MIDP media Player with its volume setting.
 */
package velmevio;

import javax.microedition.media.Player;

final class SoundPlayer {

    int volume;
    Player player;
}
