package velmevio;

public final class EntityStateMachine {
    private GameState context = GameState.instance;
    private OpcodeDispatcher animator;
    private StageController movement;
    private PlayerController hitHandler;
    private SpriteManager collisionChecker;
    private MapController cameraController;
    private BattleScreen effects;
    private GameSaveManager rng;
    private ScreenPainter palette;
    private SpriteBehaviors projectileSpawner;

    public final void bindDependencies() {
        animator = context.opcodeDispatcher;
        movement = context.stageController;
        hitHandler = context.playerController;
        collisionChecker = context.spriteManager;
        cameraController = context.mapController;
        effects = context.battleScreen;
        rng = context.saveManager;
        palette = context.screenPainter;
        projectileSpawner = context.spriteBehaviors;
    }

    public final void beginWalk(Character character) {
        character.height = 3;
        animator.executeOpcode(character.height, character.animator, 1);
        character.animator.elapsed = (short) 0;
    }

    public final void updateMovement(Character character) {
        movement.drawUnit(character);
    }

    public final void updateJump(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void updateHit(Character character) {
        hitHandler.moveActor(character);
    }

    public final boolean handleWalkEvent(Character character, Cursor context) {
        switch (context.offset) {
            case 4:
                animator.executeOpcode(character.height, character.animator, 1);
                return true;
            case 3:
                character.speed = (short) ((BoxedInt) context.reader).value;
                if (character.prevState.level > character.speed) {
                    character.isAlive = false;
                } else {
                    character.isAlive = true;
                }
                animator.executeOpcode(character.height, character.animator, 2);
                return true;
            case 12:
                StageController.setRenderLayer(character, (byte) ((BoxedInt) context.reader).value);
                character.statC.timer = 0;
                character.statC.count = (byte) ((BoxedInt) context.reader).value;
                return true;
            default:
                return false;
        }
    }

    public final void updateGuard(Character character) {
        character.controller.mode = 0;
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
    }

    public final void updateIdle(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
    }

    public final void beginFall(Character character) {
        character.height = 5;
        animator.executeOpcode(character.height, character.animator, 1);
        character.animator.elapsed = (short) 0;
    }

    public final void updateCrouch(Character character) {
        movement.drawUnitFlipped(character);
    }

    public final void updateRun(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void updateBlock(Character character) {
        hitHandler.moveActor(character);
    }

    public final boolean handleAttackEvent(Character character, Cursor context) {
        switch (context.offset) {
            case 0: {
                Stats attack = (Stats) context.reader;
                character.attackPower -= attack.hp;
                switch (attack.code) {
                    case 10:
                    case 11:
                    case 12:
                    case 19:
                        character.isAttacking = true;
                        animator.executeOpcode(character.height, character.animator, 4);
                        break;
                }
                break;
            }
            case 4:
                animator.executeOpcode(character.height, character.animator, 1);
                return true;
            case 3:
                character.speed = (short) ((BoxedInt) context.reader).value;
                if (character.prevState.level > character.speed) {
                    character.isAlive = false;
                } else {
                    character.isAlive = true;
                }
                animator.executeOpcode(character.height, character.animator, 2);
                return true;
            case 12:
                StageController.setRenderLayer(character, (byte) ((BoxedInt) context.reader).value);
                character.statC.timer = 0;
                character.statC.count = (byte) ((BoxedInt) context.reader).value;
                return true;
        }
        return false;
    }

    public final void updateLand(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
    }

    public final void startDash(Character character) {
        StageController.applyMoveSpeed(character, 5);
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
    }

    public final void updateDashCheck(Character character) {
        if (collisionChecker.advancePose(movement.unitTable.rows[character.y], character.statC)) {
            context.busy = false;
        }
    }

    public final void checkTimedGuard(Character character) {
        boolean animFinished = collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
        if (animFinished && character.attackPower <= 0) {
            animator.executeOpcode(character.height, character.animator, 3);
        }
    }

    public final void updateSpecial(Character character) {
        movement.drawUnitFlipped(character);
    }

    public final void updateAfterSpecial(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void updateRecover(Character character) {
        hitHandler.moveActor(character);
    }

    public final boolean handleFallEvent(Character character, Cursor context) {
        switch (context.offset) {
            case 4:
                animator.executeOpcode(character.height, character.animator, 1);
                break;
            case 0: {
                Stats attack = (Stats) context.reader;
                character.attackPower -= attack.hp;
                character.isAttacking = true;
                if (character.attackPower <= 0) {
                    animator.executeOpcode(character.height, character.animator, 3);
                }
                break;
            }
            case 3:
                character.speed = (short) ((BoxedInt) context.reader).value;
                if (character.prevState.level > character.speed) {
                    character.isAlive = false;
                } else {
                    character.isAlive = true;
                }
                animator.executeOpcode(character.height, character.animator, 2);
                break;
            case 12:
                StageController.setRenderLayer(character, (byte) ((BoxedInt) context.reader).value);
                character.statC.timer = 0;
                character.statC.count = (byte) ((BoxedInt) context.reader).value;
                return true;
        }
        return false;
    }

    public final void updateStun(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
    }

    public final void updateStunLoop(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
    }

    public final void beginRoll(Character character) {
        StageController.setRenderLayer(character, 3);
        context.changed = true;
        cameraController.setTarget(character.moveState.x, character.moveState.y);
        effects.applyMoveSpeed(0);
    }

    public final void updateRoll(Character character) {
        context.changed = true;
        cameraController.setTarget(character.moveState.x, character.moveState.y);
        boolean stageComplete = collisionChecker.advancePose(movement.unitTable.rows[character.y], character.statC);
        if (stageComplete) {
            effects.enterStage(character);
        }
    }

    public final void beginKnockback(Character character) {
        character.height = 22;
        character.hp = 200;
        animator.executeOpcode(character.height, character.animator, 1);
    }

    public final void updateKnockback(Character character) {
        movement.drawUnitFlipped(character);
    }

    public final void updateDeath(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void updateDeathLoop(Character character) {
        hitHandler.moveActor(character);
    }

    public final boolean handleHitEvent(Character character, Cursor context) {
        switch (context.offset) {
            case 4:
                animator.executeOpcode(character.height, character.animator, 1);
                break;
            case 0:
                applyHit(context.source, character, (Stats) context.reader);
                break;
            case 8:
                character.attackPower = 0;
                applyHit(context.source, character, (Stats) context.reader);
                break;
            case 3:
                character.speed = (short) ((BoxedInt) context.reader).value;
                if (character.prevState.level > character.speed) {
                    character.isAlive = false;
                } else {
                    character.isAlive = true;
                }
                animator.executeOpcode(character.height, character.animator, 2);
                break;
            case 12:
                StageController.setRenderLayer(character, (byte) ((BoxedInt) context.reader).value);
                character.statC.timer = 0;
                character.statC.count = (byte) ((BoxedInt) context.reader).value;
                return true;
        }
        return false;
    }

    public final void updateCharge(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
    }

    public final void updateCharged(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
    }

    public final void beginBurst(Character character) {
        StageController.setRenderLayer(character, 2);
        context.changed = true;
        cameraController.setTarget(character.moveState.x, character.moveState.y);
        effects.applyMoveSpeed(0);
    }

    public final void updateBurst(Character character) {
        context.changed = true;
        cameraController.setTarget(character.moveState.x, character.moveState.y);
        boolean stageComplete = collisionChecker.advancePose(movement.unitTable.rows[character.y], character.statC);
        if (stageComplete) {
            effects.enterStage(character);
        }
    }

    private void applyHit(Character attacker, Character target, Stats attack) {
        target.attackPower -= attack.hp;
        switch (attack.code) {
            case 10:
            case 11:
            case 12:
            case 19:
                target.isAttacking = true;
                if (attacker != null && movement.getUnitClass(attacker) == 3) {
                    animator.executeOpcode(target.height, target.animator, 3);
                } else if (target.attackPower <= 0) {
                    animator.executeOpcode(target.height, target.animator, 3);
                }
                break;
        }
    }

    public final void beginDefend(Character character) {
        StatusData alpha = new StatusData();
        character.owner = alpha;
        character.height = 29;
        alpha.active = false;
        animator.executeOpcode(character.height, character.animator, 1);
        character.animator.elapsed = (short) 0;
    }

    public final void drawEntity(Character character) {
        StatusData alpha = (StatusData) character.owner;
        if (!alpha.active) {
            int x = character.moveState.x - cameraController.map.scrollX * cameraController.map.tileWidth - cameraController.map.originX + cameraController.map.padX;
            int y = character.moveState.y - cameraController.map.scrollY * cameraController.map.tileHeight - cameraController.map.originY + cameraController.map.padY + character.direction;
            if (character.statB.value >= 0 && character.statC.remaining < 0) {
                collisionChecker.drawPoseBlended(movement.unitTable.rows[character.y], character.statA.value, character.statC.timer, x, y, character.isAlive, 0, 32, 64);
            }
            if (character.isAttacking && rng.settings.count < 2) {
                collisionChecker.drawPoseTinted(movement.unitTable.rows[character.y], character.statC.count, character.statC.timer, x, y, !character.isAlive, palette.toRgb565(255, 0, 0), 0, 0x10000010);
            } else {
                collisionChecker.drawFrameOrMarker(movement.unitTable.rows[character.y], character.statC, x, y, !character.isAlive);
            }
            if (character.statA.value >= 0 && character.statC.remaining < 0) {
                collisionChecker.drawPoseBlended(movement.unitTable.rows[character.y], character.statA.value, character.statC.timer, x, y, character.isAlive, 0, 32, 64);
            }
        }
    }

    public final void updateWait(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void beginTaunt(Character character) {
        StatusData alpha = (StatusData) character.owner;
        StageController.setRenderLayer(character, 2);
        alpha.level = (byte) context.randomInRange(1, 3);
    }

    public final void updateSeek(Character character) {
        boolean animFinished = collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
        if (animFinished) {
            StatusData alpha = (StatusData) character.owner;
            alpha.level = (byte) (alpha.level - 1);
            if (alpha.level < 0) {
                animator.executeOpcode(character.height, character.animator, 3);
            }
        } else if (character.statC.timer == 9) {
            if (context.paused) {
                return;
            }
            int bursts = context.randomInRange(3, 5);
            for (int i = 0; i < bursts; i++) {
                int tileX = context.randomInRange(0, cameraController.map.columns);
                if (tileX + character.prevState.level >= cameraController.map.columns && (tileX = cameraController.map.columns - character.prevState.level - 1) < 0) {
                } else {
                    projectileSpawner.spawnHomingA(character.moveState.x + 39 * (character.isAlive ? 1 : -1), character.moveState.y - 32, tileX, (byte) cameraController.findRowFrom(character.prevState.level + tileX, 1), 1, character.isGrounded, character.isAlive);
                }
            }
        }
    }

    public final void updateAttackLanding(Character character) {
        boolean animFinished = collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
        if (context.paused) {
            return;
        }
        if (animFinished) {
            animator.executeOpcode(character.height, character.animator, 2);
        }
    }

    public final void updateFalling(Character character) {
        character.moveState.y -= 3;
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
        if (character.moveState.y < -20) {
            StatusData alpha = (StatusData) character.owner;
            alpha.active = false;
            alpha.level = (byte) context.randomInRange(0, 3);
            GameState.resetTimer(alpha.timer);
            animator.executeOpcode(character.height, character.animator, 5);
        }
    }

    public final void beginEntrance(Character character) {
        if (rng.rollChance(50)) {
            character.isAlive = false;
            character.moveState.x = cameraController.map.columns * cameraController.map.tileWidth + 20;
        } else {
            character.isAlive = true;
            character.moveState.x = -20;
        }
        character.moveState.y = (cameraController.map.rows - 3) * cameraController.map.tileHeight;
        StageController.setRenderLayer(character, 1);
    }

    public final void updateEntrance(Character character) {
        StatusData alpha = (StatusData) character.owner;
        boolean offscreen = false;
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
        movement.tryRangedAttack(character, 0, 18);
        if (character.isAlive) {
            character.moveState.x += 20;
        } else {
            character.moveState.x -= 20;
        }
        if (character.isAlive) {
            if (character.moveState.x > cameraController.map.columns * cameraController.map.tileWidth + 20) {
                offscreen = true;
            }
        } else if (character.moveState.x < -20) {
            offscreen = true;
        }
        if (offscreen) {
            alpha.level = (byte) (alpha.level - 1);
            if (alpha.level < 0) {
                character.isAlive = !character.isAlive;
                animator.executeOpcode(character.height, character.animator, 7);
            } else {
                animator.executeOpcode(character.height, character.animator, 5);
            }
        }
    }

    public final void updateCooldown(Character character) {
        StatusData alpha = (StatusData) character.owner;
        if (context.hasTimeElapsed(alpha.timer, 4000)) {
            alpha.active = false;
            animator.executeOpcode(character.height, character.animator, 4);
        }
    }

    public final void updateSink(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
        character.moveState.y--;
        if (character.moveState.y < (cameraController.map.rows - 10) * cameraController.map.tileHeight) {
            character.moveState.y = (cameraController.map.rows - 10) * cameraController.map.tileHeight;
            animator.executeOpcode(character.height, character.animator, 1);
        }
    }

    public final void updateSlide(Character character) {
        boolean complete = false;
        collisionChecker.advanceFrame(movement.unitTable.rows[character.y], character.statC);
        if (character.isAlive) {
            character.moveState.x += 5;
            if (character.moveState.x > 20) {
                character.moveState.x = 20;
                complete = true;
            }
        } else {
            character.moveState.x -= 5;
            if (character.moveState.x < cameraController.map.columns * cameraController.map.tileWidth - 20) {
                character.moveState.x = cameraController.map.columns * cameraController.map.tileWidth - 20;
                complete = true;
            }
        }
        if (complete) {
            animator.executeOpcode(character.height, character.animator, 6);
        }
    }

    public static void applyDamage(Character target, Stats attack) {
        target.attackPower -= attack.hp;
        if (target.attackPower <= 0) {
            target.isVisible = false;
        }
    }
}
