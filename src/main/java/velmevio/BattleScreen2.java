package velmevio;

public final class BattleScreen2
{
    private GameState resources;
    private GameSaveManager canvas;
    private SpriteManager sprites;
    private BattleScreen menu;
    private ScreenPainter graphics;
    private GameStateManager input;
    private Dialog fonts;
    private PlayerController heroes;
    private StageController cards;
    private UnitController levels;

    public PlayerState state;

    private AchievementManager pets;

    private TextPanel battle;

    public String confirmText = "确认";

    public BattleScreen2()
    {
        this.state = new PlayerState();

        final short[][] array = { { 3, 82 }, { 38, 100 }, { 38, 66 }, { 73, 100 }, { 108, 82 }, { 3, 19 }, { 38, 36 }, { 38, 3 }, { 73, 36 }, { 73, 3 }, { 3, 85 }, { 38, 85 }, { 73, 102 }, { 73, 69 }, { 73, 36 }, { 108, 69 }, { 3, 22 }, { 38, 22 }, { 108, 36 }, { 108, 3 }, { 3, 82 }, { 38, 82 }, { 73, 36 }, { 73, 65 }, { 73, 94 }, { 109, 82 }, { 3, 20 }, { 38, 36 }, { 38, 3 }, { 108, 50 } };

        this.resources = GameState.instance;
    }

    public final void bindFields()
    {
        this.canvas = this.resources.saveManager;
        this.sprites = this.resources.sprites;
        this.menu = this.resources.battleScreen;
        this.graphics = this.resources.screen;
        this.input = this.resources.stateManager;
        this.fonts = this.resources.dialog;
        this.heroes = this.resources.player;
        this.cards = this.resources.stage;
        this.levels = this.resources.unitController;
        this.pets = this.resources.achievements;
    }

    public final void reset()
    {
        this.canvas.width = 240;
        this.canvas.height = 320;

        this.canvas.x = this.canvas.width / 2;
        this.canvas.y = this.canvas.height / 2;

        this.state.timer = 0;

        for (int i = 0; i < 5; ++i)
        {
            this.sprites.loadSprite("pet", i, this.state.actions[i]);

            SpriteManager.resetState(this.state.stats[i]);
        }

        this.menu.loadLevelNodes();

        if (this.canvas.progress.stage == 38)
        {
            this.state.level = 4;
        }

        this.resources.pixelBuffer = null;

        this.graphics.buffer = null;
    }

    public final void refresh()
    {
        this.canvas.saveProgress();
        this.canvas.saveLevel();

        this.sprites.unloadSprite(this.state.actions[0]);

        this.sprites.unloadSprite(this.state.actions[1]);

        this.sprites.unloadSprite(this.state.actions[2]);

        this.sprites.unloadSprite(this.state.actions[3]);

        this.sprites.unloadSprite(this.state.actions[4]);

        this.menu.releaseLevelNodes();
    }

