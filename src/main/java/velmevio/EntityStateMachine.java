/*
 * Runs per-kind character behaviour through the opcode dispatcher. Each beginKindN stores a
 * machine id in character.machine and enters state 1, and updateKindN lets the dispatcher run that
 * machine's states on character.stateCell. The event handlers turn Cursor messages into state
 * changes. Kind 4 returns to state 1, kind 3 turns toward a target column and enters state 2, and
 * kind 12 restarts an animation. For some character kinds, message kinds 0 and 8 apply damage.
 * Kind 29 keeps extra per-character state in a StatusData object stored on character.data.
 */
package velmevio;

public final class EntityStateMachine {
    private GameState game = GameState.instance;
    private OpcodeDispatcher dispatcher;
    private StageController stage;
    private PlayerController player;
    private SpriteManager sprites;
    private MapController mapController;
    private BattleScreen battleScreen;
    private GameSaveManager saveManager;
    private ScreenPainter screen;
    private SpriteBehaviors spriteBehaviors;

    /**
     * Copies collaborators from the shared GameState. It must run once before any behaviour
     * method, or every field used below is null.
     */
    public final void bindDependencies() {
        dispatcher = game.dispatcher;
        stage = game.stage;
        player = game.player;
        sprites = game.sprites;
        mapController = game.mapController;
        battleScreen = game.battleScreen;
        saveManager = game.saveManager;
        screen = game.screen;
        spriteBehaviors = game.spriteBehaviors;
    }

    /**
     * Kind 28 runs machine 3. globalState is zeroed after changeState, so any value the state
     * change left there is overwritten.
     */
    public final void beginKind28(Character character) {
        character.machine = 3;
        dispatcher.changeState(character.machine, character.stateCell, 1);
        character.stateCell.globalState = (short) 0;
    }

    public final void drawKind28(Character character) {
        stage.drawUnit(character);
    }

    public final void updateKind28(Character character) {
        dispatcher.runStates(character.machine, character.stateCell);
    }

    public final void moveKind28(Character character) {
        player.moveActor(character);
    }

