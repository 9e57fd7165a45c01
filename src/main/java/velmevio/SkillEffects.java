package velmevio;

public final class SkillEffects {
    private GameState config = GameState.instance;
    private StageController graphics;
    private SpriteManager renderer;
    private MapController layout;
    private ShotConfigurator effects;
    private BattleScreen painter;
    private PlayerController rng;
    private ScreenPainter palette;
    private Dialog fontLoader;
    private GameSaveManager screen;



    public final void bindFields() {
        graphics = config.stage;
        renderer = config.sprites;
        layout = config.mapController;
        effects = config.shots;
        painter = config.battleScreen;
        rng = config.player;
        palette = config.screen;
        fontLoader = config.dialog;
        screen = config.saveManager;
    }


    public final void loadIcons() {
        for (int i2 = 0; i2 < 8; i2++) {
            renderer.loadSprite("buff", i2, this.graphics.unitTable.effectBanks[i2]);
        }
    }


    public final void clearIcons() {
        for (int i2 = 0; i2 < 8; i2++) {
            renderer.unloadSprite(this.graphics.unitTable.effectBanks[i2]);
        }
    }


    public final void applyEffect(Character effectedC, int index) {
        if (effectedC.attackPower <= 0) {
            return;
        }
        effectedC.slots[index].active = true;
        effectedC.slots[index].column = (byte) index;
        UnitSlot effect = effectedC.slots[index];
        Character chara = effectedC;

        switch (index) {
            case 0:
                resetSlot(effect);
                break;

            case 1:
                resetSlot(effect);
                break;

            case 2:
                resetSlot(effect);
                break;

            case 7:
                if (!chara.motion.moving) {
                    chara.motion.drag = 0;
                }
                effect.health = (short) rng.getSkillMp(24);
                SpriteManager.setFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats, 0);
                break;

            case 6:
                effect.health = (short) rng.getSkillMp(22);
                break;

            case 4:
                effect.health = (short) rng.getSkillMp(23);
                break;

            case 5:
                effect.health = (short) rng.getSkillMp(24);
                SpriteManager.setFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats, 0);
                break;

