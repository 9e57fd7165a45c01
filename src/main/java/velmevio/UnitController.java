/*
 * Runs the per-kind behaviour of stage units as state machines driven by the dispatcher. Each
 * startKindN method stores a machine number and sometimes a per-unit data object in the unit,
 * picks the first state with changeState and sets globalState. Each stepKindN method calls
 * runStates, and the enter, update and on methods hold the work for one kind and state.
 * Switch-like kinds 48 and 39 collect the ids of the units just before them and send them event 6,
 * which kinds 41 to 44 answer by changing state; kind 43 also rewrites a map cell attribute.
 * bindDependencies must run before anything else, and loadItemDefs must run before spawnPickup.
 */
package velmevio;

public final class UnitController {
	
	/**
	 * Taken from the singleton when the object is built; every collaborator below is copied out of
	 * it later.
	 */
	private GameState game = GameState.instance;
	
	/**
	 * These stay null until bindDependencies runs, so calling any kind method before it throws a
	 * NullPointerException.
	 */
	private OpcodeDispatcher dispatcher;
	private StageController stage;
	private SpriteManager sprites;
	private MapController mapController;
	private PlayerController player;
	private ShotConfigurator shots;
	private GameSaveManager saveManager;
	private BattleScreen battleScreen;
	private ResourceLoader loader;
	private CameraPanner cameraPanner;
	private MapLoader mapLoader;
	private GameStateManager stateManager;
	
	/**
	 * Holds one definition per item, filled by loadItemDefs; spawnPickup reads slot itemId - 1, so
	 * item ids run from 1 to 58.
	 */
	ResourceEntry[] itemDefs = new ResourceEntry[58];
	
	/**
	 * Copies the collaborators out of the shared GameState; it has to run after those GameState
	 * fields are set, or the copies will be null.
	 */
	public final void bindDependencies() {
		dispatcher = game.dispatcher;
		stage = game.stage;
		sprites = game.sprites;
		mapController = game.mapController;
		player = game.player;
		shots = game.shots;
		saveManager = game.saveManager;
		battleScreen = game.battleScreen;
		loader = game.loader;
		cameraPanner = game.cameraPanner;
		mapLoader = game.mapLoader;
		stateManager = game.stateManager;
	}
	
	public final void startKind38(Character unit) {
		// Kind 38 uses machine 45 and starts in state 1, where it can be damaged and pushed.
		unit.machine = 45;
		dispatcher.changeState(unit.machine, unit.stateCell, 1);
		unit.stateCell.globalState = 0;
	}
	
	public final void drawKind38(
		Character unit
	) {
		sprites.getPoseBox(stage.unitTable.spriteSets[unit.type], 0, 0, false);
		// World to screen: subtract the left edge of the first visible column and the fine scroll,
		// then add the viewport origin. Example: x 500, firstColumn 10, tileWidth 32, scrollX 4,
		// viewLeft 0 gives 500 - 320 - 4 + 0 = 176.
		int x = unit.position.x - mapController.map.firstColumn * mapController.map.tileWidth - mapController.map.scrollX + mapController.map.viewLeft;
		// Same conversion for y, plus the per-tick offsetY, which stepKind38 clears after the
		// states run.
		int y = unit.position.y - mapController.map.firstRow * mapController.map.tileHeight - mapController.map.scrollY + mapController.map.viewTop + unit.offsetY;
		// Animation types 0 and 1 draw from pose set 1, and any other type draws from pose set 2;
		// the flip follows the facing.
		if (unit.animation.type <= 1) {
			sprites.drawPoseParts(stage.unitTable.spriteSets[unit.type], 1, unit.animation.frame, x, y, !unit.facingRight);
		} else {
			sprites.drawPoseParts(stage.unitTable.spriteSets[unit.type], 2, unit.animation.frame, x, y, !unit.facingRight);
		}
	}
	
	public final void stepKind38(
		Character unit
	) {
		dispatcher.runStates(unit.machine, unit.stateCell);
		// Cleared after the states run, so any vertical offset has to be set again on each tick to
		// show.
		unit.offsetY = 0;
	}
	
	public final void updateKind38State0(
		Character unit
	) {
		player.moveActor(unit);
	}
	
	public final void enterKind38State1(
		Character unit
	) {
		StageController.queueAnimation(unit, 1);
	}
	
	public final boolean onKind38State1(
		Character unit,
		Cursor event
	) {
		// Returns true when the event was handled. Kind 0 carries Stats with the damage, and kind
		// 5 carries ShieldData describing a push.
		switch (event.kind) {
			case 0: {
				Stats hit = ((Stats) event.payload);
				unit.health -= hit.damage;
				// At zero or less health the unit moves to state 2, where updateKind38State2
				// clears alive once the death pose finishes.
				if (unit.health <= 0) {
					dispatcher.changeState(unit.machine, unit.stateCell, 2);
				}
				return true;
			}
			case 5: {
				ShieldData push = ((ShieldData) event.payload);
				// motion.x is set to the push step only for the length of this one moveActor call
				// and then zeroed, so the push moves the unit exactly one step and leaves no
				// drift.
				if (stage.canMoveBy(unit, push.right, push.stepX)) {
					unit.motion.x = push.stepX;
					player.moveActor(unit);
					unit.motion.x = 0;
					return true;
				}
				return false;
			}
			default:
				return false;
		}
	}
	
	public final void enterKind38State2(
		Character unit
	) {
		StageController.queueAnimation(unit, 2);
	}
	
