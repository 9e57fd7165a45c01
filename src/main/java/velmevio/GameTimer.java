package velmevio;

public final class GameTimer {

    private GameState game;
    private BattleScreen battle;
    private ScreenPainter screen;
    private MapController map;
    private GameSaveManager saves;
    private ResourceLoader loader;

    public GameTimer() {
        this.game = GameState.instance;
    }

    public final void bind() {
        this.battle = this.game.battleScreen;
        this.screen = this.game.screen;
        this.map = this.game.mapController;
        this.saves = this.game.saveManager;
        this.loader = this.game.loader;
    }

    public final boolean advance() {
        if (this.battle.battleState.minigameActive) {
            this.battle.battleState.textProgress.value++;
            this.battle.battleState.minigameStep++;
            if (this.battle.battleState.minigameStep > 3) {
                this.battle.battleState.minigameStep = 3;
                return false;
            }
        }
        return false;
    }

    public final void draw() {
        if (this.battle.battleState.minigameActive) {
            switch (this.battle.battleState.minigameStep) {
                case 0: {
                    this.screen.fillTinted(100, 146, 40, 28, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                    break;
                }
                case 1: {
                    this.screen.fillTinted(this.map.map.hp, 156, 240, 8, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                    break;
                }
                case 2: {
                    this.screen.fillTinted(this.map.map.hp, 133, 240, 55, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                    break;
                }
                default: {
                    this.screen.fillTinted(this.map.map.hp, 125, 240, 90, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                    String s = this.battle.battleState.minigameTexts[this.battle.battleState.minigameId].text;
                    if (this.battle.battleState.textProgress.value > s.length()) {
                        this.battle.battleState.textProgress.value = s.length();
                    }
                    this.saves.drawWrappedText(s, this.map.map.hp + 10, 135, 18, 22, this.battle.battleState.textProgress, this.screen.toRgb565(255, 255, 255), 0, 16, 0, false);
                    break;
                }
            }
        }
    }

    // ---- Start a minigame once and load its texts ----

    public final void start(int gameId) {
        if (this.saves.progress.minigamesPlayed[gameId]) return;

        this.battle.battleState.minigameActive = true;
        this.battle.battleState.minigameStep = 0;
        this.battle.battleState.minigameId = (byte) gameId;
        this.battle.battleState.textProgress.value = 0;
        this.saves.progress.minigamesPlayed[gameId] = true;

        // Each text is stored as a one-byte length followed by its bytes
        byte[] textData = this.loader.readDatEntry(8);
        int pos = 2;
        for (int i = 0; i < 13; i++) {
            int strLen = ResourceLoader.readIntLE(textData, pos, 1);
            pos++;
            this.battle.battleState.minigameTexts[i].text = ResourceLoader.readString(textData, pos, strLen);
            pos += strLen;
        }
    }

    public final void clear() {
        for (int i = 0; i < 13; i++) {
            this.battle.battleState.minigameTexts[i].text = null;
        }
    }
}
