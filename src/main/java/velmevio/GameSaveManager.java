/*
 * Stores the game's settings, campaign progress, achievement progress and in-level state as
 * numbered records through ResourceLoader, and draws anchored text, digit-strip numbers and
 * tinted, stretched or mirrored sprites onto the shared back buffer. Each save method packs fields
 * little-endian into a fixed-size byte array in a set order, and the matching load method reads
 * them back in exactly that order, so the writer and reader of a record must change together.
 * Records used here are 0 for settings, 1 for progress, 3 for level state, 4 for health and 5 for
 * achievement progress. Subsystem references come from GameState.instance: the constructor
 * captures the game, and init must run after the game has built its screen, loader, player,
 * achievements and sound, before any other method here is called. The pixel routines fetch a
 * back-buffer region with getBackImageData, compose into it, and draw the result back through the
 * back Graphics.
 */
package velmevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameSaveManager {

    /**
     * Shared game object, captured once in the constructor; init reads every other subsystem
     * reference from it.
     */
    private GameState game;
    private ScreenPainter painter;
    private ResourceLoader resourceLoader;
    /**
     * Set from game.saveManager in init; drawWrappedText draws its final line through this
     * reference rather than through this.
     */
    private GameSaveManager saveManager;
    private PlayerController playerController;
    private AchievementManager achievementManager;
    private SoundManager soundManager;

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Campaign progress written to record 1 by saveProgress; loadSettings resets it before it
     * reads settings.
     */
    public FlagSet progress = new FlagSet();
    /**
     * Options written to record 0 by saveSettings, which handleVolumeKey also calls after each
     * volume change.
     */
    public Region settings = new Region();

    /**
     * GameState.instance must already be assigned when this is constructed, because every method
     * reaches the game through the captured reference.
     */
    public GameSaveManager() {
        super();
        this.game = GameState.instance;
    }

    /**
     * Caches subsystem references from the game; it must run after the game has created them and
     * before any save, load or draw call, since those dereference these fields directly.
     */
    public final void init() {
        this.painter = this.game.screen;
        this.resourceLoader = this.game.loader;
        this.saveManager = this.game.saveManager;
        this.playerController = this.game.player;
        this.achievementManager = this.game.achievements;
        this.soundManager = this.game.sound;
    }

    // Anchors 1-8: left/center/right on the top, middle and bottom line; anything else is top-left.
    public final void drawString(final int x, final int y, final String text, final int color, final int backColor,
            final int anchor, final boolean bold) {
        // The width comes from the back buffer's current font, so that font must be set before the
        // call for centered and right-aligned text to land correctly.
        final int stringWidth = this.game.backGraphics.getFont().stringWidth(text);
        int offsetX;
        int offsetY;
        switch (anchor) {
            case 1: {
                // Example: a 40-pixel-wide string with anchor 1 starts 20 pixels left of x; with
                // anchor 8 it starts at x-40 and y-18.
                offsetX = -(stringWidth >> 1);
                offsetY = 0;
                break;
            }
            case 2: {
                offsetX = -stringWidth;
                offsetY = 0;
                break;
            }
            case 3: {
                // Vertical offsets use fixed steps of 9 and 18 pixels rather than the font's
                // height; 18 matches the line step drawWrappedText uses.
                offsetY = -9;
                offsetX = 0;
                break;
            }
            case 4: {
                offsetX = -(stringWidth >> 1);
                offsetY = -9;
                break;
            }
            case 5: {
                offsetX = -stringWidth;
                offsetY = -9;
                break;
            }
            case 6: {
                offsetY = -18;
                offsetX = 0;
                break;
            }
            case 7: {
                offsetX = -(stringWidth >> 1);
                offsetY = -18;
                break;
            }
            case 8: {
                offsetX = -stringWidth;
                offsetY = -18;
                break;
            }
            default: {
                offsetX = 0;
                offsetY = 0;
                break;
            }
        }
        // Both painter routines receive the already adjusted top-left position.
        if (bold) {
            this.painter.drawBoldText(x + offsetX, y + offsetY, text, color);
        } else {
            this.painter.drawText(x + offsetX, y + offsetY, text, color);
        }
    }

    /**
     * Counts calls in the caller-owned counter and returns true, resetting it to 0, once counter
     * times step reaches limit. Example: limit 10, step 3: the first four calls see 0, 3, 6 and 9
     * and return false; the fifth sees 4*3 = 12 >= 10 and returns true. Each timer needs its own
     * BoxedInt.
     */
    public static boolean advanceTimer(final BoxedInt counter, final int limit, final int step) {
        if (counter.value * step >= limit) {
            counter.value = 0;
            return true;
        }
        ++counter.value;
        return false;
    }

    /**
     * Steps value one place around 0..count-1 with wraparound. Adding count-1 rather than
     * subtracting 1 keeps the remainder non-negative, e.g. value 0, count 6, backward gives 5. A
     * count of 0 throws ArithmeticException from the modulo.
     */
    public static int cycle(final int value, final int count, final boolean forward) {
        if (forward) {
            return (value + 1) % count;
        }
        return (value + count - 1) % count;
    }

    /**
     * Packs the settings into record 0: four 4-byte little-endian ints at offsets 0, 4, 8 and 12,
     * the enabled flag as 1 or 0 at 16, and three zero bytes; the rest of the 32-byte buffer stays
     * zero. It always returns true, and loadSettings reads the same offsets.
     */
    public final boolean saveSettings() {
        final Region settings = this.settings;
        final byte[] buffer = new byte[32];
        int offset = 0;
        // Each writer returns the offset just past what it wrote, so the chained assignments keep
        // the fields contiguous.
        offset = ResourceLoader.writeIntLE(buffer, offset, settings.volume);
        offset = ResourceLoader.writeIntLE(buffer, offset, settings.mode);
        offset = ResourceLoader.writeIntLE(buffer, offset, settings.speedLevel);
        offset = ResourceLoader.writeIntLE(buffer, offset, settings.optionFlag);
        buffer[offset++] = (byte) (settings.enabled ? 1 : 0);
        buffer[offset++] = (byte) 0;
        buffer[offset++] = (byte) 0;
        buffer[offset++] = (byte) 0;
        final ResourceLoader loader = this.resourceLoader;
        this.resourceLoader.getClass();
        loader.saveRecord(0, buffer);
        return true;
    }

    /**
     * Resets progress first, even when record 0 is missing, so it must run before loadProgress or
     * it would wipe freshly loaded progress. When the record is missing it returns false and
     * leaves settings unchanged.
     */
    public final boolean loadSettings() {
        this.progress.reset();
        this.resourceLoader.getClass();
        final byte[] data = ResourceLoader.loadRecord(0);
        if (data == null) {
            return false;
        }
        final Region settings = this.settings;
        int offset = 0;
        settings.volume = ResourceLoader.readIntLE(data, offset, 4);
        offset += 4;
        settings.mode = ResourceLoader.readIntLE(data, offset, 4);
        offset += 4;
        settings.speedLevel = ResourceLoader.readIntLE(data, offset, 4);
        offset += 4;
        settings.optionFlag = ResourceLoader.readIntLE(data, offset, 4);
        offset += 4;
        // Reads the single byte saveSettings wrote; any nonzero value counts as enabled.
        if (ResourceLoader.readIntLE(data, offset, 1) == 0) {
            settings.enabled = false;
        } else {
            settings.enabled = true;
        }
        return true;
    }

    /**
     * Serializes campaign progress into record 1: stage as a 2-byte short; score, money and
     * playTime as 4-byte ints; five single bytes; then the per-index arrays. The layout fills 348
     * of the 1500 bytes, with stageScores starting at offset 179, and the rest stays zero. The
     * array lengths 5, 5, 58, 14, 39, 39, 39 and 13 are fixed here and in loadProgress, so the
     * FlagSet arrays must be at least that long.
     */
    public final boolean saveProgress() {
        final FlagSet progress = this.progress;
        final byte[] buffer = new byte[1500];
        int offset = 0;
        offset = ResourceLoader.writeShortLE(buffer, offset, progress.stage);
        offset = ResourceLoader.writeIntLE(buffer, offset, progress.score);
        offset = ResourceLoader.writeIntLE(buffer, offset, progress.money);
        offset = ResourceLoader.writeIntLE(buffer, offset, progress.playTime);
        buffer[offset++] = progress.scriptIndex;
        buffer[offset++] = progress.difficulty;
        buffer[offset++] = progress.pendingPoints;
        buffer[offset++] = progress.revives;
        buffer[offset++] = progress.entryPoint;
        // Each boolean takes one byte, 1 or 0.
        for (int i = 0; i < 5; ++i) {
            buffer[offset++] = (byte) (progress.unlocked[i] ? 1 : 0);
        }
        for (int i = 0; i < 5; ++i) {
            buffer[offset++] = progress.heroLevels[i];
        }
        for (int i = 0; i < 58; ++i) {
            buffer[offset++] = (byte) (progress.learned[i] ? 1 : 0);
        }
        for (int i = 0; i < 14; ++i) {
            buffer[offset++] = (byte) (progress.itemFlags[i] ? 1 : 0);
        }
        for (int i = 0; i < 39; ++i) {
            buffer[offset++] = (byte) (progress.revealedNodes[i] ? 1 : 0);
        }
        for (int i = 0; i < 39; ++i) {
            buffer[offset++] = (byte) (progress.clearedStages[i] ? 1 : 0);
        }
        for (int i = 0; i < 39; ++i) {
            // Stage scores are the only 4-byte array, taking 39*4 = 156 bytes.
            offset = ResourceLoader.writeIntLE(buffer, offset, progress.stageScores[i]);
        }
        for (int i = 0; i < 13; ++i) {
            buffer[offset++] = (byte) (progress.hintsShown[i] ? 1 : 0);
        }
        final ResourceLoader loader = this.resourceLoader;
        this.resourceLoader.getClass();
        loader.saveRecord(1, buffer);
        return true;
    }

    /**
     * Reads record 1 back in saveProgress's order and returns false, leaving progress untouched,
     * if the record is missing. Each offset advances by the width passed to readIntLE (2, 4 or 1),
     * and that width must equal the writer's for every later field to line up. Unlike loadSettings
     * it does not reset progress first, but every saved field is overwritten.
     */
    public final boolean loadProgress() {
        this.resourceLoader.getClass();
        final byte[] data = ResourceLoader.loadRecord(1);
        if (data == null) {
            return false;
        }
        final FlagSet progress = this.progress;
        int offset = 0;
        progress.stage = (short) ResourceLoader.readIntLE(data, offset, 2);
        offset += 2;
        progress.score = ResourceLoader.readIntLE(data, offset, 4);
        offset += 4;
        progress.money = ResourceLoader.readIntLE(data, offset, 4);
        offset += 4;
        progress.playTime = ResourceLoader.readIntLE(data, offset, 4);
        offset += 4;
        progress.scriptIndex = (byte) ResourceLoader.readIntLE(data, offset, 1);
        ++offset;
        progress.difficulty = (byte) ResourceLoader.readIntLE(data, offset, 1);
        ++offset;
        progress.pendingPoints = (byte) ResourceLoader.readIntLE(data, offset, 1);
        ++offset;
        progress.revives = (byte) ResourceLoader.readIntLE(data, offset, 1);
        ++offset;
        progress.entryPoint = (byte) ResourceLoader.readIntLE(data, offset, 1);
        ++offset;
        for (int i = 0; i < 5; ++i) {
            // Any nonzero byte restores true; the same rule applies to each boolean array below.
            if (ResourceLoader.readIntLE(data, offset, 1) == 0) {
                progress.unlocked[i] = false;
            } else {
                progress.unlocked[i] = true;
            }
            ++offset;
        }
        for (int i = 0; i < 5; ++i) {
            progress.heroLevels[i] = (byte) ResourceLoader.readIntLE(data, offset, 1);
            ++offset;
        }
        for (int i = 0; i < 58; ++i) {
            if (ResourceLoader.readIntLE(data, offset, 1) == 0) {
                progress.learned[i] = false;
            } else {
                progress.learned[i] = true;
            }
            ++offset;
        }
        for (int i = 0; i < 14; ++i) {
            if (ResourceLoader.readIntLE(data, offset, 1) == 0) {
                progress.itemFlags[i] = false;
            } else {
                progress.itemFlags[i] = true;
            }
            ++offset;
        }
        for (int i = 0; i < 39; ++i) {
            if (ResourceLoader.readIntLE(data, offset, 1) == 0) {
                progress.revealedNodes[i] = false;
            } else {
                progress.revealedNodes[i] = true;
            }
            ++offset;
        }
        for (int i = 0; i < 39; ++i) {
            if (ResourceLoader.readIntLE(data, offset, 1) == 0) {
                progress.clearedStages[i] = false;
            } else {
                progress.clearedStages[i] = true;
            }
            ++offset;
        }
        for (int i = 0; i < 39; ++i) {
            // Each stage score is read as a 4-byte value, matching writeIntLE in saveProgress.
            progress.stageScores[i] = ResourceLoader.readIntLE(data, offset, 4);
            offset += 4;
        }
        for (int i = 0; i < 13; ++i) {
            if (ResourceLoader.readIntLE(data, offset, 1) == 0) {
                progress.hintsShown[i] = false;
            } else {
                progress.hintsShown[i] = true;
            }
            ++offset;
        }
        return true;
    }

    /** Saves the achievement progress (record 5); a new game saves it reset, before any hero exists. */
    public final void initProgress() {
        // Layout of record 5: 50 completion bytes at offset 0, 50 counters at 50, 3 enemy counters
        // at 100, 5 parts at 103, and playTime as a 4-byte int at 108. The last 8 of the 120 bytes
        // stay zero. loadLevel reads the same offsets.
        final Buffer2 levelFlags = this.achievementManager.progress;
        int offset = 0;
        final byte[] flagBuffer = new byte[120];
        for (int i = 0; i < 50; ++i) {
            flagBuffer[offset++] = (byte) (levelFlags.completed[i] ? 1 : 0);
        }
        for (int i = 0; i < 50; ++i) {
            flagBuffer[offset++] = levelFlags.counters[i];
        }
        for (int i = 0; i < 3; ++i) {
            flagBuffer[offset++] = levelFlags.enemyCounters[i];
        }
        for (int i = 0; i < 5; ++i) {
            flagBuffer[offset++] = levelFlags.parts[i];
        }
        // The returned offset is not kept because playTime is the last field.
        ResourceLoader.writeIntLE(flagBuffer, offset, levelFlags.playTime);
        final ResourceLoader flagLoader = this.resourceLoader;
        this.resourceLoader.getClass();
        flagLoader.saveRecord(5, flagBuffer);
    }

    /**
     * Writes three records in order: achievement progress (record 5) through initProgress, the
     * player's LevelState (record 3), and player health (record 4). The player's data must be a
     * LevelState, or the cast throws ClassCastException. It always returns true, and loadLevel
     * must mirror every field width and the order below.
     */
    public final boolean saveLevel() {
        final LevelState state = (LevelState) this.playerController.player.data;
        initProgress();

        // The first 29 bytes hold the scalar fields. Next come dashWindow and endPoint, which
        // write themselves, then 3+9+30 bytes of skill data, 48 for weapons, 60 for cooldowns, and
        // 8 bytes per prop plus its animation. All of this must fit in the 600-byte buffer.
        final byte[] stateBuffer = new byte[600];
        int position = 0;
        position = ResourceLoader.writeShortLE(stateBuffer, position, state.expPoints);
        position = ResourceLoader.writeShortLE(stateBuffer, position, state.maxMp);
        stateBuffer[position++] = (byte) (state.loaded ? 1 : 0);
        stateBuffer[position++] = (byte) (state.paused ? 1 : 0);
        stateBuffer[position++] = state.phase;
        stateBuffer[position++] = state.stage;
        stateBuffer[position++] = state.recoverTime;
        stateBuffer[position++] = state.lap;
        position = ResourceLoader.writeShortLE(stateBuffer, position, state.shotTimer);
        position = ResourceLoader.writeShortLE(stateBuffer, position, state.weapon);
        position = ResourceLoader.writeShortLE(stateBuffer, position, state.mp);
        stateBuffer[position++] = (byte) (state.doubleJumped ? 1 : 0);
        stateBuffer[position++] = state.lives;
        stateBuffer[position++] = state.hits;
        stateBuffer[position++] = state.combo;
        position = ResourceLoader.writeShortLE(stateBuffer, position, state.timeLeft);
        position = ResourceLoader.writeShortLE(stateBuffer, position, state.powerTimer);
        stateBuffer[position++] = (byte) (state.won ? 1 : 0);
        stateBuffer[position++] = state.rank;
        position = ResourceLoader.writeShortLE(stateBuffer, position, state.score);
        stateBuffer[position++] = state.level;
        // These helpers own their byte layout and return the advanced position; their readFrom
        // counterparts in loadLevel must consume exactly what writeTo produced.
        position = state.dashWindow.writeTo(stateBuffer, position);
        position = state.endPoint.writeTo(stateBuffer, position);
        for (int i = 0; i < 3; ++i) {
            stateBuffer[position++] = state.weaponSkillPoints[i];
        }
        for (int i = 0; i < 3; ++i) {
            // skillSlots is written row by row, i outer and j inner, the same order loadLevel
            // reads it.
            for (int j = 0; j < 3; ++j) {
                stateBuffer[position++] = state.skillSlots[i][j];
            }
        }
        for (int i = 0; i < 30; ++i) {
            stateBuffer[position++] = state.skillLevels[i];
        }
        for (int i = 0; i < 3; ++i) {
            // Each weapon entry is four 4-byte ints, 16 bytes.
            final Enemy weapon = state.weapons[i];
            position = ResourceLoader.writeIntLE(stateBuffer, position, weapon.level);
            position = ResourceLoader.writeIntLE(stateBuffer, position, weapon.exp);
            position = ResourceLoader.writeIntLE(stateBuffer, position, weapon.critChance);
            position = ResourceLoader.writeIntLE(stateBuffer, position, weapon.height);
        }
        for (int i = 0; i < 30; ++i) {
            position = ResourceLoader.writeShortLE(stateBuffer, position, state.skillCooldowns[i]);
        }
        for (int i = 0; i < 30; ++i) {
            // Each prop slot takes eight bytes before its animation: active, ticksLeft, row, kind,
            // a 2-byte timer and two further bytes.
            final UnitSlot unitSlot = state.props[i];
            final int active = unitSlot.active ? 1 : 0;
            stateBuffer[position++] = (byte) active;
            stateBuffer[position++] = unitSlot.ticksLeft;
            stateBuffer[position++] = unitSlot.row;
            stateBuffer[position++] = unitSlot.kind;
            position = ResourceLoader.writeShortLE(stateBuffer, position, unitSlot.timer);
            // The active flag fills the two bytes that loadLevel skips.
            stateBuffer[position++] = (byte) active;
            stateBuffer[position++] = (byte) active;
            position = unitSlot.animation.writeTo(stateBuffer, position);
        }
        final ResourceLoader stateLoader = this.resourceLoader;
        this.resourceLoader.getClass();
        stateLoader.saveRecord(3, stateBuffer);

        // Health goes to its own 8-byte record 4, with maxHealth at offset 0 and health at offset
        // 4, both as 4-byte ints.
        final byte[] sceneBuffer = new byte[8];
        ResourceLoader.writeIntLE(sceneBuffer, 0, this.playerController.player.maxHealth);
        ResourceLoader.writeIntLE(sceneBuffer, 4, this.playerController.player.health);
        final ResourceLoader sceneLoader = this.resourceLoader;
        this.resourceLoader.getClass();
        sceneLoader.saveRecord(4, sceneBuffer);
        return true;
    }

    /**
     * Restores what saveLevel wrote by reading records 5, 3 and 4 in that order, returning false
     * at the first missing one. Data already read stays applied, so a false result can leave
     * achievement progress loaded while the level state or health is not. The player's data must
     * be a LevelState for the cast to succeed.
     */
    public final boolean loadLevel() {
        final LevelState state = (LevelState) this.playerController.player.data;
        this.resourceLoader.getClass();
        final byte[] flagData = ResourceLoader.loadRecord(5);
        if (flagData == null) {
            return false;
        }
        // Uses the same offsets as initProgress: completion flags, counters, enemy counters,
        // parts, then playTime at 108.
        final Buffer2 levelFlags = this.achievementManager.progress;
        int offset = 0;
        for (int i = 0; i < 50; ++i) {
            if (ResourceLoader.readIntLE(flagData, offset, 1) == 0) {
                levelFlags.completed[i] = false;
            } else {
                levelFlags.completed[i] = true;
            }
            ++offset;
        }
        for (int i = 0; i < 50; ++i) {
            levelFlags.counters[i] = (byte) ResourceLoader.readIntLE(flagData, offset, 1);
            ++offset;
        }
        for (int i = 0; i < 3; ++i) {
            levelFlags.enemyCounters[i] = (byte) ResourceLoader.readIntLE(flagData, offset, 1);
            ++offset;
        }
        for (int i = 0; i < 5; ++i) {
            levelFlags.parts[i] = (byte) ResourceLoader.readIntLE(flagData, offset, 1);
            ++offset;
        }
        levelFlags.playTime = ResourceLoader.readIntLE(flagData, offset, 4);
        this.resourceLoader.getClass();
        final byte[] stateData = ResourceLoader.loadRecord(3);
        if (stateData == null) {
            return false;
        }
        // The level state is read field by field with explicit position increments; each increment
        // must equal the byte width saveLevel used for that field.
        int position = 0;
        state.expPoints = (short) ResourceLoader.readIntLE(stateData, position, 2);
        position += 2;
        state.maxMp = (short) ResourceLoader.readIntLE(stateData, position, 2);
        position += 2;
        if (ResourceLoader.readIntLE(stateData, position, 1) == 0) {
            state.loaded = false;
        } else {
            state.loaded = true;
        }
        ++position;
        if (ResourceLoader.readIntLE(stateData, position, 1) == 0) {
            state.paused = false;
        } else {
            state.paused = true;
        }
        ++position;
        state.phase = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        state.stage = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        state.recoverTime = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        state.lap = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        state.shotTimer = (short) ResourceLoader.readIntLE(stateData, position, 2);
        position += 2;
        state.weapon = (short) ResourceLoader.readIntLE(stateData, position, 2);
        position += 2;
        state.mp = (short) ResourceLoader.readIntLE(stateData, position, 2);
        position += 2;
        if (ResourceLoader.readIntLE(stateData, position, 1) == 0) {
            state.doubleJumped = false;
        } else {
            state.doubleJumped = true;
        }
        ++position;
        state.lives = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        state.hits = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        state.combo = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        state.timeLeft = (short) ResourceLoader.readIntLE(stateData, position, 2);
        position += 2;
        state.powerTimer = (short) ResourceLoader.readIntLE(stateData, position, 2);
        position += 2;
        if (ResourceLoader.readIntLE(stateData, position, 1) == 0) {
            state.won = false;
        } else {
            state.won = true;
        }
        ++position;
        state.rank = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        state.score = (short) ResourceLoader.readIntLE(stateData, position, 2);
        position += 2;
        state.level = (byte) ResourceLoader.readIntLE(stateData, position, 1);
        ++position;
        // Each readFrom returns the position after its own data, the counterpart of writeTo in
        // saveLevel.
        position = state.dashWindow.readFrom(stateData, position);
        position = state.endPoint.readFrom(stateData, position);
        for (int i = 0; i < 3; ++i) {
            state.weaponSkillPoints[i] = (byte) ResourceLoader.readIntLE(stateData, position, 1);
            ++position;
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                // Reads skillSlots in the same row-major order saveLevel used.
                state.skillSlots[i][j] = (byte) ResourceLoader.readIntLE(stateData, position, 1);
                ++position;
            }
        }
        for (int i = 0; i < 30; ++i) {
            state.skillLevels[i] = (byte) ResourceLoader.readIntLE(stateData, position, 1);
            ++position;
        }
        for (int i = 0; i < 3; ++i) {
            final Enemy weapon = state.weapons[i];
            weapon.level = ResourceLoader.readIntLE(stateData, position, 4);
            position += 4;
            weapon.exp = ResourceLoader.readIntLE(stateData, position, 4);
            position += 4;
            weapon.critChance = ResourceLoader.readIntLE(stateData, position, 4);
            position += 4;
            weapon.height = ResourceLoader.readIntLE(stateData, position, 4);
            position += 4;
        }
        for (int i = 0; i < 30; ++i) {
            state.skillCooldowns[i] = (short) ResourceLoader.readIntLE(stateData, position, 2);
            position += 2;
        }
        for (int i = 0; i < 30; ++i) {
            final UnitSlot unitSlot = state.props[i];
            if (ResourceLoader.readIntLE(stateData, position, 1) == 0) {
                unitSlot.active = false;
            } else {
                unitSlot.active = true;
            }
            ++position;
            unitSlot.ticksLeft = (byte) ResourceLoader.readIntLE(stateData, position, 1);
            ++position;
            unitSlot.row = (byte) ResourceLoader.readIntLE(stateData, position, 1);
            ++position;
            unitSlot.kind = (byte) ResourceLoader.readIntLE(stateData, position, 1);
            ++position;
            unitSlot.timer = (short) ResourceLoader.readIntLE(stateData, position, 2);
            position += 2;
            // These two increments skip the duplicated active bytes; dropping one would shift the
            // animation read and every later slot by one byte.
            ++position;
            ++position;
            position = unitSlot.animation.readFrom(stateData, position);
        }
        this.resourceLoader.getClass();
        final byte[] sceneData = ResourceLoader.loadRecord(4);
        if (sceneData == null) {
            return false;
        }
        // Both values were written as 4-byte ints and are narrowed to short here.
        this.playerController.player.maxHealth = (short) ResourceLoader.readIntLE(sceneData, 0, 4);
        this.playerController.player.health = (short) ResourceLoader.readIntLE(sceneData, 4, 4);
        return true;
    }

    /**
     * Draws an integer's decimal digits from a digit strip: ten equal glyphs, 0 to 9 from left to
     * right, across the whole sprite or across clip when one is given, so each glyph is a tenth of
     * that width. It shifts the block by anchor using its total width and the glyph height, draws
     * digits from the most significant down, and returns the width drawn.
     */
    public final int drawNumber(final int number, final int x, final int y, final ImageSprite sprite, final Rect clip,
            final int spacing, final int anchor) {
        int totalWidth = 0;
        int digitCount = 0;
        int divisor = 1;
        int digitHeight;
        int digitWidth;
        if (clip == null) {
            digitHeight = sprite.height;
            digitWidth = sprite.width / 10;
        } else {
            digitHeight = clip.height;
            digitWidth = clip.width / 10;
        }
        // divisor ends as the place value of the leading digit
        for (int mod = 10; number != number % mod; mod *= 10) {
            divisor *= 10;
            ++digitCount;
        }
        // Example: 305 leaves the first loop at mod 1000 with divisor 100 and digitCount 2; 0
        // never enters it, so divisor stays 1 and a single 0 is drawn. This loop then adds one
        // glyph width per place, three widths for 305.
        for (int place = divisor; place > 0; place /= 10) {
            totalWidth += digitWidth;
        }
        final int textWidth = totalWidth + 0 * (digitCount - 1);
        int offsetX;
        int offsetY;
        switch (anchor) {
            case 1: {
                offsetX = -(textWidth >> 1);
                offsetY = 0;
                break;
            }
            case 2: {
                offsetX = -textWidth;
                offsetY = 0;
                break;
            }
            case 3: {
                offsetY = -(digitHeight >> 1);
                offsetX = 0;
                break;
            }
            case 4: {
                offsetX = -(textWidth >> 1);
                offsetY = -(digitHeight >> 1);
                break;
            }
            case 5: {
                offsetX = -textWidth;
                offsetY = -(digitHeight >> 1);
                break;
            }
            case 6: {
                offsetY = -digitHeight;
                offsetX = 0;
                break;
            }
            case 7: {
                offsetX = -(textWidth >> 1);
                offsetY = -digitHeight;
                break;
            }
            case 8: {
                offsetX = -textWidth;
                offsetY = -digitHeight;
                break;
            }
            default: {
                offsetX = 0;
                offsetY = 0;
                break;
            }
        }
        // Each digit is the quotient by the current place, which is then removed from remaining.
        // With 305, 8-pixel glyphs and anchor 4, textWidth is 24, so 3, 0 and 5 start at x-12, x-4
        // and x+4, taken from strip columns 24, 0 and 40.
        int remaining = number;
        int drawn = 0;
        for (int place = divisor; place > 0; place /= 10) {
            final int digit = remaining / place;
            remaining -= digit * place;
            // With a clip, source coordinates are offset by the clip's origin, so the strip can
            // sit anywhere inside a larger sprite.
            if (clip == null) {
                this.painter.drawClipped(x + offsetX + drawn, y + offsetY, digitWidth, digitHeight, sprite,
                        digit * digitWidth, 0, 0);
            } else {
                this.painter.drawClipped(x + offsetX + drawn, y + offsetY, digitWidth, digitHeight, sprite,
                        clip.x + digit * digitWidth, clip.y, 0);
            }
            drawn += digitWidth;
        }
        return drawn;
    }

    /**
     * Shifts the top-left by anchor using the destination width and height, on the same 1-to-8
     * scheme as drawString but with half and full height instead of fixed line steps, then passes
     * everything to the painter's drawTintedForward.
     */
    public final void drawSpriteAnchored(final int x, final int y, final int width, final int height, final ImageSprite sprite,
            final int srcX, final int srcY, final int tintColor, final int tintWeight, final int flags, final int anchor) {
        int offsetX;
        int offsetY;
        switch (anchor) {
            case 1: {
                offsetX = -(width >> 1);
                offsetY = 0;
                break;
            }
            case 2: {
                offsetX = -width;
                offsetY = 0;
                break;
            }
            case 3: {
                offsetY = -(height >> 1);
                offsetX = 0;
                break;
            }
            case 4: {
                offsetX = -(width >> 1);
                offsetY = -(height >> 1);
                break;
            }
            case 5: {
                offsetX = -width;
                offsetY = -(height >> 1);
                break;
            }
            case 6: {
                offsetY = -height;
                offsetX = 0;
                break;
            }
            case 7: {
                offsetX = -(width >> 1);
                offsetY = -height;
                break;
            }
            case 8: {
                offsetX = -width;
                offsetY = -height;
                break;
            }
            default: {
                offsetX = 0;
                offsetY = 0;
                break;
            }
        }
        this.painter.drawTintedForward(x + offsetX, y + offsetY, width, height, sprite, srcX, srcY, tintColor, tintWeight, flags);
    }

    // Always right-aligned at x.
    public final int drawNumberBlended(final int number, final int x, final int y, final int digitWidth,
            final int digitHeight, final ImageSprite sprite, final Rect clip, final int spacing, final int anchor,
            final int tintColor, final int tintWeight, final int flags) {
        int totalWidth = 0;
        int digitCount = 0;
        int divisor = 1;
        // Source glyphs are a tenth of the sprite width, while placement advances by the
        // digitWidth argument, so the drawn cell size can differ from the glyph size in the strip.
        final int sourceDigitWidth = sprite.width / 10;
        for (int mod = 10; number != number % mod; mod *= 10) {
            divisor *= 10;
            ++digitCount;
        }
        for (int place = divisor; place > 0; place /= 10) {
            totalWidth += digitWidth;
        }
        final int textWidth = totalWidth + 0 * (digitCount - 1);
        // Example: 42 with digitWidth 12 draws 4 at x-24 and 2 at x-12, reading source columns 4
        // and 2 times sprite.width/10; y is used unchanged.
        final int offsetX = -textWidth;
        int remaining = number;
        int drawn = 0;
        for (int place = divisor; place > 0; place /= 10) {
            final int digit = remaining / place;
            remaining -= digit * place;
            this.painter.drawTinted(x + offsetX + drawn, y, digitWidth, digitHeight, sprite,
                    digit * sourceDigitWidth, 0, tintColor, tintWeight, flags);
            drawn += digitWidth;
        }
        return drawn;
    }

    /**
     * Works like drawNumber without a clip, but each glyph's advance is its width times scale, and
     * each glyph goes to drawScaled along with the scale and tint values. Anchoring uses the
     * scaled total width and the unscaled glyph height. Example: 42 with a 100-pixel strip
     * (10-pixel glyphs), scale 2 and anchor 2 gives textWidth 40, with digits at x-40 and x-20.
     */
    public final int drawNumberScaled(final int number, final int x, final int y, final int scale, final ImageSprite sprite,
            final Rect clip, final int spacing, final int anchor, final int tintColor, final int tintWeight, final int flags) {
        int totalWidth = 0;
        int digitCount = 0;
        int divisor = 1;
        final int digitHeight = sprite.height;
        final int digitWidth = sprite.width / 10;
        for (int mod = 10; number != number % mod; mod *= 10) {
            divisor *= 10;
            ++digitCount;
        }
        for (int place = divisor; place > 0; place /= 10) {
            totalWidth += digitWidth * scale;
        }
        final int textWidth = totalWidth + 0 * (digitCount - 1);
        int offsetX;
        int offsetY;
        switch (anchor) {
            case 1: {
                offsetX = -(textWidth >> 1);
                offsetY = 0;
                break;
            }
            case 2: {
                offsetX = -textWidth;
                offsetY = 0;
                break;
            }
            case 3: {
                offsetY = -(digitHeight >> 1);
                offsetX = 0;
                break;
            }
            case 4: {
                offsetX = -(textWidth >> 1);
                offsetY = -(digitHeight >> 1);
                break;
            }
            case 5: {
                offsetX = -textWidth;
                offsetY = -(digitHeight >> 1);
                break;
            }
            case 6: {
                offsetY = -digitHeight;
                offsetX = 0;
                break;
            }
            case 7: {
                offsetX = -(textWidth >> 1);
                offsetY = -digitHeight;
                break;
            }
            case 8: {
                offsetX = -textWidth;
                offsetY = -digitHeight;
                break;
            }
            default: {
                offsetX = 0;
                offsetY = 0;
                break;
            }
        }
        int remaining = number;
        int drawn = 0;
        for (int place = divisor; place > 0; place /= 10) {
            final int digit = remaining / place;
            remaining -= digit * place;
            this.painter.drawScaled(x + offsetX + drawn, y + offsetY, digitWidth, digitHeight, sprite,
                    digit * digitWidth, 0, scale, tintColor, tintWeight, flags);
            drawn += digitWidth * scale;
        }
        return drawn;
    }

    /**
     * Computes the anchor offset from the whole sprite's width and height, not from the width and
     * height arguments, then draws the given source region with drawTinted at the shifted
     * position.
     */
    public final void drawSpriteBlendedAnchored(final int x, final int y, final int width, final int height,
            final ImageSprite sprite, final int srcX, final int srcY, final int srcWidth, final int srcHeight,
            final int tintColor, final int tintWeight, final int flags, final int anchor) {
        final int spriteHeight = sprite.height;
        final int spriteWidth = sprite.width;
        int offsetX;
        int offsetY;
        switch (anchor) {
            case 1: {
                offsetX = -(spriteWidth >> 1);
                offsetY = 0;
                break;
            }
            case 2: {
                offsetX = -spriteWidth;
                offsetY = 0;
                break;
            }
            case 3: {
                offsetY = -(spriteHeight >> 1);
                offsetX = 0;
                break;
            }
            case 4: {
                offsetX = -(spriteWidth >> 1);
                offsetY = -(spriteHeight >> 1);
                break;
            }
            case 5: {
                offsetX = -spriteWidth;
                offsetY = -(spriteHeight >> 1);
                break;
            }
            case 6: {
                offsetY = -spriteHeight;
                offsetX = 0;
                break;
            }
            case 7: {
                offsetX = -(spriteWidth >> 1);
                offsetY = -spriteHeight;
                break;
            }
            case 8: {
                offsetX = -spriteWidth;
                offsetY = -spriteHeight;
                break;
            }
            default: {
                offsetX = 0;
                offsetY = 0;
                break;
            }
        }
        this.painter.drawTinted(x + offsetX, y + offsetY, width, height, sprite, srcX, srcY, tintColor, tintWeight, flags);
    }

    /**
     * Draws a 5-pixel track and a 3-pixel thumb inset by one pixel. The thumb's slot is
     * height/pageCount tall, its position follows page, and its length adds height % pageCount for
     * every page. Example: height 100, 3 pages, page 2 gives a 33-pixel slot, with the thumb at
     * y+67 and 32 pixels tall.
     */
    public final void drawScrollBar(final int x, final int y, final int height, final int page, final int pageCount) {
        final int trackColor = this.painter.toRgb565(151, 108, 47);
        final int thumbColor = this.painter.toRgb565(255, 255, 171);
        // One page or fewer draws nothing, which also guarantees pageCount is at least 2 before
        // the divisions below.
        if (pageCount <= 1) {
            return;
        }
        this.painter.fillRect(x, y, 5, height, trackColor);
        this.painter.fillRect(x + 1, y + height / pageCount * page + 1, 3, height / pageCount + height % pageCount - 2,
                thumbColor);
    }

    /**
     * Compares the game's next random value mod 100 with percent; percent 0 always returns false.
     * Example: percent 30 succeeds when the remainder is 0 to 29.
     */
    public final boolean chance(final int percent) {
        if (percent == 0) {
            return false;
        }
        if (this.game.nextInt() % 100 < percent) {
            return true;
        }
        return false;
    }

    // A '/' forces a line break; characters from U+0080 up count as two columns.
    // When typed is given, one more character is revealed per call.
    public final boolean drawWrappedText(final String text, final int x, int y, final int boxWidth, final int lineLength,
            final BoxedInt typed, final int color, final int backColor, final int style, final int anchor,
            final boolean wrap) {
        int lineChars = 0;
        // A null text draws nothing and returns false before typed is touched.
        if (text == null) {
            return false;
        }
        String visible = text;
        // typed grows at most to the text length; once it gets there, the full text is drawn
        // unchanged on every call.
        if (typed != null && visible.length() > typed.value) {
            ++typed.value;
            visible = visible.substring(0, typed.value);
        }
        int index = 0;
        int lineStart = 0;
        int forcedBreak = 0;
        // Columns are counted per character, and a line is drawn once the count passes lineLength.
        // Example: lineLength 5 on "abcdefg" draws "abcdef" at the sixth character, then "g" after
        // the loop, 18 pixels lower.
        while (index < visible.length()) {
            final char ch;
            if ((ch = visible.charAt(index)) == '/') {
                // Pushing the count past lineLength forces the line out on this same character,
                // and forcedBreak makes the drawn line leave out the '/' itself.
                lineChars = lineLength + 1;
                ++index;
                forcedBreak = 1;
            } else if (ch >= '\u0080') {
                ++index;
                ++lineChars;
                ++lineChars;
            } else {
                ++index;
                ++lineChars;
            }
            if (lineChars > lineLength) {
                if (forcedBreak != 0) {
                    this.drawString(x, y, visible.substring(lineStart, index - 1), color, backColor, anchor, false);
                } else {
                    this.drawString(x, y, visible.substring(lineStart, index), color, backColor, anchor, false);
                }
                lineStart = index;
                lineChars = 0;
                y += 18;
                forcedBreak = 0;
            }
        }
        // Draws the remaining tail, if any; a text ending in '/' leaves nothing to draw here.
        if (lineChars > 0) {
            this.saveManager.drawString(x, y, visible.substring(lineStart, index), color, backColor, anchor, false);
        }
        // With typed, true means the whole text is now visible: "Hi" from typed 0 returns false
        // after showing "H", then true with typed at 2. Without typed the result is always true.
        if (typed != null) {
            if (text.length() <= typed.value) {
                typed.value = text.length();
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Key code 1000 raises settings.volume by one and 1001 lowers it, within 0 to 5. The guards
     * stop cycle from ever wrapping, so at volume 5 a 1000 is ignored. A handled key is cleared to
     * 0 so it is not processed again, and the new volume is saved to record 0 at once; a key at
     * the limit is left as it was.
     */
    public final void handleVolumeKey(final BoxedInt key) {
        if (key.value == 1000) {
            if (this.settings.volume < 5) {
                this.settings.volume = cycle(this.settings.volume, 6, true);
                if (this.settings.volume != 0) {
                    this.soundManager.channels[0].getClass();
                }
                key.value = 0;
                this.saveSettings();
            }
        } else if (key.value == 1001) {
            if (this.settings.volume > 0) {
                this.settings.volume = cycle(this.settings.volume, 6, false);
                if (this.settings.volume != 0) {
                    this.soundManager.channels[0].getClass();
                }
                key.value = 0;
                this.saveSettings();
            }
        }
    }

    public final void drawSpriteStretched(final int x, final int y, final int width, final int height, final ImageSprite sprite,
            final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int tintColor, final int tintWeight,
            final int flags) {
        // Scales a source region to width by height, clipped to the 240 by 320 back buffer, with
        // nearest sampling and blending into the screen pixels. In fast mode it falls back to an
        // unscaled drawClipped with flag 64.
        if (GameState.fastMode) {
            this.painter.drawClipped(x, y, width, height, sprite, srcX, srcY, 64);
            return;
        }
        final Rect source = new Rect();
        final Rect target = new Rect();
        GameState.setRect(source, srcX, srcY, srcWidth, srcHeight);
        // The source rectangle is clamped to the sprite's bounds, and an empty result draws
        // nothing.
        if (source.x < 0) {
            source.x = 0;
        }
        if (source.y < 0) {
            source.y = 0;
        }
        if (source.x + source.width > sprite.width) {
            source.width = sprite.width - source.x;
        }
        if (source.y + source.height > sprite.height) {
            source.height = sprite.height - source.y;
        }
        if (source.width <= 0 || source.height <= 0) {
            return;
        }
        // The target is clamped against the fixed 240 by 320 screen size, and an empty result
        // draws nothing.
        GameState.setRect(target, x, y, width, height);
        if (target.x < 0) {
            target.x = 0;
        }
        if (target.y < 0) {
            target.y = 0;
        }
        if (target.x + target.width > 240) {
            target.width = 240 - target.x;
        }
        if (target.y + target.height > 320) {
            target.height = 320 - target.y;
        }
        if (target.width <= 0 || target.height <= 0) {
            return;
        }
        // 10-bit fixed-point ratio of the visible part to the requested size
        final int visibleX = (target.width << 10) / width;
        final int visibleY = (target.height << 10) / height;
        // The source shrinks by the same ratio, so the part kept maps onto the visible target;
        // with a negative x that part is taken from the source's right end. Example: x 200 and
        // width 80 leave target.width 40 and a ratio of 512, so a 60-pixel source keeps its left
        // 30 pixels.
        if (x < 0) {
            source.x += source.width - (source.width * visibleX >> 10);
        }
        source.width -= source.width - (source.width * visibleX >> 10);
        if (y < 0) {
            source.y += source.height - (source.height * visibleY >> 10);
        }
        source.height -= source.height - (source.height * visibleY >> 10);
        // Re-clamps the target position so it stays on screen with its final size.
        if (target.x < 0) {
            target.x = 0;
        }
        if (target.y < 0) {
            target.y = 0;
        }
        if (target.x + target.width > 240) {
            target.x = 240 - target.width;
        }
        if (target.y + target.height > 320) {
            target.y = 320 - target.height;
        }
        // ensureBuffer supplies the array for the source region, and getRGB fills it row by row
        // with a scanlength of source.width.
        final int[] pixels = this.painter.ensureBuffer(source.width * source.height);
        sprite.image.getRGB(pixels, 0, source.width, source.x, source.y, source.width, source.height);
        final int[] screenPixels = this.game.getBackImageData(target.x, target.y, target.width, target.height);
        int rowStart = 0;
        for (int i = 0; i < target.height; ++i) {
            // Nearest-neighbour mapping in 10-bit fixed point: target row i reads source row
            // i*source.height/target.height, so 30 source rows over 60 target rows repeat each row
            // twice.
            final int sourceRow = (i * source.height << 10) / target.height >> 10;
            for (int j = 0; j < target.width; ++j) {
                final int sourceColumn = (j * source.width << 10) / target.width >> 10;
                final int pixel = pixels[sourceRow * source.width + sourceColumn + 0];
                this.painter.getClass();
                // 0xFF00FF (magenta) and fully transparent pixels are skipped
                if (16711935 != (pixel & 0xFFFFFF) && (pixel & 0xFF000000) != 0x0) {
                    // Each kept pixel is blended with the screen pixel beneath it, and the result
                    // is forced opaque.
                    screenPixels[rowStart + j] = (0xFF000000 | ScreenPainter.blendColor(pixel, screenPixels[rowStart + j], 0, 32, 64));
                }
            }
            rowStart += target.width;
        }
        // The composed region is rebuilt as an image without alpha processing and drawn back at
        // the target's top-left corner.
        final Image image = Image.createRGBImage(screenPixels, target.width, target.height, false);
        this.game.backGraphics.drawRegion(image, 0, 0, target.width, target.height, Sprite.TRANS_NONE, target.x, target.y, Graphics.TOP | Graphics.LEFT);
    }

    // With flag 0x40 the two colors are added per channel, clamped at 255.
    private static int addColors(final int color, final int background, final int flags) {
        // Without flag 0x40 the sprite color simply replaces the background. Example with the
        // flag: 0xC08040 over 0x6060A0 gives red 0x120, clamped to 0xFF, green 0xE0 and blue 0xE0,
        // so 0xFFE0E0. The result's top byte is zero, which the callers' createRGBImage ignores
        // because alpha processing is off.
        int result = color;
        if ((flags & 0x40) != 0x0) {
            final int red = color >> 16 & 0xFF;
            final int green = color >> 8 & 0xFF;
            final int blue = color & 0xFF;
            final int backRed = background >> 16 & 0xFF;
            final int backGreen = background >> 8 & 0xFF;
            final int backBlue = background & 0xFF;
            int sumRed = red + backRed;
            int sumGreen = green + backGreen;
            int sumBlue = blue + backBlue;
            if (sumRed > 255) {
                sumRed = 255;
            }
            if (sumGreen > 255) {
                sumGreen = 255;
            }
            if (sumBlue > 255) {
                sumBlue = 255;
            }
            result = (sumRed << 16 | sumGreen << 8 | sumBlue);
        }
        return result;
    }

    // Flags: 0x800 mirrors horizontally, 0x1000 vertically, 0x2000 both.
    public final void drawSpriteFlipped(final int x, final int y, int width, int height, final ImageSprite sprite, int srcX,
            int srcY, final int tintColor, final int tintWeight, final int flags) {
        // Fast mode, or a tint with nonzero color and weight, hands the whole call to drawClipped
        // with the same flags instead of using the pixel path below.
        if (GameState.fastMode) {
            this.painter.drawClipped(x, y, width, height, sprite, srcX, srcY, flags);
            return;
        }
        if (tintColor != 0 && tintWeight != 0) {
            this.painter.drawClipped(x, y, width, height, sprite, srcX, srcY, flags);
            return;
        }
        // The source region is clamped to the sprite first, then the destination to the 240 by 320
        // screen; an empty destination draws nothing.
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if (srcX + width > sprite.width) {
            width = sprite.width - srcX;
        }
        if (srcY + height > sprite.height) {
            height = sprite.height - srcY;
        }
        int targetX = x;
        int targetY = y;
        int drawWidth = width;
        int drawHeight = height;
        if (x < 0) {
            drawWidth += x;
            targetX = 0;
        }
        if (targetX + drawWidth > 240) {
            drawWidth = 240 - targetX;
        }
        if (y < 0) {
            drawHeight += y;
            targetY = 0;
        }
        if (targetY + drawHeight > 320) {
            drawHeight = 320 - targetY;
        }
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        // When clipping trims columns, the source start must move to the part still on screen, and
        // with a horizontal mirror that part lies at the opposite end. Example: width 40 at x 220
        // keeps 20 columns; unmirrored, srcX stays, mirrored, it moves by 20. At x -10, unmirrored
        // srcX moves by 10, while mirrored it moves by 10 and back by 10.
        if (width != drawWidth) {
            if ((flags & 0x800) != 0x0 || (flags & 0x2000) != 0x0) {
                srcX += width - drawWidth;
                if (x < 0) {
                    srcX += x;
                }
            } else if (x < 0) {
                srcX -= x;
            }
        }
        // Rows follow the same rule, with 0x1000 or 0x2000 marking the vertical mirror.
        if (height != drawHeight) {
            if ((flags & 0x1000) != 0x0 || (flags & 0x2000) != 0x0) {
                srcY += height - drawHeight;
                if (y < 0) {
                    srcY += y;
                }
            } else if (y < 0) {
                srcY -= y;
            }
        }
        final int[] pixels;
        // A null buffer from ensureBuffer draws nothing.
        if ((pixels = this.painter.ensureBuffer(drawWidth * drawHeight)) == null) {
            return;
        }
        sprite.image.getRGB(pixels, 0, drawWidth, srcX, srcY, drawWidth, drawHeight);
        int sourceRow = 0;
        final int[] screenPixels = this.game.getBackImageData(targetX, targetY, drawWidth, drawHeight);
        int targetRow = 0;
        // Flags are tested in the order 0x800, 0x1000, 0x2000, so when several are set only the
        // first one takes effect. Only magenta pixels are skipped here; unlike
        // drawSpriteStretched, alpha is not tested.
        if ((flags & 0x800) != 0x0) {
            for (int i = 0; i < drawHeight; ++i) {
                // k walks the destination row backwards while j walks the source forwards, which
                // mirrors each row.
                for (int j = 0, k = drawWidth - 1; j < drawWidth; ++j, --k) {
                    this.painter.getClass();
                    if (16711935 != (pixels[sourceRow + j] & 0xFFFFFF)) {
                        screenPixels[targetRow + k] = addColors(pixels[sourceRow + j], screenPixels[targetRow + k], flags);
                    }
                }
                sourceRow += drawWidth;
                targetRow += drawWidth;
            }
        } else if ((flags & 0x1000) != 0x0) {
            // flippedRow starts at the last destination row and moves up, so source rows are
            // written bottom to top.
            int flippedRow = drawWidth * (drawHeight - 1);
            for (int i = 0; i < drawHeight; ++i) {
                for (int j = 0; j < drawWidth; ++j) {
                    this.painter.getClass();
                    if (16711935 != (pixels[sourceRow + j] & 0xFFFFFF)) {
                        screenPixels[flippedRow + j] = addColors(pixels[sourceRow + j], screenPixels[flippedRow + j], flags);
                    }
                }
                sourceRow += drawWidth;
                flippedRow -= drawWidth;
            }
        } else if ((flags & 0x2000) != 0x0) {
            int flippedRow = drawWidth * (drawHeight - 1);
            for (int i = 0; i < drawHeight; ++i) {
                for (int j = 0, k = drawWidth - 1; j < drawWidth; ++j, --k) {
                    this.painter.getClass();
                    if (16711935 != (pixels[sourceRow + j] & 0xFFFFFF)) {
                        screenPixels[flippedRow + k] = addColors(pixels[sourceRow + j], screenPixels[flippedRow + k], flags);
                    }
                }
                sourceRow += drawWidth;
                flippedRow -= drawWidth;
            }
        } else {
            for (int i = 0; i < drawHeight; ++i) {
                for (int j = 0; j < drawWidth; ++j) {
                    this.painter.getClass();
                    if (16711935 != (pixels[sourceRow + j] & 0xFFFFFF)) {
                        screenPixels[targetRow + j] = addColors(pixels[sourceRow + j], screenPixels[targetRow + j], flags);
                    }
                }
                sourceRow += drawWidth;
                targetRow += drawWidth;
            }
        }
        // Written back as in drawSpriteStretched: an opaque image of the composed region, placed
        // at targetX, targetY.
        final Image image = Image.createRGBImage(screenPixels, drawWidth, drawHeight, false);
        this.game.backGraphics.drawRegion(image, 0, 0, drawWidth, drawHeight, Sprite.TRANS_NONE, targetX, targetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void copyBackBuffer(final int x, final int y, final int width, final int height, final int srcX,
            final int srcY, final int scale) {
        // Clamps scale to 1..8, builds the source rectangle, its scaled target and the 240 by 320
        // screen, and returns when game.intersect reports no overlap.
        final ScreenPainter painter = this.painter;
        GameState.log("HU2D_GetBackBufferImage");
        final Rect source = new Rect();
        final Rect clipped = new Rect();
        final Rect target = new Rect();
        final Rect backBuffer = new Rect();
        int factor = scale;
        if (scale <= 0) {
            factor = 1;
        }
        if (factor > 8) {
            factor = 8;
        }
        GameState.setRect(source, srcX, srcY, width, height);
        GameState.setRect(target, x, y, width * factor, height * factor);
        GameState.setRect(backBuffer, 0, 0, 240, 320);
        if (!this.game.intersect(clipped, backBuffer, target)) {
            return;
        }
        // For a target starting left of or above the screen, the source origin moves by the hidden
        // amount divided by the scale. Example: width 40, scale 2 and x -20 give a target 80 wide,
        // so source.x grows by 20*40/80 = 10.
        if (target.x < 0) {
            source.x -= target.x * source.width / target.width;
        }
        if (target.y < 0) {
            source.y -= target.y * source.height / target.height;
        }
    }
}