	public final void updateKind38State2(
		Character unit
	) {
		if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
			unit.alive = false;
		}
	}
	
	public final void startKind48(
		Character unit
	) {
		IntListHolder list = new IntListHolder();
		// Scans downward from the id just below this unit, so only units registered immediately
		// before it can be linked.
		int i = unit.id - 1;
		unit.machine = 46;
		unit.data = list;
		unit.facingRight = true;
		// count the directly preceding units of types 42..45
		while (i >= 0) {
			// The scan stops at the first missing id or the first unit of another type. Example:
			// id 10, where ids 9 and 8 are type 43 and id 7 is type 12, gives size 2 with i ending
			// at 7.
			Character other = stage.findUnitById((i));
			if (other == null) {
				break;
			}
			int type = other.type;
			if (type == 42 || type == 43 || type == 44 || type == 45) {
			} else {
				break;
			}
			list.size++;
			i--;
		}
		// The array is sized after counting and then filled in ascending id order starting at i +
		// 1; in the example above that gives values [8, 9].
		list.values = new int[list.size];
		if (list.size > 0) {
			int[] ids = list.values;
			for (
				int index = i + 1, slot = 0;
				index < unit.id;
				index++, slot++
			) {
				ids[slot] = index;
			}
		}
		dispatcher.changeState(unit.machine, unit.stateCell, 0);
		// Starts in state 0 with globalState -1, unlike kinds such as 38 that use 0.
		unit.stateCell.globalState = -1;
	}
	
	public final void drawKind48(Character unit) {
		stage.drawUnitFlipped(unit);
	}
	
	public final void stepKind48(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void enterKind48State0(Character unit) {
		StageController.queueAnimation(unit, 0);
	}
	
	public final void updateKind48State0(Character unit) {
		// Only progress stage 16 or stage index 28 activate the switch; on any other stage it
		// neither animates nor reacts.
		if (saveManager.progress.stage == 16 || game.stageIndex == 28) {
			sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
			// The cycle is: overlap in state 0 sends value 1 and enters state 1; when that
			// animation ends, state 3; when the overlap ends, value 0 is sent and state 2 runs;
			// when that animation ends, back to state 0.
			if (overlapsUnitOnRow(unit)) {
				IntListHolder list = ((IntListHolder) unit.data);
				int[] ids = list.values;
				for (int i = 0; i < list.size; i++) {
					Character other = stage.findUnitById((ids[i]));
					// Value 1 is nonzero, so a linked kind 43 unit in state 0 or 2 answers it by
					// entering state 3.
					BoxedInt arg = new BoxedInt(1);
					shots.sendEvent(unit, other, 6, arg);
				}
				dispatcher.changeState(unit.machine, unit.stateCell, 1);
			}
		}
	}
	
	public final void enterKind48State3(
		Character unit
	) {
		StageController.queueAnimation(unit, 3);
	}
	
	public final void updateKind48State3(Character unit) {
		sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
		// While anything still overlaps, the switch stays held down and sends nothing.
		if (overlapsUnitOnRow(unit)) {
			return;
		}
		IntListHolder list = ((IntListHolder) unit.data);
		int[] ids = list.values;
		for (int i = 0; i < list.size; i++) {
			BoxedInt arg = new BoxedInt(0);
			Character other = stage.findUnitById((ids[i]));
			shots.sendEvent(unit, other, 6, arg);
		}
		dispatcher.changeState(unit.machine, unit.stateCell, 2);
	}
	
	public final void enterKind48State2(
		Character unit
	) {
		StageController.queueAnimation(unit, 2);
	}
	
	public final void updateKind48State2(Character unit) {
		// Each of states 2 and 1 moves on only when advanceFrame reports that the animation has
		// finished.
		if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
			dispatcher.changeState(unit.machine, unit.stateCell, 0);
		}
	}
	
	public final void enterKind48State1(
		Character unit
	) {
		StageController.queueAnimation(unit, 1);
	}
	
	public final void updateKind48State1(Character unit) {
		if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
			dispatcher.changeState(unit.machine, unit.stateCell, 3);
		}
	}
	
	// true when another unit on the same row overlaps this unit's pose box
	private boolean overlapsUnitOnRow(
		Character unit
	) {
		// scratch only receives the intersection result; nothing reads it afterwards.
		Rect scratch, ownBox, otherBox;
		boolean flipped;
		scratch = new Rect();
		ownBox = new Rect();
		otherBox = new Rect();
		// A unit facing right flips by its sprite set's facesLeft flag, and a unit facing left
		// flips by its inverse, so the box matches the drawn orientation.
		if (unit.facingRight) {
			flipped = stage.unitTable.spriteSets[unit.type].facesLeft;
		} else {
			flipped = !stage.unitTable.spriteSets[unit.type].facesLeft;
		}
		Rect boxA = sprites.getPoseBox(stage.unitTable.spriteSets[unit.type], 0, 0, flipped);
		// The pose box is relative to the unit, so it is shifted by the unit's position into world
		// space.
		GameState.setRect(ownBox, boxA.x + unit.position.x, boxA.y + unit.position.y, boxA.width, boxA.height);
		if (stage.unitTable.units == null) {
			return false;
		}
		ListNode list = stage.unitTable.units;
		for (int i = 0; i < list.size; i++) {
			Character other = (Character) stage.unitTable.units.peekItem((i));
			// Skips the unit itself and any unit whose y is not exactly equal, so only units
			// standing at the same height can press the switch.
			if (unit.id == other.id || unit.position.y != other.position.y) {
				continue;
			}
			if (other.facingRight) {
				flipped = stage.unitTable.spriteSets[other.type].facesLeft;
			} else {
				flipped = !stage.unitTable.spriteSets[other.type].facesLeft;
			}
			Rect boxB = sprites.getPoseBox(stage.unitTable.spriteSets[other.type], 0, 0, flipped);
			GameState.setRect(otherBox, boxB.x + other.position.x, boxB.y + other.position.y, boxB.width, boxB.height);
			if (game.intersect(scratch, ownBox, otherBox)) {
				return true;
			}
		}
		return false;
	}
	
	public final void startKind39(
		Character unit
	) {
		ItemList list = new ItemList();
		// Same scan as startKind48, but only types 42 and 43 are linked, and the unit starts in
		// state 1 instead of 0.
		int i = unit.id - 1;
		unit.machine = 47;
		unit.data = list;
		unit.facingRight = true;
		// count the directly preceding units of types 42 and 43
		while (i >= 0) {
			Character other = stage.findUnitById((i));
			if (other == null) {
				break;
			}
			int type = other.type;
			if (type == 42 || type == 43) {
			} else {
				break;
			}
			list.count++;
			i--;
		}
		list.values = new int[list.count];
		if (list.count > 0) {
			int[] ids = list.values;
			for (
				int index = i + 1, slot = 0;
				index < unit.id;
				index++, slot++
			) {
				ids[slot] = index;
			}
		}
		dispatcher.changeState(unit.machine, unit.stateCell, 1);
		unit.stateCell.globalState = -1;
	}
	
	public final void drawKind39(
		Character unit
	) {
		stage.drawUnitFlipped(unit);
	}
	
	public final void stepKind39(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void enterKind39State0(
		Character unit
	) {
		StageController.queueAnimation(unit, 0);
	}
	
	public final void updateKind39State0(
		Character unit
	) {
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
	}
	
	public final boolean onKind39State0(Character unit, Cursor event) {
		// Each event 6 sends the linked units value 0 and moves to state 1, while state 1 sends
		// value 1 and returns to state 0, so the value alternates from one toggle to the next.
		if (event.kind == 6) {
			ItemList list = (ItemList) unit.data;
			int[] ids = list.values;
			for (int i = 0; i < list.count; i++) {
				Character other = stage.findUnitById(ids[i]);
				BoxedInt arg = new BoxedInt(0);
				shots.sendEvent(unit, other, 6, arg);
			}
			dispatcher.changeState(unit.machine, unit.stateCell, 1);
			// Unlike the state 1 handler, this path reports the event as not handled even though
			// it changed state.
			return false;
		}
		return false;
	}
	
	public final void enterKind39State1(
		Character unit
	) {
		StageController.queueAnimation(unit, 1);
	}
	
	public final void updateKind39State1(
		Character unit
	) {
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
	}
	
	public final boolean onKind39State1(Character unit, Cursor event) {
		if (event.kind == 6) {
			ItemList list = (ItemList) unit.data;
			int[] ids = list.values;
			for (int i = 0; i < list.count; i++) {
				Character other = stage.findUnitById(ids[i]);
				BoxedInt arg = new BoxedInt(1);
				shots.sendEvent(unit, other, 6, arg);
			}
			dispatcher.changeState(unit.machine, unit.stateCell, 0);
			return true;
		}
		return false;
	}
	
	public final void startKind43(
		Character unit
	) {
		ByteRange state = new ByteRange();
		// Machine 48 with a ByteRange that keeps the cell's original attribute so it can be
		// restored later.
		unit.machine = 48;
		unit.data = state;
		unit.facingRight = true;
		// Cells are stored row-major: with 40 columns, cell (5, 3) is index 3 * 40 + 5 = 125.
		MapCell tile = mapController.map.cells[unit.cell.y * mapController.map.columns + unit.cell.x];
		state.savedAttribute = tile.attribute;
		// Attribute 1 is written over the cell at once, so the unit starts in the state that
		// matches that value.
		tile.attribute = 1;
		dispatcher.changeState(unit.machine, unit.stateCell, 0);
		unit.stateCell.globalState = -1;
	}
	
	public final void drawKind43(Character unit) {
		stage.drawUnitFlipped(unit);
	}
	
	public final void stepKind43(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void enterKind43State1(Character unit) {
		StageController.queueAnimation(unit, 1);
	}
	
	public final void updateKind43State1(Character unit) {
		sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
	}
	
	public final boolean onKind43State1(Character unit, Cursor event) {
		// In state 1 the cell holds its original attribute, and only value 0 starts the change
		// back to attribute 1.
		if (event.kind == 6 && ((BoxedInt) event.payload).value == 0) {
			dispatcher.changeState(unit.machine, unit.stateCell, 2);
			return true;
		}
		return false;
	}
	
	public final void enterKind43State0(Character unit) {
		StageController.queueAnimation(unit, 0);
	}
	
	public final void updateKind43State0(Character unit) {
		sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
	}
	
	public final boolean onKind43State0(Character unit, Cursor event) {
		// In state 0 the cell holds attribute 1, and only a nonzero value starts the change that
		// restores the original attribute.
		if (event.kind == 6 && ((BoxedInt) event.payload).value != 0) {
			dispatcher.changeState(unit.machine, unit.stateCell, 3);
			return true;
		}
		return false;
	}
	
	public final void enterKind43State3(Character unit) {
		StageController.queueAnimation(unit, 3);
	}
	
	// restores the map cell's original attribute once the pose is done
	public final void updateKind43State3(Character unit) {
		// The attribute is restored only after the pose ends, so the cell keeps attribute 1 for
		// the whole transition.
		if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
			ByteRange state = (ByteRange) unit.data;
			MapCell tile = mapController.map.cells[unit.cell.y * mapController.map.columns + unit.cell.x];
			tile.attribute = state.savedAttribute;
			dispatcher.changeState(unit.machine, unit.stateCell, 1);
		}
	}
	
	public final boolean onKind43State3(Character unit, Cursor event) {
		// A value 0 arriving mid-transition turns straight to state 2 without restoring the
		// attribute first.
		if (event.kind == 6 && ((BoxedInt) event.payload).value == 0) {
			dispatcher.changeState(unit.machine, unit.stateCell, 2);
			return true;
		}
		return false;
	}
	
	public final void enterKind43State2(Character unit) {
		StageController.queueAnimation(unit, 2);
	}
	
	public final void updateKind43State2(Character unit) {
		if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
			MapCell tile = mapController.map.cells[unit.cell.y * mapController.map.columns + unit.cell.x];
			tile.attribute = 1;
			dispatcher.changeState(unit.machine, unit.stateCell, 0);
		}
	}
	
	public final boolean onKind43State2(Character unit, Cursor event) {
		// A nonzero value during state 2 goes to state 3, so the attribute stays as it was until
		// that pose ends.
		if (event.kind == 6 && ((BoxedInt) event.payload).value != 0) {
			dispatcher.changeState(unit.machine, unit.stateCell, 3);
			return true;
		}
		return false;
	}
	
	public final void startKind70(Character unit) {
		// Kind 70 is the item pickup spawned by spawnPickup; it starts in state 1, which only
		// animates.
		unit.machine = 49;
		dispatcher.changeState(unit.machine, unit.stateCell, 1);
		unit.stateCell.globalState = 0;
	}
	
	public final void drawKind70(Character unit) {
		stage.drawUnitFlipped(unit);
	}
	
	public final void stepKind70(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void updateKind70State0(Character unit) {
		// Outside progress stages 32 and 33 the pickup moves with normal actor physics; on those
		// two stages it is only clamped to the map.
		if (saveManager.progress.stage != 32 && saveManager.progress.stage != 33) {
			player.moveActor(unit);
			return;
		}
		stage.clampToMap(unit);
	}
	
	public final void updateKind70State1(Character unit) {
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
	}
	
	public final void enterKind70State2(Character unit) {
		PickupState pickup = (PickupState) unit.data;
		// Elsewhere, state 2 homes in on the player over several ticks starting with divisor 2; on
		// stages 32 and 33 the reward is granted at once and the pickup is removed.
		if (saveManager.progress.stage != 32 && saveManager.progress.stage != 33) {
			pickup.amount = 2;
			return;
		}
		unit.alive = false;
		battleScreen.applyReward(pickup.itemId);
	}
	
	// moves the pickup toward the hero, closing in less each step
	public final void updateKind70State2(Character unit) {
		// The divisor goes 2, 4, 6, and the pickup is removed once it reaches 8, so it homes for
		// three ticks. Example with player x 100 and pickup x 0: 50, then 50 + 50/4 = 62, then 62
		// + 38/6 = 68, and then the reward is applied.
		PickupState pickup = (PickupState) unit.data;
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
		unit.position.x += (player.player.position.x - unit.position.x) / pickup.amount;
		// Aims 30 pixels above the player's y position rather than at it.
		unit.position.y += (player.player.position.y - unit.position.y - 30) / pickup.amount;
		pickup.amount += 2;
		if (pickup.amount > 7) {
			unit.alive = false;
			battleScreen.applyReward(pickup.itemId);
		}
	}
	
	/**
	 * Builds a pickup from scratch: it registers and places the unit, clears both overlays to type
	 * -1, and runs the kind 70 setup. itemId must be between 1 and 58 and loadItemDefs must
	 * already have run, because the pose frame comes from itemDefs[itemId - 1].
	 */
	public final Character spawnPickup(int x, int y, byte itemId) {
		PickupState pickup = new PickupState();
		Character unit = new Character();
		stage.registerUnit(unit);
		unit.master = unit;
		unit.type = 70;
		unit.alive = true;
		unit.motion.airborne = false;
		unit.dying = true;
		unit.invincible = false;
		unit.stateCell.unit = unit;
		// Starts at full health.
		unit.health = unit.maxHealth;
		stage.placeUnit(unit, x, y);
		unit.data = pickup;
		SpriteManager.resetState(unit.backOverlay);
		SpriteManager.resetState(unit.frontOverlay);
		unit.frontOverlay.type = -1;
		unit.backOverlay.type = -1;
		((PickupState) unit.data).itemId = itemId;
		unit.kind = 70;
		stage.initByKind(unit.kind, unit);
		stage.loadUnitSprite(70);
		unit.facingRight = true;
		SpriteManager.resetState(unit.animation);
		// The animation is reset before the pose is set, so the item's frame from its definition
		// is what is shown first.
		SpriteManager.setPose(stage.unitTable.spriteSets[unit.type], unit.animation, this.itemDefs[itemId - 1].frame);
		return unit;
	}
	
	public final Character spawnPickup(int x, int y, int itemId) {
		// The byte cast picks the other overload; without it the call would resolve to this method
		// and recurse.
		Character unit = spawnPickup(x, y, (byte) itemId);
		// Adds falling physics on top of the base pickup: weight 128, a fall speed cap of 15,
		// bounce 64 and gravity on.
		unit.motion.weight = 128;
		unit.motion.airborne = true;
		unit.motion.maxFallSpeed = 15;
		unit.motion.bounce = 64;
		unit.motion.gravityEnabled = true;
		return unit;
	}
	
	public final void loadItemDefs() {
		// Records have variable length because of the description, so they must be read in order
		// from the start. The first 2 bytes of the entry are skipped.
		byte[] data = loader.readDatEntry(3);
		int offset = 2;
		// Each record is a 20-byte name, 2-byte little-endian points, a 1-byte frame, a 1-byte
		// description length and then the description. A 12-byte description makes the record 20 +
		// 2 + 1 + 1 + 12 = 36 bytes.
		for (int j = 0; j < 58; j++) {
			itemDefs[j] = new ResourceEntry();
			itemDefs[j].name = ResourceLoader.readString(data, offset, 20);
			offset += 20;
			itemDefs[j].points = (short) ResourceLoader.readIntLE(data, offset, 2);
			offset += 2;
			itemDefs[j].frame = (byte) ResourceLoader.readIntLE(data, offset, 1);
			offset++;
			int descriptionLength = ResourceLoader.readIntLE(data, offset, 1);
			offset++;
			itemDefs[j].description = ResourceLoader.readString(data, offset, descriptionLength);
			offset += descriptionLength;
		}
	}
	
	public final void startKind71(Character unit) {
		unit.machine = 50;
		// Starts in state -1 instead of a numbered state.
		dispatcher.changeState(unit.machine, unit.stateCell, -1);
		unit.stateCell.globalState = 0;
	}
	
	public final void drawKind71(Character unit) {
		stage.drawUnitFlipped(unit);
	}
	
	public final void stepKind71(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void enterKind71State0(Character unit) {
		// The overlay is reset before its type is set, so no earlier overlay animation carries
		// over.
		SpriteManager.resetState(unit.frontOverlay);
		unit.frontOverlay.type = 1;
	}
	
	public final void updateKind71State0(Character unit) {
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
	}
	
	public final void startKind46(Character unit) {
		EmptyEntity state = new EmptyEntity();
		unit.machine = 51;
		unit.data = state;
		dispatcher.changeState(unit.machine, unit.stateCell, -1);
		unit.stateCell.globalState = 0;
	}
	
	public final void drawKind46(Character unit) {
		stage.drawUnitFlipped(unit);
	}
	
	public final void stepKind46(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void updateKind46State0(Character unit) {
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
		// A successful ranged attack removes the unit and spawns effect 4 at its position, but
		// awards no score.
		if (stage.tryRangedAttack(unit, 0, 10)) {
			unit.alive = false;
			battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
		}
	}
	
	public final boolean onKind46State0(Character unit, Cursor event) {
		switch (event.kind) {
			case 0:
				// Being hit (event 0) also removes the unit and spawns the effect, and this path
				// adds the unit's score.
				unit.alive = false;
				battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
				battleScreen.addScore(stage.getUnitScore(unit));
				return true;
			default:
				return false;
		}
	}
	
	public final void startKind44(Character unit) {
		// Kinds 44 and 45 both use machine 52 with a Timer and differ only in their starting
		// facing.
		Timer counter = new Timer();
		unit.machine = 52;
		unit.data = counter;
		unit.facingRight = false;
		dispatcher.changeState(unit.machine, unit.stateCell, 1);
		unit.stateCell.globalState = -1;
	}
	
	public final void startKind45(Character unit) {
		Timer counter = new Timer();
		unit.machine = 52;
		unit.data = counter;
		unit.facingRight = true;
		dispatcher.changeState(unit.machine, unit.stateCell, 1);
		unit.stateCell.globalState = -1;
	}
	
	public final void drawKind44(Character unit) {
		stage.drawUnitFlipped(unit);
	}
	
	public final void stepKind44(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	// every sixth tick, steps forward and hits whatever blocks the way
	public final void updateKind44State0(Character unit) {
		Timer counter = (Timer) unit.data;
		Holder hit = new Holder(null);
		// The counter goes 1 to 6 and resets when it passes 5, so the move runs once every six
		// calls.
		counter.ticks++;
		if (counter.ticks > 5) {
			counter.ticks = 0;
			StageController.applyMoveSpeed(unit, 3);
			unit.position.x += unit.motion.x;
			// The step is undone on contact, and the obstacle unit returned in hit.source is sent
			// event 6 with value 0.
			if (player.hitsObstacle(unit, unit.position.x, unit.position.y, hit)) {
				unit.position.x -= unit.motion.x;
				dispatcher.changeState(unit.machine, unit.stateCell, 1);
				BoxedInt arg = new BoxedInt(0);
				shots.sendEvent(unit, (Character) hit.source, 6, arg);
				return;
			}
			// The reach check runs only on ticks when the unit actually moved.
			stage.hitAllInReach(unit, 0, 100);
		}
	}
	
	public final boolean onKind44State0(Character unit, Cursor event) {
		// Event 6 pauses movement by switching to state 1 and reports the event as not handled; in
		// state 1 the next event 6 resumes state 0.
		if (event.kind == 6) {
			dispatcher.changeState(unit.machine, unit.stateCell, 1);
		}
		return false;
	}
	
	public final void updateKind44State1(Character unit) {
		player.moveActor(unit);
	}
	
	public final boolean onKind44State1(Character unit, Cursor event) {
		if (event.kind == 6) {
			dispatcher.changeState(unit.machine, unit.stateCell, 0);
			return true;
		}
		return false;
	}
	
	public final void startKind41(Character unit) {
		// Kind 41 uses machine 53 and a ChargeData holding a tick counter and the beam rectangle.
		ChargeData beam = new ChargeData();
		unit.machine = 53;
		unit.data = beam;
		unit.facingRight = true;
		dispatcher.changeState(unit.machine, unit.stateCell, 1);
		unit.stateCell.globalState = -1;
	}
	
	public final void drawKind41(Character unit) {
		ChargeData beam = (ChargeData) unit.data;
		// Flip rule as in overlapsUnitOnRow: facing right uses facesLeft and facing left uses its
		// inverse.
		boolean flipped = unit.facingRight ? stage.unitTable.spriteSets[unit.type].facesLeft : !stage.unitTable.spriteSets[unit.type].facesLeft;
		Rect box = sprites.getPoseBox(stage.unitTable.spriteSets[unit.type], 2, 0, flipped);
		int offsetY = 0;
		Point hit = new Point();
		int x = unit.position.x - mapController.map.firstColumn * mapController.map.tileWidth - mapController.map.scrollX + mapController.map.viewLeft;
		int y = unit.position.y - mapController.map.firstRow * mapController.map.tileHeight - mapController.map.scrollY + mapController.map.viewTop + unit.offsetY;
		GameState.setPoint(hit, 0, 0);
		// States 1 and 4 draw the beam, state 2 draws icon 3, and other states draw only the body.
		if (unit.stateCell.state != 1 && unit.stateCell.state != 4) {
			if (unit.stateCell.state == 2) {
				stage.drawUnitIcon(unit, (short) 3);
			}
		} else {
			// extend the beam upward piece by piece until the trace ends
			do {
				// drawUnitPart writes its trace result into hit; drawing continues upward one
				// piece height at a time while hit.y stays positive, and at least one piece is
				// always drawn.
				stage.drawUnitPart(unit, 2, 0, offsetY, hit, 0, 0, 0);
				offsetY -= box.height;
			} while (hit.y > 0);
			// The beam box reaches from y 0 down to the unit's y, with the width of one piece.
			GameState.setRect(beam.beamBox, unit.position.x + box.x, 0, box.width, unit.position.y);
		}
		// The body from pose set 1 is drawn last, so it sits on top of the beam.
		sprites.drawPoseParts(stage.unitTable.spriteSets[unit.type], 1, 0, x, y, !unit.facingRight);
	}
	
	public final void stepKind41(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void enterKind41State1(Character unit) {
		StageController.queueAnimation(unit, 0);
	}
	
	public final boolean onKind41State1(Character unit, Cursor event) {
		// A hit (event 0) clears the beam box to an empty rectangle and drops to state 2, while
		// event 6 moves to state 4; both paths return false.
		if (event.kind == 0) {
			ChargeData beam = (ChargeData) unit.data;
			GameState.setRect(beam.beamBox, 0, 0, 0, 0);
			dispatcher.changeState(unit.machine, unit.stateCell, 2);
			unit.stateCell.globalState = 0;
		} else if (event.kind == 6) {
			dispatcher.changeState(unit.machine, unit.stateCell, 4);
		}
		return false;
	}
	
	public final void enterKind41State2(Character unit) {
		StageController.queueAnimation(unit, 0);
		// Motion is reset before the first move, so the fall starts from rest.
		CameraPanner.reset(unit.motion);
		player.moveActor(unit);
	}
	
	public final void updateKind41State2(Character unit) {
		player.moveActor(unit);
		stage.hitAllInReach(unit, 8, 50);
		// State 2 is airborne and state 3 is on the ground; landing clears the shared alert flag.
		if (!unit.motion.airborne) {
			if (game.alertActive) {
				game.alertActive = false;
			}
			dispatcher.changeState(unit.machine, unit.stateCell, 3);
		}
	}
	
	public final void enterKind41State3(Character unit) {
		StageController.queueAnimation(unit, 0);
	}
	
	public final void updateKind41State3(Character unit) {
		player.moveActor(unit);
		if (unit.motion.airborne) {
			dispatcher.changeState(unit.machine, unit.stateCell, 2);
		}
	}
	
	public final void enterKind41State4(Character unit) {
		StageController.queueAnimation(unit, 0);
	}
	
	public final void updateKind41State4(Character unit) {
		ChargeData beam = (ChargeData) unit.data;
		// Waits 31 ticks between tries. Each try resets motion and moves the unit; once it is
		// grounded it sends itself event 6 with no sender and returns to state 1.
		beam.ticks++;
		if (beam.ticks > 30) {
			beam.ticks = 0;
			CameraPanner.reset(unit.motion);
			player.moveActor(unit);
			if (!unit.motion.airborne) {
				if (game.alertActive) {
					game.alertActive = false;
				}
				shots.sendEvent(null, unit, 6, null);
				dispatcher.changeState(unit.machine, unit.stateCell, 1);
			}
			// The reach check runs on every try, grounded or not.
			stage.hitAllInReach(unit, 0, 50);
		}
	}
	
	public final boolean onKind41State4(Character unit, Cursor event) {
		if (event.kind == 0) {
			ChargeData beam = (ChargeData) unit.data;
			GameState.setRect(beam.beamBox, 0, 0, 0, 0);
			dispatcher.changeState(unit.machine, unit.stateCell, 2);
			unit.stateCell.globalState = 0;
		} else if (event.kind == 6) {
			dispatcher.changeState(unit.machine, unit.stateCell, 4);
		}
		return false;
	}
	
	public final void startKind69(Character unit) {
		// Kind 69 waits in state 1 for a target, walks in state 2 and dies in state 3.
		CounterRecord patrol = new CounterRecord();
		unit.machine = 54;
		unit.data = patrol;
		unit.facingRight = true;
		dispatcher.changeState(unit.machine, unit.stateCell, 1);
		unit.stateCell.globalState = 0;
	}
	
	public final void drawKind69(Character unit) {
		stage.drawUnit(unit);
	}
	
	public final void stepKind69(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void updateKind69State0(Character unit) {
		player.moveActor(unit);
	}
	
	// starts walking once a type 0 unit comes within range
	public final void updateKind69State1(Character unit) {
		if (game.paused) {
			return;
		}
		boolean found = false;
		if (stage.unitTable.units != null) {
			ListNode units = stage.unitTable.units;
			for (int i = 0; i < units.size; i++) {
				Character other = (Character) units.peekItem(i);
				// Takes the first type 0 unit, other than itself, that is fewer than 14 rows away
				// and at most 9 columns away; a row gap of 13 qualifies and 14 does not.
				if (other.type == 0 && unit != other && GameState.abs(unit.cell.y - other.cell.y) < 14
						&& GameState.abs(unit.cell.x - other.cell.x) <= 9) {
					unit.target = other;
					found = true;
					break;
				}
			}
		}
		if (found) {
			StageController.faceTarget(unit, unit.target);
			dispatcher.changeState(unit.machine, unit.stateCell, 2);
		}
	}
	
	public final void enterKind69State2(Character unit) {
		StageController.queueAnimation(unit, 0);
		StageController.applyMoveSpeed(unit, 1);
	}
	
	public final void updateKind69State2(Character unit) {
		if (game.paused) {
			return;
		}
		// Sets the walking speed every tick, then checks the next x against the map and its tiles.
		StageController.applyMoveSpeed(unit, 10);
		boolean canMove;
		int nextX = unit.position.x + unit.motion.x;
		// The next x must lie strictly inside 0 to (columns - 1) * tileWidth; reaching either edge
		// turns the unit around.
		if (nextX > 0 && nextX < (mapController.map.columns - 1) * mapController.map.tileWidth) {
			if (player.hitsObstacle(unit, nextX, unit.position.y, null)) {
				BoxedInt newY = new BoxedInt(unit.position.y);
				// On a blocking obstacle it tries to slide to a new height; slideTo writes that
				// height into newY and reports whether the step worked.
				boolean stepped = player.slideTo(unit, unit.position.y, nextX, unit.position.y, newY);
				unit.position.y = newY.value;
				canMove = stepped;
			} else {
				short attribute = MapLoader.getTileAttribute(mapController.map, nextX / mapController.map.tileWidth, unit.cell.y);
				// Tile attributes of 1 or less and of 10000 or more let the unit through, and
				// anything from 2 to 9999 blocks it.
				if (attribute > 1) {
					if (attribute < 10000) {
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
			CounterRecord patrol = (CounterRecord) unit.data;
			// The first turn at a new height only records that height. Later turns at the same
			// height count up, and the count is never reset here, so the fourth counted turn moves
			// the unit to state 3.
			unit.motion.x = -unit.motion.x;
			unit.facingRight = !unit.facingRight;
			if (patrol.lastTurnY == unit.position.y) {
				patrol.stuckTurns++;
				if (patrol.stuckTurns > 3) {
					dispatcher.changeState(unit.machine, unit.stateCell, 3);
				}
			} else {
				patrol.lastTurnY = unit.position.y;
			}
		} else if (stage.hitAllInReach(unit, 0, 15)) {
			unit.motion.x = -unit.motion.x;
			unit.facingRight = !unit.facingRight;
		}
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
	}
	
	public final void enterKind69State3(Character unit) {
		StageController.queueAnimation(unit, 2);
	}
	
	public final void updateKind69State3(Character unit) {
		if (game.paused) {
			return;
		}
		if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
			// State 3 removes the unit when its animation finishes.
			unit.alive = false;
		}
	}
	
	public final void startKind42(Character unit) {
		MarkerData state = new MarkerData();
		unit.machine = 55;
		unit.data = state;
		unit.facingRight = true;
		dispatcher.changeState(unit.machine, unit.stateCell, 0);
		unit.stateCell.globalState = -1;
	}
	
	public final void drawKind42(Character unit) {
		stage.drawUnitFlipped(unit);
	}
	
	public final void stepKind42(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void enterKind42State0(Character unit) {
		StageController.queueAnimation(unit, 0);
	}
	
	public final void updateKind42State0(Character unit) {
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
		// State 0 keeps hitting anything within reach 300 on every tick; event 6 toggles to the
		// harmless state 1 and back.
		stage.hitAllInReach(unit, 8, 300);
	}
	
	public final boolean onKind42State0(Character unit, Cursor event) {
		if (event.kind == 6) {
			dispatcher.changeState(unit.machine, unit.stateCell, 1);
		}
		return false;
	}
	
	public final void enterKind42State1(Character unit) {
		StageController.queueAnimation(unit, 1);
	}
	
	public final void updateKind42State1(Character unit) {
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
	}
	
	public final boolean onKind42State1(Character unit, Cursor event) {
		if (event.kind == 6) {
			dispatcher.changeState(unit.machine, unit.stateCell, 0);
		}
		return false;
	}
	
	public final void startKind40(Character unit) {
		PassiveData state = new PassiveData();
		unit.machine = 56;
		unit.data = state;
		unit.facingRight = true;
		dispatcher.changeState(unit.machine, unit.stateCell, 1);
		unit.stateCell.globalState = 0;
	}
	
	public final void drawKind40(Character unit) {
		// Always draws frame 0 of pose set 1.
		sprites.getPoseBox(stage.unitTable.spriteSets[unit.type], 0, 0, false);
		int x = unit.position.x - mapController.map.firstColumn * mapController.map.tileWidth - mapController.map.scrollX + mapController.map.viewLeft;
		int y = unit.position.y - mapController.map.firstRow * mapController.map.tileHeight - mapController.map.scrollY + mapController.map.viewTop + unit.offsetY;
		sprites.drawPoseParts(stage.unitTable.spriteSets[unit.type], 1, 0, x, y, !unit.facingRight);
	}
	
	public final void stepKind40(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
		unit.offsetY = 0;
	}
	
	public final void updateKind40State0(Character unit) {
		player.moveActor(unit);
		// Horizontal motion is zeroed after each move, so the unit only drifts when pushed.
		unit.motion.x = 0;
	}
	
	public final void enterKind40State1(Character unit) {
		StageController.queueAnimation(unit, 1);
	}
	
	public final void updateKind40State1(Character unit) {
		// State 1 hurts what it touches only while airborne.
		if (unit.motion.airborne) {
			stage.hitAllInReach(unit, 8, 28);
		}
	}
	
	public final boolean onKind40State1(Character unit, Cursor event) {
		if (event.kind == 5) {
			ShieldData push = (ShieldData) event.payload;
			// Same one-step push as kind 38: motion.x holds the step only for this one moveActor
			// call.
			if (stage.canMoveBy(unit, push.right, push.stepX)) {
				unit.motion.x = push.stepX;
				player.moveActor(unit);
				unit.motion.x = 0;
				return true;
			}
		}
		return false;
	}
	
	public final void startKind68(Character unit) {
		// Kind 68 is a pushable block; ToggleState holds its tick counter and the flag that
		// pushOverlapping sets.
		ToggleState push = new ToggleState();
		unit.machine = 57;
		unit.data = push;
		unit.facingRight = true;
		dispatcher.changeState(unit.machine, unit.stateCell, 0);
		unit.stateCell.globalState = -1;
	}
	
	public final void drawKind68(Character unit) {
		int x = unit.position.x - mapController.map.firstColumn * mapController.map.tileWidth - mapController.map.scrollX + mapController.map.viewLeft;
		int y = unit.position.y - mapController.map.firstRow * mapController.map.tileHeight - mapController.map.scrollY + mapController.map.viewTop + unit.offsetY;
		// Never flipped, whatever the facing.
		sprites.drawPoseParts(stage.unitTable.spriteSets[unit.type], 1, unit.animation.frame, x, y, false);
	}
	
	public final void stepKind68(Character unit) {
		dispatcher.runStates(unit.machine, unit.stateCell);
	}
	
	public final void enterKind68State0(Character unit) {
		StageController.queueAnimation(unit, 0);
		StageController.applyMoveSpeed(unit, 1);
	}
	
	public final void updateKind68State0(Character unit) {
		ToggleState push = (ToggleState) unit.data;
		if (game.paused) {
			return;
		}
		sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
		push.ticks++;
		// ticks is reset to 0 right after being incremented, so the move runs on every unpaused
		// tick.
		if (push.ticks > 0) {
			push.ticks = 0;
			unit.position.x += unit.motion.x;
			// Clamped to the same 0 to (columns - 1) * tileWidth range that kind 69 walks in.
			if (unit.position.x < 0) {
				unit.position.x = 0;
			} else if (unit.position.x >= (mapController.map.columns - 1) * mapController.map.tileWidth) {
				unit.position.x = (mapController.map.columns - 1) * mapController.map.tileWidth;
			}
			stage.clampToMap(unit);
			short attribute = MapLoader.getTileAttribute(mapController.map, unit.cell.x, unit.cell.y);
			// attributes of 10000 and above block the block
			if (attribute != 20000) {
				// Attribute 20000 and any attribute from 10000 up stop the block.
				if (attribute >= 10000) {
					unit.motion.x = 0;
				}
			} else {
				unit.motion.x = 0;
			}
			// touchingHero comes from the previous tick's pushOverlapping, and the player must be
			// in state 1, 2 or 3.
			if (push.touchingHero && (player.player.stateCell.state == 3 || player.player.stateCell.state == 1
					|| player.player.stateCell.state == 2)) {
				if (attribute == 20000 || attribute >= 10000) {
					unit.motion.x = 0;
					// Pushing onto attribute 20000 while the stage is cleared switches battle mode
					// to 2, records the end time and skips the push.
					if (attribute == 20000 && game.stageClear) {
						battleScreen.battleState.mode = 2;
						battleScreen.battleState.endTime = stateManager.getTime();
						return;
					}
					pushOverlapping(unit);
					return;
				}
			}
			// Every path except the stage-clear return carries the overlapping units along.
			pushOverlapping(unit);
		}
	}
	
	// moves every unit overlapping this block along with it and records whether a type 0 unit in the same column was hit
	private void pushOverlapping(Character unit) {
		Rect ownBox = new Rect();
		boolean touching = false;
		ToggleState push = (ToggleState) unit.data;
		boolean flipped = unit.facingRight ? stage.unitTable.spriteSets[unit.type].facesLeft : !stage.unitTable.spriteSets[unit.type].facesLeft;
		// Uses the current animation type as the pose set, unlike overlapsUnitOnRow, which always
		// uses set 0.
		Rect box = sprites.getPoseBox(stage.unitTable.spriteSets[unit.type], unit.animation.type, 0, flipped);
		GameState.setRect(ownBox, box.x + unit.position.x, box.y + unit.position.y, box.width, box.height);
		if (stage.unitTable.units == null) {
			return;
		}
		ListNode units = stage.unitTable.units;
		for (int i = 0; i < units.size; i++) {
			Rect otherBox = new Rect();
			Rect scratch = new Rect();
			Character other = (Character) stage.unitTable.units.peekItem(i);
			boolean otherFlipped = other.facingRight ? stage.unitTable.spriteSets[other.type].facesLeft : !stage.unitTable.spriteSets[other.type].facesLeft;
			if (unit.id != other.id) {
				Rect otherPose = sprites.getPoseBox(stage.unitTable.spriteSets[other.type], other.animation.type, 0, otherFlipped);
				GameState.setRect(otherBox, otherPose.x + other.position.x, otherPose.y + other.position.y, otherPose.width, otherPose.height);
				// A unit counts as carried when its y equals the top of the block's box, even
				// without any overlap, or when the two boxes intersect.
				if (other.position.y == ownBox.y || game.intersect(scratch, ownBox, otherBox)) {
					other.position.x += unit.motion.x;
					// Only a type 0 unit in the block's own column sets the flag; other carried
					// units still move but do not set it.
					if (other.type == 0 && other.cell.x == unit.cell.x) {
						touching = true;
					}
				}
			}
		}
		// Overwritten on every call, so the flag only reflects the most recent push.
		push.touchingHero = touching;
	}
}
