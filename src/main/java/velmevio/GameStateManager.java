/*
 * Runs the top-level screen state and keyboard input, and forwards both to BattleScreen keyed by
 * the current state number. The key callbacks only record codes. tick later delivers a fresh press
 * once, a held key repeatedly after a delay, and a release as a command. updateTimer measures
 * frame time and drives update, the sound timeout, draw and the buffer flush. setState exits and
 * enters, changeState pauses and enters, and swapState exits and resumes, each clearing pending
 * input. Only states 0 to 7 are live for pause, resume, tick and updateTimer. bindDependencies
 * must run before any of these.
 */
package velmevio;

public final class GameStateManager {
	private int releasedKey;
	public BoxedInt repeatKey;
	public boolean keyRepeating;
	public boolean commandSent;
	int frameX;
	int frameY;
	Timer timers;

	public GameStateManager() {
		this.releasedKey = 0;
		this.repeatKey = new BoxedInt(0);
		this.keyRepeating = false;
		this.commandSent = false;
		this.timers = new Timer();
		this.pressedKey = new BoxedInt(0);
		this.heldKey = 0;
		this.previousState = -1;
		this.active = true;
		this.frameMillis = 40;
		this.pendingState = 0;
		this.frameCounter = 0;
		this.app = GameState.instance;
	}

	/**
	 * pressTime takes lastTime from the most recent updateTimer, not the current clock, so the
	 * repeat delay is measured in frame timestamps.
	 */
	public final boolean keyPressed(int keyCode) {
		pressedKey.value = keyCode;
		heldKey = keyCode;
		pressTime = lastTime;
		return true;
	}

	private long lastTime;
	/** 上一次时间*/
	private long previousTime;
	/** 时间间隔*/
	private int elapsed;
	private BoxedInt pressedKey;
	private int heldKey;
	/** 开始时间*/
	private long pressTime;
	/**
	 * Static, so every instance shares it; -1 means no state.
	 */
	public static int currentState=-1;
	/** 游戏旧状态*/
	private int previousState;
	public boolean active;
	public int frameMillis;
	private int pendingState;
	/** 单位帧计数*/
	private int frameCounter;
	private GameState app;

	private ScreenPainter screen;
	private BattleScreen battleScreen;
	private SoundManager sound;

	/**
	 * The RNG is reseeded with the current time. currentState is forced to -1 first so that
	 * setState(0) skips exitState and calls only enterState(0).
	 */
	public final void reset() {
		app.resetSeed();
		app.seed(GameState.now());
		this.lastTime = previousTime = GameState.now();
		this.elapsed = 0;
		this.currentState = -1;
		this.setState(0);
	}

	/**
	 * Stops auto-repeat but leaves heldKey, which tick clears when it handles this release.
	 */
	public final void keyReleased(int keyCode) {
		this.releasedKey = keyCode;
		this.repeatKey.value = 0;
		this.keyRepeating = false;
	}

	public final void pause() {
		if (this.currentState < 0) {
			return;
		}
		if (this.currentState >= 8) {
			return;
		}
		this.active = false;
		this.battleScreen.pauseState(this.currentState);
	}

	public final void resume() {
		if (this.currentState < 0) {
			return;
		}
		if (this.currentState >= 8) {
			return;
		}
		this.active = true;
		// A key pressed during the pause is moved into releasedKey, so the next tick delivers it
		// through handleCommand.
		this.releasedKey = this.pressedKey.value;
		this.pressedKey.value = 0;
		this.repeatKey.value = 0;
		this.keyRepeating = false;
		this.commandSent = false;
		this.battleScreen.resumeState(this.currentState);
	}

