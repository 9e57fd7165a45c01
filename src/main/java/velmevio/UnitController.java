package velmevio;

public final class UnitController {
	
	private GameState game = GameState.instance;
	
	private OpcodeDispatcher stateMachine;
	private StageController mover;
	private SpriteManager pool;
	private MapController level;
	private PlayerController actionRunner;
	private ShotConfigurator effectPlayer;
	private GameSaveManager playerState;
	private BattleScreen hud;
	private ResourceLoader byteReader;
	private CameraPanner effects;
	private MapLoader tiles;
	private GameStateManager input;
	
	ResourceEntry[] actionDefs = new ResourceEntry[58];
	
	public final void bindDependencies() {
		stateMachine = game.dispatcher;
		mover = game.stage;
		pool = game.sprites;
		level = game.mapController;
		actionRunner = game.player;
		effectPlayer = game.shots;
		playerState = game.saveManager;
		hud = game.battleScreen;
		byteReader = game.loader;
		effects = game.cameraPanner;
		tiles = game.mapLoader;
		input = game.stateManager;
	}
	
	public final void startIdle(Character unit) {
		unit.height = 45;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.slot = 0;
	}
	
	public final void render(
		Character unit
	) {
		pool.getPoseBox(mover.unitTable.spriteSets[unit.y], 0, 0, false);
		int x = unit.moveState.x - level.map.atk * level.map.sx - level.map.scrollX + level.map.hp;
		int y = unit.moveState.y - level.map.def * level.map.sy - level.map.scrollY + level.map.mp + unit.direction;
		if (unit.statC.type <= 1) {
			pool.drawPoseParts(mover.unitTable.spriteSets[unit.y], 1, unit.statC.level, x, y, !unit.isAlive);
		} else {
			pool.drawPoseParts(mover.unitTable.spriteSets[unit.y], 2, unit.statC.level, x, y, !unit.isAlive);
		}
	}
	
	public final void finishMove(
		Character unit
	) {
		stateMachine.runSlots(unit.height, unit.animator);
		unit.direction = 0;
	}
	
	public final void setSpeed2(
		Character unit
	) {
		actionRunner.moveActor(unit);
	}
	
	public final void setFlagA(
		Character unit
	) {
		StageController.setRenderLayer(unit, 1);
	}
	
	public final boolean onUnitEvent(
		Character unit,
		Cursor event
	) {
		switch (event.offset) {
			case 0: {
				Stats damage = ((Stats) event.reader);
				unit.attackPower -= damage.hp;
				if (unit.attackPower <= 0) {
					stateMachine.executeOpcode(unit.height, unit.animator, 2);
				}
				return true;
			}
			case 5: {
				ShieldData shield = ((ShieldData) event.reader);
				if (mover.canMoveBy(unit, shield.active, shield.strength)) {
					unit.motion.x = shield.strength;
					actionRunner.moveActor(unit);
					unit.motion.x = 0;
					return true;
				}
				return false;
			}
			default:
				return false;
		}
	}
	
	public final void setFlagB(
		Character unit
	) {
		StageController.setRenderLayer(unit, 2);
	}
	
	public final void setBounceSpeed(
		Character unit
	) {
		if (pool.advancePose(mover.unitTable.spriteSets[unit.y], unit.statC)) {
			unit.isVisible = false;
		}
	}
	
	public final void beginCollect(
		Character unit
	) {
		IntListHolder list = new IntListHolder();
		int i = unit.id - 1;
		unit.height = 46;
		unit.owner = list;
		unit.isAlive = true;
		// count the directly preceding units of types 42..45
		while (i >= 0) {
			Character other = mover.findUnitById((i));
			if (other == null) {
				break;
			}
			int type = other.y;
			if (type == 42 || type == 43 || type == 44 || type == 45) {
			} else {
				break;
			}
			list.size++;
			i--;
		}
		list.values = new int[list.size];
		IntListHolder listCopy = list;
		if (list.size > 0) {
			int[] ids = listCopy.values;
			for (
				int index = i + 1, slot = 0;
				index < unit.id;
				index++, slot++
			) {
				ids[slot] = index;
			}
		}
		stateMachine.executeOpcode(unit.height, unit.animator, 0);
		unit.animator.slot = -1;
	}
	
