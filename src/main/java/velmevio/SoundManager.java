package velmevio;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	public static boolean isLongTrack(int id) {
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
	int currentChannel;
	// 字节数据
	private byte[][] cache;

	public final void clearChannels() {
		cache = new byte[48][];
		for (int i = 0; i < 48; i++) {
			cache[i] = null;
		}
	}

	private GameState game;
	private GameSaveManager timer;
	private GameStateManager clock;

	public SoundManager() {
		this.game = GameState.instance;

		for (int i = 0; i < 48; i++) {
			channels[i] = new MenuItem();
		}
	}

	public final void bindResources() {
		timer = game.saveManager;
		clock = game.stateManager;
	}

	/**
	 * Stops all channels and clears their state.
	 */
	public final void resetChannels() {
		for (int i = 0; i < 48; i++) {
			channels[i].active = false;
			channels[i].priority = 0;

			stopPlayer(channels[i].player);
		}
	}

	/**
	 * Plays background music.
	 */
	public final void playTrack(int n0, boolean nRepeatCnt, int nMusicPriority) {
		try {
			currentChannel = 0;

			if (channels[currentChannel].active
					&& nMusicPriority < channels[currentChannel].priority)
				return;

			channels[currentChannel].priority = nMusicPriority;
			channels[currentChannel].visible = nRepeatCnt;

			if (timer.settings.volume <= 0)
				return;

			if (timer.settings.volume == 5) {
				channels[currentChannel].player.state = 100;
			} else if (timer.settings.volume == 4) {
				channels[currentChannel].player.state = 80;
			} else if (timer.settings.volume == 3) {
				channels[currentChannel].player.state = 60;
			} else if (timer.settings.volume == 2) {
				channels[currentChannel].player.state = 40;
			} else if (timer.settings.volume == 1) {
				channels[currentChannel].player.state = 20;
			} else {
				channels[currentChannel].player.state = 0;
			}

			if (!isLongTrack(n0)) {
				openPlayer(channels[currentChannel].player, n0, "audio/midi",
						channels[currentChannel].player.state);
			}

			if (!isLongTrack(n0)) {
				channels[currentChannel].frameIndex = n0;

				channels[currentChannel].active = true;

				startPlayer(channels[currentChannel].player);
				channels[currentChannel].startTime = clock.getTime();
				channels[currentChannel].loopCount = trackDurations[n0] * 1000;
			} else {
				channels[currentChannel].frameIndex = n0;
				channels[currentChannel].active = true;

				startPlayer(channels[currentChannel].player);
				channels[currentChannel].startTime = clock.getTime();
				channels[currentChannel].loopCount = trackDurations[n0] * 1000;
			}
		} catch (Exception e) {
			System.out.println("Error n0=" + n0);
		}
	}

	/**
	 * Restarts the current track when it is set to loop.
	 */
	public final void replayTrack() {
		if (channels[0].active) {
			if (channels[0].visible) {
				playTrack(channels[0].frameIndex, channels[0].visible, channels[0].priority);
			}
		}
	}

	/**
	 * Clears the priorities and stops all channels.
	 */
	public final void resetPriorities() {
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
			if (!channels[0].visible
					&& channels[0].loopCount < (clock.getTime() - channels[0].startTime)) {
				channels[0].active = false;
				channels[0].priority = 0;
			}
		}
	}

	/**
	 * Opens and prefetches a player for the sound resource.
	 */
	public final boolean openPlayer(SoundPlayer media_, int track, String type, int vol) {
		try {
			if (media_.player != null) {
				media_.player.stop();
				media_.player.close();
				media_.player = null;
			}

			if (media_.player == null) {
				media_.player = Manager.createPlayer(
						SoundManager.class.getResourceAsStream("/r/sound/" + trackNames[track]), type);
				media_.state = vol;
			}
			media_.player.prefetch();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * HUMEDIA_Play
	 */
	private boolean startPlayer(SoundPlayer media_) {
		try {
			media_.player.setLoopCount(channels[currentChannel].visible ? -1 : 1);

			Control acontrol[] = ((Controllable) media_.player).getControls();
			for (int i = 0; i < acontrol.length; i++) {
				if (acontrol[i] instanceof VolumeControl)
					((VolumeControl) acontrol[i]).setLevel(media_.state);
			}

			media_.player.start();

			return true;
		} catch (Exception e) {
			GameState.log("HUMEDIA_Play error.");
		}

		return true;
	}

	/**
	 * HUMEDIA_Release
	 */
	private boolean stopPlayer(SoundPlayer player) {
		try {
			if (player.player != null) {
				player.player.stop();
			}
			return true;
		} catch (Exception e) {
			GameState.log("HUMEDIA_Release Error.");
			return false;
		}
	}
}
