package velmevio;

public final class CreatureBehavior {
    private GameState game = GameState.instance;
    private OpcodeDispatcher opcodes;
    private StageController stage;
    private SpriteManager sprites;
    private MapController mapController;
    private ScreenPainter painter;
    private PlayerController playerController;
    private CameraPanner cameraPanner;
    private GameSaveManager saveManager;
    private BattleScreen battleScreen;
    private AchievementManager achievements;
    private BattleHandler battleHandler;
    private ShotConfigurator shotConfigurator;
    private SineTable sineTable;
    private SpriteBehaviors spriteBehaviors;

    public final void bindServices() {
        opcodes = game.opcodes;
        stage = game.stage;
        sprites = game.sprites;
        mapController = game.mapController;
        painter = game.screenPainter;
        playerController = game.playerController;
        saveManager = game.saveManager;
        battleScreen = game.battleScreen;
        cameraPanner = game.cameraPanner;
        achievements = game.achievements;
        battleHandler = game.battleHandler;
        shotConfigurator = game.shotConfigurator;
        sineTable = game.sineTable;
        spriteBehaviors = game.spriteBehaviors;
    }

    public final void initState(Character unit) {
        ActorState openState;
        unit.owner = openState = new ActorState();
        unit.height = 19;
        unit.isVisible = false;
        openState.visible = true;
        openState.state = -1;
        opcodes.executeOpcode(unit.height, unit.animator, 6);
        unit.animator.timer = (short)0;
    }

    public final void render(Character unit) {
        ActorState openState = ((ActorState)unit.owner);
        sprites.getPoseBox(stage.unitTable.sprites[unit.y], 0, 0, false);
        if (unit.animator.kind == 8 || unit.animator.kind == 1) {
            if (openState.paused) {
                vewwvDrawBack(unit, openState);
            }
        }
        int screenX = (unit.moveState.x - (mapController.map.tileWidth * mapController.map.scrollCol) - mapController.map.offsetX) + mapController.map.originX;
        int screenY = ((unit.moveState.y - (mapController.map.tileHeight * mapController.map.scrollRow) - mapController.map.offsetY) + mapController.map.originY) + unit.direction;
        if (openState.enabled) {
            openState.enabled = false;
            sprites.drawPoseTinted(stage.unitTable.sprites[unit.y], unit.statC.action, unit.statC.step, screenX, screenY, unit.isVisible, painter.toRgb565(255, 0, 0), 0, 268435472);
        } else {
            sprites.drawFrameOrMarker(stage.unitTable.sprites[unit.y], unit.statC, screenX, screenY, unit.isVisible);
        }
        if (unit.animator.kind == 4 || unit.animator.kind == 10 || (unit.animator.kind == 8 && (unit.statC.action == 3 || unit.statC.action == 8))) {
            if (unit.statC.step == 2) {
                int startX = (openState.backTrack.x - (mapController.map.tileWidth * mapController.map.scrollCol) - mapController.map.offsetX) + mapController.map.originX;
                int startY = ((openState.backTrack.y - (mapController.map.tileHeight * mapController.map.scrollRow) - mapController.map.offsetY) + mapController.map.originY) + unit.direction;
                int endX = (openState.frontTrack.x - (mapController.map.tileWidth * mapController.map.scrollCol) - mapController.map.offsetX) + mapController.map.originX;
                int endY = ((openState.frontTrack.y - (mapController.map.tileHeight * mapController.map.scrollRow) - mapController.map.offsetY) + mapController.map.originY) + unit.direction;
                // beam drawn as stacked lines, white in the middle
                painter.drawLine(startX, startY, endX, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 1, startY + 1, endX + 1, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 2, startY + 2, endX + 2, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 3, startY + 3, endX + 3, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 4, startY + 4, endX + 4, endY, painter.toRgb565(255, 255, 255));
                painter.drawLine(startX + 5, startY + 5, endX + 5, endY, painter.toRgb565(255, 255, 255));
                painter.drawLine(startX + 6, startY + 6, endX + 6, endY, painter.toRgb565(255, 255, 255));
                painter.drawLine(startX + 7, startY + 7, endX + 7, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 8, startY + 8, endX + 8, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 9, startY + 9, endX + 9, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 10, startY + 10, endX + 10, endY, painter.toRgb565(255, 0, 0));
                if (openState.done) {
                    sprites.drawPoseOrMarker(stage.unitTable.sprites[unit.y], 4, openState.frontPoint.step, endX, endY + 5, unit.isVisible);
                }
            }
        }
        int bodyX = (unit.moveState.x - (mapController.map.tileWidth * mapController.map.scrollCol) - mapController.map.offsetX) + mapController.map.originX;
        int bodyY = ((unit.moveState.y - (mapController.map.tileHeight * mapController.map.scrollRow) - mapController.map.offsetY) + mapController.map.originY) + unit.direction;
        if (unit.animator.kind == 7 || unit.animator.kind == 5) {
            sprites.drawPoseBlended(stage.unitTable.sprites[unit.y], 14, openState.backPoint.step, bodyX, bodyY, unit.isVisible, 0, 32, 64);
        } else if (unit.animator.kind == 3) {
            sprites.drawPoseBlended(stage.unitTable.sprites[unit.y], 7, openState.backPoint.step, bodyX, bodyY, unit.isVisible, 0, 32, 64);
        }
    }

    private void vewwvDrawBack(Character unit, ActorState openState) {
        sprites.drawPoseBlended(stage.unitTable.sprites[unit.y], openState.backPoint.action, openState.backPoint.step, (unit.moveState.x - (mapController.map.tileWidth * mapController.map.scrollCol) - mapController.map.offsetX) + mapController.map.originX, ((unit.moveState.y - (mapController.map.tileHeight * mapController.map.scrollRow) - mapController.map.offsetY) + mapController.map.originY) + unit.direction, unit.isVisible, 0, 32, 64);
    }

    public final void onIdle(Character unit) { opcodes.update(unit.height, unit.animator); }

    public final void onTouch(Character unit) {
        if (unit.animator.kind == 8 && (unit.statC.action == 3 || unit.statC.action == 8))
            return;
        playerController.moveActor(unit);
    }

    public final boolean handleMessage(Character unit, Cursor message) {
        switch (message.type) {
            case 0:
            case 14: applyDamage(unit, (Stats)message.data); return true;
            case 8:
            case 11: unit.attackPower = 0; applyDamage(unit, (Stats)message.data); return true;
            case 12: byte action = (byte) ((BoxedInt)message.data).value;
                ActorState agThisState = ((ActorState)unit.owner);
                StageController.setRenderLayer(unit, action);
                agThisState.backPoint.action = -1;
                switch (action) {
                    case 6: SpriteManager.resetState(agThisState.backPoint);
                            agThisState.backPoint.action = 7;
                            break;
                    case 8:
                    case 3: SpriteManager.resetState(agThisState.frontPoint);
                            agThisState.frontPoint.action = 4;
                            break;
                    case 10:
                    case 15: agThisState.paused = true;
                             SpriteManager.resetState(agThisState.backPoint);
                             agThisState.backPoint.action = 1;
                             break;
                    case 11:
                    case 16: SpriteManager.resetState(agThisState.backPoint);
                             agThisState.backPoint.action = 2;
                             break;
                    case 13: SpriteManager.resetState(agThisState.backPoint);
                             agThisState.backPoint.action = 14;
                             break;
                    default: break;
                }
                unit.statC.step = (byte)0;
                unit.statC.action = (byte) ((BoxedInt)message.data).value;
                return true;
        }
        return false;
    }