	public final void updateUnit(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void endCollect(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setFlagC(Character unit) {
		StageController.setRenderLayer(unit, 0);
	}
	
	public final void setCooldown2(Character unit) {
		if (playerState.progress.stage == 16 || game.stageIndex == 28) {
			pool.advancePose(mover.unitTable.spriteSets[unit.y], unit.statC);
			if (canMergeUnits(unit)) {
				IntListHolder list = ((IntListHolder) unit.owner);
				int[] ids = list.values;
				for (int i = 0; i < list.size; i++) {
					Character other = mover.findUnitById((ids[i]));
					BoxedInt arg = new BoxedInt(1);
					effectPlayer.createAction(unit, other, 6, arg);
				}
				stateMachine.executeOpcode(unit.height, unit.animator, 1);
			}
		}
	}
	
	public final void setFlagF(
		Character unit
	) {
		StageController.setRenderLayer(unit, 3);
	}
	
	public final void setPatrolTimer(Character unit) {
		pool.advancePose(mover.unitTable.spriteSets[unit.y], unit.statC);
		if (canMergeUnits(unit)) {
			return;
		}
		IntListHolder list = ((IntListHolder) unit.owner);
		int[] ids = list.values;
		for (int i = 0; i < list.size; i++) {
			BoxedInt arg = new BoxedInt(0);
			Character other = mover.findUnitById((ids[i]));
			effectPlayer.createAction(unit, other, 6, arg);
		}
		stateMachine.executeOpcode(unit.height, unit.animator, 2);
	}
	
	public final void setFlagE(
		Character unit
	) {
		StageController.setRenderLayer(unit, 2);
	}
	
	public final void setSpeed4(Character unit) {
		if (pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC)) {
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
		}
	}
	
	public final void setFlagD(
		Character unit
	) {
		StageController.setRenderLayer(unit, 1);
	}
	
	public final void setGuardTimer(Character unit) {
		if (pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC)) {
			stateMachine.executeOpcode(unit.height, unit.animator, 3);
		}
	}
	
	// true when another unit on the same row overlaps this unit's pose box
	private boolean canMergeUnits(
		Character unit
	) {
		Rect scratch, ownBox, otherBox;
		boolean flipped;
		scratch = new Rect();
		ownBox = new Rect();
		otherBox = new Rect();
		if (unit.isAlive) {
			flipped = mover.unitTable.spriteSets[unit.y].visible;
		} else {
			flipped = !mover.unitTable.spriteSets[unit.y].visible;
		}
		Rect boxA = pool.getPoseBox(mover.unitTable.spriteSets[unit.y], 0, 0, flipped);
		GameState.setRect(ownBox, boxA.x + unit.moveState.x, boxA.y + unit.moveState.y, boxA.width, boxA.height);
		if (mover.unitTable.stream == null) {
			return false;
		}
		ListNode list = mover.unitTable.stream;
		for (int i = 0; i < list.size; i++) {
			Character other = (Character) mover.unitTable.stream.peekItem((i));
			if (unit.id == other.id || unit.moveState.y != other.moveState.y) {
				continue;
			}
			if (other.isAlive) {
				flipped = mover.unitTable.spriteSets[other.y].visible;
			} else {
				flipped = !mover.unitTable.spriteSets[other.y].visible;
			}
			Rect boxB = pool.getPoseBox(mover.unitTable.spriteSets[other.y], 0, 0, flipped);
			GameState.setRect(otherBox, boxB.x + other.moveState.x, boxB.y + other.moveState.y, boxB.width, boxB.height);
			if (game.intersect(scratch, ownBox, otherBox)) {
				return true;
			}
		}
		return false;
	}
	