	public final boolean tick() {
		boolean handled = false;
		if (this.currentState < 0) {
			return false;
		}
		if (this.currentState >= 8) {
			return false;
		}
		// A fresh press is handled once and then cleared; without one, an active repeat key is
		// sent again on every tick.
		if (this.pressedKey.value != 0) {
			handled = this.battleScreen.handleInput(this.currentState, this.pressedKey);
			this.commandSent = true;
			this.pressedKey.value = 0;
		} else if (this.repeatKey.value != 0) {
			handled = this.battleScreen.handleInput(this.currentState, this.repeatKey);
		}
		// The release is handled before the repeat check, so clearing heldKey here stops a repeat
		// from starting on the same tick.
		if (this.releasedKey != 0) {
			BoxedInt command = new BoxedInt(this.releasedKey);
			handled = this.battleScreen.handleCommand(this.currentState, command);
			this.releasedKey = command.value;
			this.releasedKey = 0;
			this.commandSent = false;
			this.heldKey = 0;
		}
		// Repeat starts once the key has been held more than 300 by lastTime. Example: a key
		// pressed at 1000 repeats from the first tick whose lastTime is above 1300.
		if (this.heldKey != 0 && this.lastTime - this.pressTime > 300L) {
			this.repeatKey.value = this.heldKey;
			this.keyRepeating = true;
		}
		return handled;
	}

	public final void updateTimer() {
		if (this.currentState < 0) {
			return;
		}
		if (this.currentState >= 8) {
			return;
		}
		this.previousTime = this.lastTime;
		this.lastTime = GameState.now();
		// elapsed is this frame's duration and is passed to draw.
		this.elapsed = (int) (this.lastTime - this.previousTime);
		this.battleScreen.update(this.currentState);
		this.sound.updateTimeout();
		this.battleScreen.draw(this.currentState,this.elapsed);
		this.app.flushBackBuffer();
		// frameCounter cycles through 0 to 50.
		this.frameCounter += 1;
		if (this.frameCounter > 50) {
			this.frameCounter = 0;
		}
	}

	public final void setState(int newState) {
		this.previousState = this.currentState;
		this.currentState = newState;
		System.out.println("g_nOldGameState==============="+previousState);
		if (this.currentState != this.previousState) {
			if (this.previousState != -1) {
				System.out.println("1111111111111111111");
				this.battleScreen.exitState(this.previousState);
			}
			if (this.currentState != -1) {
				System.out.println("22222222222222222222");
				this.battleScreen.enterState(this.currentState);
			}
		}
		this.pressedKey.value = 0;
		this.releasedKey = 0;
		this.repeatKey.value = 0;
		this.keyRepeating = false;
		this.commandSent = false;
		this.heldKey = 0;
	}

	/**
	 * Pauses rather than exits the old state, so swapState can resume it later. Example: from
	 * state 2, changeState(5) pauses 2 and enters 5, then swapState exits 5 and resumes 2.
	 * keyRepeating and commandSent are left unchanged.
	 */
	public final void changeState(int newState) {
		this.previousState = this.currentState;
		this.currentState = newState;
		if (newState != this.previousState) {
			this.battleScreen.pauseState(this.previousState);
			if (this.currentState != -1) {
				this.battleScreen.enterState(this.currentState);
			}
		}
		this.pressedKey.value = 0;
		this.releasedKey = 0;
		this.repeatKey.value = 0;
		this.heldKey = 0;
	}

	/**
	 * Swaps current and previous, exits the state being left and resumes the restored one.
	 */
	public final void swapState() {
		int temp = this.currentState;
		this.currentState = this.previousState;
		this.previousState = temp;
		if (this.currentState != this.previousState) {
			if (this.previousState != -1) {
				this.battleScreen.exitState(this.previousState);
			}
			if (this.currentState != -1) {
				this.battleScreen.resumeState(this.currentState);
			}
		}
		this.pressedKey.value = 0;
		this.releasedKey = 0;
		this.repeatKey.value = 0;
		this.heldKey = 0;
	}

	public final long getTime() {
		return this.lastTime;
	}



	public final void bindDependencies() {
		screen = app.screen;
		battleScreen = app.battleScreen;
		sound = app.sound;
	}
}
