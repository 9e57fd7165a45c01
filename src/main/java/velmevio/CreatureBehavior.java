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
        opcodes = game.dispatcher;
        stage = game.stage;
        sprites = game.sprites;
        mapController = game.mapController;
        painter = game.screen;
        playerController = game.player;
        saveManager = game.saveManager;
        battleScreen = game.battleScreen;
        cameraPanner = game.cameraPanner;
        achievements = game.achievements;
        battleHandler = game.battleHandler;
        shotConfigurator = game.shots;
        sineTable = game.sine;
        spriteBehaviors = game.spriteBehaviors;
    }

    public final void initState(Character unit) {
        ActorState openState;
        unit.owner = openState = new ActorState();
        unit.height = 19;
        unit.isAlive = false;
        openState.visible = true;
        openState.state = -1;
        opcodes.executeOpcode(unit.height, unit.animator, 6);
        unit.animator.slot = (short)0;
    }

    public final void render(Character unit) {
        ActorState openState = ((ActorState)unit.owner);
        sprites.getPoseBox(stage.unitTable.spriteSets[unit.y], 0, 0, false);
        if (unit.animator.x == 8 || unit.animator.x == 1) {
            if (openState.paused) {
                vewwvDrawBack(unit, openState);
            }
        }
        int screenX = (unit.moveState.x - (mapController.map.sx * mapController.map.atk) - mapController.map.scrollX) + mapController.map.hp;
        int screenY = ((unit.moveState.y - (mapController.map.sy * mapController.map.def) - mapController.map.scrollY) + mapController.map.mp) + unit.direction;
        if (openState.enabled) {
            openState.enabled = false;
            sprites.drawPoseTinted(stage.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, unit.isAlive, painter.toRgb565(255, 0, 0), 0, 268435472);
        } else {
            sprites.drawFrameOrMarker(stage.unitTable.spriteSets[unit.y], unit.statC, screenX, screenY, unit.isAlive);
        }
        if (unit.animator.x == 4 || unit.animator.x == 10 || (unit.animator.x == 8 && (unit.statC.type == 3 || unit.statC.type == 8))) {
            if (unit.statC.level == 2) {
                int startX = (openState.backTrack.x - (mapController.map.sx * mapController.map.atk) - mapController.map.scrollX) + mapController.map.hp;
                int startY = ((openState.backTrack.y - (mapController.map.sy * mapController.map.def) - mapController.map.scrollY) + mapController.map.mp) + unit.direction;
                int endX = (openState.frontTrack.x - (mapController.map.sx * mapController.map.atk) - mapController.map.scrollX) + mapController.map.hp;
                int endY = ((openState.frontTrack.y - (mapController.map.sy * mapController.map.def) - mapController.map.scrollY) + mapController.map.mp) + unit.direction;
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
                    sprites.drawPoseOrMarker(stage.unitTable.spriteSets[unit.y], 4, openState.frontPoint.level, endX, endY + 5, unit.isAlive);
                }
            }
        }
        int bodyX = (unit.moveState.x - (mapController.map.sx * mapController.map.atk) - mapController.map.scrollX) + mapController.map.hp;
        int bodyY = ((unit.moveState.y - (mapController.map.sy * mapController.map.def) - mapController.map.scrollY) + mapController.map.mp) + unit.direction;
        if (unit.animator.x == 7 || unit.animator.x == 5) {
            sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.y], 14, openState.backPoint.level, bodyX, bodyY, unit.isAlive, 0, 32, 64);
        } else if (unit.animator.x == 3) {
            sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.y], 7, openState.backPoint.level, bodyX, bodyY, unit.isAlive, 0, 32, 64);
        }
    }

    private void vewwvDrawBack(Character unit, ActorState openState) {
        sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.y], openState.backPoint.type, openState.backPoint.level, (unit.moveState.x - (mapController.map.sx * mapController.map.atk) - mapController.map.scrollX) + mapController.map.hp, ((unit.moveState.y - (mapController.map.sy * mapController.map.def) - mapController.map.scrollY) + mapController.map.mp) + unit.direction, unit.isAlive, 0, 32, 64);
    }

    public final void onIdle(Character unit) { opcodes.runSlots(unit.height, unit.animator); }

    public final void resetTimer(Character unit) {
        if (unit.animator.x == 8 && (unit.statC.type == 3 || unit.statC.type == 8))
            return;
        playerController.moveActor(unit);
    }

    public final boolean checkItemPopupA(Character unit, Cursor message) {
        switch (message.offset) {
            case 0:
            case 14: applyDamage(unit, (Stats)message.reader); return true;
            case 8:
            case 11: unit.attackPower = 0; applyDamage(unit, (Stats)message.reader); return true;
            case 12: byte action = (byte) ((BoxedInt)message.reader).value;
                ActorState agThisState = ((ActorState)unit.owner);
                StageController.setRenderLayer(unit, action);
                agThisState.backPoint.type = -1;
                switch (action) {
                    case 6: SpriteManager.resetState(agThisState.backPoint);
                            agThisState.backPoint.type = 7;
                            break;
                    case 8:
                    case 3: SpriteManager.resetState(agThisState.frontPoint);
                            agThisState.frontPoint.type = 4;
                            break;
                    case 10:
                    case 15: agThisState.paused = true;
                             SpriteManager.resetState(agThisState.backPoint);
                             agThisState.backPoint.type = 1;
                             break;
                    case 11:
                    case 16: SpriteManager.resetState(agThisState.backPoint);
                             agThisState.backPoint.type = 2;
                             break;
                    case 13: SpriteManager.resetState(agThisState.backPoint);
                             agThisState.backPoint.type = 14;
                             break;
                    default: break;
                }
                unit.statC.level = (byte)0;
                unit.statC.type = (byte) ((BoxedInt)message.reader).value;
                return true;
        }
        return false;
    }

    public final void setBackAnimTimer(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            ActorState agThisState = ((ActorState)unit.owner);
            if (unit.statC.type == 15) {
                SpriteManager.resetState(agThisState.backPoint);
                agThisState.backPoint.type = 2;
                StageController.setRenderLayer(unit, 16);
                if (agThisState.tick == 3)
                    CameraPanner.start(unit.motion, 0, 150, 64);
                else
                    CameraPanner.start(unit.motion, 0, 100, 85);
            }
            else if (unit.statC.type == 10) {
                SpriteManager.resetState(agThisState.backPoint);
                agThisState.backPoint.type = 2;
                StageController.setRenderLayer(unit, 11);
                if (agThisState.tick == 3)
                    CameraPanner.start(unit.motion, 0, 150, 64);
                else
                    CameraPanner.start(unit.motion, 0, 100, 85);
            }
            else if (unit.statC.type == 16) {
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.backPoint);
                if (!unit.motion.moving) {
                    agThisState.paused = false;
                    StageController.setRenderLayer(unit, 17);
                }
            }
            else if (unit.statC.type == 11) {
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.backPoint);
                if (!unit.motion.moving) {
                    agThisState.paused = false;
                    StageController.setRenderLayer(unit, 12);
                }
            }
            else if (unit.statC.type == 17)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
            else if (unit.statC.type == 12)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
        }

        if (unit.statC.type == 17 || unit.statC.type == 12) {
            if (unit.statC.level == 1) {
                if (stage.unitTable.stream != null) {
                    boolean wdirection;
                    for (int idx = 0, count = stage.unitTable.stream.size; idx < count; ++idx) {
                        Character checkingLoop = (Character) stage.unitTable.stream.peekItem(idx);
                        if (!(checkingLoop.isAlive))
                            wdirection = !stage.unitTable.spriteSets[checkingLoop.y].visible;
                        else
                            wdirection = stage.unitTable.spriteSets[checkingLoop.y].visible;
                        if (unit.id == checkingLoop.id || unit.team == checkingLoop.team) {
                            continue;
                        }
                        if (stage.getUnitClass(checkingLoop) == 3 || stage.getUnitClass(checkingLoop) == 5) {
                            continue;
                        } else if (checkingLoop.moveState.y > unit.layer - 16) {
                            Stats initDamage = new Stats();
                            Rect wRect = sprites.getFrameBox(stage.unitTable.spriteSets[checkingLoop.y], checkingLoop.statC, wdirection);
                            int delay = 14;
                            if (unit.y == 32)
                                delay = 20;
                            painter.tryLock(1, 4);
                            ShotConfigurator.applyShotConfig(initDamage, 12, delay, unit.isAlive);
                            unit.target = checkingLoop;
                            shotConfigurator.createAction(unit, checkingLoop, 0, initDamage);
                            battleScreen.spawnEffect(2, game.randomRange(checkingLoop.moveState.x + wRect.x, checkingLoop.moveState.x + wRect.x + wRect.width),
                                    game.randomRange(checkingLoop.moveState.y + wRect.y, checkingLoop.moveState.y + wRect.y + wRect.height), delay, false);
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void setFrontAnimTimer(Character unit) {
        int wint1;
        if (unit.y == 32)
            wint1 = 33;
        else
            wint1 = 14;
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        stage.tryRangedAttack(unit, 0, wint1);
    }

    public final void setFrontAnimTimer2(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.backPoint);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            agThisState.state = -1;
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setBackAnimTimer2(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodes.executeOpcode(unit.height, unit.animator, 6);
            return;
        }
        if (unit.statC.level == 2) {
            int delay = 14;
            if (unit.y == 32)
                delay = 17;
            agThisState.frontTrack.x -= 30;
            sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.frontPoint);
            checkTargets(unit, 0, delay);
        }
    }

    public final void setFrontAnimTimer3(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.backPoint);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 7);
    }

    public final void setFrontAnimTimer4(Character unit) {
        boolean wbool = sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen)
            return;
        if (wbool) {
            boolean wboolOut = findTarget(unit);
            if (wboolOut) {
                ActorState agThisState = ((ActorState)unit.owner);
                byte wbyte = (byte) game.randomRange(0, 99);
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
        if (stage.unitTable.stream == null) {
            return false;
        }
        for (int idx = 0; idx < stage.unitTable.stream.size; ++idx) {
            Character checkingLoop = (Character) stage.unitTable.stream.peekItem(idx);
            if (stage.getUnitClass(checkingLoop) != 3 && stage.getUnitClass(checkingLoop) != 5
                    && unit.team != checkingLoop.team && unit != checkingLoop) {
                unit.target = checkingLoop;
                return true;
            }
        }
        return false;
    }

    public final void setFrontAnimTimer5(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.backPoint)) {
            agThisState.frame++;
            saveManager.chance(50);
            if (agThisState.frame == 4) {
                unit.isVisible = false;
                battleScreen.addScore(stage.getUnitAttack(unit));
                achievements.onEvent(1, 0);
            }
        }
        if (agThisState.frame == 5) {
            battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y - 50 + game.randomRange(0, 20));
            battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y - 50 + game.randomRange(0, 20));
            battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y - 50 + game.randomRange(0, 20));
        }
    }

    public final void setRecoveryFrames(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (unit.statC.type == 3 || unit.statC.type == 8) {
            if (unit.statC.level == 2) {
                int wint1;
                if (unit.y == 32)
                    wint1 = 20;
                else
                    wint1 = 17;
                agThisState.frontTrack.x -= 10;
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.backPoint);
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.frontPoint);
                checkTargets(unit, 0, wint1);
            }
        }
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            if (unit.statC.type == 15) {
                SpriteManager.resetState(agThisState.backPoint);
                agThisState.backPoint.type = 2;
                StageController.setRenderLayer(unit, 16);
                if (agThisState.tick == 3)
                    CameraPanner.start(unit.motion, 0, 50, 32);
                else
                    CameraPanner.start(unit.motion, 0, 50, 85);
            }
            else if (unit.statC.type == 10) {
                SpriteManager.resetState(agThisState.backPoint);
                agThisState.backPoint.type = 2;
                StageController.setRenderLayer(unit, 11);
                if (agThisState.tick == 3)
                    CameraPanner.start(unit.motion, 0, 50, 32);
                else
                    CameraPanner.start(unit.motion, 0, 50, 85);
            }
            else if (unit.statC.type == 16) {
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.backPoint);
                if (unit.layer - unit.motion.y == unit.moveState.y) {
                    SpriteManager.resetState(agThisState.frontPoint);
                    agThisState.frontPoint.type = 4;
                    agThisState.done = true;
                    agThisState.backTrack.x = unit.moveState.x - 7;
                    agThisState.backTrack.y = unit.moveState.y - 135;
                    agThisState.frontTrack.y = unit.layer;
                    agThisState.frontTrack.x = unit.moveState.x + 40;
                    StageController.setRenderLayer(unit, 3);
                }
                else if (!unit.motion.moving)
                    StageController.setRenderLayer(unit, 17);
            }
            else if (unit.statC.type == 11) {
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.backPoint);
                if (unit.layer - unit.motion.y == unit.moveState.y) {
                    agThisState.done = true;
                    SpriteManager.resetState(agThisState.frontPoint);
                    agThisState.frontPoint.type = 4;
                    agThisState.backTrack.x = unit.moveState.x - 7;
                    agThisState.backTrack.y = unit.moveState.y - 135;
                    agThisState.frontTrack.y = unit.layer;
                    agThisState.frontTrack.x = unit.moveState.x + 40;
                    StageController.setRenderLayer(unit, 8);
                }
                else if (!unit.motion.moving)
                    StageController.setRenderLayer(unit, 12);
            }
            else if (unit.statC.type == 3 || unit.statC.type == 8) {
                unit.motion.speed = 85;
                agThisState.paused = false;
                if (agThisState.visible)
                    StageController.setRenderLayer(unit, 16);
                else
                    StageController.setRenderLayer(unit, 11);
            }
            else if (unit.statC.type == 17)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
            else if (unit.statC.type == 12)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
        if (unit.statC.type != 3 && unit.statC.type != 8) {
            if (unit.y == 32) {
                stage.tryRangedAttack(unit, 0, 20);
            } else {
                stage.tryRangedAttack(unit, 0, 14);
            }
        }
    }

    private void checkTargets(Character unit, int mode, int delay) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (stage.unitTable.stream == null) {
            return;
        }
        for (int idx = 0, count = stage.unitTable.stream.size; idx < count; ++idx) {
            Character checkingLoop = (Character) stage.unitTable.stream.peekItem(idx);
            Rect wRect = new Rect();
            Point hitPoint = new Point();

            boolean wdirection;
            if (checkingLoop.isAlive) {
                wdirection = stage.unitTable.spriteSets[checkingLoop.y].visible;
            } else {
                wdirection = !stage.unitTable.spriteSets[checkingLoop.y].visible;
            }
            if (unit.id != checkingLoop.id && unit.team != checkingLoop.team
                    && (checkingLoop.y != 0 || checkingLoop.animator.x != 52 && checkingLoop.animator.x != 56 && checkingLoop.animator.x != 21)) {
                Rect box = sprites.getFrameBox(stage.unitTable.spriteSets[checkingLoop.y], checkingLoop.statC, wdirection);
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
                    hitPoint.reset();
                    corners[0].x = ((wRect.y - intercept) << 8) / m;
                    corners[0].y = wRect.y;
                    corners[1].x = ((wRect.y + wRect.height - intercept) << 8) / m;
                    corners[1].y = wRect.y + wRect.height;
                    corners[2].x = wRect.x;
                    corners[2].y = (m * wRect.x >> 8) + intercept;
                    corners[3].x = wRect.x + wRect.width;
                    corners[3].y = (m * (wRect.x + wRect.width) >> 8) + intercept;
                    for (int k = 0; k < 4; k++) {
                        if (GameState.containsPoint(wRect, corners[k])) {
                            hitPoint.x = corners[k].x;
                            hitPoint.y = corners[k].y;
                            hit = true;
                            break;
                        }
                    }
                }

                if (hit) {
                    Stats damage1 = new Stats();
                    ShotConfigurator.applyShotConfig(damage1, 11, delay, unit.isAlive);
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
        unit.attackPower = (short) (unit.attackPower - damage.hp);
        agThisState.enabled = true;
        if (agThisState.visible) {
            if (unit.attackPower < (unit.hp / 2)) {
                agThisState.visible = false;
                unit.attackPower = (short) (unit.hp / 2);
                opcodes.executeOpcode(unit.height, unit.animator, 3);
            }
        } else if (unit.attackPower <= 0) {
            unit.dying = true;
            opcodes.executeOpcode(unit.height, unit.animator, 5);
        }
    }

    public final void setInvulnTimer(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
        switch (agThisState.frame) {
            case 0:
                battleScreen.queueFade(painter.toRgb565(0, 0, 0));
                break;
            case 6:
                battleScreen.queueFade(painter.toRgb565(255, 255, 255));
                break;
            case 7:
                battleScreen.queueFade(painter.toRgb565(180, 180, 180));
                break;
            case 8:
                battleScreen.queueFade(painter.toRgb565(163, 163, 163));
                break;
            case 9:
                battleScreen.queueFade(painter.toRgb565(92, 92, 92));
                break;
            case 10:
                battleScreen.queueFade(painter.toRgb565(50, 50, 50));
                break;
            case 11:
                battleScreen.queueFade(painter.toRgb565(20, 20, 20));
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                battleScreen.queueFade(painter.toRgb565(0, 0, 0));
                break;
        }
        agThisState.frame++;
        if (agThisState.frame > 50) {
            agThisState.dead = true;
            battleScreen.queueFade(painter.toRgb565(0, 0, 0));
        }
    }

    public final void setFrontAnimTimer6(Character unit) {
        ActorState agThisState = ((ActorState)unit.owner);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            agThisState.health--;
            agThisState.frontTrack.x -= 60;
            if (agThisState.health < 0)
                opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
        else if (unit.statC.level == 2) {
            int delay = 14;
            if (unit.y == 32)
                delay = 17;
            sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], agThisState.frontPoint);
            checkTargets(unit, 0, delay);
        }
    }

    public final void initRanged(Character unit) {
        DashState state;
        unit.owner = state = new DashState();
        unit.height = 21;
        SpriteManager.resetState(state.start);
        SpriteManager.resetState(state.end);
        state.start.type = -1;
        state.end.type = -1;
        opcodes.executeOpcode(unit.height, unit.animator, 12);
        unit.animator.slot = (short)0;
    }

    public final void renderRanged(Character unit) {
        DashState state = ((DashState)unit.owner);
        sprites.getPoseBox(stage.unitTable.spriteSets[unit.y], 0, 0, false);
        int screenX = ((unit.moveState.x - (mapController.map.sx * mapController.map.atk) - mapController.map.scrollX) + mapController.map.hp);
        int screenY = ((unit.moveState.y - (mapController.map.sy * mapController.map.def) - mapController.map.scrollY) + mapController.map.mp) + unit.direction;
        if (state.start.type >= 0 && unit.statC.flags < 0)
            sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.y], state.start.type, unit.statC.level, screenX, screenY, !(unit.isAlive), 0, 32, 64);
        if (state.grounded) {
            sprites.drawPoseTinted(stage.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !(unit.isAlive), painter.toRgb565(255, 0, 0), 0, 268435472);
        } else {
            sprites.drawPoseTinted(stage.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !(unit.isAlive), 0, 0, 0);
        }
        if (state.end.type >= 0 && unit.statC.flags < 0)
            sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.y], state.end.type, unit.statC.level, screenX, screenY, !(unit.isAlive), 0, 32, 64);
        if (state.facingLeft)
            state.grounded = !state.grounded;
    }

    public final void onRangedIdle(Character unit) { opcodes.runSlots(unit.height, unit.animator); }

    public final void setBlockedVars(Character unit) { playerController.moveActor(unit); }

    public final boolean checkBlocked(Character unit, Cursor message) {
        switch (message.offset) {
            case 0:
            case 14: applyRangedDamage(unit, (Stats)message.reader); return true;
            case 3: unit.targetColumn = (short) ((BoxedInt)message.reader).value;
                if (unit.prevState.x > unit.targetColumn)
                    unit.isAlive = false;
                else
                    unit.isAlive = true;
                opcodes.executeOpcode(unit.height, unit.animator, 13);
                return true;
            case 4: opcodes.executeOpcode(unit.height, unit.animator, 12);
                return true;
            case 8:
            case 11: unit.attackPower = 0; applyRangedDamage(unit, (Stats)message.reader); return true;
            case 12: playAction(unit, (int) (byte) ((BoxedInt)message.reader).value);
                unit.statC.level = (byte)0;
                unit.statC.type = (byte) ((BoxedInt)message.reader).value;
                return true;
        }
        return false;
    }

    public final void setRangedTimers(Character unit) {
        DashState state = ((DashState)unit.owner);
        if (unit.statC.type == 10) {
            if (unit.statC.level != 5 && unit.statC.level != 9)
                StageController.applyMoveSpeed(unit, 0);
            else
                StageController.applyMoveSpeed(unit, 50);
        }
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC))
            switch (unit.statC.type) {
                case 7: StageController.faceTarget(unit, unit.target);
                        StageController.setRenderLayer(unit, 10);
                        state.start.type = (byte) 11;
                        state.end.type = (byte) 12;
                        break;
                case 10: StageController.faceTarget(unit, unit.target);
                         opcodes.executeOpcode(unit.height, unit.animator, 12);
                         break;
                default: break;
            }
        stage.tryRangedAttack(unit, 0, 18);
    }

    public final void setTargetSeek(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 12);
        else if (unit.statC.level == 6) {
            DashState wthis = ((DashState)unit.owner);
            spriteBehaviors.spawnBlast(wthis.timer, wthis.speed, unit.team, unit.isAlive, (short) 40);
        }
    }

    public final void setInteractTimer(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            CameraPanner.stop(unit.motion);
            opcodes.executeOpcode(unit.height, unit.animator, 12);
            return;
        }
        if (unit.statC.level == 10) {
            StageController.applyMoveSpeed(unit, 15);
            spriteBehaviors.spawnGuard(unit.moveState.x, unit.moveState.y, unit.team, unit.isAlive, (short) 30);
            return;
        }
        if (unit.statC.level == 7) {
            StageController.applyMoveSpeed(unit, 15);
            return;
        }
        StageController.applyMoveSpeed(unit, 0);
    }

    public final void setPushTimer(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            int oldX = unit.prevState.x;
            int oldY = unit.prevState.y;
            if (unit.target.prevState.x >= 7) {
                if (unit.target.prevState.x > (mapController.map.sz - 7))
                    unit.isAlive = false;
                else if (unit.target.prevState.x > unit.prevState.x)
                    unit.isAlive = false;
                else
                    unit.isAlive = true;
            }
            else
                unit.isAlive = true;
            if (unit.isAlive) {
                unit.prevState.x = unit.target.prevState.x + 15;
                if (unit.prevState.x > (mapController.map.sz - 1))
                    unit.prevState.x = (mapController.map.sz - 1);
                unit.isAlive = false;
            }
            else {
                unit.prevState.x = unit.target.prevState.x - 15;
                if (unit.prevState.x <= 0)
                    unit.prevState.x = 1;
                unit.isAlive = true;
            }
            stage.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            if (!(stage.canStep(unit, unit.isAlive, 0))) {
                unit.prevState.x = oldX;
                unit.prevState.y = oldY;
                stage.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            }
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setRangedTimer4(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 12);
    }

    public final void setRangedTimer3(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            int oldX = unit.prevState.x;
            int oldY = unit.prevState.y;
            if (unit.target.prevState.x > unit.prevState.x) {
                unit.prevState.x = unit.target.prevState.x + 2;
                if (unit.prevState.x > mapController.map.sz - 1)
                    unit.prevState.x = mapController.map.sz - 1;
                unit.isAlive = false;
            }
            else {
                unit.prevState.x = unit.target.prevState.x - 2;
                if (unit.prevState.x < 0)
                    unit.prevState.x = 0;
                unit.isAlive = true;
            }
            stage.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            if (!(stage.canStep(unit, unit.isAlive, 0))) {
                unit.prevState.x = oldX;
                unit.prevState.y = oldY;
                stage.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            }
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setTriggerTimer(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            if (!unit.motion.moving) {
                byte wbyteS = (byte) game.randomRange(0, 100);
                DashState agthisWander = ((DashState)unit.owner);
                if (agthisWander.facingLeft && wbyteS < 60)
                    opcodes.executeOpcode(unit.height, unit.animator, 4);
                else
                    opcodes.executeOpcode(unit.height, unit.animator, 12);
            }
        }
    }

    public final void setRangedTimer5(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            byte wbyteS = (byte) game.randomRange(0, 100);
            DashState agthisWander = ((DashState)unit.owner);
            if (unit.attackPower > 0 && agthisWander.facingLeft && wbyteS < 60)
                opcodes.executeOpcode(unit.height, unit.animator, 4);
            else
                opcodes.executeOpcode(unit.height, unit.animator, 10);
        }
    }

    public final void setRangedTimer6(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            byte wbyteS = (byte) game.randomRange(0, 100);
            DashState agthisFlank = ((DashState)unit.owner);
            if (unit.attackPower > 0 && agthisFlank.facingLeft && wbyteS < 60)
                opcodes.executeOpcode(unit.height, unit.animator, 4);
            else
                opcodes.executeOpcode(unit.height, unit.animator, 10);
        }
    }

    public final void setRangedTimer7(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            if (!unit.motion.moving) {
                byte wbyteS = (byte) game.randomRange(0, 100);
                DashState agthisGuard = ((DashState)unit.owner);
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodes.executeOpcode(unit.height, unit.animator, 11);
                    return;
                }
                else if (!agthisGuard.facingLeft && unit.attackPower < (((unit.hp << 2) / 10))) {
                    agthisGuard.facingLeft = true;
                }
                if (agthisGuard.facingLeft && wbyteS < 60)
                    opcodes.executeOpcode(unit.height, unit.animator, 5);
                else if (wbyteS < 30)
                    opcodes.executeOpcode(unit.height, unit.animator, 4);
                else
                    opcodes.executeOpcode(unit.height, unit.animator, 12);
            }
        }
    }

    public final void setItemGridF(Character unit) {
        StageController.setRenderLayer(unit, 31);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setRangedTimer8(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.moveState.x, unit.moveState.y);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            battleScreen.addScore(stage.getUnitAttack(unit));
            achievements.onEvent(1, 0);
            unit.isVisible = false;
            game.busy = false;
        }
        battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y + game.randomRange(0, 20));
        battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y + game.randomRange(0, 20));
        battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y + game.randomRange(0, 20));
        battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y + game.randomRange(0, 20));
    }

    public final void setRangedTimer9(Character unit) {
        boolean finished = sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen)
            return;
        if (finished) {
            if (findTargetOnLayer(unit)) {
                DashState state = ((DashState)unit.owner);
                int distance = GameState.abs(unit.prevState.x - unit.target.prevState.x);
                byte roll = (byte) game.randomRange(0, 100);
                StageController.faceTarget(unit, unit.target);
                if (distance > 12) {
                    if (state.facingLeft) {
                        opcodes.executeOpcode(unit.height, unit.animator, 5);
                        return;
                    }
                    if (unit.slots[6].active) {
                        opcodes.executeOpcode(unit.height, unit.animator, 5);
                        return;
                    }
                    opcodes.executeOpcode(unit.height, unit.animator, 3);
                    return;
                }
                if (distance > 4) {
                    if (state.facingLeft) {
                        if (unit.slots[6].active) {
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
                    if (!unit.slots[6].active) {
                        if (roll < 50) {
                            opcodes.executeOpcode(unit.height, unit.animator, 2);
                            return;
                        }
                        opcodes.executeOpcode(unit.height, unit.animator, 3);
                        return;
                    }
                } else if (state.facingLeft && !unit.slots[6].active && roll >= 50) {
                    opcodes.executeOpcode(unit.height, unit.animator, 3);
                    return;
                }
                opcodes.executeOpcode(unit.height, unit.animator, 1);
            }
        }
    }

    private boolean findTargetOnLayer(Character unit) {
        if (stage.unitTable.stream == null) {
            return false;
        }
        for (int idx = 0; idx < stage.unitTable.stream.size; ++idx) {
            Character checkingLoop = (Character) stage.unitTable.stream.peekItem(idx);
            if (stage.getUnitClass(checkingLoop) != 3 && stage.getUnitClass(checkingLoop) != 5
                    && unit.team != checkingLoop.team && unit.layer == checkingLoop.layer && unit != checkingLoop) {
                unit.target = checkingLoop;
                return true;
            }
        }
        return false;
    }

    private void applyRangedDamage(Character unit, Stats damage) {
        unit.attackPower = (short) (unit.attackPower - damage.hp);
        switch (damage.code) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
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
                    unit.dying = true;
                    opcodes.executeOpcode(unit.height, unit.animator, 10);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
    }

    public final void setPoisonTimer(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            stage.placeUnit(unit, unit.targetColumn, unit.prevState.y);
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void playAction(Character unit, int action) {
        DashState state = ((DashState)unit.owner);
        StageController.setRenderLayer(unit, action);
        state.end.type = -1;
        state.start.type = -1;
        switch (action) {
            case 5:
                SpriteManager.resetState(state.end);
                state.end.type = 6;
                return;
            case 7:
                SpriteManager.resetState(state.start);
                SpriteManager.resetState(state.end);
                state.start.type = 8;
                state.end.type = 9;
                return;
            case 13:
                SpriteManager.resetState(state.start);
                SpriteManager.resetState(state.end);
                state.start.type = 14;
                state.end.type = 15;
                return;
            case 21:
                SpriteManager.resetState(state.end);
                state.end.type = 22;
                break;
            default:
                break;
        }
    }

    public final void initSwarm(Character unit) {
        Collider state;
        unit.height = 23;
        unit.owner = state = new Collider();
        opcodes.executeOpcode(unit.height, unit.animator, 12);
        unit.animator.slot = (short)0;
        for (int i = 0; i < 3; i++) {
            state.coords[i] = -1;
        }
    }

    public final void renderSwarm(Character unit) {
        stage.drawUnit(unit);
    }

    public final void onSwarmIdle(Character unit) {
        opcodes.runSlots(unit.height, unit.animator);
    }

    public final void setForwardTimer(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkTimerA(Character unit, Cursor message) {
        switch (message.offset) {
            case 0:
            case 14:
                return applySummonerDamage(unit, (Stats)message.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt)message.reader).value;
                if (unit.prevState.x > unit.targetColumn)
                    unit.isAlive = false;
                else
                    unit.isAlive = true;
                opcodes.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodes.executeOpcode(unit.height, unit.animator, 12);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                return applySummonerDamage(unit, (Stats)message.reader);
            case 12:
                playMove(unit, (byte) ((BoxedInt)message.reader).value);
                unit.statC.level = (byte)0;
                unit.statC.type = (byte) ((BoxedInt)message.reader).value;
                return true;
            default:
                return false;
        }
    }

    public final void setBackwardTimer(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
    }

    public final void setSummonTimer(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodes.executeOpcode(unit.height, unit.animator, 12);
            return;
        }
        if (unit.statC.level == 3 && unit.target != null) {
            spriteBehaviors.spawnDive(unit.id, unit.target.moveState.x, unit.target.moveState.y, unit.team, unit.isAlive, 15);
        }
    }

    public final void setItemSpawn(Character unit) {
        Collider state = (Collider)unit.owner;
        boolean freeSlot = false;
        for (int i = 0; i < 3; i++) {
            if (state.coords[i] == -1 || stage.findUnitById(state.coords[i]) == null) {
                state.coords[i] = -1;
                freeSlot = true;
                break;
            }
        }
        if (freeSlot) {
            playMove(unit, 17);
            return;
        }
        opcodes.executeOpcode(unit.height, unit.animator, 14);
    }

    public final void setAttackTimer(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodes.executeOpcode(unit.height, unit.animator, 14);
            return;
        }
        if (unit.statC.level == 5) {
            Collider state = (Collider)unit.owner;
            for (int i = 0; i < 3; i++) {
                if (state.coords[i] == -1) {
                    state.coords[i] = battleHandler.spawnAmbusher(unit.moveState.x + 20 * (unit.isAlive ? 1 : -1), unit.layer, unit.team, unit.isAlive);
                    return;
                }
            }
        }
    }

    public final void endItemSpawn(Character unit) {
        unit.altTimer.type = -1;
        unit.timer.type = -1;
        game.busy = false;
    }

    public final void setLeadTimer(Character unit) {
        Collider state = (Collider)unit.owner;
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodes.executeOpcode(unit.height, unit.animator, 12);
            return;
        }
        if (unit.statC.level == 6) {
            state.solid = !state.solid;
            spriteBehaviors.spawnLink(unit.id, unit.target.moveState.x,
                    mapController.findRowFrom(unit.target.prevState.x, unit.target.prevState.y) * mapController.map.sy,
                    unit.team, unit.isAlive, 23, state.solid);
        }
    }

    public final void setChargeTimer(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (unit.motion.drag > 0) {
            opcodes.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setGridTrigger(Character unit) {
        if (unit.prevState.x > mapController.map.sz / 2) {
            unit.isAlive = false;
        } else {
            unit.isAlive = true;
        }
        unit.motion.moving = false;
        StageController.applyMoveSpeed(unit, 10);
        playMove(unit, 12);
    }

    public final void setSwarmTimer(Character unit) {
        if (!sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC) && unit.statC.level == 6) {
            spriteBehaviors.spawnGuard(unit.moveState.x - 30, unit.moveState.y - 80, unit.team, unit.isAlive, 100);
            spriteBehaviors.spawnGuard(unit.moveState.x, unit.moveState.y - 50, unit.team, unit.isAlive, 100);
            spriteBehaviors.spawnGuard(unit.moveState.x + 30, unit.moveState.y - 120, unit.team, unit.isAlive, 100);
        }
        if (unit.isAlive) {
            if (unit.prevState.x >= mapController.map.sz - 5) {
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

    public final void setDeathTimer(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodes.executeOpcode(unit.height, unit.animator, 12);
        }
    }

    public final void setPatrolTimer(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodes.executeOpcode(unit.height, unit.animator, 10);
        }
    }

    public final void setAlertTimer(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodes.executeOpcode(unit.height, unit.animator, 10);
        }
    }

    public final void setTimerCounterB(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                Collider state = (Collider)unit.owner;
                unit.dying = true;
                for (int i = 0; i < 3; i++) {
                    Character minion;
                    if ((minion = stage.findUnitById(state.coords[i])) != null) {
                        minion.isVisible = false;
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
            battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y + game.randomRange(0, 20));
        }
    }

    public final void setGridInitA(Character unit) {
        StageController.setRenderLayer(unit, 21);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setTimerCounterC(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.moveState.x, unit.moveState.y);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            game.busy = false;
            game.alertActive = false;
        }
    }

    public final void setGridClearA(Character unit) {
        unit.target = playerController.player;
        StageController.setRenderLayer(unit, 0);
        StageController.faceTarget(unit, playerController.player);
    }

    public final void setSwarmTimer2(Character unit) {
        Collider state = (Collider)unit.owner;
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen)
            return;
        state.face--;
        if (state.face < 0) {
            if (!unit.motion.moving) {
                state.face = 0;
                if (stage.targetInSight(unit))
                    StageController.faceTarget(unit, unit.target);
                int distance = (unit.prevState.x - unit.target.prevState.x);
                if (GameState.abs(distance) > 9) {
                    state.face = 20;
                    opcodes.executeOpcode(unit.height, unit.animator, 4);
                }
                else {
                    state.face = 10;
                    opcodes.executeOpcode(unit.height, unit.animator, 2);
                }
            }
        }
    }

    public final void setSpawnTimer(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 5);
    }

    public final void setSpawnTimer2(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving)
            opcodes.executeOpcode(unit.height, unit.animator, 12);
    }

    private boolean applySummonerDamage(Character unit, Stats damage) {
        if (unit.animator.x != 13 && unit.animator.x != 3 && unit.animator.x != 6 && unit.animator.x != 5) {
            if (damage.code != 21 && saveManager.chance(10)) {
                opcodes.executeOpcode(unit.height, unit.animator, 13);
                return false;
            }
            unit.attackPower = (short) (unit.attackPower - damage.hp);
            switch (damage.code) {
                case 10:
                    if (unit.attackPower <= 0) {
                        unit.dying = true;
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
                        unit.dying = true;
                        opcodes.executeOpcode(unit.height, unit.animator, 10);
                    }
                    break;
                default:
                    break;
            }
            if (damage.defense > 0) {
                CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
            }
            return true;
        }
        return false;
    }

    public final void playMove(Character unit, int action) {
        StageController.setRenderLayer(unit, action);
        unit.timer.type = -1;
        unit.altTimer.type = -1;
        switch (action) {
            case 6:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 7;
                return;
            case 8:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 9;
                return;
            case 10:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 11;
                return;
            case 12:
                SpriteManager.resetState(unit.altTimer);
                SpriteManager.resetState(unit.timer);
                unit.altTimer.type = 13;
                unit.timer.type = 14;
                return;
            case 15:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 16;
                return;
            case 17:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 18;
                return;
            case 19:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 20;
                return;
            case 22:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 23;
                break;
            default:
                break;
        }
    }

    public final void initBoss(Character unit) {
        BossState state;
        unit.timer.type = -1;
        unit.owner = state = new BossState();
        unit.height = 36;
        state.timers[0] = -1;
        state.timers[1] = -1;
        opcodes.executeOpcode(unit.height, unit.animator, 9);
        unit.animator.slot = (short)0;
    }

    public final void renderBoss(Character unit) {
        stage.drawUnit(unit);
    }

    public final void onBossIdle(Character unit) {
        opcodes.runSlots(unit.height, unit.animator);
    }

    public final void setRestTimer(Character unit) { playerController.moveActor(unit); }

    public final boolean checkEscapeTimer(Character unit, Cursor message) {
        switch (message.offset) {
            case 0:
            case 14:
                unit.target = message.source;
                applyBossDamage(unit, (Stats)message.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt)message.reader).value;
                if (unit.prevState.x > unit.targetColumn)
                    unit.isAlive = false;
                else
                    unit.isAlive = true;
                opcodes.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodes.executeOpcode(unit.height, unit.animator, 9);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                applyBossDamage(unit, (Stats)message.reader);
                return true;
            case 12:
                setBossState(unit, (byte) ((BoxedInt)message.reader).value);
                unit.statC.level = (byte)0;
                unit.statC.type = (byte) ((BoxedInt)message.reader).value;
                return true;
            default:
                return false;
        }
    }

    public final void setStateB(Character unit) {
        StageController.applyMoveSpeed(unit, 5);
        StageController.setRenderLayer(unit, 1);
    }

    public final void setAwakeTimer(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
    }

    public final void setStateC(Character unit) {
        setBossState(unit, (byte) 6);
    }

    public final void setAwakeTimer2(Character unit) {
        int speed = 15;
        if (unit.y == 34)
            speed = 30;
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 9);
        stage.tryRangedAttack(unit, 0, speed);
    }

    public final void setStateD(Character unit) {
        setBossState(unit, (byte) 8);
    }

    public final void setAwakeTimer3(Character unit) {
        int speed = 22;
        if (unit.y == 34)
            speed = 40;
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 9);
        else if (unit.statC.level > 3 && unit.statC.level < 10)
            StageController.applyMoveSpeed(unit, 30);
        else
            StageController.applyMoveSpeed(unit, 0);
        stage.tryRangedAttack(unit, 0, speed);
    }

    public final void setStateE(Character unit) {
        setBossState(unit, (byte) 10);
    }

    public final void setAwakeTimer4(Character unit) {
        BossState state = (BossState)unit.owner;
        battleScreen.setScreenShake(0);
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC))
            opcodes.executeOpcode(unit.height, unit.animator, 9);
        if (unit.statC.level == 3) {
            if (saveManager.chance(50)) {
                state.timers[0] = battleHandler.spawnEffectUnit(16, unit.moveState.y, unit.team, true);
                state.timers[1] = battleHandler.spawnEffectUnit((mapController.map.sz - 2) << 4, unit.moveState.y, unit.team, false);
            } else {
                state.timers[0] = battleHandler.spawnShieldUnit(16, unit.moveState.y, unit.team, true);
                state.timers[1] = battleHandler.spawnShieldUnit((mapController.map.sz - 2) << 4, unit.moveState.y, unit.team, false);
            }
        }
        stage.tryRangedAttack(unit, 0, 100);
    }

    public final void setStateF(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void setAwakeTimer5(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving)
            opcodes.executeOpcode(unit.height, unit.animator, 6);
    }

    public final void setStateG(Character unit) {
        StageController.setRenderLayer(unit, 4);
    }

    public final void setAwakeTimer6(Character unit) {
        BossState state = (BossState)unit.owner;
        if (!(sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC)))
            return;
        if (unit.motion.moving)
            return;
        if (unit.attackPower <= 0) {
            unit.dying = true;
            opcodes.executeOpcode(unit.height, unit.animator, 7);
            return;
        }
        state.phase = 7;
        runBossAnim(unit);
    }

    public final void setStateH(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.moveState.x, unit.moveState.y);
        StageController.setRenderLayer(unit, 14);
        battleHandler.spawnOrbAt(unit.moveState.x, unit.moveState.y);
    }

    public final void setAwakeTimer7(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.moveState.x, unit.moveState.y);
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            game.busy = false;
            unit.isVisible = false;
            battleScreen.addScore(stage.getUnitAttack(unit));
            achievements.onEvent(1, 0);
        }
        battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y + game.randomRange(0, 20));
        battleHandler.spawnOrbAt(unit.moveState.x + 5 + game.randomRange(0, 10), unit.moveState.y + game.randomRange(0, 20));
    }

    public final void setStateI(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void setAwakeTimer8(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving)
            opcodes.executeOpcode(unit.height, unit.animator, 6);
    }

    public final void setStateJ(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void setAwakeTimer9(Character unit) {
        boolean finished = sprites.advanceFrame(stage.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen)
            return;
        if (finished)
            runBossAnim(unit);
    }

    public final void setStateK(Character unit) {
        setBossState(unit, (byte) 10);
    }

    public final void setAwakeTimer10(Character unit) {
        battleScreen.setScreenShake(0);
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.y], unit.statC)) {
            runBossAnim(unit);
            return;
        }
        stage.tryRangedAttack(unit, 0, 100);
    }

    private void runBossAnim(Character unit) {
        BossState state = (BossState)unit.owner;
        if (unit.prevState.x < 4)
            unit.isAlive = true;
        else if (unit.prevState.x > (mapController.map.sz - 4))
            unit.isAlive = false;
        else
            StageController.faceTarget(unit, unit.target);
        switch (state.phase) {
            case 0:
                if (unit.y == 34) {
                    int aliveSummons = 0;
                    for (int i = 0; i < 2; i++) {
                        if (state.timers[i] != -1 && stage.findUnitById(state.timers[i]) != null) {
                            aliveSummons++;
                        } else {
                            state.timers[i] = -1;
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
        unit.attackPower = (short) (unit.attackPower - thisVar.hp);
        switch (thisVar.code) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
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
                    unit.dying = true;
                    opcodes.executeOpcode(unit.height, unit.animator, 6);
                }
                break;
            default:
                break;
        }
        if (thisVar.defense > 0) {
            CameraPanner.start(unit.motion, thisVar.mp, thisVar.attack, thisVar.defense);
        }
    }

    private void setBossState(Character unit, byte action) {
        unit.timer.type = -1;
        unit.altTimer.type = -1;
        StageController.setRenderLayer(unit, action);
        switch (action) {
            case 6:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 7;
                return;
            case 8:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 9;
                return;
            case 10:
                SpriteManager.resetState(unit.timer);
                unit.timer.type = 11;
                break;
            default:
                break;
        }
    }
}