            case 3:
                effect.health = (short) 150;
                break;
        }
        SpriteManager.resetState(effectedC.slots[index].stats);
    }

    private static void resetSlot(UnitSlot unitSlot) {
        unitSlot.team = (byte) 10;
        unitSlot.health = (short) 60;
        unitSlot.row = (byte) 4;
    }


    public final void clearFlags(Character stat) {
        for (int i2 = 0; i2 < 8; i2++) {
            if (stat.slots[i2].active) {
                stat.slots[i2].active = false;
            }
        }
    }


    public final void updateTimers(Character stat) {
        for (int i2 = 0; i2 < 8; i2++) {
            if (stat.slots[i2].active) {
                UnitSlot effect = stat.slots[i2];
                Character chara = stat;
                switch (i2) {
                    case 0:
                        tickDamage(chara, effect);
                        break;

                    case 1:
                        tickDamage(chara, effect);
                        break;

                    case 2:
                        tickDamage(chara, effect);
                        break;

                    case 3:
                        this.renderer.advanceFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats);
                        effect.health--;
                        if (effect.health < 0) {
                            effect.health = (short) 50;
                            effect.active = false;
                        }
                        break;

                    case 4:
                        this.renderer.advanceFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats);
                        effect.health--;
                        if (effect.health < 0) {
                            effect.health = (short) 50;
                            effect.active = false;
                        }
                        break;

                    case 5:
                        boolean blocked1 = this.renderer.advanceFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats);
                        if (chara.slots[effect.column].stats.type == 0) {
                            effect.health--;
                            if (effect.health < 0) {
                                SpriteManager.setFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats, 1);
                            }
                        } else if (blocked1) {
                            effect.active = false;
                        }
                        break;

                    case 6:
                        effect.health--;
                        if (effect.health < 0) {
                            effect.active = false;
                        }
                        this.renderer.advanceFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats);
                        break;

                    case 7:
                        boolean blocked2 = this.renderer.advanceFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats);
                        if (chara.slots[effect.column].stats.type == 0) {
                            effect.health--;
                            if (effect.health < 0) {
                                SpriteManager.resetState(chara.slots[effect.column].stats);
                                chara.slots[effect.column].stats.type = 1;
                            }
                        } else if (blocked2) {
                            effect.active = false;
                        }
                        break;
                }
            }
        }
    }


    public final void renderEffects(Character stat) {
        for (int i2 = 0; i2 < 8; i2++) {
            if (stat.slots[i2].active) {
                UnitSlot effect = stat.slots[i2];
                Character chara = stat;
                switch (i2) {

                    case 6:
                        boolean flipped = stat.isAlive ? this.graphics.unitTable.spriteSets[stat.y].visible : !this.graphics.unitTable.spriteSets[stat.y].visible;
                        Rect d1 = this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[stat.y], stat.statC, flipped);
                        int x = stat.moveState.x + d1.x + (d1.width >> 1) - this.layout.map.atk * this.layout.map.sx - this.layout.map.scrollX + this.layout.map.hp;
                        int y = stat.moveState.y + d1.y - this.layout.map.def * this.layout.map.sy - this.layout.map.scrollY + this.layout.map.mp + stat.direction;

                        this.renderer.drawPoseBlended(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats.type, chara.slots[effect.column].stats.level, x, y - 5, false, 0, 32, 64);
                        break;

                    case 2:
                        drawHitEffect(chara, effect);
                        break;

                    case 1:
                        drawHitEffect(chara, effect);
                        break;

                    case 0:
                        drawHitEffect(chara, effect);
                        break;

                    case 5:
                        boolean flipped2 = stat.isAlive ? this.graphics.unitTable.spriteSets[stat.y].visible : !this.graphics.unitTable.spriteSets[stat.y].visible;
                        this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[stat.y], stat.statC, flipped2);
                        Camera blit = this.renderer.getPart(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats.type, chara.slots[effect.column].stats.level, 0);
                        short combinePal = this.graphics.unitTable.effectBanks[effect.column].indices[blit.offsetX];

                        ImageSprite buffer = this.fontLoader.getImage(combinePal, true);

                        Rect d2 = this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[stat.y], stat.statC, flipped2);
                        Camera blit2 = this.renderer.getPart(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats.type, chara.slots[effect.column].stats.level, 0);
                        int x2 = stat.moveState.x + d2.x + (d2.width >> 1) - this.layout.map.atk * this.layout.map.sx - this.layout.map.scrollX + this.layout.map.hp;
                        int y2 = stat.moveState.y - this.layout.map.def * this.layout.map.sy - this.layout.map.scrollY + this.layout.map.mp + stat.direction;

                        this.screen.drawSpriteStretched(x2 - (d2.width >> 1), y2 - (10 + d2.height), d2.width, d2.height + 10, buffer, blit2.queue.x, blit2.queue.y, blit2.queue.width, blit2.queue.height, 0, 32, 64);
                        break;

                    case 4:
                        boolean flipped3 = stat.isAlive ? this.graphics.unitTable.spriteSets[stat.y].visible : !this.graphics.unitTable.spriteSets[stat.y].visible;
                        Rect d3 = this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[stat.y], stat.statC, flipped3);
                        int x4 = stat.moveState.x + d3.x + (d3.width >> 1) - this.layout.map.atk * this.layout.map.sx - this.layout.map.scrollX + this.layout.map.hp;
                        int y4 = stat.moveState.y + d3.y - this.layout.map.def * this.layout.map.sy - this.layout.map.scrollY + this.layout.map.mp + stat.direction;

                        int tint = this.palette.toRgb565(33, 90, 195);
                        this.renderer.drawPoseBlended(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats.type, chara.slots[effect.column].stats.level, x4, y4 - 5, false, tint, 32, 128);
                        break;

                    case 3:
                        boolean flipped4 = stat.isAlive ? this.graphics.unitTable.spriteSets[stat.y].visible : !this.graphics.unitTable.spriteSets[stat.y].visible;
                        Rect box3 = this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[stat.y], stat.statC, flipped4);
                        int x3 = stat.moveState.x + box3.x + (box3.width >> 1) - this.layout.map.atk * this.layout.map.sx - this.layout.map.scrollX + this.layout.map.hp;
                        int y3 = stat.moveState.y + box3.y - this.layout.map.def * this.layout.map.sy - this.layout.map.scrollY + this.layout.map.mp + stat.direction;

                        this.renderer.drawFrameOrMarker(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats, x3, y3 - 5, false);
                        break;

                    case 7:
                        boolean flipped5 = stat.isAlive ? this.graphics.unitTable.spriteSets[stat.y].visible : !this.graphics.unitTable.spriteSets[stat.y].visible;
                        this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[stat.y], stat.statC, flipped5);
                        Camera blit4 = this.renderer.getPart(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats.type, chara.slots[effect.column].stats.level, 0);
                        short combinePal7 = this.graphics.unitTable.effectBanks[effect.column].indices[blit4.offsetX];

                        ImageSprite buffer7 = this.fontLoader.getImage(combinePal7, true);

                        Rect d7 = this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[stat.y], stat.statC, flipped5);
                        Camera blit7 = this.renderer.getPart(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats.type, chara.slots[effect.column].stats.level, 0);
                        int x7 = stat.moveState.x + d7.x + (d7.width >> 1) - this.layout.map.atk * this.layout.map.sx - this.layout.map.scrollX + this.layout.map.hp;
                        int y7 = stat.moveState.y - this.layout.map.def * this.layout.map.sy - this.layout.map.scrollY + this.layout.map.mp + stat.direction;

                        if (chara.slots[effect.column].stats.type == 0) {
                            this.palette.drawTintedForward(x7 - (d7.width >> 1), y7 - (10 + d7.height), d7.width, d7.height + 10, buffer7, blit7.queue.x, blit7.queue.y, 0, 0, 0);
                        } else {
                            this.renderer.drawFrameOrMarker(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats, x7, y7, false);
                        }
                        break;
                }
            }
        }
    }

    private void drawHitEffect(Character chara, UnitSlot effect) {
        boolean flipped = chara.isAlive ? this.graphics.unitTable.spriteSets[chara.y].visible : !this.graphics.unitTable.spriteSets[chara.y].visible;
        Rect d0 = this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[chara.y], chara.statC, flipped);
        int x = chara.moveState.x + d0.x + (d0.width >> 1) - this.layout.map.atk * this.layout.map.sx - this.layout.map.scrollX + this.layout.map.hp;
        int y = chara.moveState.y + d0.y - this.layout.map.def * this.layout.map.sy - this.layout.map.scrollY + this.layout.map.mp + chara.direction;
        this.renderer.drawFrameOrMarker(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats, x, y - 5, false);
    }

    private void tickDamage(Character chara, UnitSlot effect) {
        this.renderer.advanceFrame(this.graphics.unitTable.effectBanks[effect.column], chara.slots[effect.column].stats);
        if (this.config.paused) {
            return;
        }
        effect.health--;
        if (effect.health < 0) {
            effect.health = (short) 50;
            effect.team--;
            if (effect.team <= 0) {
                effect.active = false;
            } else {
                Stats shot = new Stats();
                boolean flipped = chara.isAlive ? this.graphics.unitTable.spriteSets[chara.y].visible : !this.graphics.unitTable.spriteSets[chara.y].visible;
                Rect d1 = this.renderer.getFrameBox(this.graphics.unitTable.spriteSets[chara.y], chara.statC, flipped);
                ShotConfigurator.applyShotConfig(shot, 0x15, 6, !chara.isAlive);
                this.effects.createAction(null, chara, 0xe, shot);
                if (chara.y == 0) {
                    this.painter.spawnEffect(0, chara.moveState.x + d1.x + (d1.width >> 1), chara.moveState.y + d1.y, shot.hp, false);
                } else {
                    this.painter.spawnEffect(1, chara.moveState.x + d1.x + (d1.width >> 1), chara.moveState.y + d1.y, shot.hp, false);
                }
            }
        }
    }
}