    public final boolean handleKey(final BoxedInt boxedInt)
    {
        if (boxedInt.value == 0)
        {
            return false;
        }
        if (this.input.inputReady)
        {
            return false;
        }

        this.canvas.handleVolumeKey(boxedInt);

        if (this.state.timer == 0)
        {
            final byte[] array = { 5, 2, 2, 1, 2 };

            switch (boxedInt.value)
            {
                case -5:
                case 53:
                {
                    if (this.canvas.progress.stage == 38 && this.state.level != 4)
                    {
                        break;
                    }
                    final int[] slotB = this.state.slotB;
                    final int[] slotA = this.state.slotA;
                    final int level = this.state.level;
                    final int n = 0;
                    final int n2 = slotA[level];
                    slotB[n2] = n;
                    this.state.slotC[this.state.slotA[this.state.level]] = 0;

                    this.state.timer = 1;

                    if (this.state.level == 1)
                    {
                        this.state.timer = 0;
                    }
                    else if (this.state.level != 0)
                    {
                        this.state.timer = 2;
                    }

                    break;
                }
                case -8:
                case -7:
                {
                    this.canvas.saveSettings();

                    this.input.swapState();

                    return true;
                }
                case 54:
                case -4:
                {
                    ++this.state.level;

                    if (this.state.level > 4)
                    {
                        this.state.level = 0;
                    }

                    this.state.slotA[this.state.level] = 0;

                    this.state.slotD[this.state.slotA[this.state.level]] = 0;

                    this.state.slotC[this.state.slotA[this.state.level]] = 0;

                    this.state.slotB[this.state.slotA[this.state.level]] = 0;

                    break;
                }
                case 52:
                case -3:
                {
                    --this.state.level;

                    if (this.state.level < 0)
                    {
                        this.state.level = 4;
                    }

                    this.state.slotA[this.state.level] = 0;

                    this.state.slotD[this.state.slotA[this.state.level]] = 0;

                    this.state.slotC[this.state.slotA[this.state.level]] = 0;

                    this.state.slotB[this.state.slotA[this.state.level]] = 0;

                    break;
                }
                case 56:
                case -2:
                {
                    if (this.state.level != 0)
                    {
                        this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], this.state.level == 3 ? 2 : 3, true);
                    }

                    break;
                }
                case 50:
                case -1:
                {
                    if (this.state.level != 0)
                    {
                        this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], this.state.level == 3 ? 2 : 3, false);
                    }

                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            switch (this.state.level)
            {
                case 0:
                {
                    if (this.canvas.progress.stage == 38)
                    {
                        break;
                    }

                    final byte b = (byte)this.state.slotA[this.state.level];

                    final int n5 = this.state.slotB[this.state.slotA[this.state.level]];
                    if (this.state.timer == 1)
                    {
                        switch (boxedInt.value)
                        {
                            case 54:
                            case -4:
                            case 56:
                            case -2:
                            {
                                this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], 5, true);

                                break;
                            }
                            case 52:
                            case -3:
                            case 50:
                            case -1:
                            {
                                this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], 5, false);

                                break;
                            }
                            case 53:
                            case -5:
                            {
                                if (this.canvas.progress.unlocked[b])
                                {
                                    this.state.state = 0;

                                    this.state.timer = 2;
                                }

                                break;
                            }
                            case -8:
                            case -7:
                            {
                                this.state.timer = 0;

                                break;
                            }
                        }

                        break;
                    }
                    if (this.state.timer == 2)
                    {
                        if (this.state.state == 9)
                        {
                            switch (boxedInt.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 10)
                        {
                            switch (boxedInt.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 1)
                        {
                            switch (boxedInt.value)
                            {
                                case 54:
                                case -4:
                                {
                                    this.state.slotC[this.state.slotA[this.state.level]] = GameSaveManager.cycle(this.state.slotC[this.state.slotA[this.state.level]], 2, false);

                                    break;
                                }
                                case 52:
                                case -3:
                                {
                                    this.state.slotC[this.state.slotA[this.state.level]] = GameSaveManager.cycle(this.state.slotC[this.state.slotA[this.state.level]], 2, true);

                                    break;
                                }
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 5)
                        {
                            switch (boxedInt.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 3)
                        {
                            switch (boxedInt.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 8)
                        {
                            switch (boxedInt.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 4)
                        {
                            switch (boxedInt.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 6)
                        {
                            switch (boxedInt.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 7)
                        {
                            switch (boxedInt.value)
                            {
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }

                            break;
                        }

                        if (this.state.state == 0)
                        {
                            switch (boxedInt.value)
                            {
                                case 54:
                                case -4:
                                case 56:
                                case -2:
                                {
                                    this.state.slotB[this.state.slotA[this.state.level]] = GameSaveManager.cycle(this.state.slotB[this.state.slotA[this.state.level]], 2, true);

                                    break;
                                }
                                case 52:
                                case -3:
                                case 50:
                                case -1:
                                {
                                    this.state.slotB[this.state.slotA[this.state.level]] = GameSaveManager.cycle(this.state.slotB[this.state.slotA[this.state.level]], 2, false);

                                    break;
                                }
                                case 53:
                                case -5:
                                {
                                    if (n5 == 1 && this.canvas.progress.heroLevels[b] >= 5)
                                    {
                                        break;
                                    }

                                    if (this.canvas.progress.pendingPoints > 0)
                                    {
                                        if (n5 == 0 && this.canvas.progress.selectedHero == b)
                                        {
                                            this.state.state = 8;

                                            break;
                                        }

                                        if (n5 == 0)
                                        {
                                            // deactivate every unit of type 6 before the summon
                                            final StageController stage = this.cards;
                                            ListNode objects = null;

                                            if (stage.unitTable.stream != null)
                                            {
                                                objects = stage.unitTable.stream;
                                            }

                                            for (int n = 0; objects != null && n < objects.size; ++n)
                                            {
                                                final Character entity = (Character)stage.unitTable.stream.peekItem(n);

                                                if (stage.getUnitClass(entity) == 6)
                                                {
                                                    entity.isVisible = false;
                                                }
                                            }

                                            final PlayerController playerController = this.heroes;

                                            int x;

                                            x = this.heroes.player.moveState.x;

                                            final PlayerController playerController2 = playerController;

                                            playerController2.summonElf(x, b);

                                            this.canvas.progress.selectedHero = b;

                                            this.state.state = 3;

                                            if (b == 4)
                                            {
                                                this.canvas.progress.selectedSkill = (byte)this.heroes.skillGroups[b].lineX[this.canvas.progress.heroLevels[b]];
                                            }

                                            --this.canvas.progress.pendingPoints;

                                            this.canvas.saveProgress();

                                            break;
                                        }

                                        if (this.canvas.progress.heroLevels[b] >= 5)
                                        {
                                            this.state.state = 6;
                                        }
                                        else
                                        {
                                            final short n6 = (short)this.resources.randomRange(0, 99);
                                            if (n6 < this.heroes.skillGroups[this.canvas.progress.heroLevels[b]].lineCount)
                                            {
                                                ++this.canvas.progress.heroLevels[b];
                                                this.state.state = 4;
                                            }
                                            else
                                            {
                                                this.state.state = 5;
                                            }

                                            if (b == 4)
                                            {
                                                this.canvas.progress.selectedSkill = (byte)this.heroes.skillGroups[b].lineX[this.canvas.progress.heroLevels[b]];
                                            }

                                            --this.canvas.progress.pendingPoints;
                                        }

                                        this.canvas.saveProgress();

                                        break;
                                    }

                                    this.state.state = 1;

                                    this.state.slotC[this.state.slotA[this.state.level]] = 0;

                                    break;
                                }
                                case -8:
                                case -7:
                                {
                                    this.state.timer = 1;

                                    break;
                                }
                            }
                        }
                    }

                    break;
                }
                case 2:
                {
                    if (this.state.timer != 1 && this.state.timer != 2)
                    {
                        if (this.state.timer == 3)
                        {
                            if (this.canvas.progress.stage != 38)
                            {
                                final LevelState levelState2 = (LevelState)this.heroes.player.owner;

                                final byte b7 = (byte)this.state.slotA[this.state.level];

                                final int n11 = this.state.slotB[this.state.slotA[this.state.level]];

                                final byte b8 = (byte)(n11 + b7 * 10);

                                switch (boxedInt.value)
                                {
                                    case -8:
                                    case -7:
                                    {
                                        this.state.timer = 2;

                                        break;
                                    }
                                    case 53:
                                    case -5:
                                    {
                                        if (this.heroes.canLearn(b8) && levelState2.keys[b7] > 0 && levelState2.tags[b8] < 3)
                                        {
                                            this.state.timer = 4;

                                            this.state.state = 0;

                                            break;
                                        }
                                        if (levelState2.tags[b8] >= 3)
                                        {
                                            this.state.state = 3;

                                            this.state.timer = 4;

                                            break;
                                        }
                                        if (!this.heroes.canLearn(b8))
                                        {
                                            this.state.state = 1;

                                            this.state.timer = 4;

                                            break;
                                        }
                                        if (levelState2.keys[b7] <= 0)
                                        {
                                            this.state.state = 2;

                                            this.state.timer = 4;
                                        }

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            break;
                        }

                        if (this.state.timer == 4)
                        {
                            if (this.canvas.progress.stage != 38)
                            {
                                final byte b9 = (byte)this.state.slotA[this.state.level];

                                final int n12 = this.state.slotB[this.state.slotA[this.state.level]];

                                final byte b10 = (byte)(n12 + b9 * 10);

                                final LevelState levelState3 = (LevelState)this.heroes.player.owner;

                                final byte b11 = (byte)this.state.slotD[this.state.slotA[this.state.level]];

                                switch (boxedInt.value)
                                {
                                    case -8:
                                    case -7:
                                    {
                                        if (this.state.state == 0)
                                        {
                                            this.state.timer = 3;
                                        }

                                        break;
                                    }
                                    case 53:
                                    case -5:
                                    {
                                        switch (this.state.state)
                                        {
                                            case 0:
                                            {
                                                if (b11 == 0)
                                                {
                                                    if (levelState3.tags[b10] < 3)
                                                    {
                                                        levelState3.tags[b10]++;

                                                        levelState3.keys[b9]--;

                                                        this.state.state = 4;
                                                    }

                                                    break;
                                                }

                                                this.state.timer = 3;

                                                break;
                                            }
                                            case 1:
                                            {
                                                this.state.timer = 3;

                                                break;
                                            }
                                            case 2:
                                            {
                                                this.state.timer = 3;

                                                break;
                                            }
                                            case 3:
                                            {
                                                this.state.timer = 3;

                                                break;
                                            }
                                            case 4:
                                            {
                                                this.state.timer = 2;

                                                break;
                                            }
                                            default:
                                                break;
                                        }

                                        break;
                                    }
                                    case 54:
                                    case -4:
                                    {
                                        this.state.slotD[this.state.slotA[this.state.level]] = GameSaveManager.cycle(this.state.slotD[this.state.slotA[this.state.level]], 2, false);

                                        break;
                                    }
                                    case 52:
                                    case -3:
                                    {
                                        this.state.slotD[this.state.slotA[this.state.level]] = GameSaveManager.cycle(this.state.slotD[this.state.slotA[this.state.level]], 2, true);

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }

                        break;
                    }

                    if (this.canvas.progress.stage != 38)
                    {
                        if (this.state.timer == 1)
                        {
                            switch (boxedInt.value)
                            {
                                case -8:
                                case -7:
                                {
                                    this.state.timer = 0;

                                    break;
                                }
                                case -5:
                                {
                                    this.state.timer = 2;

                                    break;
                                }
                                case 56:
                                case -2:
                                {
                                    this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], 3, true);

                                    break;
                                }
                                case 50:
                                case -1:
                                {
                                    this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], 3, false);

                                    break;
                                }
                                default:
                                    break;
                            }

                            break;
                        }
                        if (this.state.timer == 2)
                        {
                            switch (boxedInt.value)
                            {
                                case -8:
                                case -7:
                                {
                                    this.state.timer = 0;

                                    break;
                                }
                                case -5:
                                {
                                    this.state.timer = 3;

                                    break;
                                }
                                case -2:
                                {
                                    this.state.slotB[this.state.slotA[this.state.level]]++;

                                    if (this.state.slotB[this.state.slotA[this.state.level]] >= 10)
                                    {
                                        this.state.slotB[this.state.slotA[this.state.level]] = 9;
                                    }
                                    else if (this.state.slotB[this.state.slotA[this.state.level]] - this.state.slotC[this.state.slotA[this.state.level]] > 4)
                                    {
                                        this.state.slotC[this.state.slotA[this.state.level]]++;
                                    }

                                    break;
                                }
                                case -1:
                                {
                                    this.state.slotB[this.state.slotA[this.state.level]]--;

                                    if (this.state.slotB[this.state.slotA[this.state.level]] < 0)
                                    {
                                        this.state.slotB[this.state.slotA[this.state.level]] = 0;
                                    }
                                    else if (this.state.slotC[this.state.slotA[this.state.level]] > this.state.slotB[this.state.slotA[this.state.level]])
                                    {
                                        this.state.slotC[this.state.slotA[this.state.level]]--;
                                    }

                                    break;
                                }
                                case 55:
                                case 56:
                                case 57:
                                {
                                    final LevelState levelState = (LevelState)this.heroes.player.owner;
                                    final byte b3 = (byte)this.state.slotA[this.state.level];

                                    final int n8 = this.state.slotB[this.state.slotA[this.state.level]];

                                    final byte b4 = (byte)(n8 + b3 * 10);
                                    final int n9 = boxedInt.value - 55;
                                    final byte b5 = levelState.keyGrid[b3][n9];

                                    final PlayerController heroes = this.heroes;

                                    final byte b6 = b4;

                                    final BattleActor[] layers;

                                    if ((layers = ((LevelState)heroes.player.owner).layers)[b6].level < 2 && levelState.tags[b4] > 0)
                                    {
                                        if (b5 != b4)
                                        {
                                            levelState.keyGrid[b3][n9] = b4;

                                            if (b5 >= 0)
                                            {
                                                this.sprites.unloadSprite(this.heroes.effectSprites[b5]);
                                            }

                                            for (int n10 = 0; n10 < 3; ++n10)
                                            {
                                                if (n10 != n9 && levelState.keyGrid[b3][n10] == b4)
                                                {
                                                    levelState.keyGrid[b3][n10] = -1;
                                                }
                                            }

                                            this.sprites.loadSprite("heroskill", b4, this.heroes.effectSprites[b4]);
                                        }

                                        break;
                                    }

                                    levelState.keyGrid[b3][n9] = -1;

                                    if (b5 >= 0)
                                    {
                                        this.sprites.unloadSprite(this.heroes.effectSprites[b5]);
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
                case 3:
                {
                    if (this.canvas.progress.stage != 38)
                    {
                        if (this.state.timer == 1)
                        {
                            switch (boxedInt.value)
                            {
                                case -8:
                                case -7:
                                {
                                    this.state.timer = 0;

                                    break;
                                }
                                case 53:
                                case -5:
                                {
                                    this.state.timer = 2;

                                    break;
                                }
                                case 56:
                                case -2:
                                {
                                    this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], 2, true);

                                    break;
                                }
                                case 50:
                                case -1:
                                {
                                    this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], 2, false);

                                    break;
                                }
                                default:
                                    break;
                            }

                            break;
                        }
                        if (this.state.timer == 2)
                        {
                            switch (this.state.slotA[this.state.level])
                            {
                                case 0:
                                {
                                    switch (boxedInt.value)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            this.state.timer = 0;

                                            break;
                                        }
                                        case -2:
                                        case 56:
                                        {
                                            this.state.slotB[this.state.slotA[this.state.level]]++;

                                            if (this.state.slotB[this.state.slotA[this.state.level]] >= 50)
                                            {
                                                this.state.slotB[this.state.slotA[this.state.level]] = 49;
                                            }
                                            else if (this.state.slotB[this.state.slotA[this.state.level]] - this.state.slotC[this.state.slotA[this.state.level]] > 4)
                                            {
                                                this.state.slotC[this.state.slotA[this.state.level]]++;
                                            }

                                            break;
                                        }
                                        case -1:
                                        case 50:
                                        {
                                            this.state.slotB[this.state.slotA[this.state.level]]--;

                                            if (this.state.slotB[this.state.slotA[this.state.level]] < 0)
                                            {
                                                this.state.slotB[this.state.slotA[this.state.level]] = 0;
                                            }
                                            else if (this.state.slotC[this.state.slotA[this.state.level]] > this.state.slotB[this.state.slotA[this.state.level]])
                                            {
                                                this.state.slotC[this.state.slotA[this.state.level]]--;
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
                                    switch (boxedInt.value)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            this.state.timer = 1;

                                            break;
                                        }
                                        case -2:
                                        case 56:
                                        {
                                            this.state.slotB[this.state.slotA[this.state.level]]++;

                                            if (this.state.slotB[this.state.slotA[this.state.level]] >= 50)
                                            {
                                                this.state.slotB[this.state.slotA[this.state.level]] = 49;
                                            }
                                            else if (this.state.slotB[this.state.slotA[this.state.level]] - this.state.slotC[this.state.slotA[this.state.level]] > 4)
                                            {
                                                this.state.slotC[this.state.slotA[this.state.level]]++;
                                            }

                                            break;
                                        }
                                        case -1:
                                        case 50:
                                        {
                                            this.state.slotB[this.state.slotA[this.state.level]]--;

                                            if (this.state.slotB[this.state.slotA[this.state.level]] < 0)
                                            {
                                                this.state.slotB[this.state.slotA[this.state.level]] = 0;
                                            }
                                            else if (this.state.slotC[this.state.slotA[this.state.level]] > this.state.slotB[this.state.slotA[this.state.level]])
                                            {
                                                this.state.slotC[this.state.slotA[this.state.level]]--;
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
                case 4:
                {
                    if (this.state.timer == 1)
                    {
                        switch (boxedInt.value)
                        {
                            case -8:
                            case -7:
                            {
                                this.state.timer = 0;

                                break;
                            }
                            case 53:
                            case -5:
                            {
                                this.state.timer = 2;

                                break;
                            }
                            case 56:
                            case -2:
                            {
                                this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], 3, true);

                                break;
                            }
                            case 50:
                            case -1:
                            {
                                this.state.slotA[this.state.level] = GameSaveManager.cycle(this.state.slotA[this.state.level], 3, false);

                                break;
                            }
                            default:
                                break;
                        }
                    }
                    else if (this.state.timer == 2)
                    {
                        switch (this.state.slotA[this.state.level])
                        {
                            case 0:
                            {
                                switch (boxedInt.value)
                                {
                                    case -8:
                                    case -7:
                                    {
                                        this.state.timer = 0;

                                        break;
                                    }
                                    case 53:
                                    case -5:
                                    {
                                        if (this.canvas.progress.stage != 38)
                                        {
                                            if (this.state.slotB[this.state.slotA[this.state.level]] == 0)
                                            {
                                                final LevelState levelState4 = (LevelState)this.heroes.player.owner;
                                                final short scrollX = (short)this.resources.lastScrollX;

                                                levelState4.scrollX = scrollX;
                                                this.canvas.saveLevel();

                                                this.battle = this.resources.getTextPanel();

                                                this.battle.loadLabels();

                                                this.input.swapState();

                                                this.menu.applyMoveSpeed(this.canvas.settings.speedLevel);

                                                this.input.setState(4);

                                                this.resources.releaseTextPanel();

                                                this.resources.running = false;

                                                if (this.canvas.progress.questItem > 0)
                                                {
                                                    this.canvas.progress.learned[this.canvas.progress.questItem - 1] = false;
                                                }

                                                this.canvas.progress.questStep = 0;

                                                this.canvas.saveSettings();
                                            }
                                            else
                                            {
                                                this.state.timer = 0;
                                            }

                                            return true;
                                        }
                                        if (this.state.slotB[this.state.slotA[this.state.level]] == 0)
                                        {
                                            this.input.swapState();

                                            this.input.setState(2);
                                        }
                                        else
                                        {
                                            this.state.timer = 0;
                                        }

                                        return true;
                                    }
                                    case -4:
                                    case 54:
                                    {
                                        this.state.slotB[this.state.slotA[this.state.level]]++;

                                        if (this.state.slotB[this.state.slotA[this.state.level]] > 1)
                                        {
                                            this.state.slotB[this.state.slotA[this.state.level]] = 0;
                                        }

                                        break;
                                    }
                                    case -3:
                                    case 52:
                                    {
                                        this.state.slotB[this.state.slotA[this.state.level]]--;

                                        if (this.state.slotB[this.state.slotA[this.state.level]] < 0)
                                        {
                                            this.state.slotB[this.state.slotA[this.state.level]] = 1;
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
                                if (boxedInt.value == -8 || boxedInt.value == -7)
                                {
                                    this.state.timer = 0;
                                }

                                this.menu.onKeyReleased(boxedInt);

                                break;
                            }
                            case 2:
                            {
                                if (boxedInt.value != -8 && boxedInt.value != -7)
                                {
                                    this.menu.onKeyPressed(boxedInt);

                                    break;
                                }

                                this.state.timer = 0;

                                break;
                            }
                            default:
                                break;
                        }
                    }

                    return false;
                }
                default:
                    break;
            }
        }
        boxedInt.value = 0;
        return false;
    }

    public final void update()
    {
        switch (this.state.level)
        {
            case 0:
            {
                if (this.state.timer != 1)
                {
                    break;
                }

                for (int i = 0; i < 5; ++i)
                {
                    this.sprites.advanceFrame(this.state.actions[i], this.state.stats[i]);
                }

                break;
            }
        }

        final BattleScreen move = this.menu;

        ++move.cursorX;

        final BattleScreen move2 = this.menu;

        ++move2.centerY;

        if (this.menu.centerY > 4)
        {
            this.menu.centerY = 4;
        }
    }

    public final void draw()
    {
        this.graphics.drawRect(40, 76, 160, 17, this.graphics.toRgb565(89, 46, 30));

        this.graphics.drawRect(41, 77, 158, 17, this.graphics.toRgb565(255, 255, 255));

        this.graphics.fillRect(42, 78, 157, 18, this.graphics.toRgb565(251, 226, 159));

        this.graphics.drawRect(40, 93, 160, 173, this.graphics.toRgb565(89, 46, 30));

        this.graphics.drawRect(41, 94, 158, 171, this.graphics.toRgb565(251, 226, 159));

        this.graphics.drawRect(42, 95, 156, 169, this.graphics.toRgb565(89, 46, 30));

        this.graphics.fillRect(43, 96, 155, 168, this.graphics.toRgb565(203, 160, 98));

        for (int i = 0; i < 5; ++i)
        {
            if (this.state.level != i || this.canvas.progress.stage == 38)
            {
                this.graphics.drawLine(50 + i * 30, 83, 61 + i * 30 + 3, 82, this.graphics.toRgb565(200, 160, 96));

                this.graphics.fillRect(57 + i * 30, 83, 10, 9, this.graphics.toRgb565(106, 49, 42));

                this.sprites.drawPoseOrMarker(this.state.mainAction, 1, 0, 61 + i * 30, 93, false);

                this.sprites.drawPoseOrMarker(this.state.mainAction, (short)(i + 2), 0, 61 + i * 30, 94, false);
            }
        }

        this.graphics.drawLine(50 + this.state.level * 30, 80, 61 + this.state.level * 30 + 14, 80, this.graphics.toRgb565(88, 44, 24));

        this.graphics.fillRect(50 + this.state.level * 30, 81, 20, 13, this.graphics.toRgb565(203, 160, 98));

        this.sprites.drawPoseOrMarker(this.state.mainAction, 0, 0, 61 + this.state.level * 30, 95, false);

        this.sprites.drawPoseOrMarker(this.state.mainAction, (short)(8 + this.state.level), 0, 61 + this.state.level * 30, 96, false);

        if (this.canvas.progress.stage == 38 && this.state.level != 4)
        {
            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

            this.graphics.drawRect(49, 101, 142, 137, this.graphics.toRgb565(176, 131, 108));

            this.graphics.fillRect(50, 102, 141, 136, this.graphics.toRgb565(254, 249, 157));

            this.canvas.drawString(120, 150, "在练习模式只能", this.graphics.toRgb565(255, 0, 0), 0, 1, true);

            this.canvas.drawString(120, 180, "使用一部分功能", this.graphics.toRgb565(255, 0, 0), 0, 1, true);

            return;
        }

        switch (this.state.level)
        {
            case 0:
            {
                final int n = this.state.slotA[this.state.level];

                final int n1 = this.state.slotB[this.state.slotA[this.state.level]];

                final Rect box = this.sprites.getDefaultBox(this.state.mainAction, 7, 0, 0);

                switch (this.state.timer)
                {
                    case 0:
                    case 1:
                    {
                        this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                        this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                        this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                        this.graphics.fillRect(48, 100, 145, 64, this.graphics.toRgb565(89, 46, 30));

                        this.graphics.drawRect(47, 165, 146, 76, this.graphics.toRgb565(176, 131, 108));

                        this.graphics.fillRect(48, 166, 145, 75, this.graphics.toRgb565(254, 249, 157));

                        this.graphics.drawRect(80, 243, 80, 15, this.graphics.toRgb565(176, 131, 108));

                        this.graphics.fillRect(82, 245, 77, 12, this.graphics.toRgb565(176, 131, 108));

                        for (int j = 0; j < 5; ++j)
                        {
                            final int n2 = 64 + j * 20;

                            int n3 = 101;

                            if (j % 2 == 1)
                            {
                                n3 += 30;
                            }

                            if (this.canvas.progress.unlocked[j])
                            {
                                this.sprites.drawPoseOrMarker(this.state.mainAction, 54, 0, n2, n3, false);

                                this.graphics.fillRect(n2 + 2, n3 + 2, 28, 26, this.graphics.toRgb565(89, 46, 30));

                                if (this.canvas.progress.selectedHero == j)
                                {
                                    this.graphics.fillRect(n2 + 2, n3 + 2, 28, 26, this.graphics.toRgb565(176, 131, 108));

                                    this.sprites.drawPoseParts(this.state.actions[j], 1, this.state.stats[j].level, n2 + 17, n3 + 27, false);
                                }
                                else
                                {
                                    this.sprites.drawPoseParts(this.state.actions[j], 0, this.state.stats[j].level, n2 + 17, n3 + 27, false);
                                }

                                this.canvas.drawNumber(this.canvas.progress.heroLevels[j] + 1, n2 + 24, n3 + 20, this.fonts.getImage(278, true), box, 0, 0);
                            }
                            else
                            {
                                this.sprites.drawPoseOrMarker(this.state.mainAction, 54, 0, n2, n3, false);
                            }
                        }

                        for (int k = 0; k < 5; ++k)
                        {
                            final int n4 = 64 + k * 20;

                            int n5 = 101;

                            if (k % 2 == 1)
                            {
                                n5 += 30;
                            }

                            if (this.state.timer == 1 && n == k)
                            {
                                this.graphics.drawRect(n4, n5 - 1, 32, 30, this.graphics.toRgb565(255, 0, 0));

                                this.graphics.drawRect(n4 - 1, n5 - 2, 34, 32, this.graphics.toRgb565(255, 0, 0));
                            }
                        }

                        this.sprites.drawPoseOrMarker(this.state.mainAction, 56, 0, 90, 244, false);

                        this.sprites.drawPoseOrMarker(this.state.mainAction, 57, 0, 117, 248, false);

                        this.canvas.drawNumber(this.canvas.progress.pendingPoints, 140, 247, this.fonts.getImage(278, true), box, 0, 0);

                        if (this.state.timer == 1)
                        {
                            this.canvas.drawString(61, 167, this.heroes.skillGroups[n].title, 0, 0, 0, false);

                            if (this.canvas.progress.unlocked[n])
                            {
                                this.canvas.drawWrappedText(this.heroes.skillGroups[n].lines[this.canvas.progress.heroLevels[n]], 52, 183, 18, 12, null, 0, 0, 0, 0, false);
                            }
                        }

                        return;
                    }
                    case 2:
                    {
                        if (this.state.state == 0)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            if (n1 == 0)
                            {
                                this.canvas.drawWrappedText(new StringBuffer("使用精灵石让").append(this.heroes.skillGroups[n].title).append("醒来。").toString(), 53, 110, 18, 12, null, 0, 0, 0, 0, false);

                                this.graphics.drawRect(58, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                                this.graphics.fillRect(59, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));
                            }
                            else
                            {
                                if (this.canvas.progress.heroLevels[n] < 5)
                                {
                                    final String text = this.heroes.skillGroups[n].lines[this.canvas.progress.heroLevels[n] + 1];

                                    this.canvas.drawWrappedText(this.heroes.skillGroups[n].title, 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                                    this.canvas.drawWrappedText(text, 54, 130, 18, 12, null, 0, 0, 0, 0, false);
                                }
                                else
                                {
                                    this.canvas.drawWrappedText("不能继续成长了", 54, 110, 18, 12, null, 0, 0, 0, 0, false);
                                }

                                this.graphics.drawRect(139, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                                this.graphics.fillRect(140, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));
                            }

                            this.canvas.drawString(75, 223, "召唤", this.graphics.toRgb565(89, 46, 30), 0, 1, n1 == 0);

                            this.canvas.drawString(155, 223, "培养", this.graphics.toRgb565(89, 46, 30), 0, 1, n1 != 0);
                        }
                        else if (this.state.state == 2)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 123, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 122, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawWrappedText("接续中…", 54, 110, 18, 12, null, 0, 0, 0, 0, false);
                        }
                        else if (this.state.state == 1)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawWrappedText("没有剩余的精灵石。", 51, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, "确定", this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.state == 3)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawWrappedText("精灵被唤醒过来了，可以帮你了。", 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.state == 8)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawWrappedText("精灵已经醒过来了。", 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.state == 4)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawWrappedText(new StringBuffer("培养成功！精灵变成了").append(this.canvas.progress.heroLevels[n] + 1).append("级.").toString(), 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.state == 5)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawWrappedText("培养失败！精灵石损坏了。", 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.state == 6)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawWrappedText("不能继续成长了。", 54, 110, 18, 12, null, 0, 0, 0, 0, false);

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.state == 9)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.state == 10)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }
                        else if (this.state.state == 7)
                        {
                            this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

                            this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

                            this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

                            this.graphics.drawRect(49, 101, 142, 118, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(50, 102, 141, 117, this.graphics.toRgb565(254, 249, 157));

                            this.graphics.drawRect(99, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(100, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                            this.canvas.drawString(120, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);
                        }

                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            }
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
            case 4:
            {
                this.drawSystemPanel();

                this.menu.advanceFrame();

                return;
            }
        }
    }

    private void drawHeroPanel()
    {
        final LevelState levelState = (LevelState)this.heroes.player.owner;

        final Rect box = this.sprites.getDefaultBox(this.state.mainAction, 7, 0, 0);

        this.graphics.drawRect(45, 97, 150, 145, this.graphics.toRgb565(89, 46, 30));

        this.graphics.drawRect(46, 98, 148, 143, this.graphics.toRgb565(255, 255, 255));

        this.graphics.fillRect(47, 99, 147, 142, this.graphics.toRgb565(255, 216, 139));

        this.graphics.drawRect(49, 100, 142, 58, this.graphics.toRgb565(176, 131, 108));

        this.graphics.fillRect(51, 102, 139, 55, this.graphics.toRgb565(176, 131, 108));

        this.graphics.fillRect(53, 104, 135, 15, this.graphics.toRgb565(255, 216, 140));

        this.canvas.drawString(120, 106, "卡迪", this.graphics.toRgb565(76, 26, 20), 0, 1, false);

        this.canvas.drawNumber(this.heroes.player.attackPower, 129, 121, this.fonts.getImage(278, true), box, 0, 2);

        this.canvas.drawNumber(this.heroes.player.hp, 179, 121, this.fonts.getImage(278, true), box, 0, 2);

        this.canvas.drawNumber(levelState.speedZ, 129, 133, this.fonts.getImage(278, true), box, 0, 2);

        this.canvas.drawNumber(levelState.scrollY, 179, 133, this.fonts.getImage(278, true), box, 0, 2);

        this.graphics.fillRect(57, 144, 127, 11, this.graphics.toRgb565(206, 212, 123));

        this.canvas.drawNumber(levelState.scrollX, 179, 145, this.fonts.getImage(278, true), box, 0, 2);

        for (int i = 0; i < 3; ++i)
        {
            this.graphics.drawRect(64, 160 + i * 27, 127, 25, this.graphics.toRgb565(176, 131, 108));

            this.graphics.fillRect(66, 160 + i * 27 + 2, 124, 22, this.graphics.toRgb565(176, 131, 108));

            this.graphics.fillRect(72, 160 + i * 27 + 15, 112, 8, this.graphics.toRgb565(76, 26, 20));

            this.graphics.fillRect(72, 160 + i * 27 + 15, levelState.enemies[i].exp * 112 / this.heroes.getExpNeeded((short)i), 8, this.graphics.toRgb565(255, 255, 85));

            this.canvas.drawNumber(levelState.enemies[i].level + 1, 97, 160 + i * 27 + 5, this.fonts.getImage(278, true), box, 0, 0);

            this.canvas.drawNumber(levelState.enemies[i].exp, 148, 160 + i * 27 + 5, this.fonts.getImage(278, true), box, 0, 2);

            this.canvas.drawNumber(this.heroes.getExpTarget((byte)i), 183, 160 + i * 27 + 5, this.fonts.getImage(278, true), box, 0, 2);

            this.graphics.fillRect(50, 160 + i * 27 + 8, 11, 13, this.graphics.toRgb565(206, 160, 99));

            this.graphics.fillRect(49, 160 + i * 27 + 8 + 1, 13, 11, this.graphics.toRgb565(206, 160, 99));
        }

        this.sprites.drawPoseOrMarker(this.state.mainAction, 41, 0, 120, 160, false);
    }

    private void drawSkillPanel()
    {
        final int n = this.state.slotC[this.state.slotA[this.state.level]];

        final int n2 = this.state.slotB[this.state.slotA[this.state.level]];

        LevelState levelState = (LevelState)this.heroes.player.owner;

        final byte b = (byte)this.state.slotA[this.state.level];

        final BattleActor[] layers = levelState.layers;

        final Rect box = this.sprites.getDefaultBox(this.state.mainAction, 7, 0, 0);

        this.graphics.drawRect(59, 97, 136, 165, this.graphics.toRgb565(89, 46, 30));

        this.graphics.drawRect(60, 98, 134, 163, this.graphics.toRgb565(255, 255, 255));

        this.graphics.fillRect(61, 99, 133, 162, this.graphics.toRgb565(255, 216, 139));

        for (int i = 0; i < 3; ++i)
        {
            if (i == this.state.slotA[2])
            {
                this.sprites.drawPoseOrMarker(this.state.mainAction, 14, 0, 47, 100 + i * 22, false);

                this.graphics.fillRect(47, 108 + i * 22, 1, 1, this.graphics.toRgb565(89, 46, 30));

                this.graphics.fillRect(48, 108 + i * 22, 1, 1, this.graphics.toRgb565(255, 252, 255));

                this.graphics.fillRect(49, 108 + i * 22, 13, 1, this.graphics.toRgb565(255, 216, 139));

                this.graphics.fillRect(60, 102 + i * 22, 1, 13, this.graphics.toRgb565(255, 216, 139));
            }
            else
            {
                this.sprites.drawPoseOrMarker(this.state.mainAction, 13, 0, 48, 100 + i * 22, false);

                this.graphics.fillRect(48, 108 + i * 22, 1, 1, this.graphics.toRgb565(89, 46, 30));

                this.graphics.fillRect(49, 108 + i * 22, 1, 1, this.graphics.toRgb565(255, 216, 139));

                this.graphics.fillRect(50, 108 + i * 22, 9, 1, this.graphics.toRgb565(207, 129, 90));
            }
        }

        this.sprites.drawPoseOrMarker(this.state.mainAction, 48, 0, 125, 161, false);

        switch (this.state.timer)
        {
            case 1:
            case 2:
            case 0:
            {
                this.graphics.drawRect(62, 100, 34, 17, this.graphics.toRgb565(176, 131, 108));

                this.graphics.fillRect(64, 102, 31, 14, this.graphics.toRgb565(176, 131, 108));

                this.graphics.drawRect(98, 100, 94, 17, this.graphics.toRgb565(176, 131, 108));

                this.graphics.fillRect(100, 102, 91, 14, this.graphics.toRgb565(176, 131, 108));

                this.graphics.fillRect(62, 119, 131, 98, this.graphics.toRgb565(114, 61, 41));

                this.graphics.drawRect(97, 245, 61, 15, this.graphics.toRgb565(176, 131, 108));

                this.graphics.fillRect(99, 247, 58, 12, this.graphics.toRgb565(176, 131, 108));

                this.sprites.drawPoseOrMarker(this.state.mainAction, 42, 0, 123, 162, false);

                this.canvas.drawScrollBar(186, 121, 94, n2, 10);

                for (int j = 0; j < 5; ++j)
                {
                    int n3 = this.graphics.toRgb565(240, 0, 0);

                    if (n2 == n + j && this.state.timer == 2)
                    {
                        this.graphics.fillRect(64, 121 + j * 18, 120, 18, this.graphics.toRgb565(236, 171, 107));
                    }

                    if (this.heroes.canLearn((short)(b * 10 + j + n)) && levelState.tags[b * 10 + j + n] < 3)
                    {
                        n3 = this.graphics.toRgb565(255, 255, 255);
                    }

                    for (int k = 0; k < 3; ++k)
                    {
                        if ((levelState = (LevelState)this.heroes.player.owner).keyGrid[b][k] == b * 10 + j + n)
                        {
                            if (n2 == n + j && this.state.timer == 2)
                            {
                                this.graphics.fillRect(78, 125 + j * 18, 10, 12, this.graphics.toRgb565(255, 255, 171));

                                this.graphics.fillRect(77, 126 + j * 18, 12, 10, this.graphics.toRgb565(255, 255, 171));
                            }
                            else
                            {
                                this.graphics.fillRect(78, 125 + j * 18, 10, 12, this.graphics.toRgb565(151, 108, 47));

                                this.graphics.fillRect(77, 126 + j * 18, 12, 10, this.graphics.toRgb565(151, 108, 47));
                            }

                            this.sprites.drawPoseOrMarker(this.state.mainAction, (short)(k + 21), 0, 78, 126 + j * 18, false);
                        }
                    }

                    String string;

                    if (levelState.tags[b * 10 + j + n] < 3)
                    {
                        string = new StringBuffer().append(levelState.tags[b * 10 + j + n]).toString();
                    }
                    else
                    {
                        string = "*";
                    }

                    levelState = (LevelState)this.heroes.player.owner;

                    this.canvas.drawString(64, 123 + j * 18, string, n3, 0, 0, false);

                    this.graphics.drawText(92, 123 + j * 18, layers[b * 10 + j + n].name, n3);
                }

                final LevelState levelState2 = (LevelState)this.heroes.player.owner;

                this.canvas.drawNumber(levelState2.keys[b], 138, 248, this.fonts.getImage(278, true), box, 0, 0);

                this.drawSkillSlots(b, 63, 91);

                return;
            }
            case 3:
            {
                final byte b2 = (byte)(this.state.slotB[this.state.slotA[this.state.level]] + this.state.slotA[this.state.level] * 10);

                final byte b3 = (byte)this.state.slotA[this.state.level];

                this.graphics.drawRect(59, 97, 136, 165, this.graphics.toRgb565(89, 46, 30));

                this.graphics.drawRect(60, 98, 134, 163, this.graphics.toRgb565(255, 255, 255));

                this.graphics.fillRect(61, 99, 133, 162, this.graphics.toRgb565(255, 216, 139));

                this.graphics.drawRect(62, 102, 130, 135, this.graphics.toRgb565(176, 131, 108));

                this.graphics.fillRect(63, 103, 129, 134, this.graphics.toRgb565(254, 249, 157));

                this.graphics.drawRect(86, 243, 83, 18, this.graphics.toRgb565(176, 131, 108));

                this.graphics.fillRect(87, 244, 82, 17, this.graphics.toRgb565(254, 249, 157));

                this.graphics.drawRect(67, 107, 25, 25, this.graphics.toRgb565(89, 46, 30));

                this.graphics.drawRect(68, 108, 23, 23, this.graphics.toRgb565(255, 219, 171));

                this.graphics.drawRect(69, 109, 21, 21, this.graphics.toRgb565(89, 46, 30));

                this.sprites.drawPoseOrMarker(this.state.currentAction, b2, 0, 70, 110, false);

                this.graphics.drawBoldText(100, 113, this.heroes.getSkillPower(b2), this.graphics.toRgb565(89, 46, 30));

                this.canvas.drawWrappedText(((LevelState)this.heroes.player.owner).layers[b2].title, 64, 140, 18, 12, null, 0, 0, 0, 0, false);

                final LevelState owner = (LevelState)this.heroes.player.owner;

                if (owner.keys[b3] > 0 && owner.tags[b2] < 3)
                {
                    final ImageSprite image = this.fonts.getImage(300, true);

                    this.graphics.drawClipped(90, 245, image.width, image.height, image, 0, 0, 0);

                    return;
                }

                final ImageSprite image2 = this.fonts.getImage(300, true);

                this.graphics.drawTinted(90, 245, image2.width, image2.height, image2, 0, 0, this.graphics.toRgb565(100, 100, 100), 0, 16);

                return;
            }
            case 4:
            {
                final byte b4 = (byte)(this.state.slotB[this.state.slotA[this.state.level]] + this.state.slotA[this.state.level] * 10);

                final byte b5 = (byte)this.state.slotD[this.state.slotA[this.state.level]];

                this.graphics.drawRect(59, 97, 136, 145, this.graphics.toRgb565(89, 46, 30));

                this.graphics.drawRect(60, 98, 134, 143, this.graphics.toRgb565(255, 255, 255));

                this.graphics.fillRect(61, 99, 133, 142, this.graphics.toRgb565(255, 216, 139));

                this.graphics.drawRect(63, 101, 128, 118, this.graphics.toRgb565(176, 131, 108));

                this.graphics.fillRect(64, 102, 127, 117, this.graphics.toRgb565(254, 249, 157));

                switch (this.state.state)
                {
                    case 0:
                    {
                        final String s = "使用技能点吗？";

                        if (b5 == 0)
                        {
                            this.graphics.drawRect(72, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(73, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));
                        }
                        else
                        {
                            this.graphics.drawRect(139, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(140, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));
                        }

                        this.canvas.drawString(93, 225, "是", this.graphics.toRgb565(89, 46, 30), 0, 1, b5 == 0);

                        this.canvas.drawString(160, 225, "否", this.graphics.toRgb565(89, 46, 30), 0, 1, b5 != 0);

                        this.canvas.drawWrappedText(s, 65, 110, 18, 20, null, 0, 0, 0, 0, false);

                        return;
                    }
                    case 1:
                    {
                        final String hint = ((LevelState)this.heroes.player.owner).layers[b4].lockedHint;

                        this.graphics.drawRect(106, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                        this.graphics.fillRect(107, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                        this.canvas.drawString(127, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);

                        this.canvas.drawWrappedText(hint, 65, 110, 18, 20, null, 0, 0, 0, 0, false);

                        return;
                    }
                    case 2:
                    {
                        final String s2 = "技能点不足。";

                        this.graphics.drawRect(106, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                        this.graphics.fillRect(107, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                        this.canvas.drawString(127, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);

                        this.canvas.drawWrappedText(s2, 65, 110, 18, 20, null, 0, 0, 0, 0, false);

                        return;
                    }
                    case 3:
                    {
                        final String s3 = "已经学完了。";

                        this.graphics.drawRect(106, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                        this.graphics.fillRect(107, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                        this.canvas.drawString(127, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);

                        this.canvas.drawWrappedText(s3, 65, 110, 18, 20, null, 0, 0, 0, 0, false);

                        return;
                    }
                    case 4:
                    {
                        final String s4 = new StringBuffer("学会了").append(this.heroes.getSkillPower(b4)).toString();

                        this.graphics.drawRect(106, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                        this.graphics.fillRect(107, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));

                        this.canvas.drawString(127, 225, this.confirmText, this.graphics.toRgb565(89, 46, 30), 0, 1, true);

                        this.canvas.drawWrappedText(s4, 65, 110, 18, 20, null, 0, 0, 0, 0, false);
                    }
                }
            }
        }
    }

    private void drawArchivePanel()
    {
        this.graphics.drawRect(59, 97, 136, 165, this.graphics.toRgb565(89, 46, 30));

        this.graphics.drawRect(60, 98, 134, 163, this.graphics.toRgb565(255, 255, 255));

        this.graphics.fillRect(61, 99, 133, 162, this.graphics.toRgb565(255, 216, 139));

        this.graphics.drawRect(62, 100, 130, 17, this.graphics.toRgb565(176, 131, 108));

        this.graphics.fillRect(64, 102, 127, 14, this.graphics.toRgb565(176, 131, 108));

        this.graphics.fillRect(62, 119, 131, 93, this.graphics.toRgb565(114, 61, 41));

        this.graphics.fillRect(63, 214, 129, 46, this.graphics.toRgb565(176, 131, 108));

        for (int i = 0; i < 2; ++i)
        {
            if (i == this.state.slotA[3])
            {
                this.sprites.drawPoseOrMarker(this.state.mainAction, 14, 0, 47, 100 + i * 22, false);

                this.graphics.fillRect(47, 108 + i * 22, 1, 1, this.graphics.toRgb565(89, 46, 30));

                this.graphics.fillRect(48, 108 + i * 22, 1, 1, this.graphics.toRgb565(255, 252, 255));

                this.graphics.fillRect(49, 108 + i * 22, 13, 1, this.graphics.toRgb565(255, 216, 139));

                this.graphics.fillRect(60, 102 + i * 22, 1, 13, this.graphics.toRgb565(255, 216, 139));
            }
            else
            {
                this.sprites.drawPoseOrMarker(this.state.mainAction, 13, 0, 48, 100 + i * 22, false);

                this.graphics.fillRect(48, 108 + i * 22, 1, 1, this.graphics.toRgb565(89, 46, 30));

                this.graphics.fillRect(49, 108 + i * 22, 1, 1, this.graphics.toRgb565(255, 216, 139));

                this.graphics.fillRect(50, 108 + i * 22, 9, 1, this.graphics.toRgb565(207, 129, 90));
            }
        }

        this.sprites.drawPoseOrMarker(this.state.mainAction, 49, 0, 125, 161, false);

        switch (this.state.slotA[3])
        {
            case 0:
            {
                int n3 = this.state.slotC[this.state.slotA[this.state.level]];

                final int n2 = this.state.slotB[this.state.slotA[this.state.level]];

                final String s = "????";

                if (n3 + 5 > 50)
                {
                    n3 = 45;
                }

                this.sprites.drawPoseOrMarker(this.state.mainAction, 44, 0, 121, 162, false);

                this.canvas.drawScrollBar(186, 121, 89, n2, 50);

                for (int i = 0; i < 5; ++i)
                {
                    if (n2 == n3 + i && this.state.timer == 2)
                    {
                        this.graphics.fillRect(64, 121 + i * 18, 120, 18, this.graphics.toRgb565(236, 171, 107));
                    }

                    String string;

                    if (n3 + i + 1 < 10)
                    {
                        string = new StringBuffer("0").append(n3 + i + 1).toString();
                    }
                    else
                    {
                        string = new StringBuffer().append(n3 + i + 1).toString();
                    }

                    if (this.canvas.progress.learned[n3 + i])
                    {
                        this.graphics.drawText(68, 123 + i * 18, string, this.graphics.toRgb565(255, 255, 255));

                        this.graphics.drawText(90, 123 + i * 18, this.levels.actionDefs[n3 + i].name, this.graphics.toRgb565(255, 255, 255));
                    }
                    else
                    {
                        this.graphics.drawText(68, 123 + i * 18, string, this.graphics.toRgb565(128, 128, 128));

                        this.graphics.drawText(90, 123 + i * 18, this.levels.actionDefs[n3 + i].name, this.graphics.toRgb565(128, 128, 128));
                    }
                }

                if (this.canvas.progress.learned[n2])
                {
                    final String description = this.levels.actionDefs[n2].path;

                    this.canvas.drawWrappedText(description, 65, 218, 18, 12, null, 0, 0, 0, 0, false);

                    return;
                }

                this.canvas.drawWrappedText(s, 65, 218, 18, 12, null, 0, 0, 0, 0, false);

                return;
            }
            case 1:
            {
                this.drawAchievementList();

                return;
            }
        }
    }

    private void drawSystemPanel()
    {
        this.graphics.drawRect(59, 97, 136, 145, this.graphics.toRgb565(89, 46, 30));

        this.graphics.drawRect(60, 98, 134, 143, this.graphics.toRgb565(255, 255, 255));

        this.graphics.fillRect(61, 99, 133, 142, this.graphics.toRgb565(255, 216, 139));

        for (int i = 0; i < 3; ++i)
        {
            if (i == this.state.slotA[4])
            {
                this.sprites.drawPoseOrMarker(this.state.mainAction, 14, 0, 47, 100 + i * 22, false);

                this.graphics.fillRect(47, 108 + i * 22, 1, 1, this.graphics.toRgb565(89, 46, 30));

                this.graphics.fillRect(48, 108 + i * 22, 1, 1, this.graphics.toRgb565(255, 252, 255));

                this.graphics.fillRect(49, 108 + i * 22, 13, 1, this.graphics.toRgb565(255, 216, 139));

                this.graphics.fillRect(60, 102 + i * 22, 1, 13, this.graphics.toRgb565(255, 216, 139));
            }
            else
            {
                this.sprites.drawPoseOrMarker(this.state.mainAction, 13, 0, 48, 100 + i * 22, false);

                this.graphics.fillRect(48, 108 + i * 22, 1, 1, this.graphics.toRgb565(89, 46, 30));

                this.graphics.fillRect(49, 108 + i * 22, 1, 1, this.graphics.toRgb565(255, 216, 139));

                this.graphics.fillRect(50, 108 + i * 22, 9, 1, this.graphics.toRgb565(207, 129, 90));
            }
        }

        this.sprites.drawPoseOrMarker(this.state.mainAction, 46, 0, 125, 161, false);

        switch (this.state.slotA[this.state.level])
        {
            case 0:
            {
                if (this.canvas.progress.stage == 38)
                {
                    final boolean b = this.state.timer == 2;

                    final String s = "要结束游戏吗？";

                    final int n = this.state.slotB[this.state.slotA[this.state.level]];

                    this.graphics.drawRect(63, 101, 128, 118, this.graphics.toRgb565(176, 131, 108));

                    this.graphics.fillRect(64, 102, 127, 117, this.graphics.toRgb565(254, 249, 157));

                    this.canvas.drawWrappedText(s, 70, 110, 18, 20, null, 0, 0, 0, 0, false);

                    if (b)
                    {
                        if (n == 0)
                        {
                            this.graphics.drawRect(72, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(73, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));
                        }
                        else
                        {
                            this.graphics.drawRect(139, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(140, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));
                        }

                        this.canvas.drawString(93, 225, "是", this.graphics.toRgb565(89, 46, 30), 0, 1, n == 0);

                        this.canvas.drawString(160, 225, "否", this.graphics.toRgb565(89, 46, 30), 0, 1, n != 0);

                        return;
                    }
                }
                else
                {
                    final boolean b2 = this.state.timer == 2;

                    final String s2 = "要回到地图里吗？在这关获得的经验值和物品都会消失。";

                    final int n3 = this.state.slotB[this.state.slotA[this.state.level]];

                    this.graphics.drawRect(59, 97, 136, 145, this.graphics.toRgb565(89, 46, 30));

                    this.graphics.drawRect(60, 98, 134, 143, this.graphics.toRgb565(255, 255, 255));

                    this.graphics.fillRect(61, 99, 133, 142, this.graphics.toRgb565(255, 216, 139));

                    this.graphics.drawRect(63, 101, 128, 118, this.graphics.toRgb565(176, 131, 108));

                    this.graphics.fillRect(64, 102, 127, 117, this.graphics.toRgb565(254, 249, 157));

                    this.canvas.drawWrappedText(s2, 64, 110, 18, 12, null, 0, 0, 0, 0, false);

                    if (b2)
                    {
                        if (n3 == 0)
                        {
                            this.graphics.drawRect(72, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(73, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));
                        }
                        else
                        {
                            this.graphics.drawRect(139, 222, 42, 19, this.graphics.toRgb565(176, 131, 108));

                            this.graphics.fillRect(140, 223, 41, 18, this.graphics.toRgb565(254, 249, 157));
                        }

                        this.canvas.drawString(93, 225, "是", this.graphics.toRgb565(89, 46, 30), 0, 1, n3 == 0);

                        this.canvas.drawString(160, 225, "否", this.graphics.toRgb565(89, 46, 30), 0, 1, n3 != 0);

                        return;
                    }
                }

                return;
            }
            case 1:
            {
                this.menu.drawIntroPage(true, this.state.timer == 2);

                return;
            }
            case 2:
            {
                this.menu.drawSettingsMenu(true, this.state.timer == 2);

                return;
            }
        }
    }

    private void drawAchievementList()
    {
        final int n = this.state.slotC[this.state.slotA[this.state.level]];

        final int n2 = this.state.slotB[this.state.slotA[this.state.level]];

        final String s = "????";

        this.sprites.drawPoseOrMarker(this.state.mainAction, 45, 0, 121, 162, false);

        this.canvas.drawScrollBar(186, 121, 89, n2, 50);

        for (int i = 0; i < 5; ++i)
        {
            if (n2 == n + i && this.state.timer == 2)
            {
                this.graphics.fillRect(64, 121 + i * 18, 120, 18, this.graphics.toRgb565(236, 171, 107));
            }

            String string;

            if (n + i + 1 < 10)
            {
                string = new StringBuffer("0").append(n + i + 1).toString();
            }
            else
            {
                string = new StringBuffer().append(n + i + 1).toString();
            }

            if (this.pets.progress.completed[n + i])
            {
                this.graphics.drawText(68, 123 + i * 18, string, this.graphics.toRgb565(255, 255, 255));

                this.graphics.drawText(90, 123 + i * 18, this.pets.entries[n + i].name, this.graphics.toRgb565(255, 255, 255));
            }
            else
            {
                this.graphics.drawText(68, 123 + i * 18, string, this.graphics.toRgb565(128, 128, 128));

                this.graphics.drawText(90, 123 + i * 18, this.pets.entries[n + i].name, this.graphics.toRgb565(128, 128, 128));
            }
        }

        if (this.pets.progress.completed[n2])
        {
            final String description = this.pets.entries[n2].value;

            this.canvas.drawWrappedText(description, 65, 218, 18, 12, null, 0, 0, 0, 0, false);

            return;
        }

        this.canvas.drawWrappedText(s, 65, 218, 18, 12, null, 0, 0, 0, 0, false);
    }

    private void drawSkillSlots(final byte b, final int n, final int n2)
    {
        final LevelState levelState = (LevelState)this.heroes.player.owner;

        for (int i = 0; i < 3; ++i)
        {
            if (levelState.keyGrid[b][i] < 0)
            {
                this.graphics.fillRect(n + 27 - 3 + i * 27, n2 + 130 - 3, 25, 25, this.graphics.toRgb565(73, 36, 0));
            }
            else
            {
                this.sprites.drawPoseOrMarker(this.state.currentAction, levelState.keyGrid[b][i], 0, n + 27 + i * 27, n2 + 130, false);
            }

            this.sprites.drawPoseOrMarker(this.state.mainAction, (short)(i + 21), 0, n + 27 + i * 27, n2 + 130, false);

            this.graphics.drawRect(n + 27 - 3 + i * 27, n2 + 130 - 3, 25, 25, this.graphics.toRgb565(89, 46, 30));

            this.graphics.drawRect(n + 27 - 2 + i * 27, n2 + 130 - 2, 23, 23, this.graphics.toRgb565(255, 219, 171));

            this.graphics.drawRect(n + 27 - 1 + i * 27, n2 + 130 - 1, 21, 21, this.graphics.toRgb565(89, 46, 30));
        }
    }
}