	public final void beginAttack(
		Character unit
	) {
		ItemList list = new ItemList();
		int i = unit.id - 1;
		unit.height = 47;
		unit.owner = list;
		unit.isAlive = true;
		// count the directly preceding units of types 42 and 43
		while (i >= 0) {
			Character other = mover.findUnitById((i));
			if (other == null) {
				break;
			}
			int type = other.y;
			if (type == 42 || type == 43) {
			} else {
				break;
			}
			list.count++;
			i--;
		}
		list.values = new int[list.count];
		ItemList listCopy = list;
		if (list.count > 0) {
			int[] ids = listCopy.values;
			for (
				int index = i + 1, slot = 0;
				index < unit.id;
				index++, slot++
			) {
				ids[slot] = index;
			}
		}
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.slot = -1;
	}
	
	public final void attackUpdate(
		Character unit
	) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void attackEnd(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setCooldown(
		Character unit
	) {
		StageController.setRenderLayer(unit, 0);
	}
	
	public final void setSpeed5(
		Character unit
	) {
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
	}
	
	public final boolean onThreatResponse(Character unit, Cursor event) {
		if (event.offset == 6) {
			ItemList list = (ItemList) unit.owner;
			int[] ids = list.values;
			for (int i = 0; i < list.count; i++) {
				Character other = mover.findUnitById(ids[i]);
				BoxedInt arg = new BoxedInt(0);
				effectPlayer.createAction(unit, other, 6, arg);
			}
			stateMachine.executeOpcode(unit.height, unit.animator, 1);
			return false;
		}
		return false;
	}
	
	public final void setStateX(
		Character unit
	) {
		StageController.setRenderLayer(unit, 1);
	}
	
	public final void setChargeRadius(
		Character unit
	) {
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
	}
	
	public final boolean onPursuitComplete(Character unit, Cursor event) {
		if (event.offset == 6) {
			ItemList list = (ItemList) unit.owner;
			int[] ids = list.values;
			for (int i = 0; i < list.count; i++) {
				Character other = mover.findUnitById(ids[i]);
				BoxedInt arg = new BoxedInt(1);
				effectPlayer.createAction(unit, other, 6, arg);
			}
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
			return true;
		}
		return false;
	}
	
	public final void beginPatrol(
		Character unit
	) {
		ByteRange state = new ByteRange();
		unit.height = 48;
		unit.owner = state;
		unit.isAlive = true;
		MapCell tile = level.map.items[unit.prevState.y * level.map.sz + unit.prevState.x];
		state.minValue = tile.attribute;
		tile.attribute = 1;
		stateMachine.executeOpcode(unit.height, unit.animator, 0);
		unit.animator.slot = -1;
	}
	
	public final void drawKind43(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void stepKind43(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setFlagH(Character unit) {
		StageController.setRenderLayer(unit, 1);
	}
	
	public final void setForceSpeed(Character unit) {
		pool.advancePose(mover.unitTable.spriteSets[unit.y], unit.statC);
	}
	
	public final boolean onDamageCheck2(Character unit, Cursor event) {
		if (event.offset == 6 && ((BoxedInt) event.reader).value == 0) {
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
			return true;
		}
		return false;
	}
	
	public final void setFlagG(Character unit) {
		StageController.setRenderLayer(unit, 0);
	}
	
	public final void setForceAngle2(Character unit) {
		pool.advancePose(mover.unitTable.spriteSets[unit.y], unit.statC);
	}
	
	public final boolean onPositionRead(Character unit, Cursor event) {
		if (event.offset == 6 && ((BoxedInt) event.reader).value != 0) {
			stateMachine.executeOpcode(unit.height, unit.animator, 3);
			return true;
		}
		return false;
	}
	
	public final void setFlagJ(Character unit) {
		StageController.setRenderLayer(unit, 3);
	}
	
	// restores the map cell's original attribute once the pose is done
	public final void setForceRecoil(Character unit) {
		if (pool.advancePose(mover.unitTable.spriteSets[unit.y], unit.statC)) {
			ByteRange state = (ByteRange) unit.owner;
			MapCell tile = level.map.items[unit.prevState.y * level.map.sz + unit.prevState.x];
			tile.attribute = state.minValue;
			stateMachine.executeOpcode(unit.height, unit.animator, 1);
		}
	}
	
	public final boolean checkTurnState2(Character unit, Cursor event) {
		if (event.offset == 6 && ((BoxedInt) event.reader).value == 0) {
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
			return true;
		}
		return false;
	}
	
	public final void setFlagI(Character unit) {
		StageController.setRenderLayer(unit, 2);
	}
	
	public final void setForceBounce(Character unit) {
		if (pool.advancePose(mover.unitTable.spriteSets[unit.y], unit.statC)) {
			MapCell tile = level.map.items[unit.prevState.y * level.map.sz + unit.prevState.x];
			tile.attribute = 1;
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
		}
	}
	
	public final boolean onTileCheck(Character unit, Cursor event) {
		if (event.offset == 6 && ((BoxedInt) event.reader).value != 0) {
			stateMachine.executeOpcode(unit.height, unit.animator, 3);
			return true;
		}
		return false;
	}
	
	public final void startKind70(Character unit) {
		unit.height = 49;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.slot = 0;
	}
	
	public final void drawKind70(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void stepKind70(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setBoostTimer(Character unit) {
		if (playerState.progress.stage != 32 && playerState.progress.stage != 33) {
			actionRunner.moveActor(unit);
			return;
		}
		mover.clampToMap(unit);
	}
	
	public final void setBoostSpeed(Character unit) {
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
	}
	
	public final void setFlagK(Character unit) {
		PickupState pickup = (PickupState) unit.owner;
		if (playerState.progress.stage != 32 && playerState.progress.stage != 33) {
			pickup.amount = 2;
			return;
		}
		unit.isVisible = false;
		hud.applyReward(pickup.kind);
	}
	
	// moves the pickup toward the hero, closing in less each step
	public final void setBoostRadius(Character unit) {
		PickupState pickup = (PickupState) unit.owner;
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
		unit.moveState.x += (actionRunner.player.moveState.x - unit.moveState.x) / pickup.amount;
		unit.moveState.y += (actionRunner.player.moveState.y - unit.moveState.y - 30) / pickup.amount;
		pickup.amount += 2;
		if (pickup.amount > 7) {
			unit.isVisible = false;
			hud.applyReward(pickup.kind);
		}
	}
	
	public final Character spawnPickup(int x, int y, byte itemId) {
		PickupState pickup = new PickupState();
		Character unit = new Character();
		mover.registerUnit(unit);
		unit.parent = unit;
		unit.y = 70;
		unit.isVisible = true;
		unit.motion.airborne = false;
		unit.dying = true;
		unit.invincible = false;
		unit.animator.target = unit;
		unit.attackPower = unit.hp;
		mover.placeUnit(unit, x, y);
		unit.owner = pickup;
		SpriteManager.resetState(unit.altTimer);
		SpriteManager.resetState(unit.timer);
		unit.timer.type = -1;
		unit.altTimer.type = -1;
		((PickupState) unit.owner).kind = itemId;
		unit.width = 70;
		mover.runAction(unit.width, unit);
		mover.refreshTile(70);
		unit.isAlive = true;
		SpriteManager.resetState(unit.statC);
		SpriteManager.setFrame(mover.unitTable.spriteSets[unit.y], unit.statC, this.actionDefs[itemId - 1].kind);
		return unit;
	}
	
	public final Character spawnPickup(int x, int y, int itemId) {
		Character unit = spawnPickup(x, y, (byte) itemId);
		unit.motion.weight = 128;
		unit.motion.airborne = true;
		unit.motion.maxFallSpeed = 15;
		unit.motion.bounce = 64;
		unit.motion.gravityEnabled = true;
		return unit;
	}
	
	public final void loadActionDefs() {
		byte[] data = byteReader.readDatEntry(3);
		int offset = 2;
		for (int j = 0; j < 58; j++) {
			actionDefs[j] = new ResourceEntry();
			actionDefs[j].name = ResourceLoader.readString(data, offset, 20);
			offset += 20;
			actionDefs[j].code = (short) ResourceLoader.readIntLE(data, offset, 2);
			offset += 2;
			actionDefs[j].kind = (byte) ResourceLoader.readIntLE(data, offset, 1);
			offset++;
			int pathLength = ResourceLoader.readIntLE(data, offset, 1);
			offset++;
			actionDefs[j].path = ResourceLoader.readString(data, offset, pathLength);
			offset += pathLength;
		}
	}
	
	public final void startKind71(Character unit) {
		unit.height = 50;
		stateMachine.executeOpcode(unit.height, unit.animator, -1);
		unit.animator.slot = 0;
	}
	
	public final void drawKind71(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void stepKind71(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setFlagL(Character unit) {
		SpriteManager.resetState(unit.timer);
		unit.timer.type = 1;
	}
	
	public final void setShieldSpeed(Character unit) {
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
	}
	
	public final void startKind46(Character unit) {
		EmptyEntity state = new EmptyEntity();
		unit.height = 51;
		unit.owner = state;
		stateMachine.executeOpcode(unit.height, unit.animator, -1);
		unit.animator.slot = 0;
	}
	
	public final void drawKind46(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void stepKind46(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setCloakTimer(Character unit) {
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
		if (mover.tryRangedAttack(unit, 0, 10)) {
			unit.isVisible = false;
			hud.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
		}
	}
	
	public final boolean onNavigationMode(Character unit, Cursor event) {
		switch (event.offset) {
			case 0:
				unit.isVisible = false;
				hud.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
				hud.addScore(mover.getUnitAttack(unit));
				return true;
			default:
				return false;
		}
	}
	
	public final void startKind44(Character unit) {
		Timer counter = new Timer();
		unit.height = 52;
		unit.owner = counter;
		unit.isAlive = false;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.slot = -1;
	}
	
	public final void startKind45(Character unit) {
		Timer counter = new Timer();
		unit.height = 52;
		unit.owner = counter;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.slot = -1;
	}
	
	public final void drawKind44(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void stepKind44(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	// every sixth tick, steps forward and hits whatever blocks the way
	public final void setBaseSpeed(Character unit) {
		Timer counter = (Timer) unit.owner;
		Holder hit = new Holder(null);
		counter.ticks++;
		if (counter.ticks > 5) {
			counter.ticks = 0;
			StageController.applyMoveSpeed(unit, 3);
			unit.moveState.x += unit.motion.x;
			if (actionRunner.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, hit)) {
				unit.moveState.x -= unit.motion.x;
				stateMachine.executeOpcode(unit.height, unit.animator, 1);
				BoxedInt arg = new BoxedInt(0);
				effectPlayer.createAction(unit, (Character) hit.source, 6, arg);
				return;
			}
			mover.checkTrigger(unit, 0, 100);
		}
	}
	
	public final boolean onAnimFrameSync(Character unit, Cursor event) {
		if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 1);
		}
		return false;
	}
	
	public final void setSpeedCap(Character unit) {
		actionRunner.moveActor(unit);
	}
	
	public final boolean onBarrierHit(Character unit, Cursor event) {
		if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
			return true;
		}
		return false;
	}
	
	public final void startKind41(Character unit) {
		ChargeData beam = new ChargeData();
		unit.height = 53;
		unit.owner = beam;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.slot = -1;
	}
	
	public final void drawKind41(Character unit) {
		ChargeData beam = (ChargeData) unit.owner;
		boolean flipped = unit.isAlive ? mover.unitTable.spriteSets[unit.y].visible : !mover.unitTable.spriteSets[unit.y].visible;
		Rect box = pool.getPoseBox(mover.unitTable.spriteSets[unit.y], 2, 0, flipped);
		int offsetY = 0;
		Point hit = new Point();
		int x = unit.moveState.x - level.map.atk * level.map.sx - level.map.scrollX + level.map.hp;
		int y = unit.moveState.y - level.map.def * level.map.sy - level.map.scrollY + level.map.mp + unit.direction;
		GameState.setPoint(hit, 0, 0);
		if (unit.animator.x != 1 && unit.animator.x != 4) {
			if (unit.animator.x == 2) {
				mover.drawUnitIcon(unit, (short) 3);
			}
		} else {
			// extend the beam upward piece by piece until the trace ends
			do {
				mover.drawUnitPart(unit, 2, 0, offsetY, hit, 0, 0, 0);
				offsetY -= box.height;
			} while (hit.y > 0);
			GameState.setRect(beam.chargeState, unit.moveState.x + box.x, 0, box.width, unit.moveState.y);
		}
		pool.drawPoseParts(mover.unitTable.spriteSets[unit.y], 1, 0, x, y, !unit.isAlive);
	}
	
	public final void stepKind41(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setFlagII(Character unit) {
		StageController.setRenderLayer(unit, 0);
	}
	
	public final boolean checkActionDispatch(Character unit, Cursor event) {
		if (event.offset == 0) {
			ChargeData beam = (ChargeData) unit.owner;
			GameState.setRect(beam.chargeState, 0, 0, 0, 0);
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
			unit.animator.slot = 0;
		} else if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 4);
		}
		return false;
	}
	
	public final void setStateX2(Character unit) {
		StageController.setRenderLayer(unit, 0);
		CameraPanner.reset(unit.motion);
		actionRunner.moveActor(unit);
	}
	
	public final void setHasteDuration(Character unit) {
		actionRunner.moveActor(unit);
		mover.checkTrigger(unit, 8, 50);
		if (!unit.motion.airborne) {
			if (game.alertActive) {
				game.alertActive = false;
			}
			stateMachine.executeOpcode(unit.height, unit.animator, 3);
		}
	}
	
	public final void setStateX3(Character unit) {
		StageController.setRenderLayer(unit, 0);
	}
	
	public final void setSpeedDebuff(Character unit) {
		actionRunner.moveActor(unit);
		if (unit.motion.airborne) {
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
		}
	}
	
	public final void setFlagJJ(Character unit) {
		StageController.setRenderLayer(unit, 0);
	}
	
	public final void setFreezeDuration(Character unit) {
		ChargeData beam = (ChargeData) unit.owner;
		beam.chargeTime++;
		if (beam.chargeTime > 30) {
			beam.chargeTime = 0;
			CameraPanner.reset(unit.motion);
			actionRunner.moveActor(unit);
			if (!unit.motion.airborne) {
				if (game.alertActive) {
					game.alertActive = false;
				}
				effectPlayer.createAction(null, unit, 6, null);
				stateMachine.executeOpcode(unit.height, unit.animator, 1);
			}
			mover.checkTrigger(unit, 0, 50);
		}
	}
	
	public final boolean onFreezeCheck(Character unit, Cursor event) {
		if (event.offset == 0) {
			ChargeData beam = (ChargeData) unit.owner;
			GameState.setRect(beam.chargeState, 0, 0, 0, 0);
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
			unit.animator.slot = 0;
		} else if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 4);
		}
		return false;
	}
	
	public final void startKind69(Character unit) {
		CounterRecord patrol = new CounterRecord();
		unit.height = 54;
		unit.owner = patrol;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.slot = 0;
	}
	
	public final void drawKind69(Character unit) {
		mover.drawUnit(unit);
	}
	
	public final void stepKind69(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setHealTimer(Character unit) {
		actionRunner.moveActor(unit);
	}
	
	// starts walking once a type 0 unit comes within range
	public final void setHealEffect(Character unit) {
		if (game.paused) {
			return;
		}
		boolean found = false;
		if (mover.unitTable.stream != null) {
			ListNode units = mover.unitTable.stream;
			for (int i = 0; i < units.size; i++) {
				Character other = (Character) units.peekItem(i);
				if (other.y == 0 && unit != other && GameState.abs(unit.prevState.y - other.prevState.y) < 14
						&& GameState.abs(unit.prevState.x - other.prevState.x) <= 9) {
					unit.target = other;
					found = true;
					break;
				}
			}
		}
		if (found) {
			StageController.faceTarget(unit, unit.target);
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
		}
	}
	
	public final void setStateX4(Character unit) {
		StageController.setRenderLayer(unit, 0);
		StageController.applyMoveSpeed(unit, 1);
	}
	
	public final void setDamageTimer(Character unit) {
		if (game.paused) {
			return;
		}
		StageController.applyMoveSpeed(unit, 10);
		boolean canMove;
		int nextX = unit.moveState.x + unit.motion.x;
		if (nextX > 0 && nextX < (level.map.sz - 1) * level.map.sx) {
			if (actionRunner.hitsObstacle(unit, nextX, unit.moveState.y, null)) {
				BoxedInt newY = new BoxedInt(unit.moveState.y);
				boolean stepped = actionRunner.slideTo(unit, unit.moveState.y, nextX, unit.moveState.y, newY);
				unit.moveState.y = newY.value;
				canMove = stepped;
			} else {
				short flag = MapLoader.getTileAttribute(level.map, nextX / level.map.sx, unit.prevState.y);
				if (flag > 1) {
					if (flag < 10000) {
						canMove = false;
					} else {
						canMove = true;
					}
				} else {
					canMove = true;
				}
			}
		} else {
			canMove = false;
		}
		if (!canMove) {
			// turn around; stop after getting stuck at the same height too often
			CounterRecord patrol = (CounterRecord) unit.owner;
			unit.motion.x = -unit.motion.x;
			unit.isAlive = !unit.isAlive;
			if (patrol.count == unit.moveState.y) {
				patrol.limit++;
				if (patrol.limit > 3) {
					stateMachine.executeOpcode(unit.height, unit.animator, 3);
				}
			} else {
				patrol.count = unit.moveState.y;
			}
		} else if (mover.checkTrigger(unit, 0, 15)) {
			unit.motion.x = -unit.motion.x;
			unit.isAlive = !unit.isAlive;
		}
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
	}
	
	public final void setFlagL2(Character unit) {
		StageController.setRenderLayer(unit, 2);
	}
	
	public final void setDamageBuff(Character unit) {
		if (game.paused) {
			return;
		}
		if (pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC)) {
			unit.isVisible = false;
		}
	}
	
	public final void startKind42(Character unit) {
		MarkerData state = new MarkerData();
		unit.height = 55;
		unit.owner = state;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 0);
		unit.animator.slot = -1;
	}
	
	public final void drawKind42(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void stepKind42(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setFlagMM(Character unit) {
		StageController.setRenderLayer(unit, 0);
	}
	
	public final void setAuraRadius(Character unit) {
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
		mover.checkTrigger(unit, 8, 300);
	}
	
	public final boolean atGoal2(Character unit, Cursor event) {
		if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 1);
		}
		return false;
	}
	
	public final void setFlagNN(Character unit) {
		StageController.setRenderLayer(unit, 1);
	}
	
	public final void setHealDebuff(Character unit) {
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
	}
	
	public final boolean onSegmentMove(Character unit, Cursor event) {
		if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
		}
		return false;
	}
	
	public final void startKind40(Character unit) {
		PassiveData state = new PassiveData();
		unit.height = 56;
		unit.owner = state;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.slot = 0;
	}
	
	public final void drawKind40(Character unit) {
		pool.getPoseBox(mover.unitTable.spriteSets[unit.y], 0, 0, false);
		int x = unit.moveState.x - level.map.atk * level.map.sx - level.map.scrollX + level.map.hp;
		int y = unit.moveState.y - level.map.def * level.map.sy - level.map.scrollY + level.map.mp + unit.direction;
		pool.drawPoseParts(mover.unitTable.spriteSets[unit.y], 1, 0, x, y, !unit.isAlive);
	}
	
	public final void stepKind40(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
		unit.direction = 0;
	}
	
	public final void setSpeedDebuff2(Character unit) {
		actionRunner.moveActor(unit);
		unit.motion.x = 0;
	}
	
	public final void setFlagOO(Character unit) {
		StageController.setRenderLayer(unit, 1);
	}
	
	public final void setRiseSpeed(Character unit) {
		if (unit.motion.airborne) {
			mover.checkTrigger(unit, 8, 28);
		}
	}
	
	public final boolean onSectionEvent(Character unit, Cursor event) {
		if (event.offset == 5) {
			ShieldData shield = (ShieldData) event.reader;
			if (mover.canMoveBy(unit, shield.active, shield.strength)) {
				unit.motion.x = shield.strength;
				actionRunner.moveActor(unit);
				unit.motion.x = 0;
				return true;
			}
		}
		return false;
	}
	
	public final void startKind68(Character unit) {
		ToggleState push = new ToggleState();
		unit.height = 57;
		unit.owner = push;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 0);
		unit.animator.slot = -1;
	}
	
	public final void drawKind68(Character unit) {
		int x = unit.moveState.x - level.map.atk * level.map.sx - level.map.scrollX + level.map.hp;
		int y = unit.moveState.y - level.map.def * level.map.sy - level.map.scrollY + level.map.mp + unit.direction;
		pool.drawPoseParts(mover.unitTable.spriteSets[unit.y], 1, unit.statC.level, x, y, false);
	}
	
	public final void stepKind68(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void setFlagPP(Character unit) {
		StageController.setRenderLayer(unit, 0);
		StageController.applyMoveSpeed(unit, 1);
	}
	
	public final void setVanishTimer(Character unit) {
		ToggleState push = (ToggleState) unit.owner;
		if (game.paused) {
			return;
		}
		pool.advanceFrame(mover.unitTable.spriteSets[unit.y], unit.statC);
		push.mode++;
		if (push.mode > 0) {
			push.mode = 0;
			unit.moveState.x += unit.motion.x;
			if (unit.moveState.x < 0) {
				unit.moveState.x = 0;
			} else if (unit.moveState.x >= (level.map.sz - 1) * level.map.sx) {
				unit.moveState.x = (level.map.sz - 1) * level.map.sx;
			}
			mover.clampToMap(unit);
			short flag = MapLoader.getTileAttribute(level.map, unit.prevState.x, unit.prevState.y);
			// flags of 10000 and above block the block
			if (flag != 20000) {
				if (flag >= 10000) {
					unit.motion.x = 0;
				}
			} else {
				unit.motion.x = 0;
			}
			if (push.active && (actionRunner.player.animator.x == 3 || actionRunner.player.animator.x == 1
					|| actionRunner.player.animator.x == 2)) {
				if (flag == 20000 || flag >= 10000) {
					unit.motion.x = 0;
					if (flag == 20000 && game.stageClear) {
						hud.battleState.mode = 2;
						hud.battleState.endTime = input.getTime();
						return;
					}
					pushOverlapping(unit);
					return;
				}
			}
			pushOverlapping(unit);
		}
	}
	
	// moves every unit overlapping this block along with it and records whether a type 0 unit in the same column was hit
	private void pushOverlapping(Character unit) {
		Rect ownBox = new Rect();
		boolean touching = false;
		ToggleState push = (ToggleState) unit.owner;
		boolean flipped = unit.isAlive ? mover.unitTable.spriteSets[unit.y].visible : !mover.unitTable.spriteSets[unit.y].visible;
		Rect box = pool.getPoseBox(mover.unitTable.spriteSets[unit.y], unit.statC.type, 0, flipped);
		GameState.setRect(ownBox, box.x + unit.moveState.x, box.y + unit.moveState.y, box.width, box.height);
		if (mover.unitTable.stream == null) {
			return;
		}
		ListNode units = mover.unitTable.stream;
		for (int i = 0; i < units.size; i++) {
			Rect otherBox = new Rect();
			Rect scratch = new Rect();
			Character other = (Character) mover.unitTable.stream.peekItem(i);
			boolean otherFlipped = other.isAlive ? mover.unitTable.spriteSets[other.y].visible : !mover.unitTable.spriteSets[other.y].visible;
			if (unit.id != other.id) {
				Rect otherPose = pool.getPoseBox(mover.unitTable.spriteSets[other.y], other.statC.type, 0, otherFlipped);
				GameState.setRect(otherBox, otherPose.x + other.moveState.x, otherPose.y + other.moveState.y, otherPose.width, otherPose.height);
				if (other.moveState.y == ownBox.y || game.intersect(scratch, ownBox, otherBox)) {
					other.moveState.x += unit.motion.x;
					if (other.y == 0 && other.prevState.x == unit.prevState.x) {
						touching = true;
					}
				}
			}
		}
		push.active = touching;
	}
}
