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
		stateMachine = game.opcodes;
		mover = game.stage;
		pool = game.sprites;
		level = game.map;
		actionRunner = game.player;
		effectPlayer = game.shots;
		playerState = game.saves;
		hud = game.battle;
		byteReader = game.loader;
		effects = game.camera;
		tiles = game.mapLoader;
		input = game.states;
	}
	
	public final void startIdle(Character unit) {
		unit.height = 45;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.step = 0;
	}
	
	public final void drawUnit(
		Character unit
	) {
		pool.getPoseBox(mover.unitTable.types[unit.y], 0, 0, false);
		int x = unit.moveState.x - level.map.offsetCol * level.map.tileWidth - level.map.padX + level.map.baseX;
		int y = unit.moveState.y - level.map.offsetRow * level.map.tileHeight - level.map.padY + level.map.baseY + unit.direction;
		if (unit.statC.pose <= 1) {
			pool.drawPoseParts(mover.unitTable.types[unit.y], 1, unit.statC.frame, x, y, !unit.isAlive);
		} else {
			pool.drawPoseParts(mover.unitTable.types[unit.y], 2, unit.statC.frame, x, y, !unit.isAlive);
		}
	}
	
	public final void finishMove(
		Character unit
	) {
		stateMachine.runSlots(unit.height, unit.animator);
		unit.direction = 0;
	}
	
	public final void advanceUnit(
		Character unit
	) {
		actionRunner.moveActor(unit);
	}
	
	public final void holdUnit(
		Character unit
	) {
		StageController.setLayer(unit, 1);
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
				if (mover.placeUnit(unit, shield.active, shield.strength)) {
					unit.motion.direction = shield.strength;
					actionRunner.moveActor(unit);
					unit.motion.direction = 0;
					return true;
				}
				return false;
			}
			default:
				return false;
		}
	}
	
	public final void pauseUnit(
		Character unit
	) {
		StageController.setLayer(unit, 2);
	}
	
	public final void stopUnit(
		Character unit
	) {
		if (pool.advancePose(mover.unitTable.types[unit.y], unit.statC)) {
			unit.isVisible = false;
		}
	}
	
	public final void beginCollect(
		Character unit
	) {
		IntListHolder list = new IntListHolder();
		int i = unit.x - 1;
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
				index < unit.x;
				index++, slot++
			) {
				ids[slot] = index;
			}
		}
		stateMachine.executeOpcode(unit.height, unit.animator, 0);
		unit.animator.step = -1;
	}
	
	public final void updateUnit(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void endCollect(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void waitUnit(Character unit) {
		StageController.setLayer(unit, 0);
	}
	
	public final void gatherAllies(Character unit) {
		if (playerState.progress.chapter == 16 || game.stageId == 28) {
			pool.advancePose(mover.unitTable.types[unit.y], unit.statC);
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
	
	public final void idleUnit(
		Character unit
	) {
		StageController.setLayer(unit, 3);
	}
	
	public final void scatterAllies(Character unit) {
		pool.advancePose(mover.unitTable.types[unit.y], unit.statC);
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
	
	public final void resumeUnit(
		Character unit
	) {
		StageController.setLayer(unit, 2);
	}
	
	public final void checkTarget(Character unit) {
		if (pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC)) {
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
		}
	}
	
	public final void restUnit(
		Character unit
	) {
		StageController.setLayer(unit, 1);
	}
	
	public final void checkPassage(Character unit) {
		if (pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC)) {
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
			flipped = mover.unitTable.types[unit.y].flipped;
		} else {
			flipped = !mover.unitTable.types[unit.y].flipped;
		}
		Rect boxA = pool.getPoseBox(mover.unitTable.types[unit.y], 0, 0, flipped);
		GameState.setRect(ownBox, boxA.x + unit.moveState.x, boxA.y + unit.moveState.y, boxA.w, boxA.h);
		if (mover.unitTable.units == null) {
			return false;
		}
		ListNode list = mover.unitTable.units;
		for (int i = 0; i < list.size; i++) {
			Character other = (Character) mover.unitTable.units.peekItem((i));
			if (unit.x == other.x || unit.moveState.y != other.moveState.y) {
				continue;
			}
			if (other.isAlive) {
				flipped = mover.unitTable.types[other.y].flipped;
			} else {
				flipped = !mover.unitTable.types[other.y].flipped;
			}
			Rect boxB = pool.getPoseBox(mover.unitTable.types[other.y], 0, 0, flipped);
			GameState.setRect(otherBox, boxB.x + other.moveState.x, boxB.y + other.moveState.y, boxB.w, boxB.h);
			if (game.intersects(scratch, ownBox, otherBox)) {
				return true;
			}
		}
		return false;
	}
	
	public final void beginAttack(
		Character unit
	) {
		ItemList list = new ItemList();
		int i = unit.x - 1;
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
				index < unit.x;
				index++, slot++
			) {
				ids[slot] = index;
			}
		}
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.step = -1;
	}
	
	public final void attackUpdate(
		Character unit
	) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void attackEnd(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void attackWait(
		Character unit
	) {
		StageController.setLayer(unit, 0);
	}
	
	public final void strikeTarget(
		Character unit
	) {
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
	}
	
	public final boolean onAttackEvent(Character unit, Cursor event) {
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
	
	public final void runUnit(
		Character unit
	) {
		StageController.setLayer(unit, 1);
	}
	
	public final void strikeHit(
		Character unit
	) {
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
	}
	
	public final boolean onStrikeEvent(Character unit, Cursor event) {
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
		MapCell tile = level.map.cells[unit.tile.y * level.map.columns + unit.tile.x];
		state.minValue = tile.attribute;
		tile.attribute = 1;
		stateMachine.executeOpcode(unit.height, unit.animator, 0);
		unit.animator.step = -1;
	}
	
	public final void drawPatrol(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void endPatrol(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void enterBlocked(Character unit) {
		StageController.setLayer(unit, 1);
	}
	
	public final void animateBlocked(Character unit) {
		pool.advancePose(mover.unitTable.types[unit.y], unit.statC);
	}
	
	public final boolean onBlockedSignal(Character unit, Cursor event) {
		if (event.offset == 6 && ((BoxedInt) event.reader).value == 0) {
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
			return true;
		}
		return false;
	}
	
	public final void enterBlockedIdle(Character unit) {
		StageController.setLayer(unit, 0);
	}
	
	public final void animateBlockedIdle(Character unit) {
		pool.advancePose(mover.unitTable.types[unit.y], unit.statC);
	}
	
	public final boolean onBlockedIdleSignal(Character unit, Cursor event) {
		if (event.offset == 6 && ((BoxedInt) event.reader).value != 0) {
			stateMachine.executeOpcode(unit.height, unit.animator, 3);
			return true;
		}
		return false;
	}
	
	public final void enterRelease(Character unit) {
		StageController.setLayer(unit, 3);
	}
	
	// restores the map cell's original attribute once the pose is done
	public final void animateRelease(Character unit) {
		if (pool.advancePose(mover.unitTable.types[unit.y], unit.statC)) {
			ByteRange state = (ByteRange) unit.owner;
			MapCell tile = level.map.cells[unit.tile.y * level.map.columns + unit.tile.x];
			tile.attribute = state.minValue;
			stateMachine.executeOpcode(unit.height, unit.animator, 1);
		}
	}
	
	public final boolean onReleasedSignal(Character unit, Cursor event) {
		if (event.offset == 6 && ((BoxedInt) event.reader).value == 0) {
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
			return true;
		}
		return false;
	}
	
	public final void enterReblock(Character unit) {
		StageController.setLayer(unit, 2);
	}
	
	public final void animateReblock(Character unit) {
		if (pool.advancePose(mover.unitTable.types[unit.y], unit.statC)) {
			MapCell tile = level.map.cells[unit.tile.y * level.map.columns + unit.tile.x];
			tile.attribute = 1;
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
		}
	}
	
	public final boolean onReblockSignal(Character unit, Cursor event) {
		if (event.offset == 6 && ((BoxedInt) event.reader).value != 0) {
			stateMachine.executeOpcode(unit.height, unit.animator, 3);
			return true;
		}
		return false;
	}
	
	public final void startPickup(Character unit) {
		unit.height = 49;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.step = 0;
	}
	
	public final void drawPickup(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void endPickup(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void movePickup(Character unit) {
		if (playerState.progress.chapter != 32 && playerState.progress.chapter != 33) {
			actionRunner.moveActor(unit);
			return;
		}
		mover.clampToMap(unit);
	}
	
	public final void animatePickup(Character unit) {
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
	}
	
	public final void collectPickup(Character unit) {
		PickupState pickup = (PickupState) unit.owner;
		if (playerState.progress.chapter != 32 && playerState.progress.chapter != 33) {
			pickup.step = 2;
			return;
		}
		unit.isVisible = false;
		hud.giveItem(pickup.itemId);
	}
	
	// moves the pickup toward the hero, closing in less each step
	public final void flyPickup(Character unit) {
		PickupState pickup = (PickupState) unit.owner;
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
		unit.moveState.x += (actionRunner.hero.moveState.x - unit.moveState.x) / pickup.step;
		unit.moveState.y += (actionRunner.hero.moveState.y - unit.moveState.y - 30) / pickup.step;
		pickup.step += 2;
		if (pickup.step > 7) {
			unit.isVisible = false;
			hud.giveItem(pickup.itemId);
		}
	}
	
	public final Character spawnPickup(int x, int y, byte itemId) {
		PickupState pickup = new PickupState();
		Character unit = new Character();
		mover.initUnit(unit);
		unit.self = unit;
		unit.y = 70;
		unit.isVisible = true;
		unit.motion.airborne = false;
		unit.enabled = true;
		unit.selectable = false;
		unit.animator.actor = unit;
		unit.attackPower = unit.maxAttackPower;
		mover.placeUnit(unit, x, y);
		unit.owner = pickup;
		SpriteManager.resetAnim(unit.prevAnim);
		SpriteManager.resetAnim(unit.queuedAnim);
		unit.queuedAnim.pose = -1;
		unit.prevAnim.pose = -1;
		((PickupState) unit.owner).itemId = itemId;
		unit.typeId = 70;
		mover.registerUnit(unit.typeId, unit);
		mover.loadType(70);
		unit.isAlive = true;
		SpriteManager.resetAnim(unit.statC);
		SpriteManager.setPose(mover.unitTable.types[unit.y], unit.statC, this.actionDefs[itemId - 1].kind);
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
	
	public final void startDecor(Character unit) {
		unit.height = 50;
		stateMachine.executeOpcode(unit.height, unit.animator, -1);
		unit.animator.step = 0;
	}
	
	public final void drawDecor(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void endDecor(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void enterDecor(Character unit) {
		SpriteManager.resetAnim(unit.queuedAnim);
		unit.queuedAnim.pose = 1;
	}
	
	public final void animateDecor(Character unit) {
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
	}
	
	public final void startProjectile(Character unit) {
		EmptyEntity state = new EmptyEntity();
		unit.height = 51;
		unit.owner = state;
		stateMachine.executeOpcode(unit.height, unit.animator, -1);
		unit.animator.step = 0;
	}
	
	public final void drawProjectile(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void endProjectile(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void moveProjectile(Character unit) {
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
		if (mover.checkCollision(unit, 0, 10)) {
			unit.isVisible = false;
			hud.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
		}
	}
	
	public final boolean onProjectileEvent(Character unit, Cursor event) {
		switch (event.offset) {
			case 0:
				unit.isVisible = false;
				hud.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
				hud.addScore(mover.rewardFor(unit));
				return true;
			default:
				return false;
		}
	}
	
	public final void startShooterLeft(Character unit) {
		Timer counter = new Timer();
		unit.height = 52;
		unit.owner = counter;
		unit.isAlive = false;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.step = -1;
	}
	
	public final void startShooterRight(Character unit) {
		Timer counter = new Timer();
		unit.height = 52;
		unit.owner = counter;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.step = -1;
	}
	
	public final void drawShooter(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void endShooter(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	// every sixth tick, steps forward and hits whatever blocks the way
	public final void updateShooter(Character unit) {
		Timer counter = (Timer) unit.owner;
		Holder hit = new Holder(null);
		counter.ticks++;
		if (counter.ticks > 5) {
			counter.ticks = 0;
			StageController.setVelocity(unit, 3);
			unit.moveState.x += unit.motion.direction;
			if (actionRunner.collides(unit, unit.moveState.x, unit.moveState.y, hit)) {
				unit.moveState.x -= unit.motion.direction;
				stateMachine.executeOpcode(unit.height, unit.animator, 1);
				BoxedInt arg = new BoxedInt(0);
				effectPlayer.createAction(unit, (Character) hit.value, 6, arg);
				return;
			}
			mover.checkTrigger(unit, 0, 100);
		}
	}
	
	public final boolean onShooterFired(Character unit, Cursor event) {
		if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 1);
		}
		return false;
	}
	
	public final void moveShooter(Character unit) {
		actionRunner.moveActor(unit);
	}
	
	public final boolean onShooterReloaded(Character unit, Cursor event) {
		if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
			return true;
		}
		return false;
	}
	
	public final void startBeam(Character unit) {
		ChargeData beam = new ChargeData();
		unit.height = 53;
		unit.owner = beam;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.step = -1;
	}
	
	public final void drawBeam(Character unit) {
		ChargeData beam = (ChargeData) unit.owner;
		boolean flipped = unit.isAlive ? mover.unitTable.types[unit.y].flipped : !mover.unitTable.types[unit.y].flipped;
		Rect box = pool.getPoseBox(mover.unitTable.types[unit.y], 2, 0, flipped);
		int offsetY = 0;
		Point hit = new Point();
		int x = unit.moveState.x - level.map.offsetCol * level.map.tileWidth - level.map.padX + level.map.baseX;
		int y = unit.moveState.y - level.map.offsetRow * level.map.tileHeight - level.map.padY + level.map.baseY + unit.direction;
		GameState.setPoint(hit, 0, 0);
		if (unit.animator.state != 1 && unit.animator.state != 4) {
			if (unit.animator.state == 2) {
				mover.setStatus(unit, (short) 3);
			}
		} else {
			// extend the beam upward piece by piece until the trace ends
			do {
				mover.traceLine(unit, 2, 0, offsetY, hit, 0, 0, 0);
				offsetY -= box.h;
			} while (hit.y > 0);
			GameState.setRect(beam.area, unit.moveState.x + box.x, 0, box.w, unit.moveState.y);
		}
		pool.drawPoseParts(mover.unitTable.types[unit.y], 1, 0, x, y, !unit.isAlive);
	}
	
	public final void endBeam(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void enterBeamFire(Character unit) {
		StageController.setLayer(unit, 0);
	}
	
	public final boolean onBeamFireEvent(Character unit, Cursor event) {
		if (event.offset == 0) {
			ChargeData beam = (ChargeData) unit.owner;
			GameState.setRect(beam.area, 0, 0, 0, 0);
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
			unit.animator.step = 0;
		} else if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 4);
		}
		return false;
	}
	
	public final void enterBeamFall(Character unit) {
		StageController.setLayer(unit, 0);
		CameraPanner.applyMotion(unit.motion);
		actionRunner.moveActor(unit);
	}
	
	public final void updateBeamFall(Character unit) {
		actionRunner.moveActor(unit);
		mover.checkTrigger(unit, 8, 50);
		if (!unit.motion.airborne) {
			if (game.alertActive) {
				game.alertActive = false;
			}
			stateMachine.executeOpcode(unit.height, unit.animator, 3);
		}
	}
	
	public final void enterBeamLanded(Character unit) {
		StageController.setLayer(unit, 0);
	}
	
	public final void updateBeamLanded(Character unit) {
		actionRunner.moveActor(unit);
		if (unit.motion.airborne) {
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
		}
	}
	
	public final void enterBeamCharge(Character unit) {
		StageController.setLayer(unit, 0);
	}
	
	public final void updateBeamCharge(Character unit) {
		ChargeData beam = (ChargeData) unit.owner;
		beam.ticks++;
		if (beam.ticks > 30) {
			beam.ticks = 0;
			CameraPanner.applyMotion(unit.motion);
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
	
	public final boolean onBeamChargeEvent(Character unit, Cursor event) {
		if (event.offset == 0) {
			ChargeData beam = (ChargeData) unit.owner;
			GameState.setRect(beam.area, 0, 0, 0, 0);
			stateMachine.executeOpcode(unit.height, unit.animator, 2);
			unit.animator.step = 0;
		} else if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 4);
		}
		return false;
	}
	
	public final void startWalker(Character unit) {
		CounterRecord patrol = new CounterRecord();
		unit.height = 54;
		unit.owner = patrol;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.step = 0;
	}
	
	public final void drawWalker(Character unit) {
		mover.renderUnit(unit);
	}
	
	public final void endWalker(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void updateWalkerIdle(Character unit) {
		actionRunner.moveActor(unit);
	}
	
	// starts walking once a type 0 unit comes within range
	public final void findWalkerTarget(Character unit) {
		if (game.paused) {
			return;
		}
		boolean found = false;
		if (mover.unitTable.units != null) {
			ListNode units = mover.unitTable.units;
			for (int i = 0; i < units.size; i++) {
				Character other = (Character) units.peekItem(i);
				if (other.y == 0 && unit != other && GameState.abs(unit.tile.y - other.tile.y) < 14
						&& GameState.abs(unit.tile.x - other.tile.x) <= 9) {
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
	
	public final void enterWalk(Character unit) {
		StageController.setLayer(unit, 0);
		StageController.setVelocity(unit, 1);
	}
	
	public final void updateWalk(Character unit) {
		if (game.paused) {
			return;
		}
		StageController.setVelocity(unit, 10);
		boolean canMove;
		int nextX = unit.moveState.x + unit.motion.direction;
		if (nextX > 0 && nextX < (level.map.columns - 1) * level.map.tileWidth) {
			if (actionRunner.collides(unit, nextX, unit.moveState.y, null)) {
				BoxedInt newY = new BoxedInt(unit.moveState.y);
				boolean stepped = actionRunner.stepOnto(unit, unit.moveState.y, nextX, unit.moveState.y, newY);
				unit.moveState.y = newY.value;
				canMove = stepped;
			} else {
				short flag = MapLoader.getTileFlag(level.map, nextX / level.map.tileWidth, unit.tile.y);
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
			unit.motion.direction = -unit.motion.direction;
			unit.isAlive = !unit.isAlive;
			if (patrol.lastY == unit.moveState.y) {
				patrol.stuckCount++;
				if (patrol.stuckCount > 3) {
					stateMachine.executeOpcode(unit.height, unit.animator, 3);
				}
			} else {
				patrol.lastY = unit.moveState.y;
			}
		} else if (mover.checkTrigger(unit, 0, 15)) {
			unit.motion.direction = -unit.motion.direction;
			unit.isAlive = !unit.isAlive;
		}
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
	}
	
	public final void enterWalkerDeath(Character unit) {
		StageController.setLayer(unit, 2);
	}
	
	public final void updateWalkerDeath(Character unit) {
		if (game.paused) {
			return;
		}
		if (pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC)) {
			unit.isVisible = false;
		}
	}
	
	public final void startSwitch(Character unit) {
		MarkerData state = new MarkerData();
		unit.height = 55;
		unit.owner = state;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 0);
		unit.animator.step = -1;
	}
	
	public final void drawSwitch(Character unit) {
		mover.drawUnitFlipped(unit);
	}
	
	public final void endSwitch(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void enterSwitchOff(Character unit) {
		StageController.setLayer(unit, 0);
	}
	
	public final void updateSwitchOff(Character unit) {
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
		mover.checkTrigger(unit, 8, 300);
	}
	
	public final boolean onSwitchOffEvent(Character unit, Cursor event) {
		if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 1);
		}
		return false;
	}
	
	public final void enterSwitchOn(Character unit) {
		StageController.setLayer(unit, 1);
	}
	
	public final void updateSwitchOn(Character unit) {
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
	}
	
	public final boolean onSwitchOnEvent(Character unit, Cursor event) {
		if (event.offset == 6) {
			stateMachine.executeOpcode(unit.height, unit.animator, 0);
		}
		return false;
	}
	
	public final void startPlatform(Character unit) {
		PassiveData state = new PassiveData();
		unit.height = 56;
		unit.owner = state;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 1);
		unit.animator.step = 0;
	}
	
	public final void drawPlatform(Character unit) {
		pool.getPoseBox(mover.unitTable.types[unit.y], 0, 0, false);
		int x = unit.moveState.x - level.map.offsetCol * level.map.tileWidth - level.map.padX + level.map.baseX;
		int y = unit.moveState.y - level.map.offsetRow * level.map.tileHeight - level.map.padY + level.map.baseY + unit.direction;
		pool.drawPoseParts(mover.unitTable.types[unit.y], 1, 0, x, y, !unit.isAlive);
	}
	
	public final void endPlatform(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
		unit.direction = 0;
	}
	
	public final void updatePlatformFall(Character unit) {
		actionRunner.moveActor(unit);
		unit.motion.direction = 0;
	}
	
	public final void enterPlatformRest(Character unit) {
		StageController.setLayer(unit, 1);
	}
	
	public final void updatePlatformRest(Character unit) {
		if (unit.motion.airborne) {
			mover.checkTrigger(unit, 8, 28);
		}
	}
	
	public final boolean onPlatformEvent(Character unit, Cursor event) {
		if (event.offset == 5) {
			ShieldData shield = (ShieldData) event.reader;
			if (mover.placeUnit(unit, shield.active, shield.strength)) {
				unit.motion.direction = shield.strength;
				actionRunner.moveActor(unit);
				unit.motion.direction = 0;
				return true;
			}
		}
		return false;
	}
	
	public final void startPushBlock(Character unit) {
		ToggleState push = new ToggleState();
		unit.height = 57;
		unit.owner = push;
		unit.isAlive = true;
		stateMachine.executeOpcode(unit.height, unit.animator, 0);
		unit.animator.step = -1;
	}
	
	public final void drawPushBlock(Character unit) {
		int x = unit.moveState.x - level.map.offsetCol * level.map.tileWidth - level.map.padX + level.map.baseX;
		int y = unit.moveState.y - level.map.offsetRow * level.map.tileHeight - level.map.padY + level.map.baseY + unit.direction;
		pool.drawPoseParts(mover.unitTable.types[unit.y], 1, unit.statC.frame, x, y, false);
	}
	
	public final void endPushBlock(Character unit) {
		stateMachine.runSlots(unit.height, unit.animator);
	}
	
	public final void enterPushBlock(Character unit) {
		StageController.setLayer(unit, 0);
		StageController.setVelocity(unit, 1);
	}
	
	public final void updatePushBlock(Character unit) {
		ToggleState push = (ToggleState) unit.owner;
		if (game.paused) {
			return;
		}
		pool.advanceFrame(mover.unitTable.types[unit.y], unit.statC);
		push.ticks++;
		if (push.ticks > 0) {
			push.ticks = 0;
			unit.moveState.x += unit.motion.direction;
			if (unit.moveState.x < 0) {
				unit.moveState.x = 0;
			} else if (unit.moveState.x >= (level.map.columns - 1) * level.map.tileWidth) {
				unit.moveState.x = (level.map.columns - 1) * level.map.tileWidth;
			}
			mover.clampToMap(unit);
			short flag = MapLoader.getTileFlag(level.map, unit.tile.x, unit.tile.y);
			// flags of 10000 and above block the block
			if (flag != 20000) {
				if (flag >= 10000) {
					unit.motion.direction = 0;
				}
			} else {
				unit.motion.direction = 0;
			}
			if (push.touchingHero && (actionRunner.hero.animator.state == 3 || actionRunner.hero.animator.state == 1
					|| actionRunner.hero.animator.state == 2)) {
				if (flag == 20000 || flag >= 10000) {
					unit.motion.direction = 0;
					if (flag == 20000 && game.exitUnlocked) {
						hud.result.mode = 2;
						hud.result.returnState = input.currentState();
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
		boolean flipped = unit.isAlive ? mover.unitTable.types[unit.y].flipped : !mover.unitTable.types[unit.y].flipped;
		Rect box = pool.getPoseBox(mover.unitTable.types[unit.y], unit.statC.pose, 0, flipped);
		GameState.setRect(ownBox, box.x + unit.moveState.x, box.y + unit.moveState.y, box.w, box.h);
		if (mover.unitTable.units == null) {
			return;
		}
		ListNode units = mover.unitTable.units;
		for (int i = 0; i < units.size; i++) {
			Rect otherBox = new Rect();
			Rect scratch = new Rect();
			Character other = (Character) mover.unitTable.units.peekItem(i);
			boolean otherFlipped = other.isAlive ? mover.unitTable.types[other.y].flipped : !mover.unitTable.types[other.y].flipped;
			if (unit.x != other.x) {
				Rect otherPose = pool.getPoseBox(mover.unitTable.types[other.y], other.statC.pose, 0, otherFlipped);
				GameState.setRect(otherBox, otherPose.x + other.moveState.x, otherPose.y + other.moveState.y, otherPose.w, otherPose.h);
				if (other.moveState.y == ownBox.y || game.intersects(scratch, ownBox, otherBox)) {
					other.moveState.x += unit.motion.direction;
					if (other.y == 0 && other.tile.x == unit.tile.x) {
						touching = true;
					}
				}
			}
		}
		push.touchingHero = touching;
	}
}
