package velmevio;

public final class OpcodeDispatcher
{
	private GameState game = GameState.instance;

	private SpriteBehaviors moves;
	private BattleHandler battle;
	private EntityStateMachine screen;
	private PlayerController events;
	private SoundHandler sounds;
	private CreatureBehavior stages;
	private UnitController items;
	public final void bindHandlers()
	{
		moves = game.spriteBehaviors;
		battle = game.battleHandler;
		screen = game.entityMachine;
		events = game.player;
		sounds = game.soundHandler;
		items = game.unitController;
		stages = game.creatures;
	}
	public static void setSlotD(ActorAnim cell, int opcode)
	{
		cell.slot = (short) opcode;
	}
	public final void runSlots(int opcode, ActorAnim cell)
	{
		if (cell.slot >= 0)
		{
			applyFollowUp(opcode, cell.slot, cell.target);
		}
		if (cell.x >= 0)
		{
			applyFollowUp(opcode, cell.x, cell.target);
		}
	}
	public final void executeOpcode(int opcodeClass, ActorAnim cell, int opcode)
	{
		cell.y = cell.x;
		if (cell.x >= 0)
		{
			short previous = cell.x;
			Character unit = cell.target;
			// leave the state that is being replaced
			switch (opcodeClass)
			{
				case 2:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
					}
					break;
				case 4:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
						case 8:
							unit.timer.type = -1;
							break;
					}
					break;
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
				case 11:
					switch (previous)
					{
						case 3:
							unit.timer.type = -1;
							break;
						case 6:
							unit.motion.x = 0;
							break;
						case 7:
							events.endUseAnim();
							break;
						case 11:
							unit.timer.type = -1;
							break;
						case 12:
							unit.timer.type = -1;
							break;
						case 13:
							unit.timer.type = -1;
							break;
						case 14:
							unit.timer.type = -1;
							break;
						case 15:
							unit.timer.type = -1;
							break;
						case 16:
							unit.timer.type = -1;
							break;
						case 19:
							unit.timer.type = -1;
							unit.altTimer.type = -1;
							break;
						case 20:
							unit.timer.type = -1;
							break;
						case 21:
							events.endHealAnim(unit);
							break;
						case 22:
							unit.timer.type = -1;
							break;
						case 25:
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 26:
							unit.timer.type = -1;
							unit.altTimer.type = -1;
							break;
						case 29:
							unit.timer.type = -1;
							break;
						case 31:
							unit.timer.type = -1;
							break;
						case 32:
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 34:
							unit.timer.type = -1;
							break;
						case 35:
							unit.timer.type = -1;
							break;
						case 36:
							unit.timer.type = -1;
							break;
						case 37:
							unit.timer.type = -1;
							break;
						case 38:
							unit.timer.type = -1;
							break;
						case 39:
							unit.timer.type = -1;
							break;
						case 40:
							unit.timer.type = -1;
							break;
						case 41:
							unit.timer.type = -1;
							break;
						case 42:
							unit.timer.type = -1;
							break;
						case 43:
							unit.timer.type = -1;
							break;
						case 44:
							unit.timer.type = -1;
							break;
						case 46:
							unit.timer.type = -1;
							break;
						case 47:
							unit.timer.type = -1;
							break;
						case 48:
							unit.timer.type = -1;
							break;
						case 49:
							unit.timer.type = -1;
							break;
						case 50:
							unit.timer.type = -1;
							break;
						case 51:
							unit.timer.type = -1;
							break;
						case 52:
							events.endMonsterHitAnim(unit);
							break;
						case 55:
							unit.timer.type = -1;
							break;
						case 56:
							events.endMonsterFleeAnim();
							break;
						case 63:
							events.endLookAnim(unit);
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
				case 21:
					switch (previous)
					{
						case 1:
						{
							DashState data = (DashState) unit.owner;
							data.start.type = -1;
							data.end.type = -1;
							break;
						}
						case 2:
						{
							DashState data = (DashState) unit.owner;
							data.end.type = -1;
							break;
						}
						case 3:
						{
							DashState data = (DashState) unit.owner;
							data.start.type = -1;
							data.end.type = -1;
							break;
						}
					}
					break;
				case 23:
					switch (previous)
					{
						case 1:
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 2:
							unit.altTimer.type = -1;
							unit.timer.type = -1;
							break;
						case 3:
							stages.endItemSpawn(unit);
							break;
						case 4:
							unit.altTimer.type = -1;
							unit.timer.type = -1;
							break;
						case 5:
							unit.altTimer.type = -1;
							unit.timer.type = -1;
							break;
						case 6:
							unit.altTimer.type = -1;
							unit.timer.type = -1;
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 13:
							unit.altTimer.type = -1;
							unit.timer.type = -1;
							break;
						case 14:
							unit.altTimer.type = -1;
							unit.timer.type = -1;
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
				case 35:
					switch (previous)
					{
						case 2:
							((SizeState) unit.owner).dir = 80;
							break;
						case 6:
							unit.timer.type = -1;
							break;
					}
					break;
				case 36:
					switch (previous)
					{
						case 1:
							StageController.applyMoveSpeed(unit, 0);
							break;
						case 2:
							unit.timer.type = -1;
							break;
						case 3:
							unit.timer.type = -1;
							break;
						case 4:
							unit.timer.type = -1;
							break;
						case 10:
							unit.timer.type = -1;
							break;
					}
					break;
				case 39:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
						case 2:
							unit.timer.type = -1;
							break;
						case 3:
							unit.timer.type = -1;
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
				case 44:
					switch (previous)
					{
						case 1:
							unit.motion.x = 0;
							break;
						case 6:
							unit.timer.type = -1;
							break;
					}
					break;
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
		cell.x = (short) opcode;
		if (cell.x >= 0)
		{
			applyOpcode(opcodeClass, cell.x, cell.target);
		}
	}

	// actions run once when a state is entered
	private void applyOpcode(int opcodeClass, int opcode, Character unit)
	{
		switch (opcodeClass)
		{
			case 0:
				switch (opcode)
				{
					case 0:
						StageController.setRenderLayer(unit, 0);
						break;
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
				}
				break;
			case 2:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						StageController.setRenderLayer(unit, 4);
						break;
					case 3:
						if (unit.y == 24)
						{
							StageController.setRenderLayer(unit, 5);
							break;
						}
						StageController.setRenderLayer(unit, 4);
						break;
					case 4:
						StageController.setRenderLayer(unit, 2);
						break;
					case 5:
						StageController.setRenderLayer(unit, 0);
						break;
					case 6:
						((ShakeState) unit.owner).value = 15;
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 3:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
					case 2:
						StageController.setRenderLayer(unit, 0);
						StageController.applyMoveSpeed(unit, 5);
						break;
				}
				break;
			case 4:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 3);
						break;
					case 2:
						StageController.setRenderLayer(unit, 1);
						break;
					case 3:
						StageController.setRenderLayer(unit, 6);
						break;
					case 4:
						StageController.setRenderLayer(unit, 2);
						break;
					case 5:
						StageController.setRenderLayer(unit, 6);
						break;
					case 6:
						StageController.setRenderLayer(unit, 5);
						break;
					case 7:
						battle.setFlagANext(unit);
						break;
					case 8:
						StageController.setRenderLayer(unit, 8);
						unit.timer.type = 9;
						break;
					case 9:
						StageController.setRenderLayer(unit, 0);
						break;
					case 10:
					{
						ModifierData data = (ModifierData) unit.owner;
						StageController.setRenderLayer(unit, 0);
						data.modifier = 15;
						break;
					}
				}
				break;
			case 5:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
					case 2:
						StageController.setRenderLayer(unit, 0);
						break;
					case 3:
						StageController.setRenderLayer(unit, 5);
						break;
					case 4:
						StageController.setRenderLayer(unit, 2);
						break;
				}
				break;
			case 6:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 7:
				switch (opcode)
				{
					case 0:
						battle.setProjectileDrawA(unit);
						break;
					case 1:
						battle.setProjectileDrawB(unit);
						break;
					case 2:
						StageController.setRenderLayer(unit, 2);
						break;
				}
				break;
			case 8:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
					case 2:
						StageController.setRenderLayer(unit, 1);
						StageController.applyMoveSpeed(unit, 10);
						break;
					case 3:
						screen.setFlagI(unit);
						break;
					case 4:
						StageController.setRenderLayer(unit, 4);
						break;
				}
				break;
			case 9:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
					case 2:
					{
						ValueState data = (ValueState) unit.owner;
						if (unit.y == 3 && !data.ready)
						{
							StageController.setRenderLayer(unit, 11);
						}
						else
						{
							StageController.setRenderLayer(unit, 1);
						}
						data.value = 0;
						break;
					}
					case 3:
						StageController.setRenderLayer(unit, 2);
						break;
					case 4:
						StageController.setRenderLayer(unit, 3);
						break;
					case 5:
						StageController.setRenderLayer(unit, 4);
						break;
					case 6:
						StageController.setRenderLayer(unit, 5);
						break;
					case 7:
						battle.beginTargetTimer7(unit);
						break;
					case 8:
					{
						ValueState data = (ValueState) unit.owner;
						if (unit.y == 3 && !data.ready)
						{
							StageController.setRenderLayer(unit, 8);
							break;
						}
						StageController.setRenderLayer(unit, 6);
						break;
					}
					case 9:
						StageController.setRenderLayer(unit, 10);
						break;
					case 10:
						StageController.setRenderLayer(unit, 9);
						break;
					case 11:
						StageController.setRenderLayer(unit, 8);
						break;
					case 12:
					{
						ValueState data = (ValueState) unit.owner;
						data.extra = 15;
						if (unit.y == 3 && !data.ready)
						{
							StageController.setRenderLayer(unit, 12);
							break;
						}
						StageController.setRenderLayer(unit, 6);
						break;
					}
				}
				break;
			case 10:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 3);
						break;
				}
				break;
			case 11:
				switch (opcode)
				{
					case 1:
						events.setItemShieldA(unit);
						break;
					case 2:
						events.playAnimation(unit, 1, false, 0);
						break;
					case 3:
						events.setItemShieldB(unit);
						break;
					case 4:
						events.playAnimation(unit, 4, false, 0);
						StageController.applyMoveSpeed(unit, 2);
						break;
					case 5:
						events.setItemShieldD(unit);
						break;
					case 6:
						events.playAnimation(unit, 8, false, 0);
						break;
					case 7:
						events.setItemShieldF(unit);
						break;
					case 8:
						events.playAnimation(unit, 11, false, 0);
						break;
					case 9:
						events.playAnimation(unit, 12, false, 0);
						break;
					case 10:
						events.playAnimation(unit, 9, false, 0);
						break;
					case 11:
						events.playAnimation(unit, 13, false, 0);
						break;
					case 12:
						events.playAnimation(unit, 15, false, 0);
						break;
					case 13:
						events.playAnimation(unit, 17, false, 0);
						SpriteManager.resetState(unit.timer);
						unit.timer.type = 18;
						break;
					case 14:
						events.playAnimation(unit, 0, true, 0);
						SpriteManager.resetState(unit.timer);
						unit.timer.type = 1;
						break;
					case 15:
						events.playAnimation(unit, 0, true, 1);
						break;
					case 16:
						CameraPanner.start(unit.motion, 0, 50, 64);
						events.playAnimation(unit, 1, true, 1);
						SpriteManager.resetState(unit.timer);
						unit.timer.type = 2;
						break;
					case 17:
						events.playAnimation(unit, 3, true, 1);
						break;
					case 18:
						events.playAnimation(unit, 4, true, 1);
						break;
					case 19:
						events.playAnimation(unit, 0, true, 2);
						SpriteManager.resetState(unit.timer);
						unit.timer.type = 1;
						break;
					case 20:
						events.playAnimation(unit, 2, false, 0);
						StageController.applyMoveSpeed(unit, 20);
						break;
					case 21:
						events.setConditionF(unit);
						break;
					case 22:
						events.playAnimation(unit, 0, true, 5);
						SpriteManager.resetState(unit.timer);
						unit.timer.type = 1;
						break;
					case 23:
					{
						LevelState data = (LevelState) unit.owner;
						events.playAnimation(unit, 0, true, 5);
						data.step = 10;
						break;
					}
					case 24:
						events.playAnimation(unit, 14, false, 0);
						break;
					case 25:
						events.playAnimation(unit, 15, false, 0);
						break;
					case 26:
						events.playAnimation(unit, 16, false, 0);
						break;
					case 27:
						events.playAnimation(unit, 0, true, 10);
						break;
					case 28:
						events.playAnimation(unit, 0, true, 11);
						break;
					case 29:
						if (unit.animator.y == 34)
						{
							events.playAnimation(unit, 3, true, 16);
							break;
						}
						events.playAnimation(unit, 0, true, 13);
						break;
					case 30:
						events.playAnimation(unit, 6, true, 15);
						break;
					case 31:
						events.playAnimation(unit, 2, true, 12);
						break;
					case 32:
						events.playAnimation(unit, 13, false, 0);
						StageController.applyMoveSpeed(unit, 5);
						break;
					case 33:
						events.playAnimation(unit, 0, true, 12);
						break;
					case 34:
						if (unit.animator.y == 41)
						{
							events.playAnimation(unit, 2, true, 16);
							break;
						}
						events.playAnimation(unit, 0, true, 14);
						break;
					case 35:
						events.playAnimation(unit, 1, true, 14);
						break;
					case 36:
						events.playAnimation(unit, 2, true, 14);
						break;
					case 37:
						events.playAnimation(unit, 5, true, 14);
						break;
					case 38:
						if (unit.animator.y == 29)
						{
							events.playAnimation(unit, 5, true, 16);
							break;
						}
						events.playAnimation(unit, 2, true, 15);
						break;
					case 39:
						events.playAnimation(unit, 3, true, 15);
						break;
					case 40:
						events.playAnimation(unit, 0, true, 16);
						break;
					case 41:
						events.playAnimation(unit, 1, true, 16);
						break;
					case 42:
						events.playAnimation(unit, 13, false, 0);
						break;
					case 43:
						events.playAnimation(unit, 15, false, 0);
						break;
					case 44:
						events.playAnimation(unit, 22, false, 0);
						break;
					case 45:
						events.playAnimation(unit, 19, false, 0);
						break;
					case 46:
						events.playAnimation(unit, 20, false, 0);
						break;
					case 47:
						events.playAnimation(unit, 0, true, 20);
						break;
					case 48:
						events.playAnimation(unit, 0, true, 21);
						break;
					case 49:
						events.playAnimation(unit, 0, true, 22);
						break;
					case 50:
						events.playAnimation(unit, 0, true, 23);
						break;
					case 51:
						events.playAnimation(unit, 0, true, 24);
						break;
					case 52:
						events.setConditionV(unit);
						break;
					case 53:
						events.playAnimation(unit, 0, true, 26);
						break;
					case 54:
						events.playAnimation(unit, 0, true, 27);
						break;
					case 55:
						events.playAnimation(unit, 0, true, 28);
						break;
					case 56:
						events.setShieldDrawH(unit);
						break;
					case 57:
						unit.isAlive = true;
						setSlotD(unit.animator, 59);
						StageController.setRenderLayer(unit, 0);
						break;
					case 58:
						setSlotD(unit.animator, 59);
						StageController.setRenderLayer(unit, 1);
						break;
					case 59:
						((LevelState) unit.owner).speedX = 0;
						break;
					case 61:
						events.setShieldDrawI(unit);
						break;
					case 62:
						events.playAnimation(unit, 6, false, 0);
						break;
					case 63:
					{
						LevelState data = (LevelState) unit.owner;
						events.playAnimation(unit, 0, false, 0);
						SpriteManager.resetState(data.startPoint);
						break;
					}
					case 64:
						events.playAnimation(unit, 13, false, 0);
						break;
					case 66:
						events.playAnimation(unit, 66, false, 0);
						break;
					case 67:
						events.playAnimation(unit, 67, false, 0);
						break;
					case 68:
						events.playAnimation(unit, 68, false, 0);
						break;
					case 69:
						events.playAnimation(unit, 69, false, 0);
						break;
				}
				break;
			case 12:
				switch (opcode)
				{
					case 0:
						((ActorAttributes) unit.owner).level = 100;
						StageController.setRenderLayer(unit, 0);
						break;
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 13:
				switch (opcode)
				{
					case 0:
						StageController.setRenderLayer(unit, 1);
						break;
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 14:
				switch (opcode)
				{
					case 0:
						StageController.setRenderLayer(unit, (byte) ((PhaseState) unit.owner).mode);
						break;
				}
				break;
			case 15:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						StageController.setRenderLayer(unit, 2);
						break;
				}
				break;
			case 16:
				switch (opcode)
				{
					case 0:
						StageController.setRenderLayer(unit, 0);
						break;
					case 1:
						StageController.applyMoveSpeed(unit, 0);
						StageController.setRenderLayer(unit, 1);
						break;
				}
				break;
			case 17:
				switch (opcode)
				{
					case 0:
						StageController.setRenderLayer(unit, 0);
						break;
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
				}
				break;
			case 18:
				switch (opcode)
				{
					case 0:
						StageController.setRenderLayer(unit, 0);
						break;
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						StageController.setRenderLayer(unit, 3);
						break;
					case 3:
						StageController.setRenderLayer(unit, 2);
						break;
				}
				break;
			case 19:
				switch (opcode)
				{
					case 1:
					{
						ActorState data = (ActorState) unit.owner;
						if (data.visible)
						{
							StageController.setRenderLayer(unit, 15);
						}
						else
						{
							StageController.setRenderLayer(unit, 10);
						}
						data.paused = true;
						SpriteManager.resetState(data.backPoint);
						data.backPoint.type = 1;
						break;
					}
					case 2:
						StageController.setRenderLayer(unit, 5);
						break;
					case 3:
					{
						ActorState data = (ActorState) unit.owner;
						StageController.setRenderLayer(unit, 6);
						SpriteManager.resetState(data.backPoint);
						data.backPoint.type = 7;
						break;
					}
					case 4:
					{
						ActorState data = (ActorState) unit.owner;
						if (data.visible)
						{
							StageController.setRenderLayer(unit, 3);
						}
						else
						{
							StageController.setRenderLayer(unit, 8);
						}
						SpriteManager.resetState(data.frontPoint);
						data.frontPoint.type = 4;
						data.done = true;
						data.backTrack.x = unit.moveState.x - 10;
						data.backTrack.y = unit.moveState.y - 133;
						data.frontTrack.y = unit.moveState.y;
						data.frontTrack.x = unit.moveState.x + 40;
						break;
					}
					case 5:
					{
						ActorState data = (ActorState) unit.owner;
						StageController.setRenderLayer(unit, 13);
						SpriteManager.resetState(data.backPoint);
						data.backPoint.type = 14;
						break;
					}
					case 6:
						if (((ActorState) unit.owner).visible)
						{
							StageController.setRenderLayer(unit, 0);
							break;
						}
						StageController.setRenderLayer(unit, 9);
						break;
					case 7:
						StageController.setRenderLayer(unit, 13);
						break;
					case 8:
					{
						ActorState data = (ActorState) unit.owner;
						if (data.visible)
						{
							StageController.setRenderLayer(unit, 15);
						}
						else
						{
							StageController.setRenderLayer(unit, 10);
						}
						data.paused = true;
						SpriteManager.resetState(data.backPoint);
						data.backPoint.type = 1;
						break;
					}
					case 9:
					{
						ActorState data = (ActorState) unit.owner;
						data.dead = false;
						data.frame = 0;
						StageController.setRenderLayer(unit, 13);
						break;
					}
					case 10:
					{
						ActorState data = (ActorState) unit.owner;
						StageController.setRenderLayer(unit, 20);
						SpriteManager.resetState(data.frontPoint);
						data.frontPoint.type = 4;
						data.done = true;
						data.backTrack.x = unit.moveState.x - 10;
						data.backTrack.y = unit.moveState.y - 133;
						data.frontTrack.y = unit.moveState.y;
						data.frontTrack.x = unit.moveState.x + 40;
						data.health = 5;
						break;
					}
				}
				break;
			case 20:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 2);
						break;
					case 2:
						unit.motion.x = 0;
						StageController.setRenderLayer(unit, 5);
						break;
					case 3:
						StageController.setRenderLayer(unit, 1);
						break;
					case 4:
						StageController.setRenderLayer(unit, 4);
						break;
					case 5:
						StageController.setRenderLayer(unit, 3);
						break;
					case 6:
						battle.beginDirJump(unit);
						break;
					case 7:
						StageController.setRenderLayer(unit, 0);
						break;
					case 8:
						StageController.setRenderLayer(unit, 0);
						break;
					case 9:
						StageController.setRenderLayer(unit, 7);
						break;
					case 10:
						StageController.setRenderLayer(unit, 8);
						break;
				}
				break;
			case 21:
				switch (opcode)
				{
					case 1:
						unit.motion.x = 0;
						stages.playAction(unit, 7);
						break;
					case 2:
					{
						DashState data = (DashState) unit.owner;
						data.timer = unit.parent.moveState.x;
						data.speed = unit.parent.layer;
						StageController.copyAnimation(unit, unit.parent);
						stages.playAction(unit, 5);
						CameraPanner.start(unit.motion, unit.isAlive ? 5 : -5, 50, 64);
						break;
					}
					case 3:
						stages.playAction(unit, 13);
						break;
					case 4:
						StageController.setRenderLayer(unit, 16);
						break;
					case 5:
						StageController.setRenderLayer(unit, 16);
						break;
					case 6:
						StageController.setRenderLayer(unit, 17);
						break;
					case 7:
						StageController.setRenderLayer(unit, 1);
						break;
					case 8:
						StageController.setRenderLayer(unit, 2);
						break;
					case 9:
						StageController.setRenderLayer(unit, 3);
						break;
					case 10:
						StageController.setRenderLayer(unit, 4);
						break;
					case 11:
						stages.setItemGridF(unit);
						break;
					case 12:
						StageController.applyMoveSpeed(unit, 0);
						StageController.setRenderLayer(unit, 0);
						break;
					case 13:
						StageController.setRenderLayer(unit, 16);
						break;
				}
				break;
			case 22:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
					case 2:
						StageController.setRenderLayer(unit, 1);
						break;
					case 3:
						screen.setFlagC2(unit);
						break;
				}
				break;
			case 23:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						stages.playMove(unit, 8);
						break;
					case 3:
						stages.setItemSpawn(unit);
						break;
					case 4:
						stages.playMove(unit, 6);
						break;
					case 5:
						stages.playMove(unit, 12);
						CameraPanner.start(unit.motion, 0, 100, 32);
						break;
					case 6:
						stages.setGridTrigger(unit);
						break;
					case 7:
						StageController.setRenderLayer(unit, 2);
						break;
					case 8:
						StageController.setRenderLayer(unit, 3);
						break;
					case 9:
						StageController.setRenderLayer(unit, 5);
						break;
					case 10:
						StageController.setRenderLayer(unit, 4);
						if (unit.attackPower <= 0)
						{
							unit.dying = true;
						}
						break;
					case 11:
						stages.setGridInitA(unit);
						break;
					case 12:
						stages.setGridClearA(unit);
						break;
					case 13:
						stages.playMove(unit, 12);
						break;
					case 14:
						stages.playMove(unit, 0);
						unit.dying = true;
						CameraPanner.start(unit.motion, 0, 1, 256);
						break;
				}
				break;
			case 24:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						StageController.setRenderLayer(unit, 2);
						break;
					case 3:
						StageController.setRenderLayer(unit, 3);
						break;
					case 4:
						StageController.setRenderLayer(unit, 4);
						break;
					case 5:
						StageController.setRenderLayer(unit, 5);
						break;
					case 6:
						battle.beginAdvanceFlag(unit);
						break;
					case 7:
						battle.beginStageLimit(unit);
						break;
					case 8:
						StageController.setRenderLayer(unit, 8);
						break;
					case 9:
					{
						CounterState data = (CounterState) unit.owner;
						StageController.setRenderLayer(unit, 0);
						data.count = 5;
						break;
					}
					case 10:
						StageController.setRenderLayer(unit, 9);
						break;
					case 11:
						StageController.setRenderLayer(unit, 9);
						break;
					case 12:
						StageController.setRenderLayer(unit, 10);
						break;
					case 13:
						battle.beginReserveLimit(unit);
						break;
					case 14:
						StageController.setRenderLayer(unit, 12);
						break;
				}
				break;
			case 25:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 0);
						StageController.applyMoveSpeed(unit, 0);
						break;
					case 2:
					{
						EffectData data = (EffectData) unit.owner;
						if (unit.y == 23)
						{
							data.value = 0;
						}
						else
						{
							data.value = 10;
						}
						StageController.setRenderLayer(unit, 0);
						break;
					}
					case 3:
						StageController.setRenderLayer(unit, 2);
						break;
					case 4:
						StageController.setRenderLayer(unit, 6);
						break;
					case 5:
						StageController.setRenderLayer(unit, 3);
						break;
					case 6:
						StageController.setRenderLayer(unit, 4);
						break;
					case 7:
						StageController.setRenderLayer(unit, 5);
						break;
					case 8:
						StageController.setRenderLayer(unit, 1);
						break;
					case 9:
						battle.beginCooldownActive(unit);
						break;
				}
				break;
			case 26:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						StageController.setRenderLayer(unit, 2);
						break;
					case 3:
						StageController.setRenderLayer(unit, 3);
						break;
					case 4:
						battle.beginPhaseE(unit);
						break;
					case 5:
						StageController.setRenderLayer(unit, 0);
						break;
					case 6:
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 27:
				switch (opcode)
				{
					case 0:
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 28:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 4);
						break;
					case 2:
						StageController.setRenderLayer(unit, 1);
						break;
					case 3:
						StageController.setRenderLayer(unit, 2);
						break;
					case 4:
						StageController.setRenderLayer(unit, 3);
						break;
					case 5:
						StageController.setRenderLayer(unit, 5);
						SpriteManager.resetState(unit.timer);
						unit.timer.type = 6;
						break;
					case 6:
						StageController.setRenderLayer(unit, 0);
						break;
					case 7:
					{
						FadeState data = (FadeState) unit.owner;
						StageController.setRenderLayer(unit, 0);
						data.value = 15;
						break;
					}
				}
				break;
			case 29:
				switch (opcode)
				{
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
					case 2:
						screen.setFlagT(unit);
						break;
					case 3:
						StageController.setRenderLayer(unit, 0);
						break;
					case 4:
						screen.setFlagV(unit);
						break;
					case 5:
					{
						StatusData data = (StatusData) unit.owner;
						data.active = true;
						GameState.resetTimer(data.timer);
						StageController.setRenderLayer(unit, 0);
						break;
					}
					case 6:
						StageController.setRenderLayer(unit, 0);
						break;
					case 7:
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 30:
				switch (opcode)
				{
					case 0:
						StageController.setFacing(unit, false);
						break;
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						StageController.setRenderLayer(unit, 0);
						break;
					case 3:
						((PauseState) unit.owner).value = 50;
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 31:
				switch (opcode)
				{
					case 0:
						StageController.setFacing(unit, false);
						break;
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						StageController.setRenderLayer(unit, 0);
						break;
					case 3:
						((StateByte) unit.owner).value = 40;
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 32:
				switch (opcode)
				{
					case 0:
						StageController.setFacing(unit, false);
						break;
					case 1:
						StageController.setRenderLayer(unit, 0);
						break;
					case 2:
						StageController.setRenderLayer(unit, 0);
						break;
				}
				break;
			case 33:
				switch (opcode)
				{
					case 0:
						StageController.setFacing(unit, false);
						break;
					case 1:
						StageController.setRenderLayer(unit, 1);
						break;
					case 2:
						StageController.setRenderLayer(unit, 0);
						break;
					case 3:
						battle.beginTimer15(unit);
						break;
				}
				break;
			case 34:
				switch (opcode)
				{
					case 1:
						moves.setItemCooldownD(unit);
						break;
					case 2:
						moves.setItemCooldownE(unit);
						break;
					case 3:
						moves.setItemCooldownF(unit);
						break;
				}
				break;
			case 35:
				switch (opcode)
				{
					case 1:
						battle.setBlowDir(unit);
						break;
					case 2:
						battle.setBlowSpeed(unit);
						break;
					case 3:
						battle.setBlowDelay(unit);
						break;
					case 4:
						battle.setBlowHit(unit);
						break;
					case 5:
						battle.setStateA(unit);
						break;
					case 6:
						battle.noStateBlink(unit);
						break;
				}
				break;
			case 36:
				switch (opcode)
				{
					case 1:
						stages.setStateB(unit);
						break;
					case 2:
						stages.setStateC(unit);
						break;
					case 3:
						stages.setStateD(unit);
						break;
					case 4:
						stages.setStateE(unit);
						break;
					case 5:
						stages.setStateF(unit);
						break;
					case 6:
						stages.setStateG(unit);
						break;
					case 7:
						stages.setStateH(unit);
						break;
					case 8:
						stages.setStateI(unit);
						break;
					case 9:
						stages.setStateJ(unit);
						break;
					case 10:
						stages.setStateK(unit);
						break;
				}
				break;
			case 37:
				switch (opcode)
				{
					case 0:
						moves.beginAnimOpcode(unit);
						break;
				}
				break;
			case 38:
				switch (opcode)
				{
					case 0:
						moves.setFlagS(unit);
						break;
					case 1:
						moves.setFlagT(unit);
						break;
				}
				break;
			case 39:
				switch (opcode)
				{
					case 1:
						battle.setFlagU(unit);
						break;
					case 2:
						battle.setFlagV(unit);
						break;
					case 3:
						battle.setFlagW(unit);
						break;
					case 4:
						battle.setFlagX(unit);
						break;
					case 5:
						battle.setFlagY(unit);
						break;
					case 6:
						battle.setFlagZ(unit);
						break;
					case 7:
						battle.setFlagAA(unit);
						break;
					case 8:
						battle.setFlagAB(unit);
						break;
					case 9:
						battle.setFlagAC(unit);
						break;
					case 10:
						battle.setFlagAD(unit);
						break;
				}
				break;
			case 40:
				switch (opcode)
				{
					case 0:
						moves.setItemCooldown(unit);
						break;
				}
				break;
			case 41:
				switch (opcode)
				{
					case 0:
						moves.setBeamContinue(unit);
						break;
				}
				break;
			case 42:
				switch (opcode)
				{
					case 0:
						moves.setDrawOffset(unit);
						break;
				}
				break;
			case 43:
				switch (opcode)
				{
					case 1:
						battle.setStateL(unit);
						break;
					case 2:
						battle.setStateM(unit);
						break;
					case 3:
						battle.setStateN(unit);
						break;
					case 4:
						battle.setStateO(unit);
						break;
				}
				break;
			case 44:
				switch (opcode)
				{
					case 1:
						battle.setStateP(unit);
						break;
					case 2:
						battle.setStateQ(unit);
						break;
					case 3:
						battle.setStateR(unit);
						break;
					case 4:
						battle.setStateS(unit);
						break;
					case 5:
						battle.setStateT(unit);
						break;
					case 6:
						battle.setStateU(unit);
						break;
					case 7:
						battle.setStateV(unit);
						break;
					case 8:
						battle.setStateW(unit);
						break;
				}
				break;
			case 45:
				switch (opcode)
				{
					case 1:
						items.setFlagA(unit);
						break;
					case 2:
						items.setFlagB(unit);
						break;
				}
				break;
			case 46:
				switch (opcode)
				{
					case 0:
						items.setFlagC(unit);
						break;
					case 1:
						items.setFlagD(unit);
						break;
					case 2:
						items.setFlagE(unit);
						break;
					case 3:
						items.setFlagF(unit);
						break;
				}
				break;
			case 47:
				switch (opcode)
				{
					case 0:
						items.setCooldown(unit);
						break;
					case 1:
						items.setStateX(unit);
						break;
				}
				break;
			case 48:
				switch (opcode)
				{
					case 0:
						items.setFlagG(unit);
						break;
					case 1:
						items.setFlagH(unit);
						break;
					case 2:
						items.setFlagI(unit);
						break;
					case 3:
						items.setFlagJ(unit);
						break;
				}
				break;
			case 49:
				switch (opcode)
				{
					case 2:
						items.setFlagK(unit);
						break;
				}
				break;
			case 50:
				switch (opcode)
				{
					case 0:
						items.setFlagL(unit);
						break;
				}
				break;
			case 53:
				switch (opcode)
				{
					case 1:
						items.setFlagII(unit);
						break;
					case 2:
						items.setStateX2(unit);
						break;
					case 3:
						items.setStateX3(unit);
						break;
					case 4:
						items.setFlagJJ(unit);
						break;
				}
				break;
			case 54:
				switch (opcode)
				{
					case 2:
						items.setStateX4(unit);
						break;
					case 3:
						items.setFlagL2(unit);
						break;
				}
				break;
			case 55:
				switch (opcode)
				{
					case 0:
						items.setFlagMM(unit);
						break;
					case 1:
						items.setFlagNN(unit);
						break;
				}
				break;
			case 56:
				switch (opcode)
				{
					case 1:
						items.setFlagOO(unit);
						break;
				}
				break;
			case 57:
				switch (opcode)
				{
					case 0:
						items.setFlagPP(unit);
						break;
				}
				break;
		}
	}

	// actions run for every active slot of a cell
	private void applyFollowUp(int opcodeClass, int opcode, Character unit)
	{
		switch (opcodeClass)
		{
			case 0:
				switch (opcode)
				{
					case 0:
						moves.setIdleFrameTimer(unit);
						break;
					case 1:
						moves.setItemActive(unit);
						break;
				}
				break;
			case 1:
				switch (opcode)
				{
					case 0:
						moves.setItemCooldownAliasA(unit);
						break;
				}
				break;
			case 2:
				switch (opcode)
				{
					case 0:
						battle.setCooldownA(unit);
						break;
					case 1:
						battle.resetCooldownA(unit);
						break;
					case 2:
						battle.setCooldownB(unit);
						break;
					case 3:
						battle.clearCooldownA(unit);
						break;
					case 4:
						battle.clearCooldownB(unit);
						break;
					case 5:
						battle.setCooldownC(unit);
						break;
					case 6:
						battle.setCooldownD(unit);
						break;
				}
				break;
			case 3:
				switch (opcode)
				{
					case 0:
						screen.setBodySpriteTimer2(unit);
						break;
					case 1:
						screen.setCooldownTimer2(unit);
						break;
					case 2:
						screen.setCooldownTimer3(unit);
						break;
				}
				break;
			case 4:
				switch (opcode)
				{
					case 0:
						battle.setCooldownE(unit);
						break;
					case 1:
						battle.setDashTimer(unit);
						break;
					case 2:
						battle.setCooldownK(unit);
						break;
					case 3:
						battle.setCooldownL(unit);
						break;
					case 4:
						battle.setCooldownM(unit);
						break;
					case 5:
						battle.setCooldownN(unit);
						break;
					case 6:
						battle.setCooldownO(unit);
						break;
					case 7:
						battle.setCooldownP(unit);
						break;
					case 8:
						battle.setCooldownQ(unit);
						break;
					case 9:
						battle.setMovePointer(unit);
						break;
					case 10:
						battle.setDashTimer2(unit);
						break;
				}
				break;
			case 5:
				switch (opcode)
				{
					case 0:
						screen.setComboTimer(unit);
						break;
					case 1:
						screen.setRecoveryTimer(unit);
						break;
					case 2:
						screen.setShieldAnim(unit);
						break;
					case 3:
						screen.setShieldFrameTimer(unit);
						break;
					case 4:
						screen.setShieldFrameTimer2(unit);
						break;
				}
				break;
			case 6:
				switch (opcode)
				{
					case 0:
						moves.setItemCooldownAliasB(unit);
						break;
					case 1:
						moves.setItemCooldownAliasC(unit);
						break;
				}
				break;
			case 7:
				switch (opcode)
				{
					case 0:
						battle.setStanceBorder(unit);
						break;
					case 1:
						battle.setStanceBorder2(unit);
						break;
					case 2:
						battle.setStanceBorder3(unit);
						break;
				}
				break;
			case 8:
				switch (opcode)
				{
					case 0:
						screen.setNoMoveTimer(unit);
						break;
					case 1:
						screen.setNoMoveTimer2(unit);
						break;
					case 2:
						screen.setNoMoveTimer3(unit);
						break;
					case 3:
						screen.setNoMoveTimer4(unit);
						break;
				}
				break;
			case 9:
				switch (opcode)
				{
					case 0:
						battle.setTargetTimer(unit);
						break;
					case 1:
						battle.setTargetIndex2(unit);
						break;
					case 2:
						battle.setTargetTimer2(unit);
						break;
					case 3:
						battle.setTargetTimer3(unit);
						break;
					case 4:
						battle.setTargetTimer4(unit);
						break;
					case 5:
						battle.setTargetTimer5(unit);
						break;
					case 6:
						battle.setTargetTimer6(unit);
						break;
					case 7:
						battle.setTargetTimer7(unit);
						break;
					case 8:
						battle.setTargetTimer8(unit);
						break;
					case 9:
						battle.setTargetTimer9(unit);
						break;
					case 10:
						battle.setTargetTimer10(unit);
						break;
					case 11:
						battle.setTargetTimer11(unit);
						break;
					case 12:
						battle.setTargetTimer12(unit);
						break;
				}
				break;
			case 10:
				switch (opcode)
				{
					case 0:
						moves.setRingRadius(unit);
						break;
					case 1:
						moves.setRingPhase(unit);
						break;
				}
				break;
			case 11:
				switch (opcode)
				{
					case 0:
						events.setGreetAnim(unit);
						break;
					case 1:
						events.setRestAnim(unit);
						break;
					case 2:
						events.setAttackAnim(unit);
						break;
					case 3:
						events.setDefendAnim(unit);
						break;
					case 4:
						events.setItemAnim(unit);
						break;
					case 5:
						events.setMoveAnim(unit);
						break;
					case 6:
						events.setCastAnim(unit);
						break;
					case 7:
						events.setUseAnim(unit);
						break;
					case 8:
						events.setFleeAnim(unit);
						break;
					case 9:
						events.setBlockAnim(unit);
						break;
					case 10:
						events.setRunAnim(unit);
						break;
					case 11:
						events.setPlaceItemAnim(unit);
						break;
					case 12:
						events.setCommandEndAnim(unit);
						break;
					case 13:
						events.setAttackTargetAnim(unit);
						break;
					case 14:
						events.setTradeAnim(unit);
						break;
					case 15:
						events.setDefenseAnim(unit);
						break;
					case 16:
						events.setSpecialSkillAnim(unit);
						break;
					case 17:
						events.setDodgeAnim(unit);
						break;
					case 18:
						events.setCounterAnim(unit);
						break;
					case 19:
						events.setSwapAnim(unit);
						break;
					case 20:
						events.setSummonAnim(unit);
						break;
					case 21:
						events.setHealAnim(unit);
						break;
					case 22:
						events.setBurstAnim(unit);
						break;
					case 23:
						events.setStrikeAnim(unit);
						break;
					case 24:
						events.setChargeAnim(unit);
						break;
					case 25:
						events.setGuardBreakAnim(unit);
						break;
					case 26:
						events.setRageAnim(unit);
						break;
					case 27:
						events.setBarrierAnim(unit);
						break;
					case 28:
						events.setPoisonAnim(unit);
						break;
					case 29:
						events.setFireAnim(unit);
						break;
					case 30:
						events.setIceAnim(unit);
						break;
					case 31:
						events.setThunderAnim(unit);
						break;
					case 32:
						events.setWindAnim(unit);
						break;
					case 33:
						events.setEarthAnim(unit);
						break;
					case 34:
						events.setLightAnim(unit);
						break;
					case 35:
						events.setDarkAnim(unit);
						break;
					case 36:
						events.setHolyStrikeAnim(unit);
						break;
					case 37:
						events.setCurseAnim(unit);
						break;
					case 38:
						events.setBlessAnim(unit);
						break;
					case 39:
						events.setEscapeAnim(unit);
						break;
					case 40:
						events.setRecoverAnim(unit);
						break;
					case 41:
						events.setRetreatAnim(unit);
						break;
					case 42:
						events.setStunAnim(unit);
						break;
					case 43:
						events.setSleepAnim(unit);
						break;
					case 44:
						events.setWakeAnim(unit);
						break;
					case 45:
						events.playTalkAnim(unit);
						break;
					case 46:
						events.setPetActionAnim(unit);
						break;
					case 47:
						events.setFaceAnim(unit);
						break;
					case 48:
						events.setGreetAnim2(unit);
						break;
					case 49:
						events.setMonsterAnim(unit);
						break;
					case 50:
						events.setMonsterMoveAnim(unit);
						break;
					case 51:
						events.setMonsterIdleAnim(unit);
						break;
					case 52:
						events.setMonsterHitAnim(unit);
						break;
					case 53:
						events.setMonsterDieAnim(unit);
						break;
					case 54:
						events.setMonsterAttackAnim(unit);
						break;
					case 55:
						events.setMonsterRestAnim(unit);
						break;
					case 56:
						events.setMonsterFleeAnim(unit);
						break;
					case 57:
						events.setPrepareAnim(unit);
						break;
					case 58:
						events.setPrepareAnim2(unit);
						break;
					case 59:
						events.setPrepareAnim3(unit);
						break;
					case 60:
						unit.isAlive = true;
						break;
					case 61:
						events.setRisingAnim(unit);
						break;
					case 62:
						events.setStandAnim(unit);
						break;
					case 63:
						events.setLookAnim(unit);
						break;
					case 64:
						events.setKneelAnim(unit);
						break;
					case 65:
						events.setPointAnim(unit);
						break;
				}
				break;
			case 12:
				switch (opcode)
				{
					case 0:
						moves.setSlashCooldown(unit);
						break;
					case 1:
						moves.setSlashDrawTimer(unit);
						break;
				}
				break;
			case 13:
				switch (opcode)
				{
					case 0:
						moves.setSlashTimer(unit);
						break;
					case 1:
						moves.setSlashTimer2(unit);
						break;
				}
				break;
			case 14:
				switch (opcode)
				{
					case 0:
						sounds.setItemAura(unit);
						break;
				}
				break;
			case 15:
				switch (opcode)
				{
					case 0:
						events.setDialogueTimer(unit);
						break;
					case 1:
						events.setNpcIdleTimer(unit);
						break;
					case 2:
						events.setNpcTurnTimer(unit);
						break;
				}
				break;
			case 16:
				switch (opcode)
				{
					case 0:
						moves.setBeamTimer(unit);
						break;
					case 1:
						moves.setBeamTimer2(unit);
						break;
				}
				break;
			case 17:
				switch (opcode)
				{
					case 0:
						moves.setOrbAnim(unit);
						break;
					case 1:
						moves.setOrbRadius(unit);
						break;
				}
				break;
			case 18:
				switch (opcode)
				{
					case 0:
						moves.setHomingDuration(unit);
						break;
					case 1:
						moves.setHomingTarget(unit);
						break;
					case 2:
						moves.setHomingSpeed(unit);
						break;
					case 3:
						moves.setHomingAngle(unit);
						break;
				}
				break;
			case 19:
				switch (opcode)
				{
					case 0:
						stages.resetTimer(unit);
						break;
					case 1:
						stages.setBackAnimTimer(unit);
						break;
					case 2:
						stages.setFrontAnimTimer(unit);
						break;
					case 3:
						stages.setFrontAnimTimer2(unit);
						break;
					case 4:
						stages.setBackAnimTimer2(unit);
						break;
					case 5:
						stages.setFrontAnimTimer3(unit);
						break;
					case 6:
						stages.setFrontAnimTimer4(unit);
						break;
					case 7:
						stages.setFrontAnimTimer5(unit);
						break;
					case 8:
						stages.setRecoveryFrames(unit);
						break;
					case 9:
						stages.setInvulnTimer(unit);
						break;
					case 10:
						stages.setFrontAnimTimer6(unit);
						break;
				}
				break;
			case 20:
				switch (opcode)
				{
					case 0:
						battle.setDirWest(unit);
						break;
					case 1:
						battle.setDirEast(unit);
						break;
					case 2:
						battle.setDirNorth(unit);
						break;
					case 3:
						battle.setDirSouth(unit);
						break;
					case 4:
						battle.setDirUp(unit);
						break;
					case 5:
						battle.setDirDown(unit);
						break;
					case 6:
						battle.setDirJump(unit);
						break;
					case 7:
						battle.setDirFall(unit);
						break;
					case 8:
						battle.setDirFly(unit);
						break;
					case 9:
						battle.setDirHover(unit);
						break;
					case 10:
						battle.setDirTeleport(unit);
						break;
				}
				break;
			case 21:
				switch (opcode)
				{
					case 0:
						stages.setBlockedVars(unit);
						break;
					case 1:
						stages.setRangedTimers(unit);
						break;
					case 2:
						stages.setTargetSeek(unit);
						break;
					case 3:
						stages.setInteractTimer(unit);
						break;
					case 4:
						stages.setPushTimer(unit);
						break;
					case 5:
						stages.setRangedTimer3(unit);
						break;
					case 6:
						stages.setRangedTimer4(unit);
						break;
					case 7:
						stages.setTriggerTimer(unit);
						break;
					case 8:
						stages.setRangedTimer5(unit);
						break;
					case 9:
						stages.setRangedTimer6(unit);
						break;
					case 10:
						stages.setRangedTimer7(unit);
						break;
					case 11:
						stages.setRangedTimer8(unit);
						break;
					case 12:
						stages.setRangedTimer9(unit);
						break;
					case 13:
						stages.setPoisonTimer(unit);
						break;
				}
				break;
			case 22:
				switch (opcode)
				{
					case 0:
						screen.setBossTimer(unit);
						break;
					case 1:
						screen.setBossTimer2(unit);
						break;
					case 2:
						screen.setBossTimer3(unit);
						break;
					case 3:
						screen.setChargePoint(unit);
						break;
				}
				break;
			case 23:
				switch (opcode)
				{
					case 0:
						stages.setForwardTimer(unit);
						break;
					case 1:
						stages.setBackwardTimer(unit);
						break;
					case 2:
						stages.setSummonTimer(unit);
						break;
					case 3:
						stages.setAttackTimer(unit);
						break;
					case 4:
						stages.setLeadTimer(unit);
						break;
					case 5:
						stages.setChargeTimer(unit);
						break;
					case 6:
						stages.setSwarmTimer(unit);
						break;
					case 7:
						stages.setDeathTimer(unit);
						break;
					case 8:
						stages.setPatrolTimer(unit);
						break;
					case 9:
						stages.setAlertTimer(unit);
						break;
					case 10:
						stages.setTimerCounterB(unit);
						break;
					case 11:
						stages.setTimerCounterC(unit);
						break;
					case 12:
						stages.setSwarmTimer2(unit);
						break;
					case 13:
						stages.setSpawnTimer(unit);
						break;
					case 14:
						stages.setSpawnTimer2(unit);
						break;
				}
				break;
			case 24:
				switch (opcode)
				{
					case 0:
						battle.setEarlyRange(unit);
						break;
					case 1:
						battle.setMidRange(unit);
						break;
					case 2:
						battle.setLongRange(unit);
						break;
					case 3:
						battle.setFarRange(unit);
						break;
					case 4:
						battle.setExtremeRange(unit);
						break;
					case 5:
						battle.setAdvanceCounter(unit);
						break;
					case 6:
						battle.setAdvanceFlag(unit);
						break;
					case 7:
						battle.setStageLimit(unit);
						break;
					case 8:
						battle.setSlotLimit(unit);
						break;
					case 9:
						battle.setUnitLimit(unit);
						break;
					case 10:
						battle.setWaveLimit(unit);
						break;
					case 11:
						battle.setPlayerLimit(unit);
						break;
					case 12:
						battle.setPartyLimit(unit);
						break;
					case 13:
						battle.setReserveLimit(unit);
						break;
					case 14:
						battle.setRosterLimit(unit);
						break;
				}
				break;
			case 25:
				switch (opcode)
				{
					case 0:
						battle.setHitCount(unit);
						break;
					case 1:
						battle.setActiveUnit(unit);
						break;
					case 2:
						battle.setActiveFlag(unit);
						break;
					case 3:
						battle.setCritCount(unit);
						break;
					case 4:
						battle.setSkillUseCount(unit);
						break;
					case 5:
						battle.setItemRecovery(unit);
						break;
					case 6:
						battle.setRecoveryActive(unit);
						break;
					case 7:
						battle.setMoveFlag(unit);
						break;
					case 8:
						battle.setUnitFlag(unit);
						break;
					case 9:
						battle.setCooldownActive(unit);
						break;
				}
				break;
			case 26:
				switch (opcode)
				{
					case 0:
						battle.setPhaseA(unit);
						break;
					case 1:
						battle.setPhaseB(unit);
						break;
					case 2:
						battle.setPhaseC(unit);
						break;
					case 3:
						battle.setPhaseD(unit);
						break;
					case 4:
						battle.setPhaseE(unit);
						break;
					case 5:
						battle.setPhaseF(unit);
						break;
					case 6:
						battle.setPhaseG(unit);
						break;
				}
				break;
			case 27:
				switch (opcode)
				{
					case 0:
						moves.setRingDuration(unit);
						break;
				}
				break;
			case 28:
				switch (opcode)
				{
					case 0:
						battle.setStanceTimerA(unit);
						break;
					case 1:
						battle.setStanceTimerB(unit);
						break;
					case 2:
						battle.setStanceTimerC(unit);
						break;
					case 3:
						battle.setStanceTimerD(unit);
						break;
					case 4:
						battle.setStanceTimerE(unit);
						break;
					case 5:
						battle.setStanceTimerF(unit);
						break;
					case 6:
						battle.setStanceTimerG(unit);
						break;
					case 7:
						battle.setStanceTimerH(unit);
						break;
				}
				break;
			case 29:
				switch (opcode)
				{
					case 1:
						screen.setSeekTimer(unit);
						break;
					case 2:
						screen.setSeekTimer2(unit);
						break;
					case 3:
						screen.setSeekTimer3(unit);
						break;
					case 4:
						screen.setSeekTimer4(unit);
						break;
					case 5:
						screen.setSeekTimer5(unit);
						break;
					case 6:
						screen.setSeekTimer6(unit);
						break;
					case 7:
						screen.setSeekTimer7(unit);
						break;
				}
				break;
			case 30:
				switch (opcode)
				{
					case 0:
						battle.setTimer1(unit);
						break;
					case 1:
						battle.setTimer2(unit);
						break;
					case 2:
						battle.setTimer3(unit);
						break;
					case 3:
						battle.setTimer4(unit);
						break;
				}
				break;
			case 31:
				switch (opcode)
				{
					case 0:
						battle.setTimer5(unit);
						break;
					case 1:
						battle.setTimer6(unit);
						break;
					case 2:
						battle.setTimer7(unit);
						break;
					case 3:
						battle.setTimer8(unit);
						break;
				}
				break;
			case 32:
				switch (opcode)
				{
					case 0:
						battle.setTimer9(unit);
						break;
					case 1:
						battle.setTimer10(unit);
						break;
					case 2:
						battle.setTimer11(unit);
						break;
				}
				break;
			case 33:
				switch (opcode)
				{
					case 0:
						battle.setTimer12(unit);
						break;
					case 1:
						battle.setTimer13(unit);
						break;
					case 2:
						battle.setTimer14(unit);
						break;
					case 3:
						battle.setTimer15(unit);
						break;
				}
				break;
			case 34:
				switch (opcode)
				{
					case 0:
						moves.setShieldDuration(unit);
						break;
					case 1:
						moves.setShieldRadius(unit);
						break;
					case 2:
						moves.setShieldPhase(unit);
						break;
					case 3:
						moves.setShieldTimer(unit);
						break;
				}
				break;
			case 35:
				switch (opcode)
				{
					case 0:
						battle.setPushCooldown(unit);
						break;
					case 1:
						battle.setPushRecoil(unit);
						break;
					case 2:
						battle.setPullCooldown(unit);
						break;
					case 3:
						battle.setPullRecoil(unit);
						break;
					case 4:
						battle.setSpinCooldown(unit);
						break;
					case 5:
						battle.setChargeCooldown(unit);
						break;
					case 6:
						battle.setChargeRecoil(unit);
						break;
				}
				break;
			case 36:
				switch (opcode)
				{
					case 0:
						stages.setRestTimer(unit);
						break;
					case 1:
						stages.setAwakeTimer(unit);
						break;
					case 2:
						stages.setAwakeTimer2(unit);
						break;
					case 3:
						stages.setAwakeTimer3(unit);
						break;
					case 4:
						stages.setAwakeTimer4(unit);
						break;
					case 5:
						stages.setAwakeTimer5(unit);
						break;
					case 6:
						stages.setAwakeTimer6(unit);
						break;
					case 7:
						stages.setAwakeTimer7(unit);
						break;
					case 8:
						stages.setAwakeTimer8(unit);
						break;
					case 9:
						stages.setAwakeTimer9(unit);
						break;
					case 10:
						stages.setAwakeTimer10(unit);
						break;
				}
				break;
			case 37:
				switch (opcode)
				{
					case 0:
						moves.endAnimOpcode(unit);
						break;
				}
				break;
			case 38:
				switch (opcode)
				{
					case 0:
						moves.endChargeAnim(unit);
						break;
					case 1:
						moves.setChargeBurst(unit);
						break;
				}
				break;
			case 39:
				switch (opcode)
				{
					case 0:
						battle.setStatTimerIdle(unit);
						break;
					case 1:
						battle.setItemCooldown(unit);
						break;
					case 2:
						battle.setStatTimerA(unit);
						break;
					case 3:
						battle.setStatTimerB(unit);
						break;
					case 4:
						battle.setStatTimerC(unit);
						break;
					case 5:
						battle.setStatTimerD(unit);
						break;
					case 6:
						battle.setStatTimerE(unit);
						break;
					case 7:
						battle.setStatTimerF(unit);
						break;
					case 8:
						battle.setStatTimerG(unit);
						break;
					case 9:
						battle.setStatTimerH(unit);
						break;
					case 10:
						battle.setStatTimerJ(unit);
						break;
				}
				break;
			case 40:
				switch (opcode)
				{
					case 0:
						moves.setBombTimer(unit);
						break;
				}
				break;
			case 41:
				switch (opcode)
				{
					case 0:
						moves.setPulseSpeed(unit);
						break;
				}
				break;
			case 42:
				switch (opcode)
				{
					case 0:
						moves.setBlastSpeed(unit);
						break;
					case 1:
						moves.setBlastDrawTimer(unit);
						break;
				}
				break;
			case 43:
				switch (opcode)
				{
					case 0:
						battle.setCooldownActiveC(unit);
						break;
					case 1:
						battle.setCooldownActiveD(unit);
						break;
					case 2:
						battle.setCooldownActiveE(unit);
						break;
					case 3:
						battle.setCooldownActiveF(unit);
						break;
					case 4:
						battle.setCooldownActiveG(unit);
						break;
				}
				break;
			case 44:
				switch (opcode)
				{
					case 0:
						battle.setCooldownActiveIdle(unit);
						break;
					case 1:
						battle.setCooldownActiveH(unit);
						break;
					case 2:
						battle.setCooldownActiveI(unit);
						break;
					case 3:
						battle.setCooldownActiveJ(unit);
						break;
					case 4:
						battle.setCooldownActiveK(unit);
						break;
					case 5:
						battle.setCooldownActiveL(unit);
						break;
					case 6:
						battle.setCooldownActiveM(unit);
						break;
					case 7:
						battle.setCooldownActiveN(unit);
						break;
					case 8:
						battle.setCooldownActiveO(unit);
						break;
				}
				break;
			case 45:
				switch (opcode)
				{
					case 0:
						items.setSpeed2(unit);
						break;
					case 1:
						unit.motion.x = 0;
						break;
					case 2:
						items.setBounceSpeed(unit);
						break;
				}
				break;
			case 46:
				switch (opcode)
				{
					case 0:
						items.setCooldown2(unit);
						break;
					case 1:
						items.setGuardTimer(unit);
						break;
					case 2:
						items.setSpeed4(unit);
						break;
					case 3:
						items.setPatrolTimer(unit);
						break;
				}
				break;
			case 47:
				switch (opcode)
				{
					case 0:
						items.setSpeed5(unit);
						break;
					case 1:
						items.setChargeRadius(unit);
						break;
				}
				break;
			case 48:
				switch (opcode)
				{
					case 0:
						items.setForceAngle2(unit);
						break;
					case 1:
						items.setForceSpeed(unit);
						break;
					case 2:
						items.setForceBounce(unit);
						break;
					case 3:
						items.setForceRecoil(unit);
						break;
				}
				break;
			case 49:
				switch (opcode)
				{
					case 0:
						items.setBoostTimer(unit);
						break;
					case 1:
						items.setBoostSpeed(unit);
						break;
					case 2:
						items.setBoostRadius(unit);
						break;
				}
				break;
			case 50:
				switch (opcode)
				{
					case 0:
						items.setShieldSpeed(unit);
						break;
				}
				break;
			case 51:
				switch (opcode)
				{
					case 0:
						items.setCloakTimer(unit);
						break;
				}
				break;
			case 52:
				switch (opcode)
				{
					case 0:
						items.setBaseSpeed(unit);
						break;
					case 1:
						items.setSpeedCap(unit);
						break;
				}
				break;
			case 53:
				switch (opcode)
				{
					case 2:
						items.setHasteDuration(unit);
						break;
					case 3:
						items.setSpeedDebuff(unit);
						break;
					case 4:
						items.setFreezeDuration(unit);
						break;
				}
				break;
			case 54:
				switch (opcode)
				{
					case 0:
						items.setHealTimer(unit);
						break;
					case 1:
						items.setHealEffect(unit);
						break;
					case 2:
						items.setDamageTimer(unit);
						break;
					case 3:
						items.setDamageBuff(unit);
						break;
				}
				break;
			case 55:
				switch (opcode)
				{
					case 0:
						items.setAuraRadius(unit);
						break;
					case 1:
						items.setHealDebuff(unit);
						break;
				}
				break;
			case 56:
				switch (opcode)
				{
					case 0:
						items.setSpeedDebuff2(unit);
						break;
					case 1:
						items.setRiseSpeed(unit);
						break;
				}
				break;
			case 57:
				switch (opcode)
				{
					case 0:
						items.setVanishTimer(unit);
						break;
				}
				break;
		}
	}

	public final boolean checkCondition(int opcodeClass, int subOpcode, Character unit, Cursor slot)
	{
		switch (opcodeClass)
		{
			case 0:
				switch (subOpcode)
				{
					case 0:
						return moves.checkItemDebuff(unit, slot);
				}
				break;
			case 1:
				switch (subOpcode)
				{
					case 0:
						return moves.checkProjectileHit(unit, slot);
				}
				break;
			case 2:
				switch (subOpcode)
				{
					case 0:
						return battle.checkCooldownScan(unit, slot);
				}
				break;
			case 3:
				switch (subOpcode)
				{
					case 0:
						return screen.checkHit(unit, slot);
				}
				break;
			case 4:
				switch (subOpcode)
				{
					case 0:
						return battle.checkCooldownP(unit, slot);
				}
				break;
			case 5:
				switch (subOpcode)
				{
					case 0:
						return screen.checkTarget(unit, slot);
				}
				break;
			case 6:
				switch (subOpcode)
				{
					case 0:
						return moves.checkHit(unit, slot);
				}
				break;
			case 8:
				switch (subOpcode)
				{
					case 0:
						return screen.checkEndTimer(unit, slot);
				}
				break;
			case 9:
				switch (subOpcode)
				{
					case 0:
						return battle.checkCooldownT(unit, slot);
				}
				break;
			case 10:
				switch (subOpcode)
				{
					case 0:
						return moves.checkHit3(unit, slot);
				}
				break;
			case 11:
				switch (subOpcode)
				{
					case 0:
						return events.checkEventTimer(unit, slot);
					case 1:
						return events.checkDialogueTimer(unit, slot);
					case 2:
						return events.checkChoiceTimer(unit, slot);
					case 3:
						return events.checkReactionTimer(unit, slot);
					case 5:
						return events.checkAlertTimer(unit, slot);
					case 6:
						return events.checkScanTimer(slot);
					case 7:
						if (slot != null)
						{
							if (slot.offset == 11)
							{
								unit.hitCount++;
								return true;
							}
							if (slot.offset == 1 && unit.attackPower <= 0)
							{
								return true;
							}
						}
						return false;
					case 8:
						return events.checkStatusTimer(slot);
					case 11:
						return events.checkTimerD(slot);
					case 12:
						return events.checkTimerE(slot);
					case 14:
						return events.checkTimerG(slot);
					case 16:
						return events.checkTimerI(slot);
					case 18:
						return events.checkTimerK(slot);
					case 19:
						return events.checkTimerL(slot);
					case 20:
						return events.checkTimerM(slot);
					case 21:
						return events.checkTimerN(slot);
					case 22:
						return events.checkTimerO(slot);
					case 23:
						return events.checkTimerP(unit, slot);
					case 24:
						return events.checkTimerQ(slot);
					case 25:
						return events.checkTimerR(slot);
					case 27:
						return events.checkTimerT(slot);
					case 29:
						return events.checkTimerV(slot);
					case 31:
						return events.checkTimerX(slot);
					case 32:
						return events.checkTimerY(unit, slot);
					case 33:
						return events.checkTimerZ(unit, slot);
					case 34:
						return events.checkTimerAA(slot);
					case 35:
						return events.checkTimerAB(slot);
					case 36:
						return events.checkTimerAC(slot);
					case 37:
						return events.checkTimerAD(slot);
					case 38:
						return events.checkTimerAE(slot);
					case 39:
						return events.checkTimerAF(slot);
					case 40:
						return events.checkTimerAG(slot);
					case 41:
						return events.checkTimerAH(slot);
					case 42:
						return events.checkTimerAI(slot);
					case 43:
						return events.checkTimerAJ(slot);
					case 44:
						return events.checkTimerAK(slot);
					case 45:
						return events.checkTimerAL(slot);
					case 47:
						return events.checkTimerAN(slot);
					case 48:
						return events.checkTimerAO(slot);
					case 49:
						return events.checkTimerAP(slot);
					case 50:
						return events.checkTimerAQ(slot);
					case 51:
						return events.checkTimerAR(slot);
					case 53:
						return events.checkTimerAT(slot);
					case 57:
						return events.checkTimerAX(unit, slot);
					case 59:
						return events.checkTimerAZ(unit, slot);
					case 62:
						return events.checkTimerBC(unit, slot);
				}
				break;
			case 19:
				switch (subOpcode)
				{
					case 0:
						return stages.checkItemPopupA(unit, slot);
					case 3:
						return (slot.offset == 0) || (slot.offset == 8) || (slot.offset == 11) || (slot.offset == 14);
					case 7:
						return (slot.offset == 0) || (slot.offset == 8) || (slot.offset == 11) || (slot.offset == 14);
					case 9:
						return (slot.offset == 0) || (slot.offset == 8) || (slot.offset == 11) || (slot.offset == 14);
				}
				break;
			case 20:
				switch (subOpcode)
				{
					case 0:
						return battle.checkPosition(unit, slot);
					case 1:
						return battle.checkPosition2(unit, slot);
					case 9:
						return battle.checkCooldown5(unit, slot);
					case 10:
						return battle.checkCooldown6(unit, slot);
				}
				break;
			case 21:
				switch (subOpcode)
				{
					case 0:
						return stages.checkBlocked(unit, slot);
				}
				break;
			case 22:
				switch (subOpcode)
				{
					case 0:
						return screen.checkTimer(unit, slot);
				}
				break;
			case 23:
				switch (subOpcode)
				{
					case 0:
						return stages.checkTimerA(unit, slot);
					case 5:
						return (slot.offset == 0) || (slot.offset == 14);
					case 6:
						return (slot.offset == 0) || (slot.offset == 14);
					case 13:
						return (slot.offset == 0) || (slot.offset == 14);
				}
				break;
			case 24:
				switch (subOpcode)
				{
					case 0:
						return battle.checkStatCooldownA(unit, slot);
					case 6:
						if (slot != null && slot.offset == 11)
						{
							unit.hitCount++;
							return true;
						}
						return false;
				}
				break;
			case 25:
				switch (subOpcode)
				{
					case 0:
						return battle.checkBlastState(unit, slot);
				}
				break;
			case 26:
				switch (subOpcode)
				{
					case 0:
						return battle.checkPhase(unit, slot);
				}
				break;
			case 27:
				switch (subOpcode)
				{
					case 0:
						return moves.checkHit7(unit, slot);
				}
				break;
			case 28:
				switch (subOpcode)
				{
					case 0:
						return battle.checkEndTimerA(unit, slot);
				}
				break;
			case 29:
				switch (subOpcode)
				{
					case 0:
						switch (slot.offset)
						{
							case 0:
							case 14:
								if (unit.animator.x != 5)
								{
									EntityStateMachine.applyHit(unit, (Stats) slot.reader);
									return true;
								}
								break;
							case 8:
							case 11:
								if (unit.animator.x != 5)
								{
									unit.attackPower = 0;
									EntityStateMachine.applyHit(unit, (Stats) slot.reader);
									return true;
								}
								break;
						}
						return false;
				}
				break;
			case 30:
				switch (subOpcode)
				{
					case 0:
						return battle.checkCooldownAF(unit, slot);
				}
				break;
			case 31:
				switch (subOpcode)
				{
					case 0:
						return battle.checkTimerJ2(unit, slot);
				}
				break;
			case 32:
				switch (subOpcode)
				{
					case 0:
						return battle.checkErrorHandler(unit, slot);
				}
				break;
			case 33:
				switch (subOpcode)
				{
					case 0:
						return battle.checkStageComplete(unit, slot);
				}
				break;
			case 34:
				switch (subOpcode)
				{
					case 1:
						return moves.checkShieldHit(unit, slot);
					case 2:
					{
						FlagState data = (FlagState) unit.owner;
						if (slot.offset == 0 && !data.enabled)
						{
							Stats hit = (Stats) slot.reader;
							data.enabled = true;
							if (hit.code != 19 && unit.motion.moving)
							{
								CameraPanner.start(unit.motion, hit.mp << 1, hit.attack, hit.defense << 1);
							}
							else
							{
								CameraPanner.start(unit.motion, hit.mp, hit.attack, hit.defense);
							}
							return true;
						}
						return false;
					}
				}
				break;
			case 35:
				switch (subOpcode)
				{
					case 0:
						return battle.checkWave(unit, slot);
				}
				break;
			case 36:
				switch (subOpcode)
				{
					case 0:
						return stages.checkEscapeTimer(unit, slot);
				}
				break;
			case 38:
				switch (subOpcode)
				{
					case 0:
						return moves.checkEventState(unit, slot);
				}
				break;
			case 39:
				switch (subOpcode)
				{
					case 0:
						return battle.checkWaveCounter2(unit, slot);
				}
				break;
			case 43:
				switch (subOpcode)
				{
					case 0:
						return battle.checkExpGain(unit, slot);
				}
				break;
			case 44:
				switch (subOpcode)
				{
					case 0:
						return battle.checkLevelUp(unit, slot);
				}
				break;
			case 45:
				switch (subOpcode)
				{
					case 1:
						return items.onUnitEvent(unit, slot);
				}
				break;
			case 47:
				switch (subOpcode)
				{
					case 0:
						return items.onThreatResponse(unit, slot);
					case 1:
						return items.onPursuitComplete(unit, slot);
				}
				break;
			case 48:
				switch (subOpcode)
				{
					case 0:
						return items.onPositionRead(unit, slot);
					case 1:
						return items.onDamageCheck2(unit, slot);
					case 2:
						return items.onTileCheck(unit, slot);
					case 3:
						return items.checkTurnState2(unit, slot);
				}
				break;
			case 51:
				switch (subOpcode)
				{
					case 0:
						return items.onNavigationMode(unit, slot);
				}
				break;
			case 52:
				switch (subOpcode)
				{
					case 0:
						return items.onAnimFrameSync(unit, slot);
					case 1:
						return items.onBarrierHit(unit, slot);
				}
				break;
			case 53:
				switch (subOpcode)
				{
					case 1:
						return items.checkActionDispatch(unit, slot);
					case 4:
						return items.onFreezeCheck(unit, slot);
				}
				break;
			case 55:
				switch (subOpcode)
				{
					case 0:
						return items.atGoal2(unit, slot);
					case 1:
						return items.onSegmentMove(unit, slot);
				}
				break;
			case 56:
				switch (subOpcode)
				{
					case 1:
						return items.onSectionEvent(unit, slot);
				}
				break;
		}
		return false;
	}
}
