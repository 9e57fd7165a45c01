/*
 * Runs a five-tab in-game menu in which key handling, per-frame ticks and drawing all read and
 * write one shared PlayerState. state.depth holds the navigation level: 0 is the tab bar, and
 * higher values are lists, detail views and confirmation boxes. state.tab picks the panel, while
 * cursor, selection, scrollTop and answer hold positions inside it. handleKey changes that state
 * and the save data, update advances animations, and draw renders whatever the state describes, so
 * all three must agree on what each depth and message value means. bindFields must run after
 * construction and before anything else. When saveManager.progress.stage equals 38, only the
 * system tab can be entered.
 */
package velmevio;

public final class BattleScreen2
{
    /**
     * Shared game object; bindFields copies every other collaborator field from it.
     */
    private GameState game;
    /**
     * Holds progress, settings and the text and number drawing helpers; most persistent values
     * this menu changes live under saveManager.progress.
     */
    private GameSaveManager saveManager;
    private SpriteManager sprites;
    /**
     * Receives the tick counters from update, plus the help and settings keys and drawing for the
     * system tab, and holds the level nodes loaded in reset.
     */
    private BattleScreen battleScreen;
    private ScreenPainter screen;
    private GameStateManager stateManager;
    /**
     * Supplies image 278, which is passed to every drawNumber call here, and image 300, which is
     * drawn at the foot of the skill detail view.
     */
    private Dialog dialog;
    /**
     * Owns the hero actor whose data is cast to LevelState by the hero and skill panels, along
     * with the elf definitions, the effect sprites and the skill checks.
     */
    private PlayerController player;
    /**
     * Its unitTable is walked during a summon to deactivate units of one class.
     */
    private StageController stage;
    /**
     * Supplies itemDefs, which gives the names and descriptions in the archive's first list.
     */
    private UnitController unitController;

    /**
     * All menu navigation state: depth, tab, message, the per-tab cursor and the per-row
     * selection, scrollTop and answer arrays, plus the elf and menu sprites. The row arrays are
     * indexed by the current tab's cursor value, not by the tab.
     */
    public PlayerState state;

    /**
     * Source of the achievement names, descriptions and completion flags shown in the archive's
     * second list.
     */
    private AchievementManager achievements;

    /**
     * Assigned only in the system tab's return action in handleKey, where it is fetched, used to
     * load the tip panel, and then released through game.releaseTextPanel.
     */
    private TextPanel textPanel;

    /**
     * Label drawn on the single confirm button of the elf-tab result boxes and the skill learn
     * dialog.
     */
    public String confirmText = "确认";

    /**
     * Creates a fresh PlayerState and reads GameState.instance, which must already be set; the
     * collaborator fields stay null until bindFields runs.
     */
    public BattleScreen2()
    {
        this.state = new PlayerState();

        final short[][] array = { { 3, 82 }, { 38, 100 }, { 38, 66 }, { 73, 100 }, { 108, 82 }, { 3, 19 }, { 38, 36 }, { 38, 3 }, { 73, 36 }, { 73, 3 }, { 3, 85 }, { 38, 85 }, { 73, 102 }, { 73, 69 }, { 73, 36 }, { 108, 69 }, { 3, 22 }, { 38, 22 }, { 108, 36 }, { 108, 3 }, { 3, 82 }, { 38, 82 }, { 73, 36 }, { 73, 65 }, { 73, 94 }, { 109, 82 }, { 3, 20 }, { 38, 36 }, { 38, 3 }, { 108, 50 } };

        this.game = GameState.instance;
    }

    /**
     * Copies the collaborators out of the game object. Call it once those exist and before reset,
     * handleKey, update, refresh or draw, because they all dereference these fields with no null
     * checks.
     */
    public final void bindFields()
    {
        this.saveManager = this.game.saveManager;
        this.sprites = this.game.sprites;
        this.battleScreen = this.game.battleScreen;
        this.screen = this.game.screen;
        this.stateManager = this.game.stateManager;
        this.dialog = this.game.dialog;
        this.player = this.game.player;
        this.stage = this.game.stage;
        this.unitController = this.game.unitController;
        this.achievements = this.game.achievements;
    }

    /**
     * Prepares the menu for display: fixes the drawing area, returns input to the tab bar, loads
     * the five elf sprites and the level nodes, and drops cached pixel buffers. refresh undoes the
     * loading part.
     */
    public final void reset()
    {
        // The save manager's area is fixed at 240 by 320, and x and y are centred on it, giving
        // 120 and 160.
        this.saveManager.width = 240;
        this.saveManager.height = 320;

        this.saveManager.x = this.saveManager.width / 2;
        this.saveManager.y = this.saveManager.height / 2;

        // Starting at depth 0 puts input back on the tab bar, whatever level the menu was left at.
        this.state.depth = 0;

        // One "pet" sprite per elf slot goes into state.elfSprites, and its animation restarts;
        // the count of 5 matches the elf loops in refresh, update and draw.
        for (int i = 0; i < 5; ++i)
        {
            this.sprites.loadSprite("pet", i, this.state.elfSprites[i]);

            SpriteManager.resetState(this.state.elfAnims[i]);
        }

        // The level nodes loaded here are released again in refresh.
        this.battleScreen.loadLevelNodes();

        // At stage 38 only tab 4 accepts confirm at the tab bar, so the menu opens there; at other
        // stages the previous tab is kept.
        if (this.saveManager.progress.stage == 38)
        {
            this.state.tab = 4;
        }

        // Clears the game's and the painter's cached pixel buffers.
        this.game.pixelBuffer = null;

        this.screen.buffer = null;
    }

    /**
     * Tears down what reset set up. It first persists progress and level data, then frees the five
     * elf sprites and the level nodes.
     */
    public final void refresh()
    {
        this.saveManager.saveProgress();
        this.saveManager.saveLevel();

        // Unloads the same five elf slots that reset filled, one call per slot.
        this.sprites.unloadSprite(this.state.elfSprites[0]);

        this.sprites.unloadSprite(this.state.elfSprites[1]);

        this.sprites.unloadSprite(this.state.elfSprites[2]);

        this.sprites.unloadSprite(this.state.elfSprites[3]);

        this.sprites.unloadSprite(this.state.elfSprites[4]);

        this.battleScreen.releaseLevelNodes();
    }

