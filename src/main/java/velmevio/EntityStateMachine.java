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
        animator = context.dispatcher;
        movement = context.stage;
        hitHandler = context.player;
        collisionChecker = context.sprites;
        cameraController = context.mapController;
        effects = context.battleScreen;
        rng = context.saveManager;
        palette = context.screen;
        projectileSpawner = context.spriteBehaviors;
    }

    public final void beginWalk(Character character) {
        character.height = 3;
        animator.executeOpcode(character.height, character.animator, 1);
        character.animator.slot = (short) 0;
    }

    public final void updateMovement(Character character) {
        movement.drawUnit(character);
    }

    public final void updateJump(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void setBodySpriteTimer2(Character character) {
        hitHandler.moveActor(character);
    }

    public final boolean checkHit(Character character, Cursor context) {
        switch (context.offset) {
            case 4:
                animator.executeOpcode(character.height, character.animator, 1);
                return true;
            case 3:
                character.targetColumn = (short) ((BoxedInt) context.reader).value;
                if (character.prevState.x > character.targetColumn) {
                    character.isAlive = false;
                } else {
                    character.isAlive = true;
                }
                animator.executeOpcode(character.height, character.animator, 2);
                return true;
            case 12:
                StageController.setRenderLayer(character, (byte) ((BoxedInt) context.reader).value);
                character.statC.level = 0;
                character.statC.type = (byte) ((BoxedInt) context.reader).value;
                return true;
            default:
                return false;
        }
    }

    public final void setCooldownTimer2(Character character) {
        character.motion.x = 0;
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
    }

    public final void setCooldownTimer3(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
    }

    public final void beginFall(Character character) {
        character.height = 5;
        animator.executeOpcode(character.height, character.animator, 1);
        character.animator.slot = (short) 0;
    }

    public final void updateCrouch(Character character) {
        movement.drawUnitFlipped(character);
    }

    public final void updateRun(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void setComboTimer(Character character) {
        hitHandler.moveActor(character);
    }

    public final boolean checkTarget(Character character, Cursor context) {
        switch (context.offset) {
            case 0: {
                Stats attack = (Stats) context.reader;
                character.attackPower -= attack.hp;
                switch (attack.code) {
                    case 10:
                    case 11:
                    case 12:
                    case 19:
                        character.wasHit = true;
                        animator.executeOpcode(character.height, character.animator, 4);
                        break;
                }
                break;
            }
            case 4:
                animator.executeOpcode(character.height, character.animator, 1);
                return true;
            case 3:
                character.targetColumn = (short) ((BoxedInt) context.reader).value;
                if (character.prevState.x > character.targetColumn) {
                    character.isAlive = false;
                } else {
                    character.isAlive = true;
                }
                animator.executeOpcode(character.height, character.animator, 2);
                return true;
            case 12:
                StageController.setRenderLayer(character, (byte) ((BoxedInt) context.reader).value);
                character.statC.level = 0;
                character.statC.type = (byte) ((BoxedInt) context.reader).value;
                return true;
        }
        return false;
    }

    public final void setRecoveryTimer(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
    }

    public final void setShieldAnim(Character character) {
        StageController.applyMoveSpeed(character, 5);
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
    }

    public final void setShieldFrameTimer(Character character) {
        if (collisionChecker.advancePose(movement.unitTable.spriteSets[character.y], character.statC)) {
            context.busy = false;
        }
    }

    public final void setShieldFrameTimer2(Character character) {
        boolean animFinished = collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
        if (animFinished && character.attackPower <= 0) {
            animator.executeOpcode(character.height, character.animator, 3);
        }
    }

    public final void drawKind30(Character character) {
        movement.drawUnitFlipped(character);
    }

    public final void updateKind30(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void setNoMoveTimer(Character character) {
        hitHandler.moveActor(character);
    }

    public final boolean checkEndTimer(Character character, Cursor context) {
        switch (context.offset) {
            case 4:
                animator.executeOpcode(character.height, character.animator, 1);
                break;
            case 0: {
                Stats attack = (Stats) context.reader;
                character.attackPower -= attack.hp;
                character.wasHit = true;
                if (character.attackPower <= 0) {
                    animator.executeOpcode(character.height, character.animator, 3);
                }
                break;
            }
            case 3:
                character.targetColumn = (short) ((BoxedInt) context.reader).value;
                if (character.prevState.x > character.targetColumn) {
                    character.isAlive = false;
                } else {
                    character.isAlive = true;
                }
                animator.executeOpcode(character.height, character.animator, 2);
                break;
            case 12:
                StageController.setRenderLayer(character, (byte) ((BoxedInt) context.reader).value);
                character.statC.level = 0;
                character.statC.type = (byte) ((BoxedInt) context.reader).value;
                return true;
        }
        return false;
    }

    public final void setNoMoveTimer2(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
    }

    public final void setNoMoveTimer3(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
    }

    public final void setFlagI(Character character) {
        StageController.setRenderLayer(character, 3);
        context.busy = true;
        cameraController.setTarget(character.moveState.x, character.moveState.y);
        effects.applyMoveSpeed(0);
    }

    public final void setNoMoveTimer4(Character character) {
        context.busy = true;
        cameraController.setTarget(character.moveState.x, character.moveState.y);
        boolean stageComplete = collisionChecker.advancePose(movement.unitTable.spriteSets[character.y], character.statC);
        if (stageComplete) {
            effects.beginDialogue(character);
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

    public final void setBossTimer(Character character) {
        hitHandler.moveActor(character);
    }

    public final boolean checkTimer(Character character, Cursor context) {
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
                character.targetColumn = (short) ((BoxedInt) context.reader).value;
                if (character.prevState.x > character.targetColumn) {
                    character.isAlive = false;
                } else {
                    character.isAlive = true;
                }
                animator.executeOpcode(character.height, character.animator, 2);
                break;
            case 12:
                StageController.setRenderLayer(character, (byte) ((BoxedInt) context.reader).value);
                character.statC.level = 0;
                character.statC.type = (byte) ((BoxedInt) context.reader).value;
                return true;
        }
        return false;
    }

    public final void setBossTimer2(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
    }

    public final void setBossTimer3(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
    }

    public final void setFlagC2(Character character) {
        StageController.setRenderLayer(character, 2);
        context.busy = true;
        cameraController.setTarget(character.moveState.x, character.moveState.y);
        effects.applyMoveSpeed(0);
    }

    public final void setChargePoint(Character character) {
        context.busy = true;
        cameraController.setTarget(character.moveState.x, character.moveState.y);
        boolean stageComplete = collisionChecker.advancePose(movement.unitTable.spriteSets[character.y], character.statC);
        if (stageComplete) {
            effects.beginDialogue(character);
        }
    }

    private void applyHit(Character attacker, Character target, Stats attack) {
        target.attackPower -= attack.hp;
        switch (attack.code) {
            case 10:
            case 11:
            case 12:
            case 19:
                target.wasHit = true;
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
        character.animator.slot = (short) 0;
    }

    public final void drawEntity(Character character) {
        StatusData alpha = (StatusData) character.owner;
        if (!alpha.active) {
            int x = character.moveState.x - cameraController.map.atk * cameraController.map.sx - cameraController.map.scrollX + cameraController.map.hp;
            int y = character.moveState.y - cameraController.map.def * cameraController.map.sy - cameraController.map.scrollY + cameraController.map.mp + character.direction;
            if (character.altTimer.type >= 0 && character.statC.flags < 0) {
                collisionChecker.drawPoseBlended(movement.unitTable.spriteSets[character.y], character.altTimer.type, character.statC.level, x, y, character.isAlive, 0, 32, 64);
            }
            if (character.wasHit && rng.settings.mode < 2) {
                collisionChecker.drawPoseTinted(movement.unitTable.spriteSets[character.y], character.statC.type, character.statC.level, x, y, !character.isAlive, palette.toRgb565(255, 0, 0), 0, 0x10000010);
            } else {
                collisionChecker.drawFrameOrMarker(movement.unitTable.spriteSets[character.y], character.statC, x, y, !character.isAlive);
            }
            if (character.timer.type >= 0 && character.statC.flags < 0) {
                collisionChecker.drawPoseBlended(movement.unitTable.spriteSets[character.y], character.timer.type, character.statC.level, x, y, character.isAlive, 0, 32, 64);
            }
        }
    }

    public final void updateWait(Character character) {
        animator.runSlots(character.height, character.animator);
    }

    public final void setFlagT(Character character) {
        StatusData alpha = (StatusData) character.owner;
        StageController.setRenderLayer(character, 2);
        alpha.level = (byte) context.randomRange(1, 3);
    }

    public final void setSeekTimer2(Character character) {
        boolean animFinished = collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
        if (animFinished) {
            StatusData alpha = (StatusData) character.owner;
            alpha.level = (byte) (alpha.level - 1);
            if (alpha.level < 0) {
                animator.executeOpcode(character.height, character.animator, 3);
            }
        } else if (character.statC.level == 9) {
            if (context.paused) {
                return;
            }
            int bursts = context.randomRange(3, 5);
            for (int i = 0; i < bursts; i++) {
                int tileX = context.randomRange(0, cameraController.map.sz);
                if (tileX + character.prevState.x >= cameraController.map.sz && (tileX = cameraController.map.sz - character.prevState.x - 1) < 0) {
                } else {
                    projectileSpawner.spawnHomingA(character.moveState.x + 39 * (character.isAlive ? 1 : -1), character.moveState.y - 32, tileX, (byte) cameraController.findRowFrom(character.prevState.x + tileX, 1), 1, character.team, character.isAlive);
                }
            }
        }
    }

    public final void setSeekTimer(Character character) {
        boolean animFinished = collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
        if (context.paused) {
            return;
        }
        if (animFinished) {
            animator.executeOpcode(character.height, character.animator, 2);
        }
    }

    public final void setSeekTimer3(Character character) {
        character.moveState.y -= 3;
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
        if (character.moveState.y < -20) {
            StatusData alpha = (StatusData) character.owner;
            alpha.active = false;
            alpha.level = (byte) context.randomRange(0, 3);
            GameState.resetTimer(alpha.timer);
            animator.executeOpcode(character.height, character.animator, 5);
        }
    }

    public final void setFlagV(Character character) {
        if (rng.chance(50)) {
            character.isAlive = false;
            character.moveState.x = cameraController.map.sz * cameraController.map.sx + 20;
        } else {
            character.isAlive = true;
            character.moveState.x = -20;
        }
        character.moveState.y = (cameraController.map.dx - 3) * cameraController.map.sy;
        StageController.setRenderLayer(character, 1);
    }

    public final void setSeekTimer4(Character character) {
        StatusData alpha = (StatusData) character.owner;
        boolean offscreen = false;
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
        movement.tryRangedAttack(character, 0, 18);
        if (character.isAlive) {
            character.moveState.x += 20;
        } else {
            character.moveState.x -= 20;
        }
        if (character.isAlive) {
            if (character.moveState.x > cameraController.map.sz * cameraController.map.sx + 20) {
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

    public final void setSeekTimer5(Character character) {
        StatusData alpha = (StatusData) character.owner;
        if (context.checkTimer(alpha.timer, 4000)) {
            alpha.active = false;
            animator.executeOpcode(character.height, character.animator, 4);
        }
    }

    public final void setSeekTimer6(Character character) {
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
        character.moveState.y--;
        if (character.moveState.y < (cameraController.map.dx - 10) * cameraController.map.sy) {
            character.moveState.y = (cameraController.map.dx - 10) * cameraController.map.sy;
            animator.executeOpcode(character.height, character.animator, 1);
        }
    }

    public final void setSeekTimer7(Character character) {
        boolean complete = false;
        collisionChecker.advanceFrame(movement.unitTable.spriteSets[character.y], character.statC);
        if (character.isAlive) {
            character.moveState.x += 5;
            if (character.moveState.x > 20) {
                character.moveState.x = 20;
                complete = true;
            }
        } else {
            character.moveState.x -= 5;
            if (character.moveState.x < cameraController.map.sz * cameraController.map.sx - 20) {
                character.moveState.x = cameraController.map.sz * cameraController.map.sx - 20;
                complete = true;
            }
        }
        if (complete) {
            animator.executeOpcode(character.height, character.animator, 6);
        }
    }

    public static void applyHit(Character target, Stats attack) {
        target.attackPower -= attack.hp;
        if (target.attackPower <= 0) {
            target.isVisible = false;
        }
    }
}
