/*
 * Routes each actor's state-machine events to per-kind handler code. An ActorAnim cell holds a
 * global state, a current state and the previous state, and the machine number picks which table
 * row applies. runStates runs the per-frame update for the global state and then for the current
 * state, while changeState records the old state, runs its exit cleanup, stores the new state and
 * runs that state's entry actions. handleMessage passes a Cursor message to the handler for one
 * machine/state pair and reports whether it was taken. The handler objects are copied from the
 * shared GameState by bindHandlers, which has to run before any dispatch reaches them, and a
 * negative state means the slot is empty and is skipped.
 */
package velmevio;

public final class OpcodeDispatcher
{
	/**
	 * Read once, when the dispatcher is constructed. A later change to GameState.instance is not
	 * seen here, and bindHandlers reads every handler through this captured reference, so a null
	 * instance at construction makes bindHandlers throw NullPointerException.
	 */
	private GameState game = GameState.instance;

	/**
	 * The handler objects the three dispatch tables call into. Each one stays null until
	 * bindHandlers copies it from game, so any branch that reaches an instance method before then
	 * throws NullPointerException. Branches that only call StageController, SpriteManager,
	 * CameraPanner or EntityStateMachine statics, or write to the unit directly, do not depend on
	 * these fields.
	 */
	private SpriteBehaviors spriteBehaviors;
	private BattleHandler battleHandler;
	private EntityStateMachine entityMachine;
	private PlayerController player;
	private SoundHandler soundHandler;
	private CreatureBehavior creatures;
	private UnitController unitController;
	/**
	 * Copies the current handler references out of game. Only references are copied, and only at
	 * this moment, so a handler object that GameState replaces afterwards is not picked up until
	 * this method runs again. soundHandler is used by one branch only, the per-frame update for
	 * machine 14.
	 */
	public final void bindHandlers()
	{
		spriteBehaviors = game.spriteBehaviors;
		battleHandler = game.battleHandler;
		entityMachine = game.entityMachine;
		player = game.player;
		soundHandler = game.soundHandler;
		unitController = game.unitController;
		creatures = game.creatures;
	}
	/**
	 * Writes the global state directly, with no exit cleanup and no entry actions, unlike
	 * changeState. The value is narrowed to short, so 59 stays 59 but 40000 wraps to -25536, which
	 * runStates then treats as no global state. Player states 57 and 58 use this to install 59 as
	 * the global state.
	 */
	public static void setGlobalState(ActorAnim stateCell, int state)
	{
		stateCell.globalState = (short) state;
	}
	/**
	 * Per-frame step for one cell. Both updates run against the same stateCell.unit, and a
	 * negative value in either slot skips only that slot.
	 */
	public final void runStates(int machine, ActorAnim stateCell)
	{
		// The global slot goes first, so whatever its update does to the unit this frame is
		// already in place when the current state's update runs.
		if (stateCell.globalState >= 0)
		{
			updateState(machine, stateCell.globalState, stateCell.unit);
		}
		// stateCell.state is read only after the global update has returned. If that update
		// switched states through changeState, the update for the new state already runs in this
		// same call, and the old state's update does not run this frame.
		if (stateCell.state >= 0)
		{
			updateState(machine, stateCell.state, stateCell.unit);
		}
	}
	/**
	 * Switches the current state of one cell in a fixed order: previousState is set, the exit
	 * cleanup for the old state runs, the new value is stored, then its entry actions run.
	 * Re-entering the same state still runs both exit and entry. Passing a negative state runs
	 * only the exit cleanup and leaves the cell with no current state.
	 */
	public final void changeState(int machine, ActorAnim stateCell, int state)
	{
		// Set first and unconditionally, even when the old state is negative, so enterState can
		// read where the cell came from: player states 29, 34 and 38 pick a different animation
		// from it.
		stateCell.previousState = stateCell.state;
		// A negative old state has nothing to leave, so the whole exit table is skipped.
		// Machine/state pairs that have no case below also leave without any action.
		if (stateCell.state >= 0)
		{
			// During the exit branch both state and previousState still hold the old value. A
			// leave method on player or creatures that reads the cell therefore sees the state
			// being left, not the one being entered.
			short previous = stateCell.state;
			Character unit = stateCell.unit;
			// leave the state that is being replaced
			switch (machine)
			{
				// Several machines zero unit.motion.x when leaving a state, so the next state's
				// entry and its first update start without horizontal motion carried over from the
				// old state.
				case 2:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
					}
					break;
				// State 8 is entered with animation 8 and frontOverlay type 9. Leaving it sets the
				// type back to -1. Leaving state 1 zeroes x motion.
				case 4:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
						case 8:
							unit.frontOverlay.type = -1;
							break;
					}
					break;
				// Both state 2 and state 4 zero x motion on exit. State 2 is entered with
				// animation 0 and state 4 with animation 2, so the cleanup does not depend on
				// which of the two animations played.
				case 5:
					switch (previous)
					{
						case 2:
							unit.motion.x = 0;
							break;
						case 4:
							unit.motion.x = 0;
							break;
					}
					break;
				// State 2 is entered with applyMoveSpeed(unit, 10). Leaving it applies 0, so that
				// speed does not carry into the next state.
				case 8:
					switch (previous)
					{
						case 2:
							StageController.applyMoveSpeed(unit, 0);
							break;
					}
					break;
				case 9:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
					}
					break;
				// Player machine. Most branches undo an overlay set on entry by returning
				// frontOverlay.type to -1: state 13 is entered with type 18, states 14 and 22 with
				// type 1, and state 16 with type 2. States 7, 21, 52, 56 and 63 hand their cleanup
				// to the matching leave methods on player.
				case 11:
					switch (previous)
					{
						case 3:
							unit.frontOverlay.type = -1;
							break;
						case 6:
							unit.motion.x = 0;
							break;
						case 7:
							// leaveDead is called without the unit, unlike leaveHurt, leaveSkill25
							// and leaveDashWindow.
							player.leaveDead();
							break;
						case 11:
							unit.frontOverlay.type = -1;
							break;
						case 12:
							unit.frontOverlay.type = -1;
							break;
						case 13:
							unit.frontOverlay.type = -1;
							break;
						case 14:
							unit.frontOverlay.type = -1;
							break;
						case 15:
							unit.frontOverlay.type = -1;
							break;
						case 16:
							unit.frontOverlay.type = -1;
							break;
						// States 19 and 26 clear the back overlay as well as the front one.
						case 19:
							unit.frontOverlay.type = -1;
							unit.backOverlay.type = -1;
							break;
						case 20:
							unit.frontOverlay.type = -1;
							break;
						case 21:
							player.leaveHurt(unit);
							break;
						case 22:
							unit.frontOverlay.type = -1;
							break;
						case 25:
							// States 25 and 32 end with move speed 0. State 32 is the one entered
							// with applyMoveSpeed(unit, 5).
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 26:
							unit.frontOverlay.type = -1;
							unit.backOverlay.type = -1;
							break;
						case 29:
							unit.frontOverlay.type = -1;
							break;
						case 31:
							unit.frontOverlay.type = -1;
							break;
						case 32:
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 34:
							unit.frontOverlay.type = -1;
							break;
						case 35:
							unit.frontOverlay.type = -1;
							break;
						case 36:
							unit.frontOverlay.type = -1;
							break;
						case 37:
							unit.frontOverlay.type = -1;
							break;
						case 38:
							unit.frontOverlay.type = -1;
							break;
						case 39:
							unit.frontOverlay.type = -1;
							break;
						case 40:
							unit.frontOverlay.type = -1;
							break;
						case 41:
							unit.frontOverlay.type = -1;
							break;
						case 42:
							unit.frontOverlay.type = -1;
							break;
						case 43:
							unit.frontOverlay.type = -1;
							break;
						case 44:
							unit.frontOverlay.type = -1;
							break;
						case 46:
							unit.frontOverlay.type = -1;
							break;
						case 47:
							unit.frontOverlay.type = -1;
							break;
						case 48:
							unit.frontOverlay.type = -1;
							break;
						case 49:
							unit.frontOverlay.type = -1;
							break;
						case 50:
							unit.frontOverlay.type = -1;
							break;
						case 51:
							unit.frontOverlay.type = -1;
							break;
						case 52:
							player.leaveSkill25(unit);
							break;
						case 55:
							unit.frontOverlay.type = -1;
							break;
						case 56:
							player.leaveSkill29();
							break;
						case 63:
							player.leaveDashWindow(unit);
							break;
					}
					break;
				case 20:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
					}
					break;
				// These exits use the overlays held in the unit's DashState, not the unit's own
				// overlays. unit.data must be a DashState for this machine, or the cast throws
				// ClassCastException. States 1 and 3 clear both overlays and state 2 clears only
				// the front one.
				case 21:
					switch (previous)
					{
						case 1:
						{
							DashState data = (DashState) unit.data;
							data.backOverlay.type = -1;
							data.frontOverlay.type = -1;
							break;
						}
						case 2:
						{
							DashState data = (DashState) unit.data;
							data.frontOverlay.type = -1;
							break;
						}
						case 3:
						{
							DashState data = (DashState) unit.data;
							data.backOverlay.type = -1;
							data.frontOverlay.type = -1;
							break;
						}
					}
					break;
				// Most of these states clear both overlays on exit. State 6 also drops move speed
				// to 0, state 1 only drops the speed, and state 3 hands its cleanup to
				// creatures.leaveSwarmState3.
				case 23:
					switch (previous)
					{
						case 1:
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 2:
							unit.backOverlay.type = -1;
							unit.frontOverlay.type = -1;
							break;
						case 3:
							creatures.leaveSwarmState3(unit);
							break;
						case 4:
							unit.backOverlay.type = -1;
							unit.frontOverlay.type = -1;
							break;
						case 5:
							unit.backOverlay.type = -1;
							unit.frontOverlay.type = -1;
							break;
						case 6:
							unit.backOverlay.type = -1;
							unit.frontOverlay.type = -1;
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 13:
							unit.backOverlay.type = -1;
							unit.frontOverlay.type = -1;
							break;
						case 14:
							unit.backOverlay.type = -1;
							unit.frontOverlay.type = -1;
							break;
					}
					break;
				case 24:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
					}
					break;
				// Only states 3 and 5 have cleanup, and each of them zeroes x motion.
				case 25:
					switch (previous)
					{
						case 3:
							unit.motion.x = 0;
							break;
						case 5:
							unit.motion.x = 0;
							break;
					}
					break;
				case 26:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
					}
					break;
				case 28:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
					}
					break;
				// Leaving state 2 sets the SizeState cooldown to 80, so that value is in place the
				// moment state 2 ends, however long the state lasted. Leaving state 6 clears the
				// front overlay. unit.data must be a SizeState when state 2 is left.
				case 35:
					switch (previous)
					{
						case 2:
							((SizeState) unit.data).cooldown = 80;
							break;
						case 6:
							unit.frontOverlay.type = -1;
							break;
					}
					break;
				// Leaving state 1 drops move speed to 0. States 2, 3, 4 and 10 clear the front
				// overlay. The entry actions for all of these are in the matching
				// creatures.enterBossState methods.
				case 36:
					switch (previous)
					{
						case 1:
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 2:
							unit.frontOverlay.type = -1;
							break;
						case 3:
							unit.frontOverlay.type = -1;
							break;
						case 4:
							unit.frontOverlay.type = -1;
							break;
						case 10:
							unit.frontOverlay.type = -1;
							break;
					}
					break;
				// Leaving state 1 zeroes x motion. States 2 and 3 clear the front overlay, which
				// their battleHandler entry methods are handed.
				case 39:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
						case 2:
							unit.frontOverlay.type = -1;
							break;
						case 3:
							unit.frontOverlay.type = -1;
							break;
					}
					break;
				case 43:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
					}
					break;
				// Leaving state 1 zeroes x motion. Leaving state 6 clears the front overlay.
				case 44:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
						case 6:
							unit.frontOverlay.type = -1;
							break;
					}
					break;
				// Machines 52 and 57 drop move speed to 0 when leaving state 0, and machine 54
				// does the same when leaving state 2.
				case 52:
					switch (previous)
					{
						case 0:
							StageController.applyMoveSpeed(unit, 0);
							break;
					}
					break;
				case 54:
					switch (previous)
					{
						case 2:
							StageController.applyMoveSpeed(unit, 0);
							break;
					}
					break;
				case 57:
					switch (previous)
					{
						case 0:
							StageController.applyMoveSpeed(unit, 0);
							break;
					}
					break;
			}
		}
		// Narrowed to short as in setGlobalState. A value such as 65535 becomes -1, which skips
		// the entry actions below.
		stateCell.state = (short) state;
		// The check reads the stored, narrowed value, so entry runs exactly when the cell now
		// holds a non-negative state.
		if (stateCell.state >= 0)
		{
			enterState(machine, stateCell.state, stateCell.unit);
		}
	}

	// actions run once when a state is entered
	private void enterState(int machine, int state, Character unit)
	{
		// Entry actions are keyed by machine, then state. Many states just queue an animation
		// index on the unit. Some also arm a timer in unit.data or set move speed, and the larger
		// machines hand the whole entry to a handler object. A state with no case enters with no
		// action. Wherever unit.data is cast to a per-machine type, the unit must carry that type,
		// or the cast throws ClassCastException.
		switch (machine)
		{
			// Only states 0 and 1 have entry actions here, and each queues the animation with the
			// same index as the state.
			case 0:
				switch (state)
				{
					case 0:
						StageController.queueAnimation(unit, 0);
						break;
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
				}
				break;
			// State 1 queues animation 1, while states 2, 4 and 5 map to 4, 2 and 0, so the state
			// number is not the animation index in this machine.
			case 2:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						StageController.queueAnimation(unit, 4);
						break;
					// Unit type 24 gets animation 5 in this state. Every other type gets 4, the
					// same animation state 2 uses.
					case 3:
						if (unit.type == 24)
						{
							StageController.queueAnimation(unit, 5);
							break;
						}
						StageController.queueAnimation(unit, 4);
						break;
					case 4:
						StageController.queueAnimation(unit, 2);
						break;
					case 5:
						StageController.queueAnimation(unit, 0);
						break;
					// ShakeState.timer is set to 15 on every entry, so re-entering state 6 starts
					// the timer again from 15.
					case 6:
						((ShakeState) unit.data).timer = 15;
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			// State 2 queues animation 0 and sets move speed 5. The exit table has no branch for
			// machine 3, so leaving state 2 does not touch that speed.
			case 3:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
					case 2:
						StageController.queueAnimation(unit, 0);
						StageController.applyMoveSpeed(unit, 5);
						break;
				}
				break;
			// States 3 and 5 share animation 6. State 7 hands entry to
			// battleHandler.enterDeathKind12 instead of queuing an animation here.
			case 4:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 3);
						break;
					case 2:
						StageController.queueAnimation(unit, 1);
						break;
					case 3:
						StageController.queueAnimation(unit, 6);
						break;
					case 4:
						StageController.queueAnimation(unit, 2);
						break;
					case 5:
						StageController.queueAnimation(unit, 6);
						break;
					case 6:
						StageController.queueAnimation(unit, 5);
						break;
					case 7:
						battleHandler.enterDeathKind12(unit);
						break;
					// Animation 8 is queued and the front overlay is given type 9. The exit branch
					// for state 8 returns the type to -1.
					case 8:
						StageController.queueAnimation(unit, 8);
						unit.frontOverlay.type = 9;
						break;
					case 9:
						StageController.queueAnimation(unit, 0);
						break;
					// ModifierData.timer is set to 15 after the animation is queued, on every
					// entry.
					case 10:
					{
						ModifierData data = (ModifierData) unit.data;
						StageController.queueAnimation(unit, 0);
						data.timer = 15;
						break;
					}
				}
				break;
			case 5:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
					case 2:
						StageController.queueAnimation(unit, 0);
						break;
					case 3:
						StageController.queueAnimation(unit, 5);
						break;
					case 4:
						StageController.queueAnimation(unit, 2);
						break;
				}
				break;
			case 6:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			// States 0 and 1 hand entry to battleHandler, while state 2 only queues animation 2.
			case 7:
				switch (state)
				{
					case 0:
						battleHandler.enterOrbRise(unit);
						break;
					case 1:
						battleHandler.enterOrbSpiral(unit);
						break;
					case 2:
						StageController.queueAnimation(unit, 2);
						break;
				}
				break;
			// State 2 pairs animation 1 with move speed 10, which its exit resets to 0. State 3
			// hands entry to entityMachine.enterDefeatKind30.
			case 8:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
					case 2:
						StageController.queueAnimation(unit, 1);
						StageController.applyMoveSpeed(unit, 10);
						break;
					case 3:
						entityMachine.enterDefeatKind30(unit);
						break;
					case 4:
						StageController.queueAnimation(unit, 4);
						break;
				}
				break;
			case 9:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
					// A type-3 unit whose ValueState is not ready gets animation 11, and any other
					// unit gets 1. data.value is zeroed on both paths. Example: type 3 with ready
					// false queues 11, and type 3 with ready true queues 1.
					case 2:
					{
						ValueState data = (ValueState) unit.data;
						if (unit.type == 3 && !data.ready)
						{
							StageController.queueAnimation(unit, 11);
						}
						else
						{
							StageController.queueAnimation(unit, 1);
						}
						data.value = 0;
						break;
					}
					case 3:
						StageController.queueAnimation(unit, 2);
						break;
					case 4:
						StageController.queueAnimation(unit, 3);
						break;
					case 5:
						StageController.queueAnimation(unit, 4);
						break;
					case 6:
						StageController.queueAnimation(unit, 5);
						break;
					case 7:
						battleHandler.enterDeathKind1(unit);
						break;
					// Uses the same type-3 test as state 2, choosing animation 8 instead of 6. No
					// ValueState field is changed here.
					case 8:
					{
						ValueState data = (ValueState) unit.data;
						if (unit.type == 3 && !data.ready)
						{
							StageController.queueAnimation(unit, 8);
							break;
						}
						StageController.queueAnimation(unit, 6);
						break;
					}
					case 9:
						StageController.queueAnimation(unit, 10);
						break;
					case 10:
						StageController.queueAnimation(unit, 9);
						break;
					case 11:
						StageController.queueAnimation(unit, 8);
						break;
					// extra is set to 15 before the branch, so both paths leave it at 15: the
					// type-3-not-ready path with animation 12, and the other path with animation
					// 6.
					case 12:
					{
						ValueState data = (ValueState) unit.data;
						data.extra = 15;
						if (unit.type == 3 && !data.ready)
						{
							StageController.queueAnimation(unit, 12);
							break;
						}
						StageController.queueAnimation(unit, 6);
						break;
					}
				}
				break;
			case 10:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 3);
						break;
				}
				break;
			// Player machine. Most states call player.playAnimation with state-specific arguments,
			// and a few hand entry to an enter method on player. Several states reset the front
			// overlay and then give it a type, which the exit table returns to -1.
			case 11:
				switch (state)
				{
					case 1:
						player.enterStand(unit);
						break;
					case 2:
						player.playAnimation(unit, 1, false, 0);
						break;
					case 3:
						player.enterPush(unit);
						break;
					case 4:
						player.playAnimation(unit, 4, false, 0);
						StageController.applyMoveSpeed(unit, 2);
						break;
					case 5:
						player.enterFall(unit);
						break;
					case 6:
						player.playAnimation(unit, 8, false, 0);
						break;
					case 7:
						player.enterDead(unit);
						break;
					case 8:
						player.playAnimation(unit, 11, false, 0);
						break;
					case 9:
						player.playAnimation(unit, 12, false, 0);
						break;
					case 10:
						player.playAnimation(unit, 9, false, 0);
						break;
					case 11:
						player.playAnimation(unit, 13, false, 0);
						break;
					case 12:
						player.playAnimation(unit, 15, false, 0);
						break;
					// The front overlay is reset, then given type 18. The exit branch for state 13
					// sets the type back to -1.
					case 13:
						player.playAnimation(unit, 17, false, 0);
						SpriteManager.resetState(unit.frontOverlay);
						unit.frontOverlay.type = 18;
						break;
					case 14:
						player.playAnimation(unit, 0, true, 0);
						SpriteManager.resetState(unit.frontOverlay);
						unit.frontOverlay.type = 1;
						break;
					case 15:
						player.playAnimation(unit, 0, true, 1);
						break;
					// Starts a CameraPanner on the unit's motion with 0, 50 and 64 before the
					// animation plays, then resets the front overlay and gives it type 2.
					case 16:
						CameraPanner.start(unit.motion, 0, 50, 64);
						player.playAnimation(unit, 1, true, 1);
						SpriteManager.resetState(unit.frontOverlay);
						unit.frontOverlay.type = 2;
						break;
					case 17:
						player.playAnimation(unit, 3, true, 1);
						break;
					case 18:
						player.playAnimation(unit, 4, true, 1);
						break;
					case 19:
						player.playAnimation(unit, 0, true, 2);
						SpriteManager.resetState(unit.frontOverlay);
						unit.frontOverlay.type = 1;
						break;
					case 20:
						player.playAnimation(unit, 2, false, 0);
						StageController.applyMoveSpeed(unit, 20);
						break;
					case 21:
						player.enterHurt(unit);
						break;
					case 22:
						player.playAnimation(unit, 0, true, 5);
						SpriteManager.resetState(unit.frontOverlay);
						unit.frontOverlay.type = 1;
						break;
					// LevelState.recoverTime is set to 10 on every entry, after the animation
					// call. unit.data must be a LevelState.
					case 23:
					{
						LevelState data = (LevelState) unit.data;
						player.playAnimation(unit, 0, true, 5);
						data.recoverTime = 10;
						break;
					}
					case 24:
						player.playAnimation(unit, 14, false, 0);
						break;
					case 25:
						player.playAnimation(unit, 15, false, 0);
						break;
					case 26:
						player.playAnimation(unit, 16, false, 0);
						break;
					case 27:
						player.playAnimation(unit, 0, true, 10);
						break;
					case 28:
						player.playAnimation(unit, 0, true, 11);
						break;
					// The animation depends on the previous state. Arriving from 34 plays (3,
					// true, 16), and anything else plays (0, true, 13). previousState already
					// holds the old state here, because changeState stores it before calling
					// enterState.
					case 29:
						if (unit.stateCell.previousState == 34)
						{
							player.playAnimation(unit, 3, true, 16);
							break;
						}
						player.playAnimation(unit, 0, true, 13);
						break;
					case 30:
						player.playAnimation(unit, 6, true, 15);
						break;
					case 31:
						player.playAnimation(unit, 2, true, 12);
						break;
					case 32:
						player.playAnimation(unit, 13, false, 0);
						StageController.applyMoveSpeed(unit, 5);
						break;
					case 33:
						player.playAnimation(unit, 0, true, 12);
						break;
					// Arriving from state 41 plays (2, true, 16). Any other previous state plays
					// (0, true, 14).
					case 34:
						if (unit.stateCell.previousState == 41)
						{
							player.playAnimation(unit, 2, true, 16);
							break;
						}
						player.playAnimation(unit, 0, true, 14);
						break;
					case 35:
						player.playAnimation(unit, 1, true, 14);
						break;
					case 36:
						player.playAnimation(unit, 2, true, 14);
						break;
					case 37:
						player.playAnimation(unit, 5, true, 14);
						break;
					// Arriving from state 29 plays (5, true, 16), and otherwise (2, true, 15).
					// Example chain: 41 to 34 picks (2, true, 16), then 34 to 29 picks (3, true,
					// 16), then 29 to 38 picks (5, true, 16).
					case 38:
						if (unit.stateCell.previousState == 29)
						{
							player.playAnimation(unit, 5, true, 16);
							break;
						}
						player.playAnimation(unit, 2, true, 15);
						break;
					case 39:
						player.playAnimation(unit, 3, true, 15);
						break;
					case 40:
						player.playAnimation(unit, 0, true, 16);
						break;
					case 41:
						player.playAnimation(unit, 1, true, 16);
						break;
					case 42:
						player.playAnimation(unit, 13, false, 0);
						break;
					case 43:
						player.playAnimation(unit, 15, false, 0);
						break;
					case 44:
						player.playAnimation(unit, 22, false, 0);
						break;
					case 45:
						player.playAnimation(unit, 19, false, 0);
						break;
					case 46:
						player.playAnimation(unit, 20, false, 0);
						break;
					case 47:
						player.playAnimation(unit, 0, true, 20);
						break;
					case 48:
						player.playAnimation(unit, 0, true, 21);
						break;
					case 49:
						player.playAnimation(unit, 0, true, 22);
						break;
					case 50:
						player.playAnimation(unit, 0, true, 23);
						break;
					case 51:
						player.playAnimation(unit, 0, true, 24);
						break;
					case 52:
						player.enterSkill25(unit);
						break;
					case 53:
						player.playAnimation(unit, 0, true, 26);
						break;
					case 54:
						player.playAnimation(unit, 0, true, 27);
						break;
					case 55:
						player.playAnimation(unit, 0, true, 28);
						break;
					case 56:
						player.enterSkill29(unit);
						break;
					// Forces facing right and installs 59 as the global state through
					// setGlobalState, so 59's own entry action does not run. Animation 0 is then
					// queued through StageController rather than player.playAnimation.
					case 57:
						unit.facingRight = true;
						setGlobalState(unit.stateCell, 59);
						StageController.queueAnimation(unit, 0);
						break;
					// Also installs global state 59, with animation 1. Facing is left as it was.
					case 58:
						setGlobalState(unit.stateCell, 59);
						StageController.queueAnimation(unit, 1);
						break;
					// Runs only when 59 is entered as the current state through changeState. The
					// setGlobalState calls in states 57 and 58 do not reach it, so shotTimer is
					// not zeroed on that path.
					case 59:
						((LevelState) unit.data).shotTimer = 0;
						break;
					case 61:
						player.enterGetUp(unit);
						break;
					case 62:
						player.playAnimation(unit, 6, false, 0);
						break;
					// Resets the dashWindow sprite held in LevelState after the animation call.
					// Leaving state 63 hands cleanup to player.leaveDashWindow.
					case 63:
					{
						LevelState data = (LevelState) unit.data;
						player.playAnimation(unit, 0, false, 0);
						SpriteManager.resetState(data.dashWindow);
						break;
					}
					case 64:
						player.playAnimation(unit, 13, false, 0);
						break;
					// States 66 to 69 pass their own state number as the animation argument.
					case 66:
						player.playAnimation(unit, 66, false, 0);
						break;
					case 67:
						player.playAnimation(unit, 67, false, 0);
						break;
					case 68:
						player.playAnimation(unit, 68, false, 0);
						break;
					case 69:
						player.playAnimation(unit, 69, false, 0);
						break;
				}
				break;
			case 12:
				switch (state)
				{
					// ActorAttributes.lifetime is set to 100 on every entry to state 0.
					case 0:
						((ActorAttributes) unit.data).lifetime = 100;
						StageController.queueAnimation(unit, 0);
						break;
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			case 13:
				switch (state)
				{
					case 0:
						StageController.queueAnimation(unit, 1);
						break;
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			// The animation index comes from PhaseState.passes, so a unit with passes 2 queues
			// animation 2. The value is passed as is, with no range check here.
			case 14:
				switch (state)
				{
					case 0:
						StageController.queueAnimation(unit, ((PhaseState) unit.data).passes);
						break;
				}
				break;
			case 15:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						StageController.queueAnimation(unit, 2);
						break;
				}
				break;
			// Move speed is set to 0 before animation 1 is queued. Machine 16 has no exit branch.
			case 16:
				switch (state)
				{
					case 0:
						StageController.queueAnimation(unit, 0);
						break;
					case 1:
						StageController.applyMoveSpeed(unit, 0);
						StageController.queueAnimation(unit, 1);
						break;
				}
				break;
			case 17:
				switch (state)
				{
					case 0:
						StageController.queueAnimation(unit, 0);
						break;
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
				}
				break;
			// States 2 and 3 map to animations 3 and 2, crossed rather than equal to the state.
			case 18:
				switch (state)
				{
					case 0:
						StageController.queueAnimation(unit, 0);
						break;
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						StageController.queueAnimation(unit, 3);
						break;
					case 3:
						StageController.queueAnimation(unit, 2);
						break;
				}
				break;
			case 19:
				switch (state)
				{
					// firstPhase picks animation 15, and otherwise 10. The back effect is switched
					// on, reset and given type 1. State 8 runs exactly the same entry.
					case 1:
					{
						ActorState data = (ActorState) unit.data;
						if (data.firstPhase)
						{
							StageController.queueAnimation(unit, 15);
						}
						else
						{
							StageController.queueAnimation(unit, 10);
						}
						data.backEffectOn = true;
						SpriteManager.resetState(data.backEffect);
						data.backEffect.type = 1;
						break;
					}
					case 2:
						StageController.queueAnimation(unit, 5);
						break;
					// Queues animation 6 and gives the back effect type 7. backEffectOn is left as
					// it was.
					case 3:
					{
						ActorState data = (ActorState) unit.data;
						StageController.queueAnimation(unit, 6);
						SpriteManager.resetState(data.backEffect);
						data.backEffect.type = 7;
						break;
					}
					// Animation 3 plays in the first phase and 8 afterwards. The beam tip is reset
					// to type 4, done is set, and the beam endpoints are placed relative to the
					// unit: start at (x - 10, y - 133), end at (x + 40, y). For a unit at (200,
					// 300) that gives start (190, 167) and end (240, 300).
					case 4:
					{
						ActorState data = (ActorState) unit.data;
						if (data.firstPhase)
						{
							StageController.queueAnimation(unit, 3);
						}
						else
						{
							StageController.queueAnimation(unit, 8);
						}
						SpriteManager.resetState(data.beamTip);
						data.beamTip.type = 4;
						data.done = true;
						data.beamStart.x = unit.position.x - 10;
						data.beamStart.y = unit.position.y - 133;
						data.beamEnd.y = unit.position.y;
						data.beamEnd.x = unit.position.x + 40;
						break;
					}
					case 5:
					{
						ActorState data = (ActorState) unit.data;
						StageController.queueAnimation(unit, 13);
						SpriteManager.resetState(data.backEffect);
						data.backEffect.type = 14;
						break;
					}
					// The first phase queues animation 0, and any later phase queues 9.
					case 6:
						if (((ActorState) unit.data).firstPhase)
						{
							StageController.queueAnimation(unit, 0);
							break;
						}
						StageController.queueAnimation(unit, 9);
						break;
					case 7:
						StageController.queueAnimation(unit, 13);
						break;
					case 8:
					{
						ActorState data = (ActorState) unit.data;
						if (data.firstPhase)
						{
							StageController.queueAnimation(unit, 15);
						}
						else
						{
							StageController.queueAnimation(unit, 10);
						}
						data.backEffectOn = true;
						SpriteManager.resetState(data.backEffect);
						data.backEffect.type = 1;
						break;
					}
					// Clears dead and resets frame to 0 in ActorState before queuing animation 13.
					case 9:
					{
						ActorState data = (ActorState) unit.data;
						data.dead = false;
						data.frame = 0;
						StageController.queueAnimation(unit, 13);
						break;
					}
					// Same beam setup as state 4, but with animation 20 whatever the phase, and
					// repeats set to 5.
					case 10:
					{
						ActorState data = (ActorState) unit.data;
						StageController.queueAnimation(unit, 20);
						SpriteManager.resetState(data.beamTip);
						data.beamTip.type = 4;
						data.done = true;
						data.beamStart.x = unit.position.x - 10;
						data.beamStart.y = unit.position.y - 133;
						data.beamEnd.y = unit.position.y;
						data.beamEnd.x = unit.position.x + 40;
						data.repeats = 5;
						break;
					}
				}
				break;
			// State 2 zeroes x motion on entry. State 6 hands entry to
			// battleHandler.enterDeathKind4. States 7 and 8 both queue animation 0.
			case 20:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 2);
						break;
					case 2:
						unit.motion.x = 0;
						StageController.queueAnimation(unit, 5);
						break;
					case 3:
						StageController.queueAnimation(unit, 1);
						break;
					case 4:
						StageController.queueAnimation(unit, 4);
						break;
					case 5:
						StageController.queueAnimation(unit, 3);
						break;
					case 6:
						battleHandler.enterDeathKind4(unit);
						break;
					case 7:
						StageController.queueAnimation(unit, 0);
						break;
					case 8:
						StageController.queueAnimation(unit, 0);
						break;
					case 9:
						StageController.queueAnimation(unit, 7);
						break;
					case 10:
						StageController.queueAnimation(unit, 8);
						break;
				}
				break;
			case 21:
				switch (state)
				{
					// Zeroes x motion and plays action 7. Leaving state 1 clears both DashState
					// overlays.
					case 1:
						unit.motion.x = 0;
						creatures.playAction(unit, 7);
						break;
					// Records the blast point from the master's x position and groundY, then
					// copies the master's current animation onto this unit before playing action
					// 5. The pan's first value is 5 when facing right and -5 otherwise.
					// unit.master must be set for this state.
					case 2:
					{
						DashState data = (DashState) unit.data;
						data.blastX = unit.master.position.x;
						data.blastY = unit.master.groundY;
						StageController.copyAnimation(unit, unit.master);
						creatures.playAction(unit, 5);
						CameraPanner.start(unit.motion, unit.facingRight ? 5 : -5, 50, 64);
						break;
					}
					case 3:
						creatures.playAction(unit, 13);
						break;
					case 4:
						StageController.queueAnimation(unit, 16);
						break;
					case 5:
						StageController.queueAnimation(unit, 16);
						break;
					case 6:
						StageController.queueAnimation(unit, 17);
						break;
					case 7:
						StageController.queueAnimation(unit, 1);
						break;
					case 8:
						StageController.queueAnimation(unit, 2);
						break;
					case 9:
						StageController.queueAnimation(unit, 3);
						break;
					case 10:
						StageController.queueAnimation(unit, 4);
						break;
					case 11:
						creatures.enterRangedState11(unit);
						break;
					case 12:
						StageController.applyMoveSpeed(unit, 0);
						StageController.queueAnimation(unit, 0);
						break;
					case 13:
						StageController.queueAnimation(unit, 16);
						break;
				}
				break;
			case 22:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
					case 2:
						StageController.queueAnimation(unit, 1);
						break;
					case 3:
						entityMachine.enterDefeatKind52(unit);
						break;
				}
				break;
			// Swarm machine. Entries mix creatures.playMove with plain animation indices, hand
			// states 3, 6, 11 and 12 to creatures, and start camera pans in states 5 and 14.
			case 23:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						creatures.playMove(unit, 8);
						break;
					case 3:
						creatures.enterSwarmState3(unit);
						break;
					case 4:
						creatures.playMove(unit, 6);
						break;
					case 5:
						creatures.playMove(unit, 12);
						CameraPanner.start(unit.motion, 0, 100, 32);
						break;
					case 6:
						creatures.enterSwarmState6(unit);
						break;
					case 7:
						StageController.queueAnimation(unit, 2);
						break;
					case 8:
						StageController.queueAnimation(unit, 3);
						break;
					case 9:
						StageController.queueAnimation(unit, 5);
						break;
					// The unit is marked dying only when its health is 0 or below. Nothing in this
					// dispatcher clears dying again.
					case 10:
						StageController.queueAnimation(unit, 4);
						if (unit.health <= 0)
						{
							unit.dying = true;
						}
						break;
					case 11:
						creatures.enterSwarmState11(unit);
						break;
					case 12:
						creatures.enterSwarmState12(unit);
						break;
					case 13:
						creatures.playMove(unit, 12);
						break;
					// Sets dying unconditionally, unlike state 10, and starts a pan with 0, 1 and
					// 256.
					case 14:
						creatures.playMove(unit, 0);
						unit.dying = true;
						CameraPanner.start(unit.motion, 0, 1, 256);
						break;
				}
				break;
			// States 6, 7 and 13 hand entry to battleHandler. States 10 and 11 share animation 9.
			case 24:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						StageController.queueAnimation(unit, 2);
						break;
					case 3:
						StageController.queueAnimation(unit, 3);
						break;
					case 4:
						StageController.queueAnimation(unit, 4);
						break;
					case 5:
						StageController.queueAnimation(unit, 5);
						break;
					case 6:
						battleHandler.enterGetUpKind9(unit);
						break;
					case 7:
						battleHandler.enterDeathKind9(unit);
						break;
					case 8:
						StageController.queueAnimation(unit, 8);
						break;
					// CounterState.timer is set to 5 on every entry.
					case 9:
					{
						CounterState data = (CounterState) unit.data;
						StageController.queueAnimation(unit, 0);
						data.timer = 5;
						break;
					}
					case 10:
						StageController.queueAnimation(unit, 9);
						break;
					case 11:
						StageController.queueAnimation(unit, 9);
						break;
					case 12:
						StageController.queueAnimation(unit, 10);
						break;
					case 13:
						battleHandler.enterTeleportKind9(unit);
						break;
					case 14:
						StageController.queueAnimation(unit, 12);
						break;
				}
				break;
			case 25:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 0);
						StageController.applyMoveSpeed(unit, 0);
						break;
					// Unit type 23 starts with timer 0, and every other type with 10. Animation 0
					// is queued on both paths.
					case 2:
					{
						EffectData data = (EffectData) unit.data;
						if (unit.type == 23)
						{
							data.timer = 0;
						}
						else
						{
							data.timer = 10;
						}
						StageController.queueAnimation(unit, 0);
						break;
					}
					case 3:
						StageController.queueAnimation(unit, 2);
						break;
					case 4:
						StageController.queueAnimation(unit, 6);
						break;
					case 5:
						StageController.queueAnimation(unit, 3);
						break;
					case 6:
						StageController.queueAnimation(unit, 4);
						break;
					case 7:
						StageController.queueAnimation(unit, 5);
						break;
					case 8:
						StageController.queueAnimation(unit, 1);
						break;
					case 9:
						battleHandler.enterDeathKind22(unit);
						break;
				}
				break;
			case 26:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						StageController.queueAnimation(unit, 2);
						break;
					case 3:
						StageController.queueAnimation(unit, 3);
						break;
					case 4:
						battleHandler.enterDeathKind20(unit);
						break;
					case 5:
						StageController.queueAnimation(unit, 0);
						break;
					case 6:
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			case 27:
				switch (state)
				{
					case 0:
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			// State 5 resets the front overlay and gives it type 6.
			case 28:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 4);
						break;
					case 2:
						StageController.queueAnimation(unit, 1);
						break;
					case 3:
						StageController.queueAnimation(unit, 2);
						break;
					case 4:
						StageController.queueAnimation(unit, 3);
						break;
					case 5:
						StageController.queueAnimation(unit, 5);
						SpriteManager.resetState(unit.frontOverlay);
						unit.frontOverlay.type = 6;
						break;
					case 6:
						StageController.queueAnimation(unit, 0);
						break;
					// FadeState.timer is set to 15 on every entry.
					case 7:
					{
						FadeState data = (FadeState) unit.data;
						StageController.queueAnimation(unit, 0);
						data.timer = 15;
						break;
					}
				}
				break;
			case 29:
				switch (state)
				{
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
					case 2:
						entityMachine.enterShootKind29(unit);
						break;
					case 3:
						StageController.queueAnimation(unit, 0);
						break;
					case 4:
						entityMachine.enterDashKind29(unit);
						break;
					// Sets hidden and resets the status timer. While the current state stays 5,
					// the machine-29 message branch declines every hit.
					case 5:
					{
						StatusData data = (StatusData) unit.data;
						data.hidden = true;
						GameState.resetTimer(data.timer);
						StageController.queueAnimation(unit, 0);
						break;
					}
					case 6:
						StageController.queueAnimation(unit, 0);
						break;
					case 7:
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			// Machines 30 to 33 all enter state 0 by setting facing to false, with no animation
			// queued.
			case 30:
				switch (state)
				{
					case 0:
						StageController.setFacing(unit, false);
						break;
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						StageController.queueAnimation(unit, 0);
						break;
					// PauseState.timer is set to 50 on entry.
					case 3:
						((PauseState) unit.data).timer = 50;
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			case 31:
				switch (state)
				{
					case 0:
						StageController.setFacing(unit, false);
						break;
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						StageController.queueAnimation(unit, 0);
						break;
					// The StateByte timer is set to 40 on entry.
					case 3:
						((StateByte) unit.data).timer = 40;
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			case 32:
				switch (state)
				{
					case 0:
						StageController.setFacing(unit, false);
						break;
					case 1:
						StageController.queueAnimation(unit, 0);
						break;
					case 2:
						StageController.queueAnimation(unit, 0);
						break;
				}
				break;
			case 33:
				switch (state)
				{
					case 0:
						StageController.setFacing(unit, false);
						break;
					case 1:
						StageController.queueAnimation(unit, 1);
						break;
					case 2:
						StageController.queueAnimation(unit, 0);
						break;
					case 3:
						battleHandler.enterWaitKind73(unit);
						break;
				}
				break;
			// State 0 of this machine has a per-frame update but no entry action.
			case 34:
				switch (state)
				{
					case 1:
						spriteBehaviors.enterLobState1(unit);
						break;
					case 2:
						spriteBehaviors.enterLobState2(unit);
						break;
					case 3:
						spriteBehaviors.enterLobState3(unit);
						break;
				}
				break;
			case 35:
				switch (state)
				{
					case 1:
						battleHandler.enterAttackKind7(unit);
						break;
					case 2:
						battleHandler.enterShootKind7(unit);
						break;
					case 3:
						battleHandler.enterSummonKind7(unit);
						break;
					case 4:
						battleHandler.setBlowHit(unit);
						break;
					case 5:
						battleHandler.enterIdleKind7(unit);
						break;
					case 6:
						battleHandler.enterDeathKind7(unit);
						break;
				}
				break;
			// Each boss state from 1 to 10 has a creatures entry method with the same number.
			case 36:
				switch (state)
				{
					case 1:
						creatures.enterBossState1(unit);
						break;
					case 2:
						creatures.enterBossState2(unit);
						break;
					case 3:
						creatures.enterBossState3(unit);
						break;
					case 4:
						creatures.enterBossState4(unit);
						break;
					case 5:
						creatures.enterBossState5(unit);
						break;
					case 6:
						creatures.enterBossState6(unit);
						break;
					case 7:
						creatures.enterBossState7(unit);
						break;
					case 8:
						creatures.enterBossState8(unit);
						break;
					case 9:
						creatures.enterBossState9(unit);
						break;
					case 10:
						creatures.enterBossState10(unit);
						break;
				}
				break;
			case 37:
				switch (state)
				{
					case 0:
						spriteBehaviors.enterBlastState0(unit);
						break;
				}
				break;
			case 38:
				switch (state)
				{
					case 0:
						spriteBehaviors.enterRushState0(unit);
						break;
					case 1:
						spriteBehaviors.enterRushState1(unit);
						break;
				}
				break;
			case 39:
				switch (state)
				{
					case 1:
						battleHandler.enterWalkKind14(unit);
						break;
					case 2:
						battleHandler.enterCastKind14(unit);
						break;
					case 3:
						battleHandler.enterShootKind14(unit);
						break;
					case 4:
						battleHandler.enterHurtKind14(unit);
						break;
					case 5:
						battleHandler.enterLaunchedKind14(unit);
						break;
					case 6:
						battleHandler.enterKnockedBackKind14(unit);
						break;
					case 7:
						battleHandler.enterGetUpKind14(unit);
						break;
					case 8:
						battleHandler.enterDeathKind14(unit);
						break;
					case 9:
						battleHandler.enterIdleKind14(unit);
						break;
					case 10:
						battleHandler.enterWaitKind14(unit);
						break;
				}
				break;
			case 40:
				switch (state)
				{
					case 0:
						spriteBehaviors.enterLinkState0(unit);
						break;
				}
				break;
			case 41:
				switch (state)
				{
					case 0:
						spriteBehaviors.enterDiveState0(unit);
						break;
				}
				break;
			case 42:
				switch (state)
				{
					case 0:
						spriteBehaviors.enterGuardState0(unit);
						break;
				}
				break;
			case 43:
				switch (state)
				{
					case 1:
						battleHandler.enterHopKind74(unit);
						break;
					case 2:
						battleHandler.enterGetUpKind74(unit);
						break;
					case 3:
						battleHandler.enterKnockedKind74(unit);
						break;
					case 4:
						battleHandler.enterAppearKind74(unit);
						break;
				}
				break;
			case 44:
				switch (state)
				{
					case 1:
						battleHandler.enterWalkKind17(unit);
						break;
					case 2:
						battleHandler.enterAttackKind17(unit);
						break;
					case 3:
						battleHandler.enterHurtKind17(unit);
						break;
					case 4:
						battleHandler.enterCollapseKind17(unit);
						break;
					case 5:
						battleHandler.enterDeathKind17(unit);
						break;
					case 6:
						battleHandler.setStateU(unit);
						break;
					case 7:
						battleHandler.enterIdleKind17(unit);
						break;
					case 8:
						battleHandler.enterWaitKind17(unit);
						break;
				}
				break;
			// Machines 45 to 57 hand their entries to unitController, and several of these
			// machines have entry methods for only some states.
			case 45:
				switch (state)
				{
					case 1:
						unitController.enterKind38State1(unit);
						break;
					case 2:
						unitController.enterKind38State2(unit);
						break;
				}
				break;
			case 46:
				switch (state)
				{
					case 0:
						unitController.enterKind48State0(unit);
						break;
					case 1:
						unitController.enterKind48State1(unit);
						break;
					case 2:
						unitController.enterKind48State2(unit);
						break;
					case 3:
						unitController.enterKind48State3(unit);
						break;
				}
				break;
			case 47:
				switch (state)
				{
					case 0:
						unitController.enterKind39State0(unit);
						break;
					case 1:
						unitController.enterKind39State1(unit);
						break;
				}
				break;
			case 48:
				switch (state)
				{
					case 0:
						unitController.enterKind43State0(unit);
						break;
					case 1:
						unitController.enterKind43State1(unit);
						break;
					case 2:
						unitController.enterKind43State2(unit);
						break;
					case 3:
						unitController.enterKind43State3(unit);
						break;
				}
				break;
			case 49:
				switch (state)
				{
					case 2:
						unitController.enterKind70State2(unit);
						break;
				}
				break;
			case 50:
				switch (state)
				{
					case 0:
						unitController.enterKind71State0(unit);
						break;
				}
				break;
			case 53:
				switch (state)
				{
					case 1:
						unitController.enterKind41State1(unit);
						break;
					case 2:
						unitController.enterKind41State2(unit);
						break;
					case 3:
						unitController.enterKind41State3(unit);
						break;
					case 4:
						unitController.enterKind41State4(unit);
						break;
				}
				break;
			case 54:
				switch (state)
				{
					case 2:
						unitController.enterKind69State2(unit);
						break;
					case 3:
						unitController.enterKind69State3(unit);
						break;
				}
				break;
			case 55:
				switch (state)
				{
					case 0:
						unitController.enterKind42State0(unit);
						break;
					case 1:
						unitController.enterKind42State1(unit);
						break;
				}
				break;
			case 56:
				switch (state)
				{
					case 1:
						unitController.enterKind40State1(unit);
						break;
				}
				break;
			case 57:
				switch (state)
				{
					case 0:
						unitController.enterKind68State0(unit);
						break;
				}
				break;
		}
	}

	// actions run every frame, for the global state and then the current state
	private void updateState(int machine, int state, Character unit)
	{
		// Uses the same machine numbering as the entry and exit tables. runStates calls it once
		// for the global slot and once for the current slot, so a state number here may be reached
		// through either slot. Each call lands on one handler method, or on an inline write for a
		// few states, and a state with no case does nothing that frame.
		switch (machine)
		{
			// Machines 0, 1, 6, 10, 12, 13, 16 to 18 and 27 go to spriteBehaviors.
			case 0:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateProjectileAState0(unit);
						break;
					case 1:
						spriteBehaviors.updateProjectileAState1(unit);
						break;
				}
				break;
			case 1:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateProjectileBState0(unit);
						break;
				}
				break;
			// States 0 to 6 each have their own battleHandler update. State 0 has no entry action
			// for this machine.
			case 2:
				switch (state)
				{
					case 0:
						battleHandler.moveKind24(unit);
						break;
					case 1:
						battleHandler.walkKind24(unit);
						break;
					case 2:
						battleHandler.attackKind24(unit);
						break;
					case 3:
						battleHandler.shootKind24(unit);
						break;
					case 4:
						battleHandler.dieKind24(unit);
						break;
					case 5:
						battleHandler.idleKind24(unit);
						break;
					case 6:
						battleHandler.waitKind24(unit);
						break;
				}
				break;
			case 3:
				switch (state)
				{
					case 0:
						entityMachine.moveKind28(unit);
						break;
					case 1:
						entityMachine.standKind28(unit);
						break;
					case 2:
						entityMachine.walkKind28(unit);
						break;
				}
				break;
			case 4:
				switch (state)
				{
					case 0:
						battleHandler.moveKind12(unit);
						break;
					case 1:
						battleHandler.walkKind12(unit);
						break;
					case 2:
						battleHandler.attackKind12(unit);
						break;
					case 3:
						battleHandler.hurtKind12(unit);
						break;
					case 4:
						battleHandler.launchedKind12(unit);
						break;
					case 5:
						battleHandler.knockedBackKind12(unit);
						break;
					case 6:
						battleHandler.getUpKind12(unit);
						break;
					case 7:
						battleHandler.dieKind12(unit);
						break;
					case 8:
						battleHandler.selfDestructKind12(unit);
						break;
					case 9:
						battleHandler.idleKind12(unit);
						break;
					case 10:
						battleHandler.waitKind12(unit);
						break;
				}
				break;
			case 5:
				switch (state)
				{
					case 0:
						entityMachine.moveKind27(unit);
						break;
					case 1:
						entityMachine.standKind27(unit);
						break;
					case 2:
						entityMachine.walkKind27(unit);
						break;
					case 3:
						entityMachine.dieKind27(unit);
						break;
					case 4:
						entityMachine.hurtKind27(unit);
						break;
				}
				break;
			case 6:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateHomingState0(unit);
						break;
					case 1:
						spriteBehaviors.updateHomingState1(unit);
						break;
				}
				break;
			case 7:
				switch (state)
				{
					case 0:
						battleHandler.riseOrb(unit);
						break;
					case 1:
						battleHandler.spiralOrbToPlayer(unit);
						break;
					case 2:
						battleHandler.vanishOrb(unit);
						break;
				}
				break;
			case 8:
				switch (state)
				{
					case 0:
						entityMachine.moveKind30(unit);
						break;
					case 1:
						entityMachine.standKind30(unit);
						break;
					case 2:
						entityMachine.walkKind30(unit);
						break;
					case 3:
						entityMachine.defeatKind30(unit);
						break;
				}
				break;
			// States 9, 10 and 11 run the setTargetTimer methods as their per-frame update.
			case 9:
				switch (state)
				{
					case 0:
						battleHandler.moveKind1(unit);
						break;
					case 1:
						battleHandler.walkKind1(unit);
						break;
					case 2:
						battleHandler.shootKind1(unit);
						break;
					case 3:
						battleHandler.hurtKind1(unit);
						break;
					case 4:
						battleHandler.launchedKind1(unit);
						break;
					case 5:
						battleHandler.knockedBackKind1(unit);
						break;
					case 6:
						battleHandler.getUpKind1(unit);
						break;
					case 7:
						battleHandler.dieKind1(unit);
						break;
					case 8:
						battleHandler.idleKind1(unit);
						break;
					case 9:
						battleHandler.setTargetTimer9(unit);
						break;
					case 10:
						battleHandler.setTargetTimer10(unit);
						break;
					case 11:
						battleHandler.setTargetTimer11(unit);
						break;
					case 12:
						battleHandler.waitKind1(unit);
						break;
				}
				break;
			case 10:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateChargeState0(unit);
						break;
					case 1:
						spriteBehaviors.updateChargeState1(unit);
						break;
				}
				break;
			// When the cell's globalState is 0 or 59, runStates reaches updateGlobal or
			// updateFlyGlobal here before the current state's update.
			case 11:
				switch (state)
				{
					case 0:
						player.updateGlobal(unit);
						break;
					case 1:
						player.updateStand(unit);
						break;
					case 2:
						player.updateWalk(unit);
						break;
					case 3:
						player.updatePush(unit);
						break;
					case 4:
						player.updateJump(unit);
						break;
					case 5:
						player.updateFall(unit);
						break;
					case 6:
						player.updateWalkToColumn(unit);
						break;
					case 7:
						player.updateDead(unit);
						break;
					case 8:
						player.updateBladeCut1(unit);
						break;
					case 9:
						player.updateBladeCut2(unit);
						break;
					case 10:
						player.updateBladeCut3(unit);
						break;
					case 11:
						player.updateGunShot1(unit);
						break;
					case 12:
						player.updateGunShot2(unit);
						break;
					case 13:
						player.updateGunShot3(unit);
						break;
					case 14:
						player.updateSkill0(unit);
						break;
					case 15:
						player.updateSkill1WindUp(unit);
						break;
					case 16:
						player.updateSkill1Rise(unit);
						break;
					case 17:
						player.updateSkill1Fall(unit);
						break;
					case 18:
						player.updateSkill1Land(unit);
						break;
					case 19:
						player.updateSkill2(unit);
						break;
					case 20:
						player.updateDash(unit);
						break;
					case 21:
						player.updateHurt(unit);
						break;
					case 22:
						player.updateSkill5(unit);
						break;
					case 23:
						player.updateSkill5Recover(unit);
						break;
					case 24:
						player.updateAirBlade(unit);
						break;
					case 25:
						player.updateAirGun(unit);
						break;
					case 26:
						player.updateAirHand(unit);
						break;
					case 27:
						player.updateSkill10(unit);
						break;
					case 28:
						player.updateSkill11(unit);
						break;
					case 29:
						player.updateSkill13(unit);
						break;
					case 30:
						player.updateSkill15Recoil(unit);
						break;
					case 31:
						player.updateSkill12Beam(unit);
						break;
					case 32:
						player.updateDashShot(unit);
						break;
					case 33:
						player.updateSkill12Charge(unit);
						break;
					case 34:
						player.updateSkill14Burst1(unit);
						break;
					case 35:
						player.updateSkill14Burst2(unit);
						break;
					case 36:
						player.updateSkill14Burst3(unit);
						break;
					case 37:
						player.updateSkill14End(unit);
						break;
					case 38:
						player.updateSkill15Aim(unit);
						break;
					case 39:
						player.updateSkill15Blast(unit);
						break;
					case 40:
						player.updateSkill16Shot1(unit);
						break;
					case 41:
						player.updateSkill16Shot2(unit);
						break;
					case 42:
						player.updateHandBlow1(unit);
						break;
					case 43:
						player.updateHandBlow2(unit);
						break;
					case 44:
						player.updateHandBlow3(unit);
						break;
					case 45:
						player.updatePull(unit);
						break;
					case 46:
						player.updateLetGo(unit);
						break;
					case 47:
						player.updateSkill20(unit);
						break;
					case 48:
						player.updateSkill21(unit);
						break;
					case 49:
						player.updateSkill22(unit);
						break;
					case 50:
						player.updateSkill23(unit);
						break;
					case 51:
						player.updateSkill24(unit);
						break;
					case 52:
						player.updateSkill25(unit);
						break;
					case 53:
						player.updateSkill26(unit);
						break;
					case 54:
						player.updateSkill27(unit);
						break;
					case 55:
						player.updateSkill28(unit);
						break;
					case 56:
						player.updateSkill29(unit);
						break;
					case 57:
						player.updateFly(unit);
						break;
					case 58:
						player.updateFlyHit(unit);
						break;
					case 59:
						player.updateFlyGlobal(unit);
						break;
					// Has no handler method. It forces facing right on every frame it is active,
					// the same write that entering state 57 makes once.
					case 60:
						unit.facingRight = true;
						break;
					case 61:
						player.updateGetUp(unit);
						break;
					case 62:
						player.updateLand(unit);
						break;
					case 63:
						player.updateDashWindow(unit);
						break;
					case 64:
						player.updateHoldPose(unit);
						break;
					case 65:
						player.updateLoopPose(unit);
						break;
				}
				break;
			case 12:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateWaveState0(unit);
						break;
					case 1:
						spriteBehaviors.updateWaveState1(unit);
						break;
				}
				break;
			case 13:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateSlashState0(unit);
						break;
					case 1:
						spriteBehaviors.updateSlashState1(unit);
						break;
				}
				break;
			// Machine 14 is the only row in any table that calls soundHandler.
			case 14:
				switch (state)
				{
					case 0:
						soundHandler.updateScreenBlastState0(unit);
						break;
				}
				break;
			// Machine 15 runs player methods rather than a creature handler.
			case 15:
				switch (state)
				{
					case 0:
						player.updateElfFollow(unit);
						break;
					case 1:
						player.updateElfHover(unit);
						break;
					case 2:
						player.updateElfFly(unit);
						break;
				}
				break;
			case 16:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateBeamState0(unit);
						break;
					case 1:
						spriteBehaviors.updateBeamState1(unit);
						break;
				}
				break;
			case 17:
				switch (state)
				{
					case 0:
						spriteBehaviors.updatePulseState0(unit);
						break;
					case 1:
						spriteBehaviors.updatePulseState1(unit);
						break;
				}
				break;
			case 18:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateThrowState0(unit);
						break;
					case 1:
						spriteBehaviors.updateThrowState1(unit);
						break;
					case 2:
						spriteBehaviors.updateThrowState2(unit);
						break;
					case 3:
						spriteBehaviors.updateThrowState3(unit);
						break;
				}
				break;
			case 19:
				switch (state)
				{
					case 0:
						creatures.updateKind31State0(unit);
						break;
					case 1:
						creatures.updateKind31State1(unit);
						break;
					case 2:
						creatures.updateKind31State2(unit);
						break;
					case 3:
						creatures.updateKind31State3(unit);
						break;
					case 4:
						creatures.updateKind31State4(unit);
						break;
					case 5:
						creatures.updateKind31State5(unit);
						break;
					case 6:
						creatures.updateKind31State6(unit);
						break;
					case 7:
						creatures.updateKind31State7(unit);
						break;
					case 8:
						creatures.updateKind31State8(unit);
						break;
					case 9:
						creatures.updateKind31State9(unit);
						break;
					case 10:
						creatures.updateKind31State10(unit);
						break;
				}
				break;
			case 20:
				switch (state)
				{
					case 0:
						battleHandler.moveKind4(unit);
						break;
					case 1:
						battleHandler.walkKind4(unit);
						break;
					case 2:
						battleHandler.attackKind4(unit);
						break;
					case 3:
						battleHandler.hurtKind4(unit);
						break;
					case 4:
						battleHandler.knockedKind4(unit);
						break;
					case 5:
						battleHandler.getUpKind4(unit);
						break;
					case 6:
						battleHandler.dieKind4(unit);
						break;
					case 7:
						battleHandler.idleKind4(unit);
						break;
					case 8:
						battleHandler.waitKind4(unit);
						break;
					case 9:
						battleHandler.guardKind4(unit);
						break;
					case 10:
						battleHandler.blockKind4(unit);
						break;
				}
				break;
			case 21:
				switch (state)
				{
					case 0:
						creatures.updateRangedState0(unit);
						break;
					case 1:
						creatures.updateRangedState1(unit);
						break;
					case 2:
						creatures.updateRangedState2(unit);
						break;
					case 3:
						creatures.updateRangedState3(unit);
						break;
					case 4:
						creatures.updateRangedState4(unit);
						break;
					case 5:
						creatures.updateRangedState5(unit);
						break;
					case 6:
						creatures.updateRangedState6(unit);
						break;
					case 7:
						creatures.updateRangedState7(unit);
						break;
					case 8:
						creatures.updateRangedState8(unit);
						break;
					case 9:
						creatures.updateRangedState9(unit);
						break;
					case 10:
						creatures.updateRangedState10(unit);
						break;
					case 11:
						creatures.updateRangedState11(unit);
						break;
					case 12:
						creatures.updateRangedState12(unit);
						break;
					case 13:
						creatures.updateRangedState13(unit);
						break;
				}
				break;
			case 22:
				switch (state)
				{
					case 0:
						entityMachine.moveKind52(unit);
						break;
					case 1:
						entityMachine.standKind52(unit);
						break;
					case 2:
						entityMachine.walkKind52(unit);
						break;
					case 3:
						entityMachine.defeatKind52(unit);
						break;
				}
				break;
			case 23:
				switch (state)
				{
					case 0:
						creatures.updateSwarmState0(unit);
						break;
					case 1:
						creatures.updateSwarmState1(unit);
						break;
					case 2:
						creatures.updateSwarmState2(unit);
						break;
					case 3:
						creatures.updateSwarmState3(unit);
						break;
					case 4:
						creatures.updateSwarmState4(unit);
						break;
					case 5:
						creatures.updateSwarmState5(unit);
						break;
					case 6:
						creatures.updateSwarmState6(unit);
						break;
					case 7:
						creatures.updateSwarmState7(unit);
						break;
					case 8:
						creatures.updateSwarmState8(unit);
						break;
					case 9:
						creatures.updateSwarmState9(unit);
						break;
					case 10:
						creatures.updateSwarmState10(unit);
						break;
					case 11:
						creatures.updateSwarmState11(unit);
						break;
					case 12:
						creatures.updateSwarmState12(unit);
						break;
					case 13:
						creatures.updateSwarmState13(unit);
						break;
					case 14:
						creatures.updateSwarmState14(unit);
						break;
				}
				break;
			// States 10, 11, 12 and 14 call the setWaveLimit, setPlayerLimit, setPartyLimit and
			// setRosterLimit methods as their per-frame update.
			case 24:
				switch (state)
				{
					case 0:
						battleHandler.moveKind9(unit);
						break;
					case 1:
						battleHandler.walkKind9(unit);
						break;
					case 2:
						battleHandler.attackKind9(unit);
						break;
					case 3:
						battleHandler.hurtKind9(unit);
						break;
					case 4:
						battleHandler.launchedKind9(unit);
						break;
					case 5:
						battleHandler.knockedBackKind9(unit);
						break;
					case 6:
						battleHandler.getUpKind9(unit);
						break;
					case 7:
						battleHandler.dieKind9(unit);
						break;
					case 8:
						battleHandler.idleKind9(unit);
						break;
					case 9:
						battleHandler.waitKind9(unit);
						break;
					case 10:
						battleHandler.setWaveLimit(unit);
						break;
					case 11:
						battleHandler.setPlayerLimit(unit);
						break;
					case 12:
						battleHandler.setPartyLimit(unit);
						break;
					case 13:
						battleHandler.teleportKind9(unit);
						break;
					case 14:
						battleHandler.setRosterLimit(unit);
						break;
				}
				break;
			case 25:
				switch (state)
				{
					case 0:
						battleHandler.moveKind22(unit);
						break;
					case 1:
						battleHandler.idleKind22(unit);
						break;
					case 2:
						battleHandler.waitKind22(unit);
						break;
					case 3:
						battleHandler.hopKind22(unit);
						break;
					case 4:
						battleHandler.attackKind22(unit);
						break;
					case 5:
						battleHandler.hurtKind22(unit);
						break;
					case 6:
						battleHandler.launchedKind22(unit);
						break;
					case 7:
						battleHandler.knockedBackKind22(unit);
						break;
					case 8:
						battleHandler.getUpKind22(unit);
						break;
					case 9:
						battleHandler.dieKind22(unit);
						break;
				}
				break;
			case 26:
				switch (state)
				{
					case 0:
						battleHandler.moveKind20(unit);
						break;
					case 1:
						battleHandler.attackKind20(unit);
						break;
					case 2:
						battleHandler.getUpKind20(unit);
						break;
					case 3:
						battleHandler.knockedKind20(unit);
						break;
					case 4:
						battleHandler.dieKind20(unit);
						break;
					case 5:
						battleHandler.idleKind20(unit);
						break;
					case 6:
						battleHandler.waitKind20(unit);
						break;
				}
				break;
			case 27:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateBoltState0(unit);
						break;
				}
				break;
			case 28:
				switch (state)
				{
					case 0:
						battleHandler.moveKind18(unit);
						break;
					case 1:
						battleHandler.walkKind18(unit);
						break;
					case 2:
						battleHandler.attackKind18(unit);
						break;
					case 3:
						battleHandler.shootKind18(unit);
						break;
					case 4:
						battleHandler.hurtKind18(unit);
						break;
					case 5:
						battleHandler.dieKind18(unit);
						break;
					case 6:
						battleHandler.idleKind18(unit);
						break;
					case 7:
						battleHandler.waitKind18(unit);
						break;
				}
				break;
			// Machine 29 has no update for state 0. State 0 appears only in the message table, and
			// states 1 to 7 go to entityMachine.
			case 29:
				switch (state)
				{
					case 1:
						entityMachine.idleKind29(unit);
						break;
					case 2:
						entityMachine.shootKind29(unit);
						break;
					case 3:
						entityMachine.flyOffKind29(unit);
						break;
					case 4:
						entityMachine.dashKind29(unit);
						break;
					case 5:
						entityMachine.waitHiddenKind29(unit);
						break;
					case 6:
						entityMachine.riseKind29(unit);
						break;
					case 7:
						entityMachine.reenterKind29(unit);
						break;
				}
				break;
			case 30:
				switch (state)
				{
					case 0:
						battleHandler.moveKind47(unit);
						break;
					case 1:
						battleHandler.shootKind47(unit);
						break;
					case 2:
						battleHandler.idleKind47(unit);
						break;
					case 3:
						battleHandler.waitKind47(unit);
						break;
				}
				break;
			case 31:
				switch (state)
				{
					case 0:
						battleHandler.moveKind53(unit);
						break;
					case 1:
						battleHandler.shootKind53(unit);
						break;
					case 2:
						battleHandler.idleKind53(unit);
						break;
					case 3:
						battleHandler.waitKind53(unit);
						break;
				}
				break;
			case 32:
				switch (state)
				{
					case 0:
						battleHandler.moveKind60(unit);
						break;
					case 1:
						battleHandler.idleKind60(unit);
						break;
					case 2:
						battleHandler.flyKind60(unit);
						break;
				}
				break;
			case 33:
				switch (state)
				{
					case 0:
						battleHandler.moveKind73(unit);
						break;
					case 1:
						battleHandler.shootKind73(unit);
						break;
					case 2:
						battleHandler.idleKind73(unit);
						break;
					case 3:
						battleHandler.waitKind73(unit);
						break;
				}
				break;
			case 34:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateLobState0(unit);
						break;
					case 1:
						spriteBehaviors.updateLobState1(unit);
						break;
					case 2:
						spriteBehaviors.updateLobState2(unit);
						break;
					case 3:
						spriteBehaviors.updateLobState3(unit);
						break;
				}
				break;
			case 35:
				switch (state)
				{
					case 0:
						battleHandler.moveKind7(unit);
						break;
					case 1:
						battleHandler.attackKind7(unit);
						break;
					case 2:
						battleHandler.shootKind7(unit);
						break;
					case 3:
						battleHandler.summonKind7(unit);
						break;
					case 4:
						battleHandler.setSpinCooldown(unit);
						break;
					case 5:
						battleHandler.idleKind7(unit);
						break;
					case 6:
						battleHandler.dieKind7(unit);
						break;
				}
				break;
			case 36:
				switch (state)
				{
					case 0:
						creatures.updateBossState0(unit);
						break;
					case 1:
						creatures.updateBossState1(unit);
						break;
					case 2:
						creatures.updateBossState2(unit);
						break;
					case 3:
						creatures.updateBossState3(unit);
						break;
					case 4:
						creatures.updateBossState4(unit);
						break;
					case 5:
						creatures.updateBossState5(unit);
						break;
					case 6:
						creatures.updateBossState6(unit);
						break;
					case 7:
						creatures.updateBossState7(unit);
						break;
					case 8:
						creatures.updateBossState8(unit);
						break;
					case 9:
						creatures.updateBossState9(unit);
						break;
					case 10:
						creatures.updateBossState10(unit);
						break;
				}
				break;
			case 37:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateBlastState0(unit);
						break;
				}
				break;
			case 38:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateRushState0(unit);
						break;
					case 1:
						spriteBehaviors.updateRushState1(unit);
						break;
				}
				break;
			case 39:
				switch (state)
				{
					case 0:
						battleHandler.moveKind14(unit);
						break;
					case 1:
						battleHandler.walkKind14(unit);
						break;
					case 2:
						battleHandler.castKind14(unit);
						break;
					case 3:
						battleHandler.shootKind14(unit);
						break;
					case 4:
						battleHandler.hurtKind14(unit);
						break;
					case 5:
						battleHandler.launchedKind14(unit);
						break;
					case 6:
						battleHandler.knockedBackKind14(unit);
						break;
					case 7:
						battleHandler.getUpKind14(unit);
						break;
					case 8:
						battleHandler.dieKind14(unit);
						break;
					case 9:
						battleHandler.idleKind14(unit);
						break;
					case 10:
						battleHandler.waitKind14(unit);
						break;
				}
				break;
			case 40:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateLinkState0(unit);
						break;
				}
				break;
			case 41:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateDiveState0(unit);
						break;
				}
				break;
			case 42:
				switch (state)
				{
					case 0:
						spriteBehaviors.updateGuardState0(unit);
						break;
					case 1:
						spriteBehaviors.updateGuardState1(unit);
						break;
				}
				break;
			case 43:
				switch (state)
				{
					case 0:
						battleHandler.moveKind74(unit);
						break;
					case 1:
						battleHandler.hopKind74(unit);
						break;
					case 2:
						battleHandler.getUpKind74(unit);
						break;
					case 3:
						battleHandler.knockedKind74(unit);
						break;
					case 4:
						battleHandler.appearKind74(unit);
						break;
				}
				break;
			case 44:
				switch (state)
				{
					case 0:
						battleHandler.moveKind17(unit);
						break;
					case 1:
						battleHandler.walkKind17(unit);
						break;
					case 2:
						battleHandler.attackKind17(unit);
						break;
					case 3:
						battleHandler.hurtKind17(unit);
						break;
					case 4:
						battleHandler.collapseKind17(unit);
						break;
					case 5:
						battleHandler.dieKind17(unit);
						break;
					case 6:
						battleHandler.setCooldownActiveM(unit);
						break;
					case 7:
						battleHandler.idleKind17(unit);
						break;
					case 8:
						battleHandler.waitKind17(unit);
						break;
				}
				break;
			case 45:
				switch (state)
				{
					case 0:
						unitController.updateKind38State0(unit);
						break;
					// Zeroes x motion every frame instead of calling unitController. State 1's
					// entry still goes through enterKind38State1.
					case 1:
						unit.motion.x = 0;
						break;
					case 2:
						unitController.updateKind38State2(unit);
						break;
				}
				break;
			case 46:
				switch (state)
				{
					case 0:
						unitController.updateKind48State0(unit);
						break;
					case 1:
						unitController.updateKind48State1(unit);
						break;
					case 2:
						unitController.updateKind48State2(unit);
						break;
					case 3:
						unitController.updateKind48State3(unit);
						break;
				}
				break;
			case 47:
				switch (state)
				{
					case 0:
						unitController.updateKind39State0(unit);
						break;
					case 1:
						unitController.updateKind39State1(unit);
						break;
				}
				break;
			case 48:
				switch (state)
				{
					case 0:
						unitController.updateKind43State0(unit);
						break;
					case 1:
						unitController.updateKind43State1(unit);
						break;
					case 2:
						unitController.updateKind43State2(unit);
						break;
					case 3:
						unitController.updateKind43State3(unit);
						break;
				}
				break;
			case 49:
				switch (state)
				{
					case 0:
						unitController.updateKind70State0(unit);
						break;
					case 1:
						unitController.updateKind70State1(unit);
						break;
					case 2:
						unitController.updateKind70State2(unit);
						break;
				}
				break;
			case 50:
				switch (state)
				{
					case 0:
						unitController.updateKind71State0(unit);
						break;
				}
				break;
			// Machine 51 has a per-frame update and a message handler for state 0, but no entry
			// action.
			case 51:
				switch (state)
				{
					case 0:
						unitController.updateKind46State0(unit);
						break;
				}
				break;
			case 52:
				switch (state)
				{
					case 0:
						unitController.updateKind44State0(unit);
						break;
					case 1:
						unitController.updateKind44State1(unit);
						break;
				}
				break;
			// State 1 has an entry action and a message handler but no per-frame update.
			case 53:
				switch (state)
				{
					case 2:
						unitController.updateKind41State2(unit);
						break;
					case 3:
						unitController.updateKind41State3(unit);
						break;
					case 4:
						unitController.updateKind41State4(unit);
						break;
				}
				break;
			case 54:
				switch (state)
				{
					case 0:
						unitController.updateKind69State0(unit);
						break;
					case 1:
						unitController.updateKind69State1(unit);
						break;
					case 2:
						unitController.updateKind69State2(unit);
						break;
					case 3:
						unitController.updateKind69State3(unit);
						break;
				}
				break;
			case 55:
				switch (state)
				{
					case 0:
						unitController.updateKind42State0(unit);
						break;
					case 1:
						unitController.updateKind42State1(unit);
						break;
				}
				break;
			case 56:
				switch (state)
				{
					case 0:
						unitController.updateKind40State0(unit);
						break;
					case 1:
						unitController.updateKind40State1(unit);
						break;
				}
				break;
			case 57:
				switch (state)
				{
					case 0:
						unitController.updateKind68State0(unit);
						break;
				}
				break;
		}
	}

	/**
	 * Routes one message to the handler for one machine/state pair and returns its result. true
	 * means the message was taken, and any pair without a case returns false. The caller chooses
	 * which state to offer, so it may be the global state, the current state or another one.
	 */
	public final boolean handleMessage(int machine, int state, Character unit, Cursor msg)
	{
		// Machines without a case here, such as 7, 12 to 18, 37 and 40 to 42, take no messages and
		// return false.
		switch (machine)
		{
			case 0:
				switch (state)
				{
					case 0:
						return spriteBehaviors.onProjectileAState0(unit, msg);
				}
				break;
			case 1:
				switch (state)
				{
					case 0:
						return spriteBehaviors.onProjectileBState0(unit, msg);
				}
				break;
			case 2:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind24Event(unit, msg);
				}
				break;
			case 3:
				switch (state)
				{
					case 0:
						return entityMachine.handleKind28Event(unit, msg);
				}
				break;
			case 4:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind12Event(unit, msg);
				}
				break;
			case 5:
				switch (state)
				{
					case 0:
						return entityMachine.handleKind27Event(unit, msg);
				}
				break;
			case 6:
				switch (state)
				{
					case 0:
						return spriteBehaviors.onHomingState0(unit, msg);
				}
				break;
			case 8:
				switch (state)
				{
					case 0:
						return entityMachine.handleKind30Event(unit, msg);
				}
				break;
			case 9:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind1Event(unit, msg);
				}
				break;
			case 10:
				switch (state)
				{
					case 0:
						return spriteBehaviors.onChargeState0(unit, msg);
				}
				break;
			// Player messages. Some handlers receive the unit and others only the message. States
			// without a case, such as 4, 9, 10, 13 and 15, decline everything.
			case 11:
				switch (state)
				{
					case 0:
						return player.onGlobalMessage(unit, msg);
					case 1:
						return player.onStandMessage(unit, msg);
					case 2:
						return player.onWalkMessage(unit, msg);
					case 3:
						return player.onPushMessage(unit, msg);
					case 5:
						return player.onFallMessage(unit, msg);
					case 6:
						return player.onWalkToColumnMessage(msg);
					// A null message is declined. Kind 11 adds one to hitCount and is taken. Kind
					// 1 is taken only when health is 0 or below, with no change to the unit. Every
					// other kind is declined. Example: kind 1 at health 5 returns false, and at
					// health 0 returns true.
					case 7:
						if (msg != null)
						{
							if (msg.kind == 11)
							{
								unit.hitCount++;
								return true;
							}
							if (msg.kind == 1 && unit.health <= 0)
							{
								return true;
							}
						}
						return false;
					case 8:
						return player.onBladeCut1Message(msg);
					case 11:
						return player.onGunShot1Message(msg);
					case 12:
						return player.onGunShot2Message(msg);
					case 14:
						return player.onSkill0Message(msg);
					case 16:
						return player.onSkill1RiseMessage(msg);
					case 18:
						return player.onSkill1LandMessage(msg);
					case 19:
						return player.onSkill2Message(msg);
					case 20:
						return player.onDashMessage(msg);
					case 21:
						return player.onHurtMessage(msg);
					case 22:
						return player.onSkill5Message(msg);
					case 23:
						return player.onSkill5RecoverMessage(unit, msg);
					case 24:
						return player.onAirBladeMessage(msg);
					case 25:
						return player.onAirGunMessage(msg);
					case 27:
						return player.onSkill10Message(msg);
					case 29:
						return player.onSkill13Message(msg);
					case 31:
						return player.onSkill12BeamMessage(msg);
					case 32:
						return player.onDashShotMessage(unit, msg);
					case 33:
						return player.onSkill12ChargeMessage(unit, msg);
					case 34:
						return player.onSkill14Burst1Message(msg);
					case 35:
						return player.onSkill14Burst2Message(msg);
					case 36:
						return player.onSkill14Burst3Message(msg);
					case 37:
						return player.onSkill14EndMessage(msg);
					case 38:
						return player.onSkill15AimMessage(msg);
					case 39:
						return player.onSkill15BlastMessage(msg);
					case 40:
						return player.onSkill16Shot1Message(msg);
					case 41:
						return player.onSkill16Shot2Message(msg);
					case 42:
						return player.onHandBlow1Message(msg);
					case 43:
						return player.onHandBlow2Message(msg);
					case 44:
						return player.onHandBlow3Message(msg);
					case 45:
						return player.onPullMessage(msg);
					case 47:
						return player.onSkill20Message(msg);
					case 48:
						return player.onSkill21Message(msg);
					case 49:
						return player.onSkill22Message(msg);
					case 50:
						return player.onSkill23Message(msg);
					case 51:
						return player.onSkill24Message(msg);
					case 53:
						return player.onSkill26Message(msg);
					case 57:
						return player.onFlyMessage(unit, msg);
					case 59:
						return player.onFlyGlobalMessage(unit, msg);
					case 62:
						return player.onLandMessage(unit, msg);
				}
				break;
			case 19:
				switch (state)
				{
					case 0:
						return creatures.onKind31State0(unit, msg);
					// States 3, 7 and 9 take kinds 0, 8, 11 and 14 without touching the unit, so
					// those messages are consumed with no effect. msg must not be null here,
					// because kind is read without a check.
					case 3:
						return (msg.kind == 0) || (msg.kind == 8) || (msg.kind == 11) || (msg.kind == 14);
					case 7:
						return (msg.kind == 0) || (msg.kind == 8) || (msg.kind == 11) || (msg.kind == 14);
					case 9:
						return (msg.kind == 0) || (msg.kind == 8) || (msg.kind == 11) || (msg.kind == 14);
				}
				break;
			// State 0 and states 1, 9 and 10 each have their own battleHandler message method.
			case 20:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind4Event(unit, msg);
					case 1:
						return battleHandler.handleKind4EventInState1(unit, msg);
					case 9:
						return battleHandler.handleKind4EventInState9(unit, msg);
					case 10:
						return battleHandler.handleKind4EventInState10(unit, msg);
				}
				break;
			case 21:
				switch (state)
				{
					case 0:
						return creatures.onRangedState0(unit, msg);
				}
				break;
			case 22:
				switch (state)
				{
					case 0:
						return entityMachine.handleKind52Event(unit, msg);
				}
				break;
			case 23:
				switch (state)
				{
					case 0:
						return creatures.onSwarmState0(unit, msg);
					// States 5, 6 and 13 take kinds 0 and 14 with no effect on the unit. msg must
					// not be null here.
					case 5:
						return (msg.kind == 0) || (msg.kind == 14);
					case 6:
						return (msg.kind == 0) || (msg.kind == 14);
					case 13:
						return (msg.kind == 0) || (msg.kind == 14);
				}
				break;
			case 24:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind9Event(unit, msg);
					// Null-checked like player state 7. Only kind 11 is taken, adding one to
					// hitCount.
					case 6:
						if (msg != null && msg.kind == 11)
						{
							unit.hitCount++;
							return true;
						}
						return false;
				}
				break;
			case 25:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind22Event(unit, msg);
				}
				break;
			case 26:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind20Event(unit, msg);
				}
				break;
			case 27:
				switch (state)
				{
					case 0:
						return spriteBehaviors.onBoltState0(unit, msg);
				}
				break;
			case 28:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind18Event(unit, msg);
				}
				break;
			case 29:
				switch (state)
				{
					// The decision depends on the cell's current state, not on the state argument.
					// While the current state is 5, every kind falls through to false and health
					// is untouched. Otherwise kinds 0 and 14 apply the payload as a Stats hit,
					// while kinds 8 and 11 first set health to 0 and then apply it. Example: kind
					// 8 in current state 2 zeroes health, applies the hit and returns true.
					case 0:
						switch (msg.kind)
						{
							case 0:
							case 14:
								if (unit.stateCell.state != 5)
								{
									EntityStateMachine.applyHit(unit, (Stats) msg.payload);
									return true;
								}
								break;
							case 8:
							case 11:
								if (unit.stateCell.state != 5)
								{
									// Health is zeroed before applyHit runs, so the hit is applied
									// to a unit that is already at 0.
									unit.health = 0;
									EntityStateMachine.applyHit(unit, (Stats) msg.payload);
									return true;
								}
								break;
						}
						return false;
				}
				break;
			case 30:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind47Event(unit, msg);
				}
				break;
			case 31:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind53Event(unit, msg);
				}
				break;
			case 32:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind60Event(unit, msg);
				}
				break;
			case 33:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind73Event(unit, msg);
				}
				break;
			case 34:
				switch (state)
				{
					case 1:
						return spriteBehaviors.onLobState1(unit, msg);
					// Only the first kind-0 message is taken. It sets knockedBack, which nothing
					// here resets, so later kind-0 messages return false. The pan uses the hit's
					// knockback values, and x and speed are doubled by the left shift when the hit
					// kind is not 19 and the unit is moving. Example: knockbackX 3, knockbackY 7
					// and speed 4 on a moving unit give (6, 7, 8).
					case 2:
					{
						FlagState data = (FlagState) unit.data;
						if (msg.kind == 0 && !data.knockedBack)
						{
							Stats hit = (Stats) msg.payload;
							data.knockedBack = true;
							if (hit.kind != 19 && unit.motion.moving)
							{
								CameraPanner.start(unit.motion, hit.knockbackX << 1, hit.knockbackY, hit.knockbackSpeed << 1);
							}
							else
							{
								CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
							}
							return true;
						}
						return false;
					}
				}
				break;
			case 35:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind7Event(unit, msg);
				}
				break;
			case 36:
				switch (state)
				{
					case 0:
						return creatures.onBossState0(unit, msg);
				}
				break;
			case 38:
				switch (state)
				{
					case 0:
						return spriteBehaviors.onRushState0(unit, msg);
				}
				break;
			case 39:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind14Event(unit, msg);
				}
				break;
			case 43:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind74Event(unit, msg);
				}
				break;
			case 44:
				switch (state)
				{
					case 0:
						return battleHandler.handleKind17Event(unit, msg);
				}
				break;
			// Only state 1 of this machine takes messages.
			case 45:
				switch (state)
				{
					case 1:
						return unitController.onKind38State1(unit, msg);
				}
				break;
			case 47:
				switch (state)
				{
					case 0:
						return unitController.onKind39State0(unit, msg);
					case 1:
						return unitController.onKind39State1(unit, msg);
				}
				break;
			case 48:
				switch (state)
				{
					case 0:
						return unitController.onKind43State0(unit, msg);
					case 1:
						return unitController.onKind43State1(unit, msg);
					case 2:
						return unitController.onKind43State2(unit, msg);
					case 3:
						return unitController.onKind43State3(unit, msg);
				}
				break;
			case 51:
				switch (state)
				{
					case 0:
						return unitController.onKind46State0(unit, msg);
				}
				break;
			case 52:
				switch (state)
				{
					case 0:
						return unitController.onKind44State0(unit, msg);
					case 1:
						return unitController.onKind44State1(unit, msg);
				}
				break;
			// Only states 1 and 4 take messages, though states 2 and 3 have per-frame updates.
			case 53:
				switch (state)
				{
					case 1:
						return unitController.onKind41State1(unit, msg);
					case 4:
						return unitController.onKind41State4(unit, msg);
				}
				break;
			case 55:
				switch (state)
				{
					case 0:
						return unitController.onKind42State0(unit, msg);
					case 1:
						return unitController.onKind42State1(unit, msg);
				}
				break;
			case 56:
				switch (state)
				{
					case 1:
						return unitController.onKind40State1(unit, msg);
				}
				break;
		}
		// Reached by every machine/state pair without a returning case, including an inner switch
		// that matched nothing.
		return false;
	}
}
