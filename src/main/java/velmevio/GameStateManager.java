package velmevio;

public final class GameStateManager {
	private int pendingCommand;
	public BoxedInt input;
	public boolean inputReady;
	public boolean commandSent;
	int frameX;
	int frameY;
	Timer timers;

	public GameStateManager() {
		this.pendingCommand = 0;
		this.input = new BoxedInt(0);
		this.inputReady = false;
		this.commandSent = false;
		this.timers = new Timer();
		this.queuedInput = new BoxedInt(0);
		this.queuedCommand = 0;
		this.previousState = -1;
		this.active = true;
		this.speed = 40;
		this.pendingState = 0;
		this.frameCounter = 0;
		this.app = GameState.instance;
	}

	public final boolean queueCommand(int command) {
		queuedInput.value = command;
		queuedCommand = command;
		stateStartTime = lastTime;
		return true;
	}

	private long lastTime;
	/** 上一次时间*/
	private long previousTime;
	/** 时间间隔*/
	private int elapsed;
	private BoxedInt queuedInput;
	private int queuedCommand;
	/** 开始时间*/
	private long stateStartTime;
	public static int currentState=-1;
	/** 游戏旧状态*/
	private int previousState;
	public boolean active;
	public int speed;
	private int pendingState;
	/** 单位帧计数*/
	private int frameCounter;
	private GameState app;

	private ScreenPainter painter;
	private BattleScreen inputHandler;
	private SoundManager timerService;

	public final void reset() {
		app.resetSeed();
		app.seed(GameState.now());
		this.lastTime = previousTime = GameState.now();
		this.elapsed = 0;
		this.currentState = -1;
		this.setState(0);
	}

	public final void setPending(int pendingCommand) {
		this.pendingCommand = pendingCommand;
		this.input.value = 0;
		this.inputReady = false;
	}

	public final void pause() {
		if (this.currentState < 0) {
			return;
		}
		if (this.currentState >= 8) {
			return;
		}
		this.active = false;
		this.inputHandler.handleKeyPressed(this.currentState);
	}

	public final void resume() {
		if (this.currentState < 0) {
			return;
		}
		if (this.currentState >= 8) {
			return;
		}
		this.active = true;
		this.pendingCommand = this.queuedInput.value;
		this.queuedInput.value = 0;
		this.input.value = 0;
		this.inputReady = false;
		this.commandSent = false;
		this.inputHandler.handleKeyReleased(this.currentState);
	}

	public final boolean tick() {
		boolean handled = false;
		if (this.currentState < 0) {
			return false;
		}
		if (this.currentState >= 8) {
			return false;
		}
		if (this.queuedInput.value != 0) {
			handled = this.inputHandler.handleInput(this.currentState, this.queuedInput);
			this.commandSent = true;
			this.queuedInput.value = 0;
		} else if (this.input.value != 0) {
			handled = this.inputHandler.handleInput(this.currentState, this.input);
		}
		if (this.pendingCommand != 0) {
			BoxedInt command = new BoxedInt(this.pendingCommand);
			handled = this.inputHandler.handleEvent(this.currentState, command);
			this.pendingCommand = command.value;
			this.pendingCommand = 0;
			this.commandSent = false;
			this.queuedCommand = 0;
		}
		if (this.queuedCommand != 0 && this.lastTime - this.stateStartTime > 300L) {
			this.input.value = this.queuedCommand;
			this.inputReady = true;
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
		this.elapsed = (int) (this.lastTime - this.previousTime);
		this.inputHandler.update(this.currentState);
		this.timerService.updateTimeout();
		this.inputHandler.dispatchEvent(this.currentState,this.elapsed);
		this.app.flushBackBuffer();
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
				this.inputHandler.exitState(this.previousState);
			}
			if (this.currentState != -1) {
				System.out.println("22222222222222222222");
				this.inputHandler.enterState(this.currentState);
			}
		}
		this.queuedInput.value = 0;
		this.pendingCommand = 0;
		this.input.value = 0;
		this.inputReady = false;
		this.commandSent = false;
		this.queuedCommand = 0;
	}

	public final void changeState(int newState) {
		this.previousState = this.currentState;
		this.currentState = newState;
		if (newState != this.previousState) {
			this.inputHandler.handleKeyPressed(this.previousState);
			if (this.currentState != -1) {
				this.inputHandler.enterState(this.currentState);
			}
		}
		this.queuedInput.value = 0;
		this.pendingCommand = 0;
		this.input.value = 0;
		this.queuedCommand = 0;
	}

	public final void swapState() {
		int temp = this.currentState;
		this.currentState = this.previousState;
		this.previousState = temp;
		if (this.currentState != this.previousState) {
			if (this.previousState != -1) {
				this.inputHandler.exitState(this.previousState);
			}
			if (this.currentState != -1) {
				this.inputHandler.handleKeyReleased(this.currentState);
			}
		}
		this.queuedInput.value = 0;
		this.pendingCommand = 0;
		this.input.value = 0;
		this.queuedCommand = 0;
	}

	public final long getTime() {
		return this.lastTime;
	}



	public final void bindDependencies() {
		painter = app.screen;
		inputHandler = app.battleScreen;
		timerService = app.sound;
	}
}