    public final void onReact(Character unit) {
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC)) {
            ActorState agThisState = ((ActorState)unit.owner);
            if (unit.statC.action == 15) {
                SpriteManager.resetState(agThisState.backPoint);
                agThisState.backPoint.action = 2;
                StageController.setRenderLayer(unit, 16);
                if (agThisState.tick == 3)
                    CameraPanner.shake(unit.controller, 0, 150, 64);
                else
                    CameraPanner.shake(unit.controller, 0, 100, 85);
            }
            else if (unit.statC.action == 10) {
                SpriteManager.resetState(agThisState.backPoint);
                agThisState.backPoint.action = 2;
                StageController.setRenderLayer(unit, 11);
                if (agThisState.tick == 3)
                    CameraPanner.shake(unit.controller, 0, 150, 64);
                else
                    CameraPanner.shake(unit.controller, 0, 100, 85);
            }
            else if (unit.statC.action == 16) {
                sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.backPoint);
                if (!unit.controller.busy) {
                    agThisState.paused = false;
                    StageController.setRenderLayer(unit, 17);
                }
            }
            else if (unit.statC.action == 11) {
                sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.backPoint);
                if (!unit.controller.busy) {
                    agThisState.paused = false;
                    StageController.setRenderLayer(unit, 12);
                }
            }
            else if (unit.statC.action == 17)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
            else if (unit.statC.action == 12)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
        }

        if (unit.statC.action == 17 || unit.statC.action == 12) {
            if (unit.statC.step == 1) {
                if (stage.unitTable.list != null) {
                    boolean wdirection;
                    for (int idx = 0, count = stage.unitTable.list.size; idx < count; ++idx) {
                        Character checkingLoop = (Character) stage.unitTable.list.peekItem(idx);
                        if (!(checkingLoop.isVisible))
                            wdirection = !stage.unitTable.sprites[checkingLoop.y].isFacing;
                        else
                            wdirection = stage.unitTable.sprites[checkingLoop.y].isFacing;
                        if (unit.ownerId == checkingLoop.ownerId || unit.team == checkingLoop.team) {
                            continue;
                        }
                        if (stage.getUnitClass(checkingLoop) == 3 || stage.getUnitClass(checkingLoop) == 5) {
                            continue;
                        } else if (checkingLoop.moveState.y > unit.layer - 16) {
                            Stats initDamage = new Stats();
                            Rect wRect = sprites.getFrameAt(stage.unitTable.sprites[checkingLoop.y], checkingLoop.statC, wdirection);
                            int delay = 14;
                            if (unit.y == 32)
                                delay = 20;
                            painter.tryLock(1, 4);
                            ShotConfigurator.applyShotConfig(initDamage, 12, delay, unit.isVisible);
                            unit.parent = checkingLoop;
                            shotConfigurator.createAction(unit, checkingLoop, 0, initDamage);
                            battleScreen.spawnEffect(2, game.randomInt(checkingLoop.moveState.x + wRect.x, checkingLoop.moveState.x + wRect.x + wRect.width),
                                    game.randomInt(checkingLoop.moveState.y + wRect.y, checkingLoop.moveState.y + wRect.y + wRect.height), delay, false);
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void onAwake(Character unit) {
        int wint1;
        if (unit.y == 32)
            wint1 = 33;
        else
            wint1 = 14;
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        stage.stepPhysics(unit, 0, wint1);
    }

    public final void onSight(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.backPoint);
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            agThisState.state = -1;
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void onSlash(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            opcodes.executeOpcode(unit.height, unit.animator, 6);
            return;
        }
        if (unit.statC.step == 2) {
            int delay = 14;
            if (unit.y == 32)
                delay = 17;
            agThisState.frontTrack.x -= 30;
            sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.frontPoint);
            checkTargets(unit, 0, delay);
        }
    }

    public final void onApproach(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.backPoint);
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 7);
    }

    public final void onStun(Character unit) {
        boolean wbool = sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
        if (game.frozen)
            return;
        if (wbool) {
            boolean wboolOut = findTarget(unit);
            if (wboolOut) {
                ActorState agThisState = ((ActorState)unit.owner);
                byte wbyte = (byte) game.randomInt(0, 99);
                agThisState.tick++;
                if (agThisState.state == -1) {
                    agThisState.tick = 0;
                    if (agThisState.visible) {
                        if (wbyte < 80) {
                            agThisState.state = 1;
                        } else {
                            agThisState.state = 0;
                        }
                        return;
                    } else {
                        if (wbyte < 50) {
                            agThisState.state = 3;
                        } else {
                            agThisState.state = 2;
                        }
                        return;
                    }
                } else if (agThisState.state == 1) {
                    if (agThisState.visible) {
                        if (agThisState.tick == 1) {
                            opcodes.executeOpcode(unit.height, unit.animator, 4);
                            return;
                        } else if (agThisState.tick == 2) {
                            opcodes.executeOpcode(unit.height, unit.animator, 2);
                            return;
                        } else if (agThisState.tick == 3) {
                            opcodes.executeOpcode(unit.height, unit.animator, 2);
                            agThisState.state = -1;
                            return;
                        }
                    }
                } else if (agThisState.state == 0) {
                    opcodes.executeOpcode(unit.height, unit.animator, 1);
                    agThisState.state = -1;
                    return;
                } else if (agThisState.state == 2) {
                    if (agThisState.tick == 1 || agThisState.tick == 2) {
                        opcodes.executeOpcode(unit.height, unit.animator, 1);
                        return;
                    } else if (agThisState.tick == 3) {
                        opcodes.executeOpcode(unit.height, unit.animator, 1);
                        return;
                    } else if (agThisState.tick == 4) {
                        opcodes.executeOpcode(unit.height, unit.animator, 8);
                        agThisState.state = -1;
                        return;
                    }
                } else if (agThisState.state == 3) {
                    if (agThisState.tick == 1 || agThisState.tick == 2) {
                        opcodes.executeOpcode(unit.height, unit.animator, 1);
                        return;
                    } else if (agThisState.tick == 3) {
                        opcodes.executeOpcode(unit.height, unit.animator, 8);
                        agThisState.state = -1;
                        return;
                    }
                }
            }
        }
    }

    private boolean findTarget(Character unit) {
        if (stage.unitTable.list == null) {
            return false;
        }
        for (int idx = 0; idx < stage.unitTable.list.size; ++idx) {
            Character checkingLoop = (Character) stage.unitTable.list.peekItem(idx);
            if (stage.getUnitClass(checkingLoop) != 3 && stage.getUnitClass(checkingLoop) != 5
                    && unit.team != checkingLoop.team && unit != checkingLoop) {
                unit.parent = checkingLoop;
                return true;
            }
        }
        return false;
    }

    public final void onThink(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.backPoint)) {
            agThisState.frame++;
            saveManager.rollChance(50);
            if (agThisState.frame == 4) {
                unit.alive = false;
                battleScreen.addScore(stage.getUnitAttack(unit));
                achievements.onEvent(1, 0);
            }
        }
        if (agThisState.frame == 5) {
            battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y - 50 + game.randomInt(0, 20));
            battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y - 50 + game.randomInt(0, 20));
            battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y - 50 + game.randomInt(0, 20));
        }
    }

    public final void onFadeOut(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (unit.statC.action == 3 || unit.statC.action == 8) {
            if (unit.statC.step == 2) {
                int wint1;
                if (unit.y == 32)
                    wint1 = 20;
                else
                    wint1 = 17;
                agThisState.frontTrack.x -= 10;
                sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.backPoint);
                sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.frontPoint);
                checkTargets(unit, 0, wint1);
            }
        }
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC)) {
            if (unit.statC.action == 15) {
                SpriteManager.resetState(agThisState.backPoint);
                agThisState.backPoint.action = 2;
                StageController.setRenderLayer(unit, 16);
                if (agThisState.tick == 3)
                    CameraPanner.shake(unit.controller, 0, 50, 32);
                else
                    CameraPanner.shake(unit.controller, 0, 50, 85);
            }
            else if (unit.statC.action == 10) {
                SpriteManager.resetState(agThisState.backPoint);
                agThisState.backPoint.action = 2;
                StageController.setRenderLayer(unit, 11);
                if (agThisState.tick == 3)
                    CameraPanner.shake(unit.controller, 0, 50, 32);
                else
                    CameraPanner.shake(unit.controller, 0, 50, 85);
            }
            else if (unit.statC.action == 16) {
                sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.backPoint);
                if (unit.layer - unit.controller.jumpHeight == unit.moveState.y) {
                    SpriteManager.resetState(agThisState.backPoint);
                    agThisState.frontPoint.action = 4;
                    agThisState.done = true;
                    agThisState.backTrack.x = unit.moveState.x - 7;
                    agThisState.backTrack.y = unit.moveState.y - 135;
                    agThisState.frontTrack.y = unit.layer;
                    agThisState.frontTrack.x = unit.moveState.x + 40;
                    StageController.setRenderLayer(unit, 3);
                }
                else if (!unit.controller.busy)
                    StageController.setRenderLayer(unit, 17);
            }
            else if (unit.statC.action == 11) {
                sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.backPoint);
                if (unit.layer - unit.controller.jumpHeight == unit.moveState.y) {
                    agThisState.done = true;
                    SpriteManager.resetState(agThisState.frontPoint);
                    agThisState.frontPoint.action = 4;
                    agThisState.backTrack.x = unit.moveState.x - 7;
                    agThisState.backTrack.y = unit.moveState.y - 135;
                    agThisState.frontTrack.y = unit.layer;
                    agThisState.frontTrack.x = unit.moveState.x + 40;
                    StageController.setRenderLayer(unit, 8);
                }
                else if (!unit.controller.busy)
                    StageController.setRenderLayer(unit, 12);
            }
            else if (unit.statC.action == 3 || unit.statC.action == 8) {
                unit.controller.shake = 85;
                agThisState.paused = false;
                if (agThisState.visible)
                    StageController.setRenderLayer(unit, 16);
                else
                    StageController.setRenderLayer(unit, 11);
            }
            else if (unit.statC.action == 17)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
            else if (unit.statC.action == 12)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
        if (unit.statC.action != 3 && unit.statC.action != 8) {
            if (unit.y == 32) {
                stage.stepPhysics(unit, 0, 20);
            } else {
                stage.stepPhysics(unit, 0, 14);
            }
        }
    }

    private void checkTargets(Character unit, int mode, int delay) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (stage.unitTable.list == null) {
            return;
        }
        for (int idx = 0, count = stage.unitTable.list.size; idx < count; ++idx) {
            Character checkingLoop = (Character) stage.unitTable.list.peekItem(idx);
            Rect wRect = new Rect();
            Point hitPoint = new Point();

            boolean wdirection;
            if (checkingLoop.isVisible) {
                wdirection = stage.unitTable.sprites[checkingLoop.y].isFacing;
            } else {
                wdirection = !stage.unitTable.sprites[checkingLoop.y].isFacing;
            }
            if (unit.ownerId != checkingLoop.ownerId && unit.team != checkingLoop.team
                    && (checkingLoop.y != 0 || checkingLoop.animator.kind != 52 && checkingLoop.animator.kind != 56 && checkingLoop.animator.kind != 21)) {
                Rect box = sprites.getFrameAt(stage.unitTable.sprites[checkingLoop.y], checkingLoop.statC, wdirection);
                GameState.setRect(wRect, box.x + checkingLoop.moveState.x, box.y + checkingLoop.moveState.y, box.width, box.height);
                if (wRect.x < 0) {
                    wRect.x = 0;
                }
                if (wRect.y < 0) {
                    wRect.y = 0;
                }

                int x1 = agThisState.backTrack.x;
                int y1 = agThisState.backTrack.y;
                int x2 = agThisState.frontTrack.x;
                int y2 = agThisState.frontTrack.y;

                // slope of the beam in 8.8 fixed point
                int m = 0;
                if (x2 - x1 != 0 && y2 - y1 != 0) {
                    m = ((y2 - y1) << 8) / (x2 - x1);
                }

                boolean hit = false;
                if (m != 0) {
                    Point[] corners = new Point[4];
                    for (int k = 0; k < corners.length; k++) {
                        corners[k] = new Point();
                    }
                    int intercept = y1 - (m * x1 >> 8);
                    hitPoint.clear();
                    corners[0].x = ((wRect.y - intercept) << 8) / m;
                    corners[0].y = wRect.y;
                    corners[1].x = ((wRect.y + wRect.height - intercept) << 8) / m;
                    corners[1].y = wRect.y + wRect.height;
                    corners[2].x = wRect.x;
                    corners[2].y = wRect.x * (m + intercept) >> 8;
                    corners[3].x = wRect.x + wRect.width;
                    corners[3].y = (wRect.x + wRect.width) * (m + intercept) >> 8;
                    for (int k = 0; k < 4; k++) {
                        if (GameState.intersects(wRect, corners[k])) {
                            hitPoint.x = corners[k].x;
                            hitPoint.y = corners[k].y;
                            hit = true;
                            break;
                        }
                    }
                }

                if (hit) {
                    Stats damage1 = new Stats();
                    ShotConfigurator.applyShotConfig(damage1, 11, delay, unit.isVisible);
                    agThisState.done = false;
                    if (shotConfigurator.createAction(unit, checkingLoop, 0, damage1)) {
                        battleScreen.spawnEffect(0, checkingLoop.moveState.x + box.x + (box.width >> 1), checkingLoop.moveState.y + box.y, delay, false);
                    }
                    battleScreen.spawnEffect(4, hitPoint.x, hitPoint.y, delay, false);
                } else {
                    agThisState.done = true;
                }
            }
        }
    }

    private void applyDamage(Character unit, Stats damage) {
        ActorState agThisState = ((ActorState)unit.owner);
        unit.attackPower = (short) (unit.attackPower - damage.amount);
        agThisState.enabled = true;
        if (agThisState.visible) {
            if (unit.attackPower < (unit.hp / 2)) {
                agThisState.visible = false;
                unit.attackPower = (short) (unit.hp / 2);
                opcodes.executeOpcode(unit.height, unit.animator, 3);
            }
        } else if (unit.attackPower <= 0) {
            unit.isDead = true;
            opcodes.executeOpcode(unit.height, unit.animator, 5);
        }
    }

    public final void onPoison(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
        switch (agThisState.frame) {
            case 0:
                battleScreen.setBackdrop(painter.toRgb565(0, 0, 0));
                break;
            case 6:
                battleScreen.setBackdrop(painter.toRgb565(255, 255, 255));
                break;
            case 7:
                battleScreen.setBackdrop(painter.toRgb565(180, 180, 180));
                break;
            case 8:
                battleScreen.setBackdrop(painter.toRgb565(163, 163, 163));
                break;
            case 9:
                battleScreen.setBackdrop(painter.toRgb565(92, 92, 92));
                break;
            case 10:
                battleScreen.setBackdrop(painter.toRgb565(50, 50, 50));
                break;
            case 11:
                battleScreen.setBackdrop(painter.toRgb565(20, 20, 20));
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                battleScreen.setBackdrop(painter.toRgb565(0, 0, 0));
                break;
        }
        agThisState.frame++;
        if (agThisState.frame > 50) {
            agThisState.finished = true;
            battleScreen.setBackdrop(painter.toRgb565(0, 0, 0));
        }
    }

    public final void onCharge(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            agThisState.charges--;
            agThisState.frontTrack.x -= 60;
            if (agThisState.charges < 0)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
        else if (unit.statC.step == 2) {
            int delay = 14;
            if (unit.y == 32)
                delay = 17;
            sprites.advanceFrame(stage.unitTable.sprites[unit.y], agThisState.frontPoint);
            checkTargets(unit, 0, delay);
        }
    }

    public final void initRanged(Character unit) {
        DashState state;
        unit.owner = state = new DashState();
        unit.height = 21;
        SpriteManager.resetState(state.backLayer);
        SpriteManager.resetState(state.frontLayer);
        state.backLayer.action = -1;
        state.frontLayer.action = -1;
        opcodes.executeOpcode(unit.height, unit.animator, 12);
        unit.animator.timer = (short)0;
    }

    public final void renderRanged(Character unit) {
        DashState state = ((DashState)unit.owner);
        sprites.getPoseBox(stage.unitTable.sprites[unit.y], 0, 0, false);
        int screenX = ((unit.moveState.x - (mapController.map.tileWidth * mapController.map.scrollCol) - mapController.map.offsetX) + mapController.map.originX);
        int screenY = ((unit.moveState.y - (mapController.map.tileHeight * mapController.map.scrollRow) - mapController.map.offsetY) + mapController.map.originY) + unit.direction;
        if (state.backLayer.action >= 0 && unit.statC.mark < 0)
            sprites.drawPoseBlended(stage.unitTable.sprites[unit.y], state.backLayer.action, unit.statC.step, screenX, screenY, !(unit.isVisible), 0, 32, 64);
        if (state.flashing) {
            sprites.drawPoseTinted(stage.unitTable.sprites[unit.y], unit.statC.action, unit.statC.step, screenX, screenY, !(unit.isVisible), painter.toRgb565(255, 0, 0), 0, 268435472);
        } else {
            sprites.drawPoseTinted(stage.unitTable.sprites[unit.y], unit.statC.action, unit.statC.step, screenX, screenY, !(unit.isVisible), 0, 0, 0);
        }
        if (state.frontLayer.action >= 0 && unit.statC.mark < 0)
            sprites.drawPoseBlended(stage.unitTable.sprites[unit.y], state.frontLayer.action, unit.statC.step, screenX, screenY, !(unit.isVisible), 0, 32, 64);
        if (state.visible)
            state.flashing = !state.flashing;
    }

    public final void onRangedIdle(Character unit) { opcodes.update(unit.height, unit.animator); }

    public final void onBlocked(Character unit) { playerController.moveActor(unit); }

    public final boolean handleRangedMessage(Character unit, Cursor message) {
        switch (message.type) {
            case 0:
            case 14: applyRangedDamage(unit, (Stats)message.data); return true;
            case 3: unit.speed = (short) ((BoxedInt)message.data).value;
                if (unit.prevState.x > unit.speed)
                    unit.isVisible = false;
                else
                    unit.isVisible = true;
                opcodes.executeOpcode(unit.height, unit.animator, 13);
                return true;
            case 4: opcodes.executeOpcode(unit.height, unit.animator, 12);
                return true;
            case 8:
            case 11: unit.attackPower = 0; applyRangedDamage(unit, (Stats)message.data); return true;
            case 12: setState(unit, (int) (byte) ((BoxedInt)message.data).value);
                unit.statC.step = (byte)0;
                unit.statC.action = (byte) ((BoxedInt)message.data).value;
                return true;
        }
        return false;
    }

    public final void onSwarmIdle(Character unit) {
        DashState state = ((DashState)unit.owner);
        if (unit.statC.action == 10) {
            if (unit.statC.step != 5 && unit.statC.step != 9)
                StageController.applyMoveSpeed(unit, 0);
            else
                StageController.applyMoveSpeed(unit, 50);
        }
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC))
            switch (unit.statC.action) {
                case 7: StageController.faceTarget(unit, unit.parent);
                        StageController.setRenderLayer(unit, 10);
                        state.backLayer.action = (byte) 11;
                        state.frontLayer.action = (byte) 12;
                        break;
                case 10: StageController.faceTarget(unit, unit.parent);
                         opcodes.executeOpcode(unit.height, unit.animator, 12);
                         break;
                default: break;
            }
        stage.stepPhysics(unit, 0, 18);
    }

    public final void onPounce(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 12);
        else if (unit.statC.step == 6) {
            DashState wthis = ((DashState)unit.owner);
            spriteBehaviors.spawnAura(wthis.targetX, wthis.targetY, unit.team, unit.isVisible, (short) 40);
        }
    }

    public final void onInteract(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            stage.resetMotion(unit);
            opcodes.executeOpcode(unit.height, unit.animator, 12);
            return;
        }
        if (unit.statC.step == 10) {
            StageController.applyMoveSpeed(unit, 15);
            spriteBehaviors.spawnShot(unit.moveState.x, unit.moveState.y, unit.team, unit.isVisible, (short) 30);
            return;
        }
        if (unit.statC.step == 7) {
            StageController.applyMoveSpeed(unit, 15);
            return;
        }
        StageController.applyMoveSpeed(unit, 0);
    }

    public final void onRetreat(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            int oldX = unit.prevState.x;
            int oldY = unit.prevState.y;
            if (unit.parent.prevState.x >= 7) {
                if (unit.parent.prevState.x > (mapController.map.columns - 7))
                    unit.isVisible = false;
                else if (unit.parent.prevState.x > unit.prevState.x)
                    unit.isVisible = false;
                else
                    unit.isVisible = true;
            }
            else
                unit.isVisible = true;
            if (unit.isVisible) {
                unit.prevState.x = unit.parent.prevState.x + 15;
                if (unit.prevState.x > (mapController.map.columns - 1))
                    unit.prevState.x = (mapController.map.columns - 1);
                unit.isVisible = false;
            }
            else {
                unit.prevState.x = unit.parent.prevState.x - 15;
                if (unit.prevState.x <= 0)
                    unit.prevState.x = 1;
                unit.isVisible = true;
            }
            stage.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            if (!(stage.canStep(unit, unit.isVisible, 0))) {
                unit.prevState.x = oldX;
                unit.prevState.y = oldY;
                stage.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            }
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void onHitStun(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 12);
    }

    public final void onDash(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            int oldX = unit.prevState.x;
            int oldY = unit.prevState.y;
            if (unit.parent.prevState.x > unit.prevState.x) {
                unit.prevState.x = unit.parent.prevState.x + 2;
                if (unit.prevState.x > mapController.map.columns)
                    unit.prevState.x = mapController.map.columns;
                unit.isVisible = false;
            }
            else {
                unit.prevState.x = unit.parent.prevState.x - 2;
                if (unit.prevState.x < 0)
                    unit.prevState.x = 0;
                unit.isVisible = true;
            }
            stage.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            if (!(stage.canStep(unit, unit.isVisible, 0))) {
                unit.prevState.x = oldX;
                unit.prevState.y = oldY;
                stage.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            }
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void onTrigger(Character unit) {
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC)) {
            if (!unit.controller.busy) {
                byte wbyteS = (byte) game.randomInt(0, 100);
                DashState agthisWander = ((DashState)unit.owner);
                if (agthisWander.visible && wbyteS < 60)
                    opcodes.executeOpcode(unit.height, unit.animator, 4);
                else
                    opcodes.executeOpcode(unit.height, unit.animator, 12);
            }
        }
    }

    public final void onWander(Character unit) {
        sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC);
        if (!unit.controller.busy) {
            byte wbyteS = (byte) game.randomInt(0, 100);
            DashState agthisWander = ((DashState)unit.owner);
            if (unit.attackPower > 0 && agthisWander.visible && wbyteS < 60)
                opcodes.executeOpcode(unit.height, unit.animator, 4);
            else
                opcodes.executeOpcode(unit.height, unit.animator, 10);
        }
    }

    public final void onFlank(Character unit) {
        sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC);
        if (!unit.controller.busy) {
            byte wbyteS = (byte) game.randomInt(0, 100);
            DashState agthisFlank = ((DashState)unit.owner);
            if (unit.attackPower > 0 && agthisFlank.visible && wbyteS < 60)
                opcodes.executeOpcode(unit.height, unit.animator, 4);
            else
                opcodes.executeOpcode(unit.height, unit.animator, 10);
        }
    }

    public final void onGuard(Character unit) {
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC)) {
            if (!unit.controller.busy) {
                byte wbyteS = (byte) game.randomInt(0, 100);
                DashState agthisGuard = ((DashState)unit.owner);
                if (unit.attackPower <= 0) {
                    unit.isDead = true;
                    opcodes.executeOpcode(unit.height, unit.animator, 11);
                    return;
                }
                else if (!agthisGuard.visible && unit.attackPower < (((unit.hp << 2) / 10))) {
                    agthisGuard.visible = true;
                }
                if (agthisGuard.visible && wbyteS < 60)
                    opcodes.executeOpcode(unit.height, unit.animator, 5);
                else if (wbyteS < 30)
                    opcodes.executeOpcode(unit.height, unit.animator, 4);
                else
                    opcodes.executeOpcode(unit.height, unit.animator, 12);
            }
        }
    }

    public final void onSetFlag(Character unit) {
        StageController.setRenderLayer(unit, 31);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void onAttackTarget(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.moveState.x, unit.moveState.y);
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            battleScreen.addScore(stage.getUnitAttack(unit));
            achievements.onEvent(1, 0);
            unit.alive = false;
            game.busy = false;
        }
        battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y + game.randomInt(0, 20));
        battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y + game.randomInt(0, 20));
        battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y + game.randomInt(0, 20));
        battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y + game.randomInt(0, 20));
    }

    public final void onRangedThink(Character unit) {
        boolean finished = sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
        if (game.frozen)
            return;
        if (finished) {
            if (findTargetOnLayer(unit)) {
                DashState state = ((DashState)unit.owner);
                int distance = GameState.abs(unit.prevState.x - unit.parent.prevState.x);
                byte roll = (byte) game.randomInt(0, 100);
                StageController.faceTarget(unit, unit.parent);
                if (distance > 12) {
                    if (state.visible) {
                        opcodes.executeOpcode(unit.height, unit.animator, 5);
                        return;
                    }
                    if (unit.statuses[6].active) {
                        opcodes.executeOpcode(unit.height, unit.animator, 5);
                        return;
                    }
                    opcodes.executeOpcode(unit.height, unit.animator, 3);
                    return;
                }
                if (distance > 4) {
                    if (state.visible) {
                        if (unit.statuses[6].active) {
                            opcodes.executeOpcode(unit.height, unit.animator, 5);
                            return;
                        }
                        if (roll < 50) {
                            opcodes.executeOpcode(unit.height, unit.animator, 2);
                            return;
                        }
                        opcodes.executeOpcode(unit.height, unit.animator, 5);
                        return;
                    }
                    if (!unit.statuses[6].active) {
                        if (roll < 50) {
                            opcodes.executeOpcode(unit.height, unit.animator, 2);
                            return;
                        }
                        opcodes.executeOpcode(unit.height, unit.animator, 3);
                        return;
                    }
                } else if (state.visible && !unit.statuses[6].active && roll >= 50) {
                    opcodes.executeOpcode(unit.height, unit.animator, 3);
                    return;
                }
                opcodes.executeOpcode(unit.height, unit.animator, 1);
            }
        }
    }

    private boolean findTargetOnLayer(Character unit) {
        if (stage.unitTable.list == null) {
            return false;
        }
        for (int idx = 0; idx < stage.unitTable.list.size; ++idx) {
            Character checkingLoop = (Character) stage.unitTable.list.peekItem(idx);
            if (stage.getUnitClass(checkingLoop) != 3 && stage.getUnitClass(checkingLoop) != 5
                    && unit.team != checkingLoop.team && unit.layer == checkingLoop.layer && unit != checkingLoop) {
                unit.parent = checkingLoop;
                return true;
            }
        }
        return false;
    }

    private void applyRangedDamage(Character unit, Stats damage) {
        unit.attackPower = (short) (unit.attackPower - damage.amount);
        switch (damage.kind) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.isDead = true;
                    opcodes.executeOpcode(unit.height, unit.animator, 10);
                    break;
                }
                opcodes.executeOpcode(unit.height, unit.animator, 7);
                break;
            case 11:
            case 19:
                opcodes.executeOpcode(unit.height, unit.animator, 9);
                break;
            case 12:
                opcodes.executeOpcode(unit.height, unit.animator, 8);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.isDead = true;
                    opcodes.executeOpcode(unit.height, unit.animator, 10);
                }
                break;
            default:
                break;
        }
        if (damage.effectDuration > 0) {
            CameraPanner.shake(unit.controller, damage.effectX, damage.effectY, damage.effectDuration);
        }
    }

    public final void onLand(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            stage.placeUnit(unit, unit.speed, unit.prevState.y);
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setState(Character unit, int action) {
        DashState state = ((DashState)unit.owner);
        StageController.setRenderLayer(unit, action);
        state.frontLayer.action = -1;
        state.backLayer.action = -1;
        switch (action) {
            case 5:
                SpriteManager.resetState(state.frontLayer);
                state.frontLayer.action = 6;
                return;
            case 7:
                SpriteManager.resetState(state.backLayer);
                SpriteManager.resetState(state.frontLayer);
                state.backLayer.action = 8;
                state.frontLayer.action = 9;
                return;
            case 13:
                SpriteManager.resetState(state.backLayer);
                SpriteManager.resetState(state.frontLayer);
                state.backLayer.action = 14;
                state.frontLayer.action = 15;
                return;
            case 21:
                SpriteManager.resetState(state.frontLayer);
                state.frontLayer.action = 22;
                break;
            default:
                break;
        }
    }

    public final void initSummoner(Character unit) {
        Collider state;
        unit.height = 23;
        unit.owner = state = new Collider();
        opcodes.executeOpcode(unit.height, unit.animator, 12);
        unit.animator.timer = (short)0;
        for (int i = 0; i < 3; i++) {
            state.minionIds[i] = -1;
        }
    }

    public final void onSummonerUpdate(Character unit) {
        stage.updateUnit(unit);
    }

    public final void onSummonerIdle(Character unit) {
        opcodes.update(unit.height, unit.animator);
    }

    public final void onSummonerMove(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleSummonerMessage(Character unit, Cursor message) {
        switch (message.type) {
            case 0:
            case 14:
                return applySummonerDamage(unit, (Stats)message.data);
            case 3:
                unit.speed = (short) ((BoxedInt)message.data).value;
                if (unit.prevState.x > unit.speed)
                    unit.isVisible = false;
                else
                    unit.isVisible = true;
                opcodes.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodes.executeOpcode(unit.height, unit.animator, 12);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                return applySummonerDamage(unit, (Stats)message.data);
            case 12:
                setSummonerState(unit, (byte) ((BoxedInt)message.data).value);
                unit.statC.step = (byte)0;
                unit.statC.action = (byte) ((BoxedInt)message.data).value;
                return true;
            default:
                return false;
        }
    }

    public final void onSummonerAnimate(Character unit) {
        sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
    }

    public final void onSummonerShoot(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            opcodes.executeOpcode(unit.height, unit.animator, 12);
            return;
        }
        if (unit.statC.step == 3 && unit.parent != null) {
            spriteBehaviors.spawnTrackingShot(unit.ownerId, unit.parent.moveState.x, unit.parent.moveState.y, unit.team, unit.isVisible, 15);
        }
    }

    public final void onSummonerCheck(Character unit) {
        Collider state = (Collider)unit.owner;
        boolean freeSlot = false;
        for (int i = 0; i < 3; i++) {
            if (state.minionIds[i] == -1 || stage.findUnit(state.minionIds[i]) == null) {
                state.minionIds[i] = -1;
                freeSlot = true;
                break;
            }
        }
        if (freeSlot) {
            setSummonerState(unit, 17);
            return;
        }
        opcodes.executeOpcode(unit.height, unit.animator, 14);
    }

    public final void onSummonerSummon(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            opcodes.executeOpcode(unit.height, unit.animator, 14);
            return;
        }
        if (unit.statC.step == 5) {
            Collider state = (Collider)unit.owner;
            for (int i = 0; i < 3; i++) {
                if (state.minionIds[i] == -1) {
                    state.minionIds[i] = battleHandler.spawnMinion(unit.moveState.x + 20 * (unit.isVisible ? 1 : -1), unit.layer, unit.team, unit.isVisible);
                    return;
                }
            }
        }
    }

    public final void onSummonerReset(Character unit) {
        unit.backLayer.action = -1;
        unit.frontLayer.action = -1;
        game.busy = false;
    }

    public final void onSummonerStrike(Character unit) {
        Collider state = (Collider)unit.owner;
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            opcodes.executeOpcode(unit.height, unit.animator, 12);
            return;
        }
        if (unit.statC.step == 6) {
            state.alternate = !state.alternate;
            spriteBehaviors.spawnColumnShot(unit.ownerId, unit.parent.moveState.x,
                    mapController.groundRowAt(unit.parent.prevState.x, unit.parent.prevState.y) * mapController.map.scrollRow,
                    unit.team, unit.isVisible, 23, state.alternate);
        }
    }

    public final void onSummonerLand(Character unit) {
        sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
        if (unit.controller.fallSpeed > 0) {
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void onSummonerEnter(Character unit) {
        if (unit.prevState.x > mapController.map.columns / 2) {
            unit.isVisible = false;
        } else {
            unit.isVisible = true;
        }
        unit.active = false;
        StageController.applyMoveSpeed(unit, 10);
        setSummonerState(unit, 12);
    }

    public final void onSummonerBarrage(Character unit) {
        if (!sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC) && unit.statC.step == 6) {
            spriteBehaviors.spawnShot(unit.moveState.x - 30, unit.moveState.y - 80, unit.team, unit.isVisible, 100);
            spriteBehaviors.spawnShot(unit.moveState.x, unit.moveState.y - 50, unit.team, unit.isVisible, 100);
            spriteBehaviors.spawnShot(unit.moveState.x + 30, unit.moveState.y - 120, unit.team, unit.isVisible, 100);
        }
        if (unit.isVisible) {
            if (unit.prevState.x >= mapController.map.columns - 5) {
                if (unit.y == 36) {
                    opcodes.executeOpcode(unit.height, unit.animator, 3);
                    return;
                }
                opcodes.executeOpcode(unit.height, unit.animator, 14);
                return;
            }
        } else if (unit.prevState.x <= 4) {
            if (unit.y == 36) {
                opcodes.executeOpcode(unit.height, unit.animator, 3);
                return;
            }
            opcodes.executeOpcode(unit.height, unit.animator, 14);
        }
    }

    public final void onSummonerHurt(Character unit) {
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC) && !unit.controller.busy) {
            opcodes.executeOpcode(unit.height, unit.animator, 12);
        }
    }

    public final void onSummonerStagger(Character unit) {
        sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC);
        if (!unit.controller.busy) {
            opcodes.executeOpcode(unit.height, unit.animator, 10);
        }
    }

    public final void onSummonerKnockback(Character unit) {
        sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC);
        if (!unit.controller.busy) {
            opcodes.executeOpcode(unit.height, unit.animator, 10);
        }
    }

    public final void onSummonerDie(Character unit) {
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC) && !unit.controller.busy) {
            if (unit.attackPower <= 0) {
                Collider state = (Collider)unit.owner;
                unit.isDead = true;
                for (int i = 0; i < 3; i++) {
                    Character minion;
                    if ((minion = stage.findUnit(state.minionIds[i])) != null) {
                        minion.alive = false;
                    }
                }
                achievements.onEvent(1, 0);
                battleScreen.addScore(stage.getUnitAttack(unit));
                opcodes.executeOpcode(unit.height, unit.animator, 11);
            } else {
                opcodes.executeOpcode(unit.height, unit.animator, 13);
            }
        }
        if (unit.attackPower <= 0) {
            battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y + game.randomInt(0, 20));
        }
    }

    public final void onSpawnFx(Character unit) {
        StageController.setRenderLayer(unit, 21);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void onEnter(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.moveState.x, unit.moveState.y);
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC)) {
            game.busy = false;
            game.cinematic = false;
        }
    }

    public final void onSpawnTarget(Character unit) {
        unit.parent = playerController.player;
        StageController.setRenderLayer(unit, 0);
        StageController.faceTarget(unit, playerController.player);
    }

    public final void onBossIdle(Character unit) {
        Collider state = (Collider)unit.owner;
        sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
        if (game.frozen)
            return;
        state.tick--;
        if (state.tick < 0) {
            if (!unit.controller.busy) {
                state.tick = 0;
                if (stage.findNearbyEnemy(unit))
                    StageController.faceTarget(unit, unit.parent);
                int distance = (unit.prevState.x - unit.parent.prevState.x);
                if (GameState.abs(distance) > 9) {
                    state.tick = 20;
                    opcodes.executeOpcode(unit.height, unit.animator, 4);
                }
                else {
                    state.tick = 10;
                    opcodes.executeOpcode(unit.height, unit.animator, 2);
                }
            }
        }
    }

    public final void onBossBlocked(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 5);
    }

    public final void onBossRage(Character unit) {
        sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
        if (!unit.controller.busy)
            opcodes.executeOpcode(unit.height, unit.animator, 12);
    }

    private boolean applySummonerDamage(Character unit, Stats damage) {
        if (unit.animator.kind != 13 && unit.animator.kind != 3 && unit.animator.kind != 6 && unit.animator.kind != 5) {
            if (damage.kind != 21 && saveManager.rollChance(10)) {
                opcodes.executeOpcode(unit.height, unit.animator, 13);
                return false;
            }
            unit.attackPower = (short) (unit.attackPower - damage.amount);
            switch (damage.kind) {
                case 10:
                    if (unit.attackPower <= 0) {
                        unit.isDead = true;
                        opcodes.executeOpcode(unit.height, unit.animator, 10);
                        break;
                    }
                    opcodes.executeOpcode(unit.height, unit.animator, 7);
                    break;
                case 11:
                case 19:
                    opcodes.executeOpcode(unit.height, unit.animator, 9);
                    break;
                case 12:
                    opcodes.executeOpcode(unit.height, unit.animator, 8);
                    break;
                case 21:
                    if (unit.attackPower <= 0) {
                        unit.isDead = true;
                        opcodes.executeOpcode(unit.height, unit.animator, 10);
                    }
                    break;
                default:
                    break;
            }
            if (damage.effectDuration > 0) {
                CameraPanner.shake(unit.controller, damage.effectX, damage.effectY, damage.effectDuration);
            }
            return true;
        }
        return false;
    }

    public final void setSummonerState(Character unit, int action) {
        StageController.setRenderLayer(unit, action);
        unit.frontLayer.action = -1;
        unit.backLayer.action = -1;
        switch (action) {
            case 6:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 7;
                return;
            case 8:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 9;
                return;
            case 10:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 11;
                return;
            case 12:
                SpriteManager.resetState(unit.backLayer);
                SpriteManager.resetState(unit.frontLayer);
                unit.backLayer.action = 13;
                unit.frontLayer.action = 14;
                return;
            case 15:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 16;
                return;
            case 17:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 18;
                return;
            case 19:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 20;
                return;
            case 22:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 23;
                break;
            default:
                break;
        }
    }

    public final void initBoss(Character unit) {
        BossState state;
        unit.frontLayer.action = -1;
        unit.owner = state = new BossState();
        unit.height = 36;
        state.summonIds[0] = -1;
        state.summonIds[1] = -1;
        opcodes.executeOpcode(unit.height, unit.animator, 9);
        unit.animator.timer = (short)0;
    }

    public final void onBossUpdate(Character unit) {
        stage.updateUnit(unit);
    }

    public final void onBossIdleLoop(Character unit) {
        opcodes.update(unit.height, unit.animator);
    }

    public final void onBossIdleTick(Character unit) { playerController.moveActor(unit); }

    public final boolean handleBossMessage(Character unit, Cursor message) {
        switch (message.type) {
            case 0:
            case 14:
                unit.parent = message.sender;
                applyBossDamage(unit, (Stats)message.data);
                return true;
            case 3:
                unit.speed = (short) ((BoxedInt)message.data).value;
                if (unit.prevState.x > unit.speed)
                    unit.isVisible = false;
                else
                    unit.isVisible = true;
                opcodes.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodes.executeOpcode(unit.height, unit.animator, 9);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                applyBossDamage(unit, (Stats)message.data);
                return true;
            case 12:
                setBossState(unit, (byte) ((BoxedInt)message.data).value);
                unit.statC.step = (byte)0;
                unit.statC.action = (byte) ((BoxedInt)message.data).value;
                return true;
            default:
                return false;
        }
    }

    public final void onBossStep(Character unit) {
        StageController.applyMoveSpeed(unit, 5);
        StageController.setRenderLayer(unit, 1);
    }

    public final void onBossAnimate(Character unit) {
        sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
    }

    public final void onBossSlashStart(Character unit) {
        setBossState(unit, (byte) 6);
    }

    public final void onBossSlash(Character unit) {
        int speed = 15;
        if (unit.y == 34)
            speed = 30;
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 9);
        stage.stepPhysics(unit, 0, speed);
    }

    public final void onBossSpinStart(Character unit) {
        setBossState(unit, (byte) 8);
    }

    public final void onBossSpin(Character unit) {
        int speed = 22;
        if (unit.y == 34)
            speed = 40;
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 9);
        else if (unit.statC.step > 3 && unit.statC.step < 10)
            StageController.applyMoveSpeed(unit, 30);
        else
            StageController.applyMoveSpeed(unit, 0);
        stage.stepPhysics(unit, 0, speed);
    }

    public final void onBossCallStart(Character unit) {
        setBossState(unit, (byte) 10);
    }

    public final void onBossCall(Character unit) {
        BossState state = (BossState)unit.owner;
        battleScreen.setScreenShake(0);
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 9);
        if (unit.statC.step == 3) {
            if (saveManager.rollChance(50)) {
                state.summonIds[0] = battleHandler.spawnSentry(16, unit.moveState.y, unit.team, true);
                state.summonIds[1] = battleHandler.spawnSentry((mapController.map.columns - 2) << 4, unit.moveState.y, unit.team, false);
            } else {
                state.summonIds[0] = battleHandler.spawnTurret(16, unit.moveState.y, unit.team, true);
                state.summonIds[1] = battleHandler.spawnTurret((mapController.map.columns - 2) << 4, unit.moveState.y, unit.team, false);
            }
        }
        stage.stepPhysics(unit, 0, 100);
    }

    public final void onBossRoarStart(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void onBossRoar(Character unit) {
        sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC);
        if (!unit.controller.busy)
            opcodes.executeOpcode(unit.height, unit.animator, 6);
    }

    public final void onBossFallStart(Character unit) {
        StageController.setRenderLayer(unit, 4);
    }

    public final void onBossCharge(Character unit) {
        BossState state = (BossState)unit.owner;
        if (!(sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC)))
            return;
        if (unit.controller.busy)
            return;
        if (unit.attackPower <= 0) {
            unit.isDead = true;
            opcodes.executeOpcode(unit.height, unit.animator, 7);
            return;
        }
        state.phase = 7;
        runBossAnim(unit);
    }

    public final void onBossExplode(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.moveState.x, unit.moveState.y);
        StageController.setRenderLayer(unit, 14);
        battleHandler.spawn(unit.moveState.x, unit.moveState.y);
    }

    public final void onBossDeath(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.moveState.x, unit.moveState.y);
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC)) {
            game.busy = false;
            unit.alive = false;
            battleScreen.addScore(stage.getUnitAttack(unit));
            achievements.onEvent(1, 0);
        }
        battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y + game.randomInt(0, 20));
        battleHandler.spawn(unit.moveState.x + 5 + game.randomInt(0, 10), unit.moveState.y + game.randomInt(0, 20));
    }

    public final void onBossRecoverStart(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void onBossRecover(Character unit) {
        sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC);
        if (!unit.controller.busy)
            opcodes.executeOpcode(unit.height, unit.animator, 6);
    }

    public final void onBossIdleStart(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void onBossThink(Character unit) {
        boolean finished = sprites.advanceFrame(stage.unitTable.sprites[unit.y], unit.statC);
        if (game.frozen)
            return;
        if (finished)
            runBossAnim(unit);
    }

    public final void onBossCallAgain(Character unit) {
        setBossState(unit, (byte) 10);
    }

    public final void onBossCallLoop(Character unit) {
        battleScreen.setScreenShake(0);
        if (sprites.advancePose(stage.unitTable.sprites[unit.y], unit.statC)) {
            runBossAnim(unit);
            return;
        }
        stage.stepPhysics(unit, 0, 100);
    }

    private void runBossAnim(Character unit) {
        BossState state = (BossState)unit.owner;
        if (unit.prevState.x < 4)
            unit.isVisible = true;
        else if (unit.prevState.x > (mapController.map.columns - 4))
            unit.isVisible = false;
        else
            StageController.faceTarget(unit, unit.parent);
        switch (state.phase) {
            case 0:
                if (unit.y == 34) {
                    int aliveSummons = 0;
                    for (int i = 0; i < 2; i++) {
                        if (state.summonIds[i] != -1 && stage.findUnit(state.summonIds[i]) != null) {
                            aliveSummons++;
                        } else {
                            state.summonIds[i] = -1;
                        }
                    }
                    if (aliveSummons == 0) {
                        opcodes.executeOpcode(unit.height, unit.animator, 4);
                        break;
                    }
                }
                state.phase++;
                // falls through
            case 1:
            case 3:
                opcodes.executeOpcode(unit.height, unit.animator, 2);
                break;
            case 2:
            case 4:
            case 5:
            case 6:
                opcodes.executeOpcode(unit.height, unit.animator, 3);
                break;
            case 7:
                opcodes.executeOpcode(unit.height, unit.animator, 10);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                opcodes.executeOpcode(unit.height, unit.animator, 3);
                break;
            default:
                break;
        }
        if (state.phase == 6) {
            state.phase = 0;
            return;
        }
        state.phase++;
        if (state.phase > 12)
            state.phase = 0;
    }

    private void applyBossDamage(Character unit, Stats thisVar) {
        unit.attackPower = (short) (unit.attackPower - thisVar.amount);
        switch (thisVar.kind) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.isDead = true;
                    unit.attackPower = 0;
                    opcodes.executeOpcode(unit.height, unit.animator, 6);
                }
                break;
            case 11:
            case 19:
                opcodes.executeOpcode(unit.height, unit.animator, 5);
                break;
            case 12:
                opcodes.executeOpcode(unit.height, unit.animator, 8);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.isDead = true;
                    opcodes.executeOpcode(unit.height, unit.animator, 6);
                }
                break;
            default:
                break;
        }
        if (thisVar.effectDuration > 0) {
            CameraPanner.shake(unit.controller, thisVar.effectX, thisVar.effectY, thisVar.effectDuration);
        }
    }

    private void setBossState(Character unit, byte action) {
        unit.frontLayer.action = -1;
        unit.backLayer.action = -1;
        StageController.setRenderLayer(unit, action);
        switch (action) {
            case 6:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 7;
                return;
            case 8:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 9;
                return;
            case 10:
                SpriteManager.resetState(unit.frontLayer);
                unit.frontLayer.action = 11;
                break;
            default:
                break;
        }
    }
}
