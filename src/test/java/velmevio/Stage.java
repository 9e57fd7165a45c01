package velmevio;

/** On a stage (state 3): what a player looks at and the keys he plays there. */
final class Stage {

    static Character hero() {
        return Play.game.player.player;
    }

    static LevelState heroState() {
        return (LevelState) hero().data;
    }

    static Player2 battle() {
        return Play.game.battleScreen.battleState;
    }

    /** The first unit of the type on the stage, or null. */
    static Character unit(int type) {
        ListNode units = Play.game.stage.unitTable.units;
        for (int i = 0; units != null && i < units.size; i++) {
            Character unit = (Character) units.peekItem(i);
            if (unit.type == type && unit.alive) {
                return unit;
            }
        }
        return null;
    }

    /** The enemy nearest to the hero that has HP left, or null when none is left. */
    static Character nearestEnemy() {
        Character nearest = null;
        ListNode units = Play.game.stage.unitTable.units;
        for (int i = 0; units != null && i < units.size; i++) {
            Character unit = (Character) units.peekItem(i);
            int kind = Play.game.stage.getUnitClass(unit);
            if (unit.alive && unit.health > 0 && (kind == 1 || kind == 4)
                    && (nearest == null || distance(unit) < distance(nearest))) {
                nearest = unit;
            }
        }
        return nearest;
    }

    static int distance(Character unit) {
        return Math.abs(unit.position.x - hero().position.x);
    }

    /**
     * Plays the stage as a player would until the condition holds: fire on a talk line or a hint,
     * otherwise to the nearest enemy, turn to it and strike.
     */
    static void fightUntil(final Play.Condition done, long millis) {
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                if (done.holds()) {
                    return true;
                }
                boolean playing = Play.state() == 3 && battle().mode == 0;
                Character enemy = playing ? nearestEnemy() : null;
                if (!playing || Play.game.opcode == 20 || battle().hintActive) {
                    Play.key(Play.FIRE);
                } else if (enemy == null) {
                    // only dying ones are left: a strike would knock them about and hold their death off
                    Play.sleep(250);
                } else if (distance(enemy) > 40) {
                    Play.hold(enemy.position.x > hero().position.x ? Play.RIGHT : Play.LEFT, 200);
                } else {
                    strike(enemy);
                }
                return done.holds();
            }
        }, millis);
    }

    /** Turns to the enemy and strikes. */
    static void strike(Character enemy) {
        if (enemy.position.x > hero().position.x != hero().facingRight) {
            Play.key(enemy.position.x > hero().position.x ? Play.RIGHT : Play.LEFT);
        }
        Play.key(Play.FIRE);
    }

    /** Fights through the tutorial: its end (opcode 44) moves the hero to map 0. */
    static void clearTutorial() {
        fightUntil(new Play.Condition() {
            public boolean holds() {
                return Play.game.saveManager.progress.stage != 38;
            }
        }, 120000);
    }

    /** Fights until the stage's script ends it: the results tally (phase 2). */
    static void fightToResults() {
        fightUntil(new Play.Condition() {
            public boolean holds() {
                return battle().mode == 2;
            }
        }, 120000);
    }

    /** Walks (or stands, when the key is 0) until the condition holds. */
    static void walkUntil(final int key, final Play.Condition done, long millis) {
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                if (!done.holds() && key != 0) {
                    Play.hold(key, 200);
                }
                return done.holds();
            }
        }, millis);
    }

    /** Leaves the stage from the in-game menu's system tab (yes): the world map (state 4), its fade-in over. */
    static void leaveToWorldMap() {
        Play.key(Play.SOFT_RIGHT);
        for (int i = 0; i < 5 && Play.game.battleScreen2.state.tab != 4; i++) {
            Play.key(Play.RIGHT);
        }
        Play.keys(Play.FIRE, Play.FIRE);
        Play.waitForState(4, 20000);
        Play.sleep(2000);
    }

    /** Waits for the script's talk line (opcode 20). */
    static void waitForTalk() {
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.game.opcode == 20;
            }
        }, 20000);
    }
}
