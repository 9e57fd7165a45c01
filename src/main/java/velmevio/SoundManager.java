/*
 * Plays music and sound effects through Mobile Media API players, with all playback on channel 0.
 * playTrack picks the volume from the saved setting, opens a MIDI player for non-wave tracks, and
 * starts the channel with a priority and a timeout. updateTimeout is called repeatedly and frees
 * the channel once a non-looping track's duration has passed; replayTrack restarts a looping one.
 * bindResources must run before playTrack, because the settings and the clock come from
 * saveManager and stateManager. The name and duration tables share the same track index.
 */
package velmevio;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	/**
	 * Track 8 and every track from 13 on count as wave tracks; the rest are treated as MIDI.
	 */
	public static boolean isWaveTrack(int id) {
		return id == 8 || id >= 13;
	}

	// 音乐名称
	private String[] trackNames = { "title_bgm.mid", "battle_start.mid", "battle_end.mid",
			"mystery_bgm.mid", "crisis_bgm.mid", "nomalev_bgm.mid", "speedev_bgm.mid",
			"sadev_bgm.mid", "heart_event.wav", "battle1_bgm.mid", "battle2_bgm.mid",
			"battle3_bgm.mid", "create_stage.wav", "move_stage.wav", "join_stage.wav",
			"secret_stage.wav",
			"get_item.wav", "get_luxury.wav", "slash.wav", "slash_2.wav", "shot.wav",
			"doubleshot.wav", "nansa.wav", "laser.wav", "shotgun.wav", "punch.wav",
			"shout.wav", "big_shout.wav", "1sum.wav", "another_gun.wav", "buff_skill.wav",
			"under_attack.wav", "dash.wav", "guard.wav", "damage_little.wav",
			"damage_middle.wav", "damged_strong.wav", "tank_gun.wav", "magician.wav",
			"dragon_fire.wav", "bomb_big.wav", "bomb_small.wav", "teleport.wav",
			"select_menu.wav", "move_menu.wav", "levelup_menu.wav",
			"logo.wav", "bi.wav" };
	// 播放时间
	private int[] trackDurations = { 32, // title 00
			2, // start 01
			6, // end 02
			34, // mystery 03
			15, // crisis 04
			16, // nomalEV 05
			14, // speedEV 06
			17, // sadEV 07
			2, // heart event 08
			13, // battle 1 09
			14, // battle 2 10
			17, // battle 3 11
			1, // 12
			1, // 13
			1, // 14
			2, // 15
			1, // 16
			2, // 17
			1, // 18
			1, // 19
			1, // 20
			1, // 21
			3, // 22
			1, // 23
			2, // 24
			1, // 25
			1, // 26
			1, // 27
			1, // 28
			1, // 29
			1, // 30
			1, // 31
			1, // 32
			1, // 33
			1, // 34
			1, // 35
			2, // 36
			1, // 37
			1, // 38
			1, // 39
			2, // 40
			1, // 41
			1, // 42
			1, // 43
			1, // 44
			1, // 45
			3, // 46
			5 // 47
	};

	// 播放器
	public MenuItem[] channels = new MenuItem[48];
	/**
	 * The channel whose loop flag startPlayer reads; playTrack always sets it to 0.
	 */
	int currentChannel;
	// 字节数据
	private byte[][] cache;

	public final void clearChannels() {
		// Replaces the byte cache with 48 null entries, one per track index.
		cache = new byte[48][];
		for (int i = 0; i < 48; i++) {
			cache[i] = null;
		}
	}

	private GameState game;
	private GameSaveManager saveManager;
	private GameStateManager stateManager;

	public SoundManager() {
		this.game = GameState.instance;

		// Creates a MenuItem for each of the 48 channels.
		for (int i = 0; i < 48; i++) {
			channels[i] = new MenuItem();
		}
	}

	public final void bindResources() {
		saveManager = game.saveManager;
		stateManager = game.stateManager;
	}

	/**
	 * Stops all channels and clears their state.
	 */
	public final void resetChannels() {
		// Frees and stops each channel, so the next playTrack wins at any priority.
		for (int i = 0; i < 48; i++) {
			channels[i].active = false;
			channels[i].priority = 0;

			stopPlayer(channels[i].player);
		}
	}

	/**
	 * Plays background music.
	 */
	public final void playTrack(int track, boolean loop, int priority) {
		try {
			currentChannel = 0;

			// A request with a lower priority than the active track is dropped; an equal or higher
			// one replaces it, so priority 2 replaces 2 but not 3.
			if (channels[currentChannel].active
					&& priority < channels[currentChannel].priority)
				return;

			// Priority and loop flag are stored before the volume check. With volume 0 the call
			// therefore returns having changed them but started nothing.
			channels[currentChannel].priority = priority;
			channels[currentChannel].looping = loop;

			if (saveManager.settings.volume <= 0)
				return;

			// Maps settings 1 to 5 onto 20 to 100 percent in steps of 20; any other value gives 0.
			if (saveManager.settings.volume == 5) {
				channels[currentChannel].player.volume = 100;
			} else if (saveManager.settings.volume == 4) {
				channels[currentChannel].player.volume = 80;
			} else if (saveManager.settings.volume == 3) {
				channels[currentChannel].player.volume = 60;
			} else if (saveManager.settings.volume == 2) {
				channels[currentChannel].player.volume = 40;
			} else if (saveManager.settings.volume == 1) {
				channels[currentChannel].player.volume = 20;
			} else {
				channels[currentChannel].player.volume = 0;
			}

			// Only MIDI tracks get a newly opened player here; wave tracks start the player
			// channel 0 already holds.
			if (!isWaveTrack(track)) {
				openPlayer(channels[currentChannel].player, track, "audio/midi",
						channels[currentChannel].player.volume);
			}

			if (!isWaveTrack(track)) {
				channels[currentChannel].track = track;

				channels[currentChannel].active = true;

				startPlayer(channels[currentChannel].player);
				channels[currentChannel].startTime = stateManager.getTime();
				// Durations are in seconds, so track 1 runs 2000 ms, measured against
				// stateManager's clock.
				channels[currentChannel].durationMillis = trackDurations[track] * 1000;
			} else {
				channels[currentChannel].track = track;
				channels[currentChannel].active = true;

				startPlayer(channels[currentChannel].player);
				channels[currentChannel].startTime = stateManager.getTime();
				channels[currentChannel].durationMillis = trackDurations[track] * 1000;
			}
		} catch (Exception e) {
			// Any exception prints the track number and abandons the request.
			System.out.println("Error n0=" + track);
		}
	}

	/**
	 * Restarts the current track when it is set to loop.
	 */
	public final void replayTrack() {
		if (channels[0].active) {
			if (channels[0].looping) {
				// Passes the stored priority, which equals the channel's own and so passes the
				// priority check in playTrack.
				playTrack(channels[0].track, channels[0].looping, channels[0].priority);
			}
		}
	}

	/**
	 * Clears the priorities and stops all channels.
	 */
	public final void resetPriorities() {
		// Unlike resetChannels, this leaves the active flags as they are.
		for (int i = 0; i < 48; i++) {
			channels[i].priority = 0;

			stopPlayer(channels[i].player);
		}
	}

	/**
	 * Frees the channel once a non-looping track has run its duration.
	 */
	public final void updateTimeout() {
		if (channels[0].active) {
			if (!channels[0].looping
					&& channels[0].durationMillis < (stateManager.getTime() - channels[0].startTime)) {
				channels[0].active = false;
				channels[0].priority = 0;
			}
		}
	}

	/**
	 * Opens and prefetches a player for the sound resource.
	 */
	public final boolean openPlayer(SoundPlayer media, int track, String type, int vol) {
		try {
			// Any existing player is stopped and closed before a new one is created, so a channel
			// holds one player at a time.
			if (media.player != null) {
				media.player.stop();
				media.player.close();
				media.player = null;
			}

			if (media.player == null) {
				// Loads the classpath resource under /r/sound/ named by trackNames[track].
				media.player = Manager.createPlayer(
						SoundManager.class.getResourceAsStream("/r/sound/" + trackNames[track]), type);
				media.volume = vol;
			}
			// Any exception while closing, creating or prefetching makes the method return false.
			media.player.prefetch();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * HUMEDIA_Play
	 */
	private boolean startPlayer(SoundPlayer media) {
		try {
			// A loop count of -1 repeats without end. The flag comes from
			// channels[currentChannel], not from the media passed in, so currentChannel must name
			// the right channel.
			media.player.setLoopCount(channels[currentChannel].looping ? -1 : 1);

			// Sets the level on every VolumeControl the player exposes, on its 0 to 100 scale.
			Control controls[] = ((Controllable) media.player).getControls();
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof VolumeControl)
					((VolumeControl) controls[i]).setLevel(media.volume);
			}

			media.player.start();

			return true;
		} catch (Exception e) {
			GameState.log("HUMEDIA_Play error.");
		}

		return true;
	}

	/**
	 * HUMEDIA_Release
	 */
	private boolean stopPlayer(SoundPlayer media) {
		try {
			// Stops the player but neither closes nor drops it; openPlayer closes it before
			// replacing it.
			if (media.player != null) {
				media.player.stop();
			}
			return true;
		} catch (Exception e) {
			GameState.log("HUMEDIA_Release Error.");
			return false;
		}
	}
}