    /**
     * Returns true when the message is consumed. For kind 3, a target column left of cell.x turns
     * the character left, and an equal or greater column turns it right; for example, cell.x 5 and
     * target 5 face right. For kind 12, the payload is queued as an animation and the frame and
     * type are then set directly.
     */
    public final boolean handleKind28Event(Character character, Cursor msg) {
        switch (msg.kind) {
            case 4:
                dispatcher.changeState(character.machine, character.stateCell, 1);
                return true;
            case 3:
                character.targetColumn = (short) ((BoxedInt) msg.payload).value;
                if (character.cell.x > character.targetColumn) {
                    character.facingRight = false;
                } else {
                    character.facingRight = true;
                }
                dispatcher.changeState(character.machine, character.stateCell, 2);
                return true;
            case 12:
                StageController.queueAnimation(character, (byte) ((BoxedInt) msg.payload).value);
                character.animation.frame = 0;
                character.animation.type = (byte) ((BoxedInt) msg.payload).value;
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlike walkKind28, this zeroes horizontal motion before advancing the frame.
     */
    public final void standKind28(Character character) {
        character.motion.x = 0;
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
    }

    public final void walkKind28(Character character) {
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
    }

    /**
     * Kind 27 runs machine 5, and globalState is cleared after entering state 1.
     */
    public final void beginKind27(Character character) {
        character.machine = 5;
        dispatcher.changeState(character.machine, character.stateCell, 1);
        character.stateCell.globalState = (short) 0;
    }

    public final void drawKind27(Character character) {
        stage.drawUnitFlipped(character);
    }

    public final void updateKind27(Character character) {
        dispatcher.runStates(character.machine, character.stateCell);
    }

    public final void moveKind27(Character character) {
        player.moveActor(character);
    }

    /**
     * Kind 0 subtracts damage. Only attack kinds 10, 11, 12 and 19 set wasHit and switch to state
     * 4. That case breaks to the trailing return false even though it acted.
     */
    public final boolean handleKind27Event(Character character, Cursor msg) {
        switch (msg.kind) {
            case 0: {
                Stats attack = (Stats) msg.payload;
                character.health -= attack.damage;
                switch (attack.kind) {
                    case 10:
                    case 11:
                    case 12:
                    case 19:
                        character.wasHit = true;
                        dispatcher.changeState(character.machine, character.stateCell, 4);
                        break;
                }
                break;
            }
            case 4:
                dispatcher.changeState(character.machine, character.stateCell, 1);
                return true;
            case 3:
                character.targetColumn = (short) ((BoxedInt) msg.payload).value;
                if (character.cell.x > character.targetColumn) {
                    character.facingRight = false;
                } else {
                    character.facingRight = true;
                }
                dispatcher.changeState(character.machine, character.stateCell, 2);
                return true;
            case 12:
                StageController.queueAnimation(character, (byte) ((BoxedInt) msg.payload).value);
                character.animation.frame = 0;
                character.animation.type = (byte) ((BoxedInt) msg.payload).value;
                return true;
        }
        return false;
    }

    public final void standKind27(Character character) {
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
    }

    public final void walkKind27(Character character) {
        // Unlike the other walk handlers, kind 27 applies its own move speed of 5 every tick.
        StageController.applyMoveSpeed(character, 5);
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
    }

    public final void dieKind27(Character character) {
        // game.busy is cleared only once the pose sequence reports it has finished; until then it
        // keeps whatever value it had.
        if (sprites.advancePose(stage.unitTable.spriteSets[character.type], character.animation)) {
            game.busy = false;
        }
    }

    public final void hurtKind27(Character character) {
        // Health is checked only after the hurt animation ends, so a lethal hit still plays the
        // whole animation before state 3.
        boolean animFinished = sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
        if (animFinished && character.health <= 0) {
            dispatcher.changeState(character.machine, character.stateCell, 3);
        }
    }

    public final void drawKind30(Character character) {
        stage.drawUnitFlipped(character);
    }

    public final void updateKind30(Character character) {
        dispatcher.runStates(character.machine, character.stateCell);
    }

    public final void moveKind30(Character character) {
        player.moveActor(character);
    }

    /**
     * Returns true only for message kind 12; kinds 4, 0 and 3 act but break out to return false.
     * Every damage hit sets wasHit whatever the attack kind, and the machine enters state 3 as
     * soon as health is zero or below.
     */
    public final boolean handleKind30Event(Character character, Cursor msg) {
        switch (msg.kind) {
            case 4:
                dispatcher.changeState(character.machine, character.stateCell, 1);
                break;
            case 0: {
                Stats attack = (Stats) msg.payload;
                character.health -= attack.damage;
                character.wasHit = true;
                if (character.health <= 0) {
                    dispatcher.changeState(character.machine, character.stateCell, 3);
                }
                break;
            }
            case 3:
                character.targetColumn = (short) ((BoxedInt) msg.payload).value;
                if (character.cell.x > character.targetColumn) {
                    character.facingRight = false;
                } else {
                    character.facingRight = true;
                }
                dispatcher.changeState(character.machine, character.stateCell, 2);
                break;
            case 12:
                StageController.queueAnimation(character, (byte) ((BoxedInt) msg.payload).value);
                character.animation.frame = 0;
                character.animation.type = (byte) ((BoxedInt) msg.payload).value;
                return true;
        }
        return false;
    }

    public final void standKind30(Character character) {
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
    }

    public final void walkKind30(Character character) {
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
    }

    /**
     * Queues animation 3, marks the game busy, points the map target at the character and passes 0
     * to battleScreen.applyMoveSpeed.
     */
    public final void enterDefeatKind30(Character character) {
        StageController.queueAnimation(character, 3);
        game.busy = true;
        mapController.setTarget(character.position.x, character.position.y);
        battleScreen.applyMoveSpeed(0);
    }

    /**
     * Busy and the map target are set again on every tick, not only on entry. The character goes
     * to beginGameOver once advancePose reports that the pose has finished.
     */
    public final void defeatKind30(Character character) {
        game.busy = true;
        mapController.setTarget(character.position.x, character.position.y);
        boolean animFinished = sprites.advancePose(stage.unitTable.spriteSets[character.type], character.animation);
        if (animFinished) {
            battleScreen.beginGameOver(character);
        }
    }

    /**
     * Kind 52 runs machine 22 and sets maxHealth to 200; health itself is not changed here.
     */
    public final void beginKind52(Character character) {
        character.machine = 22;
        character.maxHealth = 200;
        dispatcher.changeState(character.machine, character.stateCell, 1);
    }

    public final void drawKind52(Character character) {
        stage.drawUnitFlipped(character);
    }

    public final void updateKind52(Character character) {
        dispatcher.runStates(character.machine, character.stateCell);
    }

    public final void moveKind52(Character character) {
        player.moveActor(character);
    }

    /**
     * Kind 8 sets health to zero before applyHit, so any positive damage leaves it negative; for
     * example, damage 15 gives -15. With attack kinds 10, 11, 12 or 19 this also enters state 3.
     * Only kind 12 returns true.
     */
    public final boolean handleKind52Event(Character character, Cursor msg) {
        switch (msg.kind) {
            case 4:
                dispatcher.changeState(character.machine, character.stateCell, 1);
                break;
            case 0:
                applyHit(msg.source, character, (Stats) msg.payload);
                break;
            case 8:
                character.health = 0;
                applyHit(msg.source, character, (Stats) msg.payload);
                break;
            case 3:
                character.targetColumn = (short) ((BoxedInt) msg.payload).value;
                if (character.cell.x > character.targetColumn) {
                    character.facingRight = false;
                } else {
                    character.facingRight = true;
                }
                dispatcher.changeState(character.machine, character.stateCell, 2);
                break;
            case 12:
                StageController.queueAnimation(character, (byte) ((BoxedInt) msg.payload).value);
                character.animation.frame = 0;
                character.animation.type = (byte) ((BoxedInt) msg.payload).value;
                return true;
        }
        return false;
    }

    public final void standKind52(Character character) {
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
    }

    public final void walkKind52(Character character) {
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
    }

    /**
     * Same as enterDefeatKind30, except that animation 2 is queued.
     */
    public final void enterDefeatKind52(Character character) {
        StageController.queueAnimation(character, 2);
        game.busy = true;
        mapController.setTarget(character.position.x, character.position.y);
        battleScreen.applyMoveSpeed(0);
    }

    public final void defeatKind52(Character character) {
        game.busy = true;
        mapController.setTarget(character.position.x, character.position.y);
        boolean animFinished = sprites.advancePose(stage.unitTable.spriteSets[character.type], character.animation);
        if (animFinished) {
            battleScreen.beginGameOver(character);
        }
    }

    /**
     * Always subtracts damage. For attack kinds 10, 11, 12 and 19 it also marks the hit and enters
     * state 3, either when a non-null attacker has unit class 3 or when health has dropped to zero
     * or below. Example: health 50 and damage 20 from a class-3 attacker leaves 30 but still
     * enters state 3. The same hit from any other attacker leaves the state unchanged. Other
     * attack kinds only lower health.
     */
    private void applyHit(Character attacker, Character target, Stats attack) {
        target.health -= attack.damage;
        switch (attack.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                target.wasHit = true;
                if (attacker != null && stage.getUnitClass(attacker) == 3) {
                    dispatcher.changeState(target.machine, target.stateCell, 3);
                } else if (target.health <= 0) {
                    dispatcher.changeState(target.machine, target.stateCell, 3);
                }
                break;
        }
    }

    /**
     * Creates the StatusData that every later kind-29 method casts from character.data, so this
     * must run before them. It then enters state 1 on machine 29.
     */
    public final void beginKind29(Character character) {
        StatusData data = new StatusData();
        character.data = data;
        character.machine = 29;
        data.hidden = false;
        dispatcher.changeState(character.machine, character.stateCell, 1);
        character.stateCell.globalState = (short) 0;
    }

    public final void drawKind29(Character character) {
        StatusData data = (StatusData) character.data;
        if (!data.hidden) {
            // World position becomes a screen position by subtracting the pixel offset of the
            // first visible column or row and the scroll, then adding the view origin. offsetY
            // applies only vertically.
            int x = character.position.x - mapController.map.firstColumn * mapController.map.tileWidth - mapController.map.scrollX + mapController.map.viewLeft;
            int y = character.position.y - mapController.map.firstRow * mapController.map.tileHeight - mapController.map.scrollY + mapController.map.viewTop + character.offsetY;
            // Overlays are drawn only when their type is set and no animation is queued (nextType
            // negative). The back overlay goes before the body and the front overlay after it.
            if (character.backOverlay.type >= 0 && character.animation.nextType < 0) {
                sprites.drawPoseBlended(stage.unitTable.spriteSets[character.type], character.backOverlay.type, character.animation.frame, x, y, character.facingRight, 0, 32, 64);
            }
            // A red tint is used only while wasHit is set and settings.mode is below 2; otherwise
            // the plain frame is drawn.
            if (character.wasHit && saveManager.settings.mode < 2) {
                sprites.drawPoseTinted(stage.unitTable.spriteSets[character.type], character.animation.type, character.animation.frame, x, y, !character.facingRight, screen.toRgb565(255, 0, 0), 0, 0x10000010);
            } else {
                sprites.drawFrameOrMarker(stage.unitTable.spriteSets[character.type], character.animation, x, y, !character.facingRight);
            }
            if (character.frontOverlay.type >= 0 && character.animation.nextType < 0) {
                sprites.drawPoseBlended(stage.unitTable.spriteSets[character.type], character.frontOverlay.type, character.animation.frame, x, y, character.facingRight, 0, 32, 64);
            }
        }
    }

    public final void updateKind29(Character character) {
        dispatcher.runStates(character.machine, character.stateCell);
    }

    public final void enterShootKind29(Character character) {
        StatusData data = (StatusData) character.data;
        StageController.queueAnimation(character, 2);
        // With repeats r, shootKind29 plays the animation r+1 times before leaving.
        data.repeats = (byte) game.randomRange(1, 3);
    }

    public final void shootKind29(Character character) {
        boolean animFinished = sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
        if (animFinished) {
            StatusData data = (StatusData) character.data;
            // Example: with repeats 1, the first finish leaves 0 and stays in this state; the
            // second finish leaves -1 and enters state 3.
            data.repeats = (byte) (data.repeats - 1);
            if (data.repeats < 0) {
                dispatcher.changeState(character.machine, character.stateCell, 3);
            }
        } else if (character.animation.frame == 9) {
            if (game.paused) {
                return;
            }
            int bursts = game.randomRange(3, 5);
            for (int i = 0; i < bursts; i++) {
                int tileX = game.randomRange(0, mapController.map.columns);
                // An offset that runs past the last map column is clamped to the last column
                // relative to cell.x, and the spawn is skipped if even that is negative. Example:
                // 15 columns, cell.x 10 and offset 8 clamp to 4.
                if (tileX + character.cell.x >= mapController.map.columns && (tileX = mapController.map.columns - character.cell.x - 1) < 0) {
                } else {
                    // The spawn starts 39 px ahead in the facing direction and 32 px above. Its
                    // row comes from findRowFrom on the absolute column.
                    spriteBehaviors.spawnHomingA(character.position.x + 39 * (character.facingRight ? 1 : -1), character.position.y - 32, tileX, (byte) mapController.findRowFrom(character.cell.x + tileX, 1), 1, character.team, character.facingRight);
                }
            }
        }
    }

    public final void idleKind29(Character character) {
        boolean animFinished = sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
        // The frame still advances while paused; only the switch to state 2 is held back.
        if (game.paused) {
            return;
        }
        if (animFinished) {
            dispatcher.changeState(character.machine, character.stateCell, 2);
        }
    }

    /**
     * Climbs 3 px per tick. Once y is below -20 it rerolls repeats with randomRange(0, 3),
     * restarts the timer and enters state 5.
     */
    public final void flyOffKind29(Character character) {
        character.position.y -= 3;
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
        if (character.position.y < -20) {
            StatusData data = (StatusData) character.data;
            data.hidden = false;
            data.repeats = (byte) game.randomRange(0, 3);
            GameState.resetTimer(data.timer);
            dispatcher.changeState(character.machine, character.stateCell, 5);
        }
    }

    public final void enterDashKind29(Character character) {
        // saveManager.chance(50) picks a side: either 20 px past the right edge facing left, or at
        // x -20 facing right. The height is three rows up from the map's row count.
        if (saveManager.chance(50)) {
            character.facingRight = false;
            character.position.x = mapController.map.columns * mapController.map.tileWidth + 20;
        } else {
            character.facingRight = true;
            character.position.x = -20;
        }
        character.position.y = (mapController.map.rows - 3) * mapController.map.tileHeight;
        StageController.queueAnimation(character, 1);
    }

    /**
     * Moves 20 px per tick and tries a ranged attack on each tick. Example: 15 columns of 16 px
     * make the map 240 wide, so a pass from -20 ends once x exceeds 260, on the 15th tick. Each
     * finished pass decrements repeats; below zero it turns around and enters state 7, otherwise
     * it goes back to state 5.
     */
    public final void dashKind29(Character character) {
        StatusData data = (StatusData) character.data;
        boolean offscreen = false;
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
        stage.tryRangedAttack(character, 0, 18);
        if (character.facingRight) {
            character.position.x += 20;
        } else {
            character.position.x -= 20;
        }
        if (character.facingRight) {
            if (character.position.x > mapController.map.columns * mapController.map.tileWidth + 20) {
                offscreen = true;
            }
        } else if (character.position.x < -20) {
            offscreen = true;
        }
        if (offscreen) {
            data.repeats = (byte) (data.repeats - 1);
            if (data.repeats < 0) {
                character.facingRight = !character.facingRight;
                dispatcher.changeState(character.machine, character.stateCell, 7);
            } else {
                dispatcher.changeState(character.machine, character.stateCell, 5);
            }
        }
    }

    public final void waitHiddenKind29(Character character) {
        StatusData data = (StatusData) character.data;
        // Stays here until checkTimer(timer, 4000) is true on the timer restarted in flyOffKind29,
        // then enters state 4.
        if (game.checkTimer(data.timer, 4000)) {
            data.hidden = false;
            dispatcher.changeState(character.machine, character.stateCell, 4);
        }
    }

    /**
     * Rises 1 px per tick and stops at ten rows above the map's row count, then returns to state
     * 1. For example, 20 rows of 16 px stop at y 160.
     */
    public final void riseKind29(Character character) {
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
        character.position.y--;
        if (character.position.y < (mapController.map.rows - 10) * mapController.map.tileHeight) {
            character.position.y = (mapController.map.rows - 10) * mapController.map.tileHeight;
            dispatcher.changeState(character.machine, character.stateCell, 1);
        }
    }

    /**
     * Slides 5 px per tick toward x 20 when facing right, or toward 20 px short of the map width
     * when facing left, then enters state 6. The clamp fires as soon as x passes the limit, so a
     * start already beyond it snaps there on the first tick.
     */
    public final void reenterKind29(Character character) {
        boolean complete = false;
        sprites.advanceFrame(stage.unitTable.spriteSets[character.type], character.animation);
        if (character.facingRight) {
            character.position.x += 5;
            if (character.position.x > 20) {
                character.position.x = 20;
                complete = true;
            }
        } else {
            character.position.x -= 5;
            if (character.position.x < mapController.map.columns * mapController.map.tileWidth - 20) {
                character.position.x = mapController.map.columns * mapController.map.tileWidth - 20;
                complete = true;
            }
        }
        if (complete) {
            dispatcher.changeState(character.machine, character.stateCell, 6);
        }
    }

    /**
     * Static variant that changes no state. It subtracts damage and clears alive once health is
     * zero or below.
     */
    public static void applyHit(Character target, Stats attack) {
        target.health -= attack.damage;
        if (target.health <= 0) {
            target.alive = false;
        }
    }
}