    /**
     * Handles one key press and returns true only when the menu hands control to another game
     * state: back at the tab bar, or confirm on the system tab's first prompt. Keys come in pairs:
     * 53/-5 confirm, -8/-7 back, 54/-4 and 52/-3 step tabs or toggle buttons, and 56/-2 and 50/-1
     * move a cursor or list row. Several depths remap some of these. A handled key is consumed by
     * zeroing key.value, except on the system tab below the tab bar.
     */
    public final boolean handleKey(final BoxedInt key)
    {
        // Zero means no key is pending, which is also the value this method writes after consuming
        // one.
        if (key.value == 0)
        {
            return false;
        }
        // Held keys trigger nothing while the state manager reports auto-repeat.
        if (this.stateManager.keyRepeating)
        {
            return false;
        }

        // Volume keys are offered to the save manager before menu handling, at every depth and on
        // every tab.
        this.saveManager.handleVolumeKey(key);

        // Depth 0: input moves along the tab bar and picks side tabs.
        if (this.state.depth == 0)
        {
            final byte[] array = { 5, 2, 2, 1, 2 };

            switch (key.value)
            {
                // Confirm enters the current tab. At stage 38 every tab except 4 swallows it,
                // which matches the notice drawn in draw.
                case -5:
                case 53:
                {
                    if (this.saveManager.progress.stage == 38 && this.state.tab != 4)
                    {
                        break;
                    }
                    // Clears the row and scroll position at this tab's cursor index, so the list
                    // that is entered starts at its top.
                    this.state.selection[this.state.cursor[this.state.tab]] = 0;
                    this.state.scrollTop[this.state.cursor[this.state.tab]] = 0;

                    // The entry depth depends on the tab. Tab 0 goes to 1 (the elf grid). Tab 1
                    // stays at 0 because the hero panel has no inner level. Tabs 2 to 4 jump
                    // straight to depth 2, because their side tab was already picked with the
                    // cursor keys at depth 0.
                    this.state.depth = 1;

                    if (this.state.tab == 1)
                    {
                        this.state.depth = 0;
                    }
                    else if (this.state.tab != 0)
                    {
                        this.state.depth = 2;
                    }

                    break;
                }
                // Back at the tab bar writes the settings and swaps the game state; returning true
                // tells the caller the state changed.
                case -8:
                case -7:
                {
                    this.saveManager.saveSettings();

                    this.stateManager.swapState();

                    return true;
                }
                // Next tab, wrapping 4 round to 0. The new tab's cursor is reset to 0, so the
                // answer, scroll and selection resets that follow all hit index 0.
                case 54:
                case -4:
                {
                    ++this.state.tab;

                    if (this.state.tab > 4)
                    {
                        this.state.tab = 0;
                    }

                    this.state.cursor[this.state.tab] = 0;

                    this.state.answer[this.state.cursor[this.state.tab]] = 0;

                    this.state.scrollTop[this.state.cursor[this.state.tab]] = 0;

                    this.state.selection[this.state.cursor[this.state.tab]] = 0;

                    break;
                }
                // Previous tab, wrapping 0 round to 4, with the same resets as the next-tab case.
                case 52:
                case -3:
                {
                    --this.state.tab;

                    if (this.state.tab < 0)
                    {
                        this.state.tab = 4;
                    }

                    this.state.cursor[this.state.tab] = 0;

                    this.state.answer[this.state.cursor[this.state.tab]] = 0;

                    this.state.scrollTop[this.state.cursor[this.state.tab]] = 0;

                    this.state.selection[this.state.cursor[this.state.tab]] = 0;

                    break;
                }
                // On every tab but 0, the cursor picks the side tab while input is still on the
                // tab bar. It runs over 3 positions, or 2 on tab 3, whose panel draws only two
                // side tabs. The elf tab ignores this key because its cursor is moved at depth 1.
                case 56:
                case -2:
                {
                    if (this.state.tab != 0)
                    {
                        this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], this.state.tab == 3 ? 2 : 3, true);
                    }

                    break;
                }
                // Same stepping as the case above, in the other direction through
                // GameSaveManager.cycle.
                case 50:
                case -1:
                {
                    if (this.state.tab != 0)
                    {
                        this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], this.state.tab == 3 ? 2 : 3, false);
                    }

                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            // Below the tab bar, each tab runs its own small state machine keyed on depth and, on
            // tabs 0 and 2, on state.message.
            switch (this.state.tab)
            {
                // Elf tab. Depth 1 moves over the five elf slots. Depth 2 shows the two-button
                // action box (message 0) or a result box (any other message).
                case 0:
                {
                    // Stage 38 locks this tab completely; no key changes state here.
                    if (this.saveManager.progress.stage == 38)
                    {
                        break;
                    }

                    // elf is the cursor slot, 0 to 4. choice is that slot's selection: 0 for the
                    // button draw labels with summon, 1 for the training button.
                    final byte elf = (byte)this.state.cursor[this.state.tab];

                    final int choice = this.state.selection[this.state.cursor[this.state.tab]];
                    // Depth 1: both pairs on each axis step the same way among the 5 elf slots
                    // through GameSaveManager.cycle.
                    if (this.state.depth == 1)
                    {
                        switch (key.value)
                        {
                            case 54:
                            case -4:
                            case 56:
                            case -2:
                            {
                                this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], 5, true);

                                break;
                            }
                            case 52:
                            case -3:
                            case 50:
                            case -1:
                            {
                                this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], 5, false);

                                break;
                            }
                            case 53:
                            case -5:
                            {
                                // Only unlocked elves open the action box; confirming a locked
                                // slot leaves depth at 1.
                                if (this.saveManager.progress.unlocked[elf])
                                {
                                    // Message 0 selects the two-button action box in draw and in
                                    // the depth-2 code below.
                                    this.state.message = 0;

                                    this.state.depth = 2;
                                }

                                break;
                            }
                            case -8:
                            case -7:
                            {
                                // Back from the grid returns to the tab bar.
                                this.state.depth = 0;

                                break;
                            }
                        }

                        // Without this break, the confirm that just set depth 2 would fall into
                        // the depth-2 code and act on the action box in the same call.
                        break;
                    }
                    // Depth 2: every non-zero message is a result box that only confirm closes,
                    // returning to depth 1; other keys are ignored there.
                    if (this.state.depth == 2)
                    {
                        if (this.state.message == 9)
                        {
                            switch (key.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.message == 10)
                        {
                            switch (key.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        // Message 1, shown when no points are left, also lets the horizontal pairs
                        // cycle this slot's scrollTop between two values before confirm closes it.
                        if (this.state.message == 1)
                        {
                            switch (key.value)
                            {
                                case 54:
                                case -4:
                                {
                                    this.state.scrollTop[this.state.cursor[this.state.tab]] = GameSaveManager.cycle(this.state.scrollTop[this.state.cursor[this.state.tab]], 2, false);

                                    break;
                                }
                                case 52:
                                case -3:
                                {
                                    this.state.scrollTop[this.state.cursor[this.state.tab]] = GameSaveManager.cycle(this.state.scrollTop[this.state.cursor[this.state.tab]], 2, true);

                                    break;
                                }
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.message == 5)
                        {
                            switch (key.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.message == 3)
                        {
                            switch (key.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.message == 8)
                        {
                            switch (key.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.message == 4)
                        {
                            switch (key.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.message == 6)
                        {
                            switch (key.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.message == 7)
                        {
                            switch (key.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        // Message 0: the action box, where the choice is toggled and then acted
                        // on.
                        if (this.state.message == 0)
                        {
                            switch (key.value)
                            {
                                // Any direction toggles the two buttons; with a cycle length of 2,
                                // choice stays 0 or 1.
                                case 54:
                                case -4:
                                case 56:
                                case -2:
                                {
                                    this.state.selection[this.state.cursor[this.state.tab]] = GameSaveManager.cycle(this.state.selection[this.state.cursor[this.state.tab]], 2, true);

                                    break;
                                }
                                case 52:
                                case -3:
                                case 50:
                                case -1:
                                {
                                    this.state.selection[this.state.cursor[this.state.tab]] = GameSaveManager.cycle(this.state.selection[this.state.cursor[this.state.tab]], 2, false);

                                    break;
                                }
                                // Confirm spends one pendingPoints unit on a summon or a training
                                // attempt, or reports through message 1 that none is left.
                                case 53:
                                case -5:
                                {
                                    // Training a slot already at level 5 is refused silently: no
                                    // message, no point spent, and the box stays open.
                                    if (choice == 1 && this.saveManager.progress.heroLevels[elf] >= 5)
                                    {
                                        break;
                                    }

                                    if (this.saveManager.progress.pendingPoints > 0)
                                    {
                                        // Summoning the elf that is already selected shows message
                                        // 8 and costs nothing.
                                        if (choice == 0 && this.saveManager.progress.selectedHero == elf)
                                        {
                                            this.state.message = 8;

                                            break;
                                        }

                                        // Summon path: clears the unit class, places the elf,
                                        // records it as selected, spends the point and saves.
                                        if (choice == 0)
                                        {
                                            // deactivate every unit of class 6 before the summon
                                            ListNode units = null;

                                            // When the table has no unit list, units stays null
                                            // and the loop below runs zero times.
                                            if (stage.unitTable.units != null)
                                            {
                                                units = stage.unitTable.units;
                                            }

                                            // units.size bounds the walk; each entry is read back
                                            // by index from stage.unitTable.units.
                                            for (int n = 0; units != null && n < units.size; ++n)
                                            {
                                                final Character unit = (Character)stage.unitTable.units.peekItem(n);

                                                if (stage.getUnitClass(unit) == 6)
                                                {
                                                    unit.alive = false;
                                                }
                                            }

                                            int x;

                                            // The new elf is summoned at the player's current x
                                            // position.
                                            x = this.player.player.position.x;

                                            this.player.summonElf(x, elf);

                                            // Recording selectedHero is what makes a later summon
                                            // of the same slot show message 8, and what gives this
                                            // slot its lighter backing in the grid.
                                            this.saveManager.progress.selectedHero = elf;

                                            this.state.message = 3;

                                            // Slot 4 also copies into selectedSkill the skill id
                                            // for its current level, so the skill follows the
                                            // level; the training branch below repeats this after
                                            // a level change.
                                            if (elf == 4)
                                            {
                                                this.saveManager.progress.selectedSkill = (byte)this.player.elves[elf].skillIds[this.saveManager.progress.heroLevels[elf]];
                                            }

                                            // The point is spent and progress is saved before the
                                            // result box appears.
                                            --this.saveManager.progress.pendingPoints;

                                            this.saveManager.saveProgress();

                                            break;
                                        }

                                        if (this.saveManager.progress.heroLevels[elf] >= 5)
                                        {
                                            this.state.message = 6;
                                        }
                                        else
                                        {
                                            // Rolls randomRange(0, 99) and succeeds when the roll
                                            // is below successChance, so a chance of 40 succeeds
                                            // on rolls 0 through 39. Success raises heroLevels and
                                            // shows message 4; failure shows message 5.
                                            final short roll = (short)this.game.randomRange(0, 99);
                                            if (roll < this.player.elves[this.saveManager.progress.heroLevels[elf]].successChance)
                                            {
                                                ++this.saveManager.progress.heroLevels[elf];
                                                this.state.message = 4;
                                            }
                                            else
                                            {
                                                this.state.message = 5;
                                            }

                                            if (elf == 4)
                                            {
                                                this.saveManager.progress.selectedSkill = (byte)this.player.elves[elf].skillIds[this.saveManager.progress.heroLevels[elf]];
                                            }

                                            // The point is consumed whether training succeeded or
                                            // failed.
                                            --this.saveManager.progress.pendingPoints;
                                        }

                                        // Progress is saved after every outcome of the training
                                        // branch.
                                        this.saveManager.saveProgress();

                                        break;
                                    }

                                    // No points: the message 1 box is shown and this slot's
                                    // scrollTop is reset.
                                    this.state.message = 1;

                                    this.state.scrollTop[this.state.cursor[this.state.tab]] = 0;

                                    break;
                                }
                                // Back closes the action box without spending anything.
                                case -8:
                                case -7:
                                {
                                    this.state.depth = 1;

                                    break;
                                }
                            }
                        }
                    }

                    break;
                }
                // Skill tab. Depth 1 picks a weapon (cursor 0 to 2). Depth 2 walks that weapon's
                // ten skills and binds them to three hotkey slots. Depth 3 shows one skill's
                // details, and depth 4 its learn dialog.
                case 2:
                {
                    // Depths 3 and 4 are handled first; the break at the end of this block keeps
                    // them out of the list code below. Both do nothing at stage 38.
                    if (this.state.depth != 1 && this.state.depth != 2)
                    {
                        if (this.state.depth == 3)
                        {
                            if (this.saveManager.progress.stage != 38)
                            {
                                final LevelState levelState2 = (LevelState)this.player.player.data;

                                final byte weapon = (byte)this.state.cursor[this.state.tab];

                                final int row = this.state.selection[this.state.cursor[this.state.tab]];

                                // The skill index is row + weapon * 10, giving each weapon a block
                                // of ten: weapon 1, row 3 is skill 13.
                                final byte skill = (byte)(row + weapon * 10);

                                switch (key.value)
                                {
                                    case -8:
                                    case -7:
                                    {
                                        // Back from the detail view returns to the list.
                                        this.state.depth = 2;

                                        break;
                                    }
                                    case 53:
                                    case -5:
                                    {
                                        // If the skill can be learned, a weapon point is left and
                                        // the skill is below level 3, confirm opens the question
                                        // (message 0). Otherwise the first failing reason is
                                        // shown, testing the level cap (message 3) before
                                        // learnability (1) and points (2).
                                        if (this.player.canLearn(skill) && levelState2.weaponSkillPoints[weapon] > 0 && levelState2.skillLevels[skill] < 3)
                                        {
                                            this.state.depth = 4;

                                            this.state.message = 0;

                                            break;
                                        }
                                        if (levelState2.skillLevels[skill] >= 3)
                                        {
                                            this.state.message = 3;

                                            this.state.depth = 4;

                                            break;
                                        }
                                        if (!this.player.canLearn(skill))
                                        {
                                            this.state.message = 1;

                                            this.state.depth = 4;

                                            break;
                                        }
                                        if (levelState2.weaponSkillPoints[weapon] <= 0)
                                        {
                                            this.state.message = 2;

                                            this.state.depth = 4;
                                        }

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            break;
                        }

                        // Depth 4, the learn dialog: answer 0 is the left of the two buttons that
                        // drawSkillPanel draws for message 0.
                        if (this.state.depth == 4)
                        {
                            if (this.saveManager.progress.stage != 38)
                            {
                                final byte weapon = (byte)this.state.cursor[this.state.tab];

                                final int row = this.state.selection[this.state.cursor[this.state.tab]];

                                final byte skill = (byte)(row + weapon * 10);

                                final LevelState levelState3 = (LevelState)this.player.player.data;

                                final byte answer = (byte)this.state.answer[this.state.cursor[this.state.tab]];

                                switch (key.value)
                                {
                                    // Back only closes the question itself (message 0); result
                                    // boxes need confirm.
                                    case -8:
                                    case -7:
                                    {
                                        if (this.state.message == 0)
                                        {
                                            this.state.depth = 3;
                                        }

                                        break;
                                    }
                                    case 53:
                                    case -5:
                                    {
                                        switch (this.state.message)
                                        {
                                            case 0:
                                            {
                                                // Choosing the left button raises the skill one
                                                // level, spends one weapon point and shows message
                                                // 4. The level-3 test stops the skill from passing
                                                // the cap even if the dialog was reached another
                                                // way.
                                                if (answer == 0)
                                                {
                                                    if (levelState3.skillLevels[skill] < 3)
                                                    {
                                                        levelState3.skillLevels[skill]++;

                                                        levelState3.weaponSkillPoints[weapon]--;

                                                        this.state.message = 4;
                                                    }

                                                    break;
                                                }

                                                // The right button returns to the detail view
                                                // without spending.
                                                this.state.depth = 3;

                                                break;
                                            }
                                            case 1:
                                            {
                                                this.state.depth = 3;

                                                break;
                                            }
                                            case 2:
                                            {
                                                this.state.depth = 3;

                                                break;
                                            }
                                            case 3:
                                            {
                                                this.state.depth = 3;

                                                break;
                                            }
                                            // After a successful learn, confirm returns to the
                                            // list (depth 2) rather than to the detail view.
                                            case 4:
                                            {
                                                this.state.depth = 2;

                                                break;
                                            }
                                            default:
                                                break;
                                        }

                                        break;
                                    }
                                    // The horizontal pairs toggle answer between the two buttons.
                                    case 54:
                                    case -4:
                                    {
                                        this.state.answer[this.state.cursor[this.state.tab]] = GameSaveManager.cycle(this.state.answer[this.state.cursor[this.state.tab]], 2, false);

                                        break;
                                    }
                                    case 52:
                                    case -3:
                                    {
                                        this.state.answer[this.state.cursor[this.state.tab]] = GameSaveManager.cycle(this.state.answer[this.state.cursor[this.state.tab]], 2, true);

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }

                        break;
                    }

                    // Depths 1 and 2 of the skill tab do nothing at stage 38.
                    if (this.saveManager.progress.stage != 38)
                    {
                        if (this.state.depth == 1)
                        {
                            switch (key.value)
                            {
                                case -8:
                                case -7:
                                {
                                    // Back from weapon selection returns to the tab bar.
                                    this.state.depth = 0;

                                    break;
                                }
                                // Only -5 confirms here; 53 has no case at this depth or the next.
                                case -5:
                                {
                                    this.state.depth = 2;

                                    break;
                                }
                                case 56:
                                case -2:
                                {
                                    // Steps among the three weapons.
                                    this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], 3, true);

                                    break;
                                }
                                case 50:
                                case -1:
                                {
                                    this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], 3, false);

                                    break;
                                }
                                default:
                                    break;
                            }

                            break;
                        }
                        // Depth 2: the list of ten skills for the weapon in the cursor, plus
                        // hotkey binding.
                        if (this.state.depth == 2)
                        {
                            switch (key.value)
                            {
                                case -8:
                                case -7:
                                {
                                    // Back from the list goes straight to the tab bar, not to
                                    // weapon selection.
                                    this.state.depth = 0;

                                    break;
                                }
                                case -5:
                                {
                                    // Confirm opens the detail view of the highlighted skill.
                                    this.state.depth = 3;

                                    break;
                                }
                                // Moves down one skill, capped at row 9. The window shows 5 rows,
                                // so once the row is more than 4 past scrollTop the window shifts:
                                // with scrollTop 0, moving from row 4 to row 5 gives 5 - 0 > 4,
                                // and scrollTop becomes 1.
                                case -2:
                                {
                                    this.state.selection[this.state.cursor[this.state.tab]]++;

                                    if (this.state.selection[this.state.cursor[this.state.tab]] >= 10)
                                    {
                                        this.state.selection[this.state.cursor[this.state.tab]] = 9;
                                    }
                                    else if (this.state.selection[this.state.cursor[this.state.tab]] - this.state.scrollTop[this.state.cursor[this.state.tab]] > 4)
                                    {
                                        this.state.scrollTop[this.state.cursor[this.state.tab]]++;
                                    }

                                    break;
                                }
                                // Moves up one skill, floored at 0. scrollTop follows when the row
                                // rises above the window's first line.
                                case -1:
                                {
                                    this.state.selection[this.state.cursor[this.state.tab]]--;

                                    if (this.state.selection[this.state.cursor[this.state.tab]] < 0)
                                    {
                                        this.state.selection[this.state.cursor[this.state.tab]] = 0;
                                    }
                                    else if (this.state.scrollTop[this.state.cursor[this.state.tab]] > this.state.selection[this.state.cursor[this.state.tab]])
                                    {
                                        this.state.scrollTop[this.state.cursor[this.state.tab]]--;
                                    }

                                    break;
                                }
                                // Keys 55, 56 and 57 bind the highlighted skill to hotkey slot
                                // key.value - 55, which is 0, 1 or 2. At this depth 56 is a slot
                                // key, not a cursor key.
                                case 55:
                                case 56:
                                case 57:
                                {
                                    final LevelState levelState = (LevelState)this.player.player.data;
                                    final byte weapon = (byte)this.state.cursor[this.state.tab];

                                    final int row = this.state.selection[this.state.cursor[this.state.tab]];

                                    final byte skill = (byte)(row + weapon * 10);
                                    final int keySlot = key.value - 55;
                                    // oldSkill is the slot's previous content; a negative value
                                    // marks an empty slot.
                                    final byte oldSkill = levelState.skillSlots[weapon][keySlot];

                                    // A skill can be bound only if its kind is below 2 and it has
                                    // at least one level; any other skill clears the slot instead.
                                    if (((LevelState)this.player.player.data).skills[skill].kind < 2 && levelState.skillLevels[skill] > 0)
                                    {
                                        // Binding the skill already in the slot changes nothing.
                                        if (oldSkill != skill)
                                        {
                                            levelState.skillSlots[weapon][keySlot] = skill;

                                            // The replaced skill's effect sprite is unloaded
                                            // before the new one loads.
                                            if (oldSkill >= 0)
                                            {
                                                this.sprites.unloadSprite(this.player.effectSprites[oldSkill]);
                                            }

                                            // A skill may sit in only one slot per weapon, so
                                            // other slots holding it are emptied. Skill 13 in slot
                                            // 0, bound again with key 57, ends up in slot 2, and
                                            // slot 0 becomes -1.
                                            for (int slot = 0; slot < 3; ++slot)
                                            {
                                                if (slot != keySlot && levelState.skillSlots[weapon][slot] == skill)
                                                {
                                                    levelState.skillSlots[weapon][slot] = -1;
                                                }
                                            }

                                            // Loads the effect sprite for the bound skill into
                                            // player.effectSprites at the skill's index.
                                            this.sprites.loadSprite("heroskill", skill, this.player.effectSprites[skill]);
                                        }

                                        break;
                                    }

                                    // If the highlighted skill cannot be bound, the slot is
                                    // emptied and its old sprite freed, so a slot key pressed on
                                    // such a skill clears that hotkey.
                                    levelState.skillSlots[weapon][keySlot] = -1;

                                    if (oldSkill >= 0)
                                    {
                                        this.sprites.unloadSprite(this.player.effectSprites[oldSkill]);
                                    }

                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }

                    break;
                }
                // Archive tab: two lists (cursor 0 and 1) of 50 entries each, shown five rows at a
                // time. The whole tab is locked at stage 38.
                case 3:
                {
                    if (this.saveManager.progress.stage != 38)
                    {
                        if (this.state.depth == 1)
                        {
                            switch (key.value)
                            {
                                case -8:
                                case -7:
                                {
                                    // Back from side-tab selection returns to the tab bar.
                                    this.state.depth = 0;

                                    break;
                                }
                                case 53:
                                case -5:
                                {
                                    this.state.depth = 2;

                                    break;
                                }
                                case 56:
                                case -2:
                                {
                                    // Two side tabs, so the cycle length here is 2.
                                    this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], 2, true);

                                    break;
                                }
                                case 50:
                                case -1:
                                {
                                    this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], 2, false);

                                    break;
                                }
                                default:
                                    break;
                            }

                            break;
                        }
                        if (this.state.depth == 2)
                        {
                            // Both lists share the same scroll logic and differ only in where back
                            // leads.
                            switch (this.state.cursor[this.state.tab])
                            {
                                case 0:
                                {
                                    switch (key.value)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            // Back from the first list goes to the tab bar.
                                            this.state.depth = 0;

                                            break;
                                        }
                                        // Moves down, capped at entry 49, with the same five-row
                                        // window as the skill list; scrollTop therefore reaches at
                                        // most 45.
                                        case -2:
                                        case 56:
                                        {
                                            this.state.selection[this.state.cursor[this.state.tab]]++;

                                            if (this.state.selection[this.state.cursor[this.state.tab]] >= 50)
                                            {
                                                this.state.selection[this.state.cursor[this.state.tab]] = 49;
                                            }
                                            else if (this.state.selection[this.state.cursor[this.state.tab]] - this.state.scrollTop[this.state.cursor[this.state.tab]] > 4)
                                            {
                                                this.state.scrollTop[this.state.cursor[this.state.tab]]++;
                                            }

                                            break;
                                        }
                                        // Moves up, floored at 0, pulling scrollTop up with the
                                        // selection.
                                        case -1:
                                        case 50:
                                        {
                                            this.state.selection[this.state.cursor[this.state.tab]]--;

                                            if (this.state.selection[this.state.cursor[this.state.tab]] < 0)
                                            {
                                                this.state.selection[this.state.cursor[this.state.tab]] = 0;
                                            }
                                            else if (this.state.scrollTop[this.state.cursor[this.state.tab]] > this.state.selection[this.state.cursor[this.state.tab]])
                                            {
                                                this.state.scrollTop[this.state.cursor[this.state.tab]]--;
                                            }

                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    break;
                                }
                                case 1:
                                {
                                    switch (key.value)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            // Back from the second list goes to depth 1, not to
                                            // the tab bar as it does from the first list.
                                            this.state.depth = 1;

                                            break;
                                        }
                                        // Same bounded downward scroll as the first list, over 50
                                        // entries.
                                        case -2:
                                        case 56:
                                        {
                                            this.state.selection[this.state.cursor[this.state.tab]]++;

                                            if (this.state.selection[this.state.cursor[this.state.tab]] >= 50)
                                            {
                                                this.state.selection[this.state.cursor[this.state.tab]] = 49;
                                            }
                                            else if (this.state.selection[this.state.cursor[this.state.tab]] - this.state.scrollTop[this.state.cursor[this.state.tab]] > 4)
                                            {
                                                this.state.scrollTop[this.state.cursor[this.state.tab]]++;
                                            }

                                            break;
                                        }
                                        // Same bounded upward scroll as the first list.
                                        case -1:
                                        case 50:
                                        {
                                            this.state.selection[this.state.cursor[this.state.tab]]--;

                                            if (this.state.selection[this.state.cursor[this.state.tab]] < 0)
                                            {
                                                this.state.selection[this.state.cursor[this.state.tab]] = 0;
                                            }
                                            else if (this.state.scrollTop[this.state.cursor[this.state.tab]] > this.state.selection[this.state.cursor[this.state.tab]])
                                            {
                                                this.state.scrollTop[this.state.cursor[this.state.tab]]--;
                                            }

                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }

                    break;
                }
                // System tab: cursor 0 is the leave prompt, 1 the help page and 2 the settings
                // menu. It also works at stage 38, and it returns without clearing key.value.
                case 4:
                {
                    if (this.state.depth == 1)
                    {
                        switch (key.value)
                        {
                            case -8:
                            case -7:
                            {
                                this.state.depth = 0;

                                break;
                            }
                            case 53:
                            case -5:
                            {
                                this.state.depth = 2;

                                break;
                            }
                            case 56:
                            case -2:
                            {
                                // Steps among the three system entries.
                                this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], 3, true);

                                break;
                            }
                            case 50:
                            case -1:
                            {
                                this.state.cursor[this.state.tab] = GameSaveManager.cycle(this.state.cursor[this.state.tab], 3, false);

                                break;
                            }
                            default:
                                break;
                        }
                    }
                    else if (this.state.depth == 2)
                    {
                        // Depth 2: the entry in the cursor has focus.
                        switch (this.state.cursor[this.state.tab])
                        {
                            case 0:
                            {
                                switch (key.value)
                                {
                                    case -8:
                                    case -7:
                                    {
                                        this.state.depth = 0;

                                        break;
                                    }
                                    // Confirm acts only on selection 0, the left button; any other
                                    // selection just returns to the tab bar. Both paths return
                                    // true.
                                    case 53:
                                    case -5:
                                    {
                                        // Outside stage 38, the left button leaves the level. It
                                        // restores expPoints from game.lastExpPoints and saves it,
                                        // shows a tip panel while the state swaps, reapplies the
                                        // move speed, moves to state 4, and clears the running
                                        // flag.
                                        if (this.saveManager.progress.stage != 38)
                                        {
                                            if (this.state.selection[this.state.cursor[this.state.tab]] == 0)
                                            {
                                                final LevelState levelState4 = (LevelState)this.player.player.data;
                                                levelState4.expPoints = (short)this.game.lastExpPoints;
                                                this.saveManager.saveLevel();

                                                // The text panel is fetched, loaded and released
                                                // within this one call.
                                                this.textPanel = this.game.getTextPanel();

                                                this.textPanel.loadTipPanel();

                                                this.stateManager.swapState();

                                                this.battleScreen.applyMoveSpeed(this.saveManager.settings.speedLevel);

                                                this.stateManager.setState(4);

                                                this.game.releaseTextPanel();

                                                this.game.running = false;

                                                // questItem is 1-based here: a value of 3 clears
                                                // learned[2], and 0 is skipped.
                                                if (this.saveManager.progress.questItem > 0)
                                                {
                                                    this.saveManager.progress.learned[this.saveManager.progress.questItem - 1] = false;
                                                }

                                                // Quest progress restarts, and the settings are
                                                // written last.
                                                this.saveManager.progress.questStep = 0;

                                                this.saveManager.saveSettings();
                                            }
                                            else
                                            {
                                                this.state.depth = 0;
                                            }

                                            return true;
                                        }
                                        // At stage 38, the left button swaps to state 2 instead,
                                        // leaving progress untouched.
                                        if (this.state.selection[this.state.cursor[this.state.tab]] == 0)
                                        {
                                            this.stateManager.swapState();

                                            this.stateManager.setState(2);
                                        }
                                        else
                                        {
                                            this.state.depth = 0;
                                        }

                                        return true;
                                    }
                                    // Toggles the two buttons, wrapping by hand: 1 + 1 is above 1
                                    // and becomes 0.
                                    case -4:
                                    case 54:
                                    {
                                        this.state.selection[this.state.cursor[this.state.tab]]++;

                                        if (this.state.selection[this.state.cursor[this.state.tab]] > 1)
                                        {
                                            this.state.selection[this.state.cursor[this.state.tab]] = 0;
                                        }

                                        break;
                                    }
                                    // The other direction: 0 - 1 is below 0 and becomes 1.
                                    case -3:
                                    case 52:
                                    {
                                        this.state.selection[this.state.cursor[this.state.tab]]--;

                                        if (this.state.selection[this.state.cursor[this.state.tab]] < 0)
                                        {
                                            this.state.selection[this.state.cursor[this.state.tab]] = 1;
                                        }

                                        break;
                                    }
                                    default:
                                        break;
                                }

                                break;
                            }
                            case 1:
                            {
                                // Help page: back returns to the tab bar, but the key is still
                                // passed on to handleHelpKey.
                                if (key.value == -8 || key.value == -7)
                                {
                                    this.state.depth = 0;
                                }

                                this.battleScreen.handleHelpKey(key);

                                break;
                            }
                            case 2:
                            {
                                // Settings: every key except back goes to handleSettingsKey; back
                                // returns to the tab bar and is not forwarded.
                                if (key.value != -8 && key.value != -7)
                                {
                                    this.battleScreen.handleSettingsKey(key);

                                    break;
                                }

                                this.state.depth = 0;

                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // Returns without zeroing key.value, so the key stays visible to the caller
                    // after this tab handles it.
                    return false;
                }
                default:
                    break;
            }
        }
        // Consumes the key, so a caller that reads it again sees no pending press.
        key.value = 0;
        return false;
    }

    /**
     * Per-frame tick. It animates the elf icons while the elf grid has focus, then advances
     * battleScreen.arrowTick and battleScreen.highlightStep. It runs on every tab.
     */
    public final void update()
    {
        switch (this.state.tab)
        {
            case 0:
            {
                // Elf animations advance only at depth 1 of tab 0, while the grid has a live
                // cursor.
                if (this.state.depth != 1)
                {
                    break;
                }

                for (int i = 0; i < 5; ++i)
                {
                    this.sprites.advanceFrame(this.state.elfSprites[i], this.state.elfAnims[i]);
                }

                break;
            }
        }

        // arrowTick grows by one each call; nothing here wraps it.
        ++this.battleScreen.arrowTick;

        ++this.battleScreen.highlightStep;

        // highlightStep saturates at 4: from 3 it goes to 4 and then stays there.
        if (this.battleScreen.highlightStep > 4)
        {
            this.battleScreen.highlightStep = 4;
        }
    }

    /**
     * Renders the whole menu from state. It draws the outer frame and tab bar first, then either
     * the stage-38 notice or the panel for the current tab; tabs 1 to 4 are delegated to the
     * private draw methods. It changes no menu state, but the system tab's branch also calls
     * battleScreen.advanceFrame.
     */
    public final void draw()
    {
        // Outer frame: a header strip at y 76 and a body panel from y 93, each outlined before it
        // is filled.
        this.screen.drawRect(40, 76, 160, 17, this.screen.toRgb565(89, 46, 30));

        this.screen.drawRect(41, 77, 158, 17, this.screen.toRgb565(255, 255, 255));

        this.screen.fillRect(42, 78, 157, 18, this.screen.toRgb565(251, 226, 159));

        this.screen.drawRect(40, 93, 160, 173, this.screen.toRgb565(89, 46, 30));

        this.screen.drawRect(41, 94, 158, 171, this.screen.toRgb565(251, 226, 159));

        this.screen.drawRect(42, 95, 156, 169, this.screen.toRgb565(89, 46, 30));

        this.screen.fillRect(43, 96, 155, 168, this.screen.toRgb565(203, 160, 98));

        // Unselected tabs sit at x = 50 + i * 30, with icon poses 1 and i + 2; tab 3, for example,
        // puts its icons at x 61 + 90 = 151. At stage 38 the current tab is drawn this way too,
        // and is then overdrawn below.
        for (int i = 0; i < 5; ++i)
        {
            if (this.state.tab != i || this.saveManager.progress.stage == 38)
            {
                this.screen.drawLine(50 + i * 30, 83, 61 + i * 30 + 3, 82, this.screen.toRgb565(200, 160, 96));

                this.screen.fillRect(57 + i * 30, 83, 10, 9, this.screen.toRgb565(106, 49, 42));

                this.sprites.drawPoseOrMarker(this.state.menuSprite, 1, 0, 61 + i * 30, 93, false);

                this.sprites.drawPoseOrMarker(this.state.menuSprite, (short)(i + 2), 0, 61 + i * 30, 94, false);
            }
        }

        // The current tab is drawn raised, with poses 0 and 8 + tab at y 95 and 96 instead of 93
        // and 94.
        this.screen.drawLine(50 + this.state.tab * 30, 80, 61 + this.state.tab * 30 + 14, 80, this.screen.toRgb565(88, 44, 24));

        this.screen.fillRect(50 + this.state.tab * 30, 81, 20, 13, this.screen.toRgb565(203, 160, 98));

        this.sprites.drawPoseOrMarker(this.state.menuSprite, 0, 0, 61 + this.state.tab * 30, 95, false);

        this.sprites.drawPoseOrMarker(this.state.menuSprite, (short)(8 + this.state.tab), 0, 61 + this.state.tab * 30, 96, false);

        // Matches handleKey's stage-38 guard: every tab except 4 shows a two-line red notice and
        // nothing else.
        if (this.saveManager.progress.stage == 38 && this.state.tab != 4)
        {
            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

            this.screen.drawRect(49, 101, 142, 137, this.screen.toRgb565(176, 131, 108));

            this.screen.fillRect(50, 102, 141, 136, this.screen.toRgb565(254, 249, 157));

            this.saveManager.drawString(120, 150, "在练习模式只能", this.screen.toRgb565(255, 0, 0), 0, 1, true);

            this.saveManager.drawString(120, 180, "使用一部分功能", this.screen.toRgb565(255, 0, 0), 0, 1, true);

            return;
        }

        switch (this.state.tab)
        {
            // Elf tab: depths 0 and 1 draw the grid, depth 2 draws the box chosen by
            // state.message, and any other depth draws nothing beyond the frame.
            case 0:
            {
                final int elf = this.state.cursor[this.state.tab];

                final int choice = this.state.selection[this.state.cursor[this.state.tab]];

                // box is passed to every drawNumber call on this tab.
                final Rect box = this.sprites.getDefaultBox(this.state.menuSprite, 7, 0, 0);

                switch (this.state.depth)
                {
                    case 0:
                    case 1:
                    {
                        this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                        this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                        this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                        this.screen.fillRect(48, 100, 145, 64, this.screen.toRgb565(89, 46, 30));

                        this.screen.drawRect(47, 165, 146, 76, this.screen.toRgb565(176, 131, 108));

                        this.screen.fillRect(48, 166, 145, 75, this.screen.toRgb565(254, 249, 157));

                        this.screen.drawRect(80, 243, 80, 15, this.screen.toRgb565(176, 131, 108));

                        this.screen.fillRect(82, 245, 77, 12, this.screen.toRgb565(176, 131, 108));

                        // The five slots form a zigzag: x = 64 + j * 20, with odd slots 30 pixels
                        // lower, so slot 3 sits at (124, 131).
                        for (int j = 0; j < 5; ++j)
                        {
                            final int iconX = 64 + j * 20;

                            int iconY = 101;

                            if (j % 2 == 1)
                            {
                                iconY += 30;
                            }

                            // An unlocked slot gets a dark backing, or a lighter one with pose 1
                            // if it is the selected hero, and its level is shown 1-based as
                            // heroLevels + 1. A locked slot shows the empty frame only.
                            if (this.saveManager.progress.unlocked[j])
                            {
                                this.sprites.drawPoseOrMarker(this.state.menuSprite, 54, 0, iconX, iconY, false);

                                this.screen.fillRect(iconX + 2, iconY + 2, 28, 26, this.screen.toRgb565(89, 46, 30));

                                if (this.saveManager.progress.selectedHero == j)
                                {
                                    this.screen.fillRect(iconX + 2, iconY + 2, 28, 26, this.screen.toRgb565(176, 131, 108));

                                    this.sprites.drawPoseParts(this.state.elfSprites[j], 1, this.state.elfAnims[j].frame, iconX + 17, iconY + 27, false);
                                }
                                else
                                {
                                    this.sprites.drawPoseParts(this.state.elfSprites[j], 0, this.state.elfAnims[j].frame, iconX + 17, iconY + 27, false);
                                }

                                this.saveManager.drawNumber(this.saveManager.progress.heroLevels[j] + 1, iconX + 24, iconY + 20, this.dialog.getImage(278, true), box, 0, 0);
                            }
                            else
                            {
                                this.sprites.drawPoseOrMarker(this.state.menuSprite, 54, 0, iconX, iconY, false);
                            }
                        }

                        // The cursor border is drawn in a second pass, because the 32-pixel icons
                        // overlap at 20-pixel spacing; a later icon would otherwise paint over it.
                        for (int k = 0; k < 5; ++k)
                        {
                            final int iconX = 64 + k * 20;

                            int iconY = 101;

                            if (k % 2 == 1)
                            {
                                iconY += 30;
                            }

                            // The red double border appears only at depth 1; at depth 0 no slot is
                            // marked.
                            if (this.state.depth == 1 && elf == k)
                            {
                                this.screen.drawRect(iconX, iconY - 1, 32, 30, this.screen.toRgb565(255, 0, 0));

                                this.screen.drawRect(iconX - 1, iconY - 2, 34, 32, this.screen.toRgb565(255, 0, 0));
                            }
                        }

                        this.sprites.drawPoseOrMarker(this.state.menuSprite, 56, 0, 90, 244, false);

                        this.sprites.drawPoseOrMarker(this.state.menuSprite, 57, 0, 117, 248, false);

                        // The footer shows pendingPoints, the count that summons and training
                        // attempts spend in handleKey.
                        this.saveManager.drawNumber(this.saveManager.progress.pendingPoints, 140, 247, this.dialog.getImage(278, true), box, 0, 0);

                        // Depth 1 adds the elf's name and, if the elf is unlocked, its text line
                        // for the current level.
                        if (this.state.depth == 1)
                        {
                            this.saveManager.drawString(61, 167, this.player.elves[elf].name, 0, 0, 0, false);

                            if (this.saveManager.progress.unlocked[elf])
                            {
                                this.saveManager.drawWrappedText(this.player.elves[elf].lines[this.saveManager.progress.heroLevels[elf]], 52, 183, 18, 12, null, 0, 0, 0, 0, false);
                            }
                        }

                        return;
                    }
                    case 2:
                    {
                        // Message 0, the action box. choice picks both the text and where the
                        // button highlight goes: x 58 for choice 0, x 139 for choice 1.
                        if (this.state.message == 0)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            if (choice == 0)
                            {
                                this.saveManager.drawWrappedText(new StringBuffer("使用精灵石让").append(this.player.elves[elf].name).append("醒来。").toString(), 53, 110, 18, 12, null, 0, 0, 0, 0, false);

                                this.screen.drawRect(58, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                                this.screen.fillRect(59, 223, 41, 18, this.screen.toRgb565(254, 249, 157));
                            }
                            else
                            {
                                // The training text previews the next level's line, lines[level +
                                // 1], so it is read only while the level is below 5; at level 5 a
                                // fixed text is shown instead.
                                if (this.saveManager.progress.heroLevels[elf] < 5)
                                {
                                    final String text = this.player.elves[elf].lines[this.saveManager.progress.heroLevels[elf] + 1];

                                    this.saveManager.drawWrappedText(this.player.elves[elf].name, 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                                    this.saveManager.drawWrappedText(text, 54, 130, 18, 12, null, 0, 0, 0, 0, false);
                                }
                                else
                                {
                                    this.saveManager.drawWrappedText("不能继续成长了", 54, 110, 18, 12, null, 0, 0, 0, 0, false);
                                }

                                this.screen.drawRect(139, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                                this.screen.fillRect(140, 223, 41, 18, this.screen.toRgb565(254, 249, 157));
                            }

                            // Both labels are drawn each time; the last argument is true only for
                            // the one matching choice.
                            this.saveManager.drawString(75, 223, "召唤", this.screen.toRgb565(89, 46, 30), 0, 1, choice == 0);

                            this.saveManager.drawString(155, 223, "培养", this.screen.toRgb565(89, 46, 30), 0, 1, choice != 0);
                        }
                        else if (this.state.message == 2)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 123, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 122, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawWrappedText("接续中…", 54, 110, 18, 12, null, 0, 0, 0, 0, false);
                        }
                        else if (this.state.message == 1)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawWrappedText("没有剩余的精灵石。", 51, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, "确定", this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.message == 3)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawWrappedText("精灵被唤醒过来了，可以帮你了。", 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.message == 8)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawWrappedText("精灵已经醒过来了。", 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.message == 4)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            // Shows the level after a successful training, 1-based: heroLevels
                            // raised from 2 to 3 prints 4.
                            this.saveManager.drawWrappedText(new StringBuffer("培养成功！精灵变成了").append(this.saveManager.progress.heroLevels[elf] + 1).append("级.").toString(), 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.message == 5)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawWrappedText("培养失败！精灵石损坏了。", 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.message == 6)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawWrappedText("不能继续成长了。", 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.message == 9)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.message == 10)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.message == 7)
                        {
                            this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

                            this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

                            this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

                            this.screen.drawRect(49, 101, 142, 118, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(50, 102, 141, 117, this.screen.toRgb565(254, 249, 157));

                            this.screen.drawRect(99, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(100, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                            this.saveManager.drawString(120, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);
                        }

                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            }
            // Tabs 1 to 3 delegate their whole panel.
            case 1:
            {
                this.drawHeroPanel();

                return;
            }
            case 2:
            {
                this.drawSkillPanel();

                return;
            }
            case 3:
            {
                this.drawArchivePanel();

                return;
            }
            // The system tab also calls battleScreen.advanceFrame on each draw, so this path does
            // more than paint.
            case 4:
            {
                this.drawSystemPanel();

                this.battleScreen.advanceFrame();

                return;
            }
        }
    }

    /**
     * Draws the hero panel, which only reads data. The top shows health, mp and experience from
     * the player and its LevelState. Below are three weapon rows, each with its level, experience,
     * missing experience and a progress bar.
     */
    private void drawHeroPanel()
    {
        // player.player.data must hold a LevelState; the cast throws ClassCastException otherwise,
        // here and in the skill panel.
        final LevelState levelState = (LevelState)this.player.player.data;

        final Rect box = this.sprites.getDefaultBox(this.state.menuSprite, 7, 0, 0);

        this.screen.drawRect(45, 97, 150, 145, this.screen.toRgb565(89, 46, 30));

        this.screen.drawRect(46, 98, 148, 143, this.screen.toRgb565(255, 255, 255));

        this.screen.fillRect(47, 99, 147, 142, this.screen.toRgb565(255, 216, 139));

        this.screen.drawRect(49, 100, 142, 58, this.screen.toRgb565(176, 131, 108));

        this.screen.fillRect(51, 102, 139, 55, this.screen.toRgb565(176, 131, 108));

        this.screen.fillRect(53, 104, 135, 15, this.screen.toRgb565(255, 216, 140));

        this.saveManager.drawString(120, 106, "卡迪", this.screen.toRgb565(76, 26, 20), 0, 1, false);

        // Current and maximum values are printed at x 129 and 179 on the same line.
        this.saveManager.drawNumber(this.player.player.health, 129, 121, this.dialog.getImage(278, true), box, 0, 2);

        this.saveManager.drawNumber(this.player.player.maxHealth, 179, 121, this.dialog.getImage(278, true), box, 0, 2);

        this.saveManager.drawNumber(levelState.mp, 129, 133, this.dialog.getImage(278, true), box, 0, 2);

        this.saveManager.drawNumber(levelState.maxMp, 179, 133, this.dialog.getImage(278, true), box, 0, 2);

        this.screen.fillRect(57, 144, 127, 11, this.screen.toRgb565(206, 212, 123));

        this.saveManager.drawNumber(levelState.expPoints, 179, 145, this.dialog.getImage(278, true), box, 0, 2);

        // Three weapon rows, 27 pixels apart, starting at y 160.
        for (int i = 0; i < 3; ++i)
        {
            this.screen.drawRect(64, 160 + i * 27, 127, 25, this.screen.toRgb565(176, 131, 108));

            this.screen.fillRect(66, 160 + i * 27 + 2, 124, 22, this.screen.toRgb565(176, 131, 108));

            this.screen.fillRect(72, 160 + i * 27 + 15, 112, 8, this.screen.toRgb565(76, 26, 20));

            // The bar width is exp * 112 / getExpNeeded(i) in whole pixels, so 30 of 60 gives 56.
            // getExpNeeded must not return 0 here, or the integer division throws
            // ArithmeticException.
            this.screen.fillRect(72, 160 + i * 27 + 15, levelState.weapons[i].exp * 112 / this.player.getExpNeeded((short)i), 8, this.screen.toRgb565(255, 255, 85));

            // Weapon levels are shown 1-based.
            this.saveManager.drawNumber(levelState.weapons[i].level + 1, 97, 160 + i * 27 + 5, this.dialog.getImage(278, true), box, 0, 0);

            this.saveManager.drawNumber(levelState.weapons[i].exp, 148, 160 + i * 27 + 5, this.dialog.getImage(278, true), box, 0, 2);

            this.saveManager.drawNumber(this.player.getExpLacking((byte)i), 183, 160 + i * 27 + 5, this.dialog.getImage(278, true), box, 0, 2);

            this.screen.fillRect(50, 160 + i * 27 + 8, 11, 13, this.screen.toRgb565(206, 160, 99));

            this.screen.fillRect(49, 160 + i * 27 + 8 + 1, 13, 11, this.screen.toRgb565(206, 160, 99));
        }

        this.sprites.drawPoseOrMarker(this.state.menuSprite, 41, 0, 120, 160, false);
    }

    /**
     * Draws the skill tab for the weapon in the cursor, with weapon side tabs on the left. Depths
     * 0 to 2 show the ten-skill list and the hotkey slots, depth 3 the detail view, and depth 4
     * the learn dialog. Every skill index uses the weapon * 10 + row rule that handleKey uses.
     */
    private void drawSkillPanel()
    {
        final int top = this.state.scrollTop[this.state.cursor[this.state.tab]];

        final int selected = this.state.selection[this.state.cursor[this.state.tab]];

        LevelState levelState = (LevelState)this.player.player.data;

        final byte weapon = (byte)this.state.cursor[this.state.tab];

        final BattleActor[] skills = levelState.skills;

        final Rect box = this.sprites.getDefaultBox(this.state.menuSprite, 7, 0, 0);

        this.screen.drawRect(59, 97, 136, 165, this.screen.toRgb565(89, 46, 30));

        this.screen.drawRect(60, 98, 134, 163, this.screen.toRgb565(255, 255, 255));

        this.screen.fillRect(61, 99, 133, 162, this.screen.toRgb565(255, 216, 139));

        // Three weapon side tabs. The active one is drawn with pose 14 one pixel further left, and
        // it repaints the seam into the panel. state.cursor[2] equals the cursor used elsewhere
        // here while tab is 2.
        for (int i = 0; i < 3; ++i)
        {
            if (i == this.state.cursor[2])
            {
                this.sprites.drawPoseOrMarker(this.state.menuSprite, 14, 0, 47, 100 + i * 22, false);

                this.screen.fillRect(47, 108 + i * 22, 1, 1, this.screen.toRgb565(89, 46, 30));

                this.screen.fillRect(48, 108 + i * 22, 1, 1, this.screen.toRgb565(255, 252, 255));

                this.screen.fillRect(49, 108 + i * 22, 13, 1, this.screen.toRgb565(255, 216, 139));

                this.screen.fillRect(60, 102 + i * 22, 1, 13, this.screen.toRgb565(255, 216, 139));
            }
            else
            {
                this.sprites.drawPoseOrMarker(this.state.menuSprite, 13, 0, 48, 100 + i * 22, false);

                this.screen.fillRect(48, 108 + i * 22, 1, 1, this.screen.toRgb565(89, 46, 30));

                this.screen.fillRect(49, 108 + i * 22, 1, 1, this.screen.toRgb565(255, 216, 139));

                this.screen.fillRect(50, 108 + i * 22, 9, 1, this.screen.toRgb565(207, 129, 90));
            }
        }

        this.sprites.drawPoseOrMarker(this.state.menuSprite, 48, 0, 125, 161, false);

        switch (this.state.depth)
        {
            case 1:
            case 2:
            case 0:
            {
                this.screen.drawRect(62, 100, 34, 17, this.screen.toRgb565(176, 131, 108));

                this.screen.fillRect(64, 102, 31, 14, this.screen.toRgb565(176, 131, 108));

                this.screen.drawRect(98, 100, 94, 17, this.screen.toRgb565(176, 131, 108));

                this.screen.fillRect(100, 102, 91, 14, this.screen.toRgb565(176, 131, 108));

                this.screen.fillRect(62, 119, 131, 98, this.screen.toRgb565(114, 61, 41));

                this.screen.drawRect(97, 245, 61, 15, this.screen.toRgb565(176, 131, 108));

                this.screen.fillRect(99, 247, 58, 12, this.screen.toRgb565(176, 131, 108));

                this.sprites.drawPoseOrMarker(this.state.menuSprite, 42, 0, 123, 162, false);

                // The scroll bar spans the ten skills of one weapon.
                this.saveManager.drawScrollBar(186, 121, 94, selected, 10);

                // Five visible rows from top; row j shows skill weapon * 10 + top + j, so weapon 2
                // with top 3 puts skill 24 on row 1. handleKey keeps top + 4 at 9 or below, inside
                // the weapon's block.
                for (int j = 0; j < 5; ++j)
                {
                    int color = this.screen.toRgb565(240, 0, 0);

                    // The highlight band appears only while the list has focus at depth 2.
                    if (selected == top + j && this.state.depth == 2)
                    {
                        this.screen.fillRect(64, 121 + j * 18, 120, 18, this.screen.toRgb565(236, 171, 107));
                    }

                    // White marks a skill that can still be learned and is below level 3; every
                    // other skill is drawn red.
                    if (this.player.canLearn((short)(weapon * 10 + j + top)) && levelState.skillLevels[weapon * 10 + j + top] < 3)
                    {
                        color = this.screen.toRgb565(255, 255, 255);
                    }

                    // A skill bound to hotkey slot k shows that slot's marker, pose k + 21, on its
                    // row, with a lighter backing on the highlighted row.
                    for (int k = 0; k < 3; ++k)
                    {
                        if ((levelState = (LevelState)this.player.player.data).skillSlots[weapon][k] == weapon * 10 + j + top)
                        {
                            if (selected == top + j && this.state.depth == 2)
                            {
                                this.screen.fillRect(78, 125 + j * 18, 10, 12, this.screen.toRgb565(255, 255, 171));

                                this.screen.fillRect(77, 126 + j * 18, 12, 10, this.screen.toRgb565(255, 255, 171));
                            }
                            else
                            {
                                this.screen.fillRect(78, 125 + j * 18, 10, 12, this.screen.toRgb565(151, 108, 47));

                                this.screen.fillRect(77, 126 + j * 18, 12, 10, this.screen.toRgb565(151, 108, 47));
                            }

                            this.sprites.drawPoseOrMarker(this.state.menuSprite, (short)(k + 21), 0, 78, 126 + j * 18, false);
                        }
                    }

                    String levelText;

                    // The level shows as a number below the cap of 3, and as * at the cap.
                    if (levelState.skillLevels[weapon * 10 + j + top] < 3)
                    {
                        levelText = new StringBuffer().append(levelState.skillLevels[weapon * 10 + j + top]).toString();
                    }
                    else
                    {
                        levelText = "*";
                    }

                    levelState = (LevelState)this.player.player.data;

                    this.saveManager.drawString(64, 123 + j * 18, levelText, color, 0, 0, false);

                    this.screen.drawText(92, 123 + j * 18, skills[weapon * 10 + j + top].name, color);
                }

                final LevelState levelState2 = (LevelState)this.player.player.data;

                this.saveManager.drawNumber(levelState2.weaponSkillPoints[weapon], 138, 248, this.dialog.getImage(278, true), box, 0, 0);

                // The hotkey slots are drawn at x 90, 117 and 144 and y 221, from base 63, 91 plus
                // the offsets of 27 and 130 in drawSkillSlots.
                this.drawSkillSlots(weapon, 63, 91);

                return;
            }
            // Detail view of the selected skill: icon, bold name, description, and the image at
            // the foot.
            case 3:
            {
                final byte skill = (byte)(this.state.selection[this.state.cursor[this.state.tab]] + this.state.cursor[this.state.tab] * 10);

                this.screen.drawRect(59, 97, 136, 165, this.screen.toRgb565(89, 46, 30));

                this.screen.drawRect(60, 98, 134, 163, this.screen.toRgb565(255, 255, 255));

                this.screen.fillRect(61, 99, 133, 162, this.screen.toRgb565(255, 216, 139));

                this.screen.drawRect(62, 102, 130, 135, this.screen.toRgb565(176, 131, 108));

                this.screen.fillRect(63, 103, 129, 134, this.screen.toRgb565(254, 249, 157));

                this.screen.drawRect(86, 243, 83, 18, this.screen.toRgb565(176, 131, 108));

                this.screen.fillRect(87, 244, 82, 17, this.screen.toRgb565(254, 249, 157));

                this.screen.drawRect(67, 107, 25, 25, this.screen.toRgb565(89, 46, 30));

                this.screen.drawRect(68, 108, 23, 23, this.screen.toRgb565(255, 219, 171));

                this.screen.drawRect(69, 109, 21, 21, this.screen.toRgb565(89, 46, 30));

                this.sprites.drawPoseOrMarker(this.state.skillSprite, skill, 0, 70, 110, false);

                this.screen.drawBoldText(100, 113, this.player.getSkillName(skill), this.screen.toRgb565(89, 46, 30));

                this.saveManager.drawWrappedText(((LevelState)this.player.player.data).skills[skill].description, 64, 140, 18, 12, null, 0, 0, 0, 0, false);

                final LevelState owner = (LevelState)this.player.player.data;

                // The foot image is drawn normally when a point is left and the skill is below
                // level 3, and tinted grey otherwise.
                if (owner.weaponSkillPoints[weapon] > 0 && owner.skillLevels[skill] < 3)
                {
                    final ImageSprite image = this.dialog.getImage(300, true);

                    this.screen.drawClipped(90, 245, image.width, image.height, image, 0, 0, 0);

                    return;
                }

                final ImageSprite image2 = this.dialog.getImage(300, true);

                this.screen.drawTinted(90, 245, image2.width, image2.height, image2, 0, 0, this.screen.toRgb565(100, 100, 100), 0, 16);

                return;
            }
            // Depth-4 dialog laid out by the message that handleKey set: 0 is the yes/no question,
            // 1 the locked hint, 2 the no-points text, 3 the maxed text and 4 the learned text
            // with the skill name.
            case 4:
            {
                final byte skill = (byte)(this.state.selection[this.state.cursor[this.state.tab]] + this.state.cursor[this.state.tab] * 10);

                final byte answer = (byte)this.state.answer[this.state.cursor[this.state.tab]];

                this.screen.drawRect(59, 97, 136, 145, this.screen.toRgb565(89, 46, 30));

                this.screen.drawRect(60, 98, 134, 143, this.screen.toRgb565(255, 255, 255));

                this.screen.fillRect(61, 99, 133, 142, this.screen.toRgb565(255, 216, 139));

                this.screen.drawRect(63, 101, 128, 118, this.screen.toRgb565(176, 131, 108));

                this.screen.fillRect(64, 102, 127, 117, this.screen.toRgb565(254, 249, 157));

                switch (this.state.message)
                {
                    case 0:
                    {
                        final String s = "使用技能点吗？";

                        // The highlight box sits under whichever button answer selects; 0 is the
                        // left one.
                        if (answer == 0)
                        {
                            this.screen.drawRect(72, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(73, 223, 41, 18, this.screen.toRgb565(254, 249, 157));
                        }
                        else
                        {
                            this.screen.drawRect(139, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(140, 223, 41, 18, this.screen.toRgb565(254, 249, 157));
                        }

                        this.saveManager.drawString(93, 225, "是", this.screen.toRgb565(89, 46, 30), 0, 1, answer == 0);

                        this.saveManager.drawString(160, 225, "否", this.screen.toRgb565(89, 46, 30), 0, 1, answer != 0);

                        this.saveManager.drawWrappedText(s, 65, 110, 18, 20, null, 0, 0, 0, 0, false);

                        return;
                    }
                    case 1:
                    {
                        // Message 1 shows the skill's own lockedHint text.
                        final String hint = ((LevelState)this.player.player.data).skills[skill].lockedHint;

                        this.screen.drawRect(106, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                        this.screen.fillRect(107, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                        this.saveManager.drawString(127, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);

                        this.saveManager.drawWrappedText(hint, 65, 110, 18, 20, null, 0, 0, 0, 0, false);

                        return;
                    }
                    case 2:
                    {
                        final String s2 = "技能点不足。";

                        this.screen.drawRect(106, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                        this.screen.fillRect(107, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                        this.saveManager.drawString(127, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);

                        this.saveManager.drawWrappedText(s2, 65, 110, 18, 20, null, 0, 0, 0, 0, false);

                        return;
                    }
                    case 3:
                    {
                        final String s3 = "已经学完了。";

                        this.screen.drawRect(106, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                        this.screen.fillRect(107, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                        this.saveManager.drawString(127, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);

                        this.saveManager.drawWrappedText(s3, 65, 110, 18, 20, null, 0, 0, 0, 0, false);

                        return;
                    }
                    case 4:
                    {
                        final String s4 = new StringBuffer("学会了").append(this.player.getSkillName(skill)).toString();

                        this.screen.drawRect(106, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                        this.screen.fillRect(107, 223, 41, 18, this.screen.toRgb565(254, 249, 157));

                        this.saveManager.drawString(127, 225, this.confirmText, this.screen.toRgb565(89, 46, 30), 0, 1, true);

                        this.saveManager.drawWrappedText(s4, 65, 110, 18, 20, null, 0, 0, 0, 0, false);
                    }
                }
            }
        }
    }

    /**
     * Draws the archive tab. Two side tabs come from cursor[3], then either the 50-entry item list
     * or the achievement list. Each list shows five rows, with a description area below for the
     * selected entry.
     */
    private void drawArchivePanel()
    {
        this.screen.drawRect(59, 97, 136, 165, this.screen.toRgb565(89, 46, 30));

        this.screen.drawRect(60, 98, 134, 163, this.screen.toRgb565(255, 255, 255));

        this.screen.fillRect(61, 99, 133, 162, this.screen.toRgb565(255, 216, 139));

        this.screen.drawRect(62, 100, 130, 17, this.screen.toRgb565(176, 131, 108));

        this.screen.fillRect(64, 102, 127, 14, this.screen.toRgb565(176, 131, 108));

        this.screen.fillRect(62, 119, 131, 93, this.screen.toRgb565(114, 61, 41));

        this.screen.fillRect(63, 214, 129, 46, this.screen.toRgb565(176, 131, 108));

        for (int i = 0; i < 2; ++i)
        {
            if (i == this.state.cursor[3])
            {
                this.sprites.drawPoseOrMarker(this.state.menuSprite, 14, 0, 47, 100 + i * 22, false);

                this.screen.fillRect(47, 108 + i * 22, 1, 1, this.screen.toRgb565(89, 46, 30));

                this.screen.fillRect(48, 108 + i * 22, 1, 1, this.screen.toRgb565(255, 252, 255));

                this.screen.fillRect(49, 108 + i * 22, 13, 1, this.screen.toRgb565(255, 216, 139));

                this.screen.fillRect(60, 102 + i * 22, 1, 13, this.screen.toRgb565(255, 216, 139));
            }
            else
            {
                this.sprites.drawPoseOrMarker(this.state.menuSprite, 13, 0, 48, 100 + i * 22, false);

                this.screen.fillRect(48, 108 + i * 22, 1, 1, this.screen.toRgb565(89, 46, 30));

                this.screen.fillRect(49, 108 + i * 22, 1, 1, this.screen.toRgb565(255, 216, 139));

                this.screen.fillRect(50, 108 + i * 22, 9, 1, this.screen.toRgb565(207, 129, 90));
            }
        }

        this.sprites.drawPoseOrMarker(this.state.menuSprite, 49, 0, 125, 161, false);

        switch (this.state.cursor[3])
        {
            case 0:
            {
                int top = this.state.scrollTop[this.state.cursor[this.state.tab]];

                final int selected = this.state.selection[this.state.cursor[this.state.tab]];

                final String s = "????";

                // Guards the window so the five rows never go past entry 49: a top of 46 is pulled
                // back to 45.
                if (top + 5 > 50)
                {
                    top = 45;
                }

                this.sprites.drawPoseOrMarker(this.state.menuSprite, 44, 0, 121, 162, false);

                // The scroll bar spans all 50 entries.
                this.saveManager.drawScrollBar(186, 121, 89, selected, 50);

                for (int i = 0; i < 5; ++i)
                {
                    if (selected == top + i && this.state.depth == 2)
                    {
                        this.screen.fillRect(64, 121 + i * 18, 120, 18, this.screen.toRgb565(236, 171, 107));
                    }

                    String number;

                    // Numbers are 1-based and padded to two digits, so entry index 3 prints 04.
                    if (top + i + 1 < 10)
                    {
                        number = new StringBuffer("0").append(top + i + 1).toString();
                    }
                    else
                    {
                        number = new StringBuffer().append(top + i + 1).toString();
                    }

                    // learned decides white or grey for both the number and the name; the name is
                    // shown either way.
                    if (this.saveManager.progress.learned[top + i])
                    {
                        this.screen.drawText(68, 123 + i * 18, number, this.screen.toRgb565(255, 255, 255));

                        this.screen.drawText(90, 123 + i * 18, this.unitController.itemDefs[top + i].name, this.screen.toRgb565(255, 255, 255));
                    }
                    else
                    {
                        this.screen.drawText(68, 123 + i * 18, number, this.screen.toRgb565(128, 128, 128));

                        this.screen.drawText(90, 123 + i * 18, this.unitController.itemDefs[top + i].name, this.screen.toRgb565(128, 128, 128));
                    }
                }

                // Only a learned item reveals its description; otherwise the placeholder string is
                // shown.
                if (this.saveManager.progress.learned[selected])
                {
                    final String description = this.unitController.itemDefs[selected].description;

                    this.saveManager.drawWrappedText(description, 65, 218, 18, 12, null, 0, 0, 0, 0, false);

                    return;
                }

                this.saveManager.drawWrappedText(s, 65, 218, 18, 12, null, 0, 0, 0, 0, false);

                return;
            }
            case 1:
            {
                this.drawAchievementList();

                return;
            }
        }
    }

    /**
     * Draws the system tab. Three side tabs come from cursor[4], then the leave prompt, the help
     * page or the settings menu. battleScreen draws the last two, with a flag that is true when
     * the entry has focus at depth 2.
     */
    private void drawSystemPanel()
    {
        this.screen.drawRect(59, 97, 136, 145, this.screen.toRgb565(89, 46, 30));

        this.screen.drawRect(60, 98, 134, 143, this.screen.toRgb565(255, 255, 255));

        this.screen.fillRect(61, 99, 133, 142, this.screen.toRgb565(255, 216, 139));

        for (int i = 0; i < 3; ++i)
        {
            if (i == this.state.cursor[4])
            {
                this.sprites.drawPoseOrMarker(this.state.menuSprite, 14, 0, 47, 100 + i * 22, false);

                this.screen.fillRect(47, 108 + i * 22, 1, 1, this.screen.toRgb565(89, 46, 30));

                this.screen.fillRect(48, 108 + i * 22, 1, 1, this.screen.toRgb565(255, 252, 255));

                this.screen.fillRect(49, 108 + i * 22, 13, 1, this.screen.toRgb565(255, 216, 139));

                this.screen.fillRect(60, 102 + i * 22, 1, 13, this.screen.toRgb565(255, 216, 139));
            }
            else
            {
                this.sprites.drawPoseOrMarker(this.state.menuSprite, 13, 0, 48, 100 + i * 22, false);

                this.screen.fillRect(48, 108 + i * 22, 1, 1, this.screen.toRgb565(89, 46, 30));

                this.screen.fillRect(49, 108 + i * 22, 1, 1, this.screen.toRgb565(255, 216, 139));

                this.screen.fillRect(50, 108 + i * 22, 9, 1, this.screen.toRgb565(207, 129, 90));
            }
        }

        this.sprites.drawPoseOrMarker(this.state.menuSprite, 46, 0, 125, 161, false);

        switch (this.state.cursor[this.state.tab])
        {
            case 0:
            {
                // At stage 38 a different prompt text is shown, matching the stage-38 branch in
                // handleKey that swaps to state 2.
                if (this.saveManager.progress.stage == 38)
                {
                    final boolean asking = this.state.depth == 2;

                    final String s = "要结束游戏吗？";

                    final int choice = this.state.selection[this.state.cursor[this.state.tab]];

                    this.screen.drawRect(63, 101, 128, 118, this.screen.toRgb565(176, 131, 108));

                    this.screen.fillRect(64, 102, 127, 117, this.screen.toRgb565(254, 249, 157));

                    this.saveManager.drawWrappedText(s, 70, 110, 18, 20, null, 0, 0, 0, 0, false);

                    // The yes/no buttons appear only once the prompt has focus at depth 2; at
                    // depths 0 and 1 only the text is shown.
                    if (asking)
                    {
                        if (choice == 0)
                        {
                            this.screen.drawRect(72, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(73, 223, 41, 18, this.screen.toRgb565(254, 249, 157));
                        }
                        else
                        {
                            this.screen.drawRect(139, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(140, 223, 41, 18, this.screen.toRgb565(254, 249, 157));
                        }

                        this.saveManager.drawString(93, 225, "是", this.screen.toRgb565(89, 46, 30), 0, 1, choice == 0);

                        this.saveManager.drawString(160, 225, "否", this.screen.toRgb565(89, 46, 30), 0, 1, choice != 0);

                        return;
                    }
                }
                else
                {
                    // At other stages the prompt's text goes with handleKey's leave action, which
                    // restores expPoints and clears the quest item's learned flag.
                    final boolean asking = this.state.depth == 2;

                    final String s2 = "要回到地图里吗？在这关获得的经验值和物品都会消失。";

                    final int choice = this.state.selection[this.state.cursor[this.state.tab]];

                    this.screen.drawRect(59, 97, 136, 145, this.screen.toRgb565(89, 46, 30));

                    this.screen.drawRect(60, 98, 134, 143, this.screen.toRgb565(255, 255, 255));

                    this.screen.fillRect(61, 99, 133, 142, this.screen.toRgb565(255, 216, 139));

                    this.screen.drawRect(63, 101, 128, 118, this.screen.toRgb565(176, 131, 108));

                    this.screen.fillRect(64, 102, 127, 117, this.screen.toRgb565(254, 249, 157));

                    this.saveManager.drawWrappedText(s2, 64, 110, 18, 12, null, 0, 0, 0, 0, false);

                    // Same button logic as the stage-38 prompt, with the highlight box under the
                    // button that choice selects.
                    if (asking)
                    {
                        if (choice == 0)
                        {
                            this.screen.drawRect(72, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(73, 223, 41, 18, this.screen.toRgb565(254, 249, 157));
                        }
                        else
                        {
                            this.screen.drawRect(139, 222, 42, 19, this.screen.toRgb565(176, 131, 108));

                            this.screen.fillRect(140, 223, 41, 18, this.screen.toRgb565(254, 249, 157));
                        }

                        this.saveManager.drawString(93, 225, "是", this.screen.toRgb565(89, 46, 30), 0, 1, choice == 0);

                        this.saveManager.drawString(160, 225, "否", this.screen.toRgb565(89, 46, 30), 0, 1, choice != 0);

                        return;
                    }
                }

                return;
            }
            case 1:
            {
                this.battleScreen.drawHelpPage(true, this.state.depth == 2);

                return;
            }
            case 2:
            {
                this.battleScreen.drawSettingsMenu(true, this.state.depth == 2);

                return;
            }
        }
    }

    /**
     * Draws the achievement list in the same layout as the item list, using
     * achievements.progress.completed and achievements.entries. Unlike the item list it does not
     * clamp top; handleKey's scroll rule keeps top at 45 or below.
     */
    private void drawAchievementList()
    {
        final int top = this.state.scrollTop[this.state.cursor[this.state.tab]];

        final int selected = this.state.selection[this.state.cursor[this.state.tab]];

        final String s = "????";

        this.sprites.drawPoseOrMarker(this.state.menuSprite, 45, 0, 121, 162, false);

        this.saveManager.drawScrollBar(186, 121, 89, selected, 50);

        for (int i = 0; i < 5; ++i)
        {
            // The highlight band appears only while the list has focus at depth 2.
            if (selected == top + i && this.state.depth == 2)
            {
                this.screen.fillRect(64, 121 + i * 18, 120, 18, this.screen.toRgb565(236, 171, 107));
            }

            String number;

            // Numbers are 1-based and padded to two digits, so entry index 9 prints 10 and index 8
            // prints 09.
            if (top + i + 1 < 10)
            {
                number = new StringBuffer("0").append(top + i + 1).toString();
            }
            else
            {
                number = new StringBuffer().append(top + i + 1).toString();
            }

            if (this.achievements.progress.completed[top + i])
            {
                this.screen.drawText(68, 123 + i * 18, number, this.screen.toRgb565(255, 255, 255));

                this.screen.drawText(90, 123 + i * 18, this.achievements.entries[top + i].name, this.screen.toRgb565(255, 255, 255));
            }
            else
            {
                this.screen.drawText(68, 123 + i * 18, number, this.screen.toRgb565(128, 128, 128));

                this.screen.drawText(90, 123 + i * 18, this.achievements.entries[top + i].name, this.screen.toRgb565(128, 128, 128));
            }
        }

        // Only a completed achievement reveals its description; otherwise the placeholder string
        // is shown.
        if (this.achievements.progress.completed[selected])
        {
            final String description = this.achievements.entries[selected].description;

            this.saveManager.drawWrappedText(description, 65, 218, 18, 12, null, 0, 0, 0, 0, false);

            return;
        }

        this.saveManager.drawWrappedText(s, 65, 218, 18, 12, null, 0, 0, 0, 0, false);
    }

    /**
     * Draws the three hotkey slots of one weapon at x + 27 + i * 27 and y + 130. An empty slot is
     * a dark square, and a bound one shows its skill icon. Each slot then gets its marker, pose i
     * + 21, and a triple border three pixels out.
     */
    private void drawSkillSlots(final byte weapon, final int x, final int y)
    {
        final LevelState levelState = (LevelState)this.player.player.data;

        for (int i = 0; i < 3; ++i)
        {
            // A negative slot value means unbound, which is what handleKey writes when it clears a
            // slot.
            if (levelState.skillSlots[weapon][i] < 0)
            {
                this.screen.fillRect(x + 27 - 3 + i * 27, y + 130 - 3, 25, 25, this.screen.toRgb565(73, 36, 0));
            }
            else
            {
                this.sprites.drawPoseOrMarker(this.state.skillSprite, levelState.skillSlots[weapon][i], 0, x + 27 + i * 27, y + 130, false);
            }

            this.sprites.drawPoseOrMarker(this.state.menuSprite, (short)(i + 21), 0, x + 27 + i * 27, y + 130, false);

            this.screen.drawRect(x + 27 - 3 + i * 27, y + 130 - 3, 25, 25, this.screen.toRgb565(89, 46, 30));

            this.screen.drawRect(x + 27 - 2 + i * 27, y + 130 - 2, 23, 23, this.screen.toRgb565(255, 219, 171));

            this.screen.drawRect(x + 27 - 1 + i * 27, y + 130 - 1, 21, 21, this.screen.toRgb565(89, 46, 30));
        }
    }
}
