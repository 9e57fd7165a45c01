/*
 * Drives a one-time hint overlay whose state lives in battleScreen.battleState. start marks a hint
 * as shown and loads all hint texts. advance grows the panel step and the revealed text length on
 * each call. draw paints a panel that widens through steps 0 to 2 and prints the text from step 3
 * on. clear drops the loaded strings.
 */
package velmevio;

public final class GameTimer {

    private GameState game;
    private BattleScreen battleScreen;
    private ScreenPainter screen;
    private MapController mapController;
    private GameSaveManager saveManager;
    private ResourceLoader loader;

    public GameTimer() {
        this.game = GameState.instance;
    }

    public final void bind() {
        this.battleScreen = this.game.battleScreen;
        this.screen = this.game.screen;
        this.mapController = this.game.mapController;
        this.saveManager = this.game.saveManager;
        this.loader = this.game.loader;
    }

    public final boolean advance() {
        // Each call while the hint is active reveals one more character and moves the panel one
        // step, holding the step at 3. Both paths return false.
        if (this.battleScreen.battleState.hintActive) {
            this.battleScreen.battleState.textProgress.value++;
            this.battleScreen.battleState.hintStep++;
            if (this.battleScreen.battleState.hintStep > 3) {
                this.battleScreen.battleState.hintStep = 3;
                return false;
            }
        }
        return false;
    }

    public final void draw() {
        if (this.battleScreen.battleState.hintActive) {
            switch (this.battleScreen.battleState.hintStep) {
                case 0: {
                    this.screen.fillTinted(100, 146, 40, 28, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                    break;
                }
                case 1: {
                    this.screen.fillTinted(this.mapController.map.viewLeft, 156, 240, 8, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                    break;
                }
                case 2: {
                    this.screen.fillTinted(this.mapController.map.viewLeft, 133, 240, 55, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                    break;
                }
                default: {
                    this.screen.fillTinted(this.mapController.map.viewLeft, 125, 240, 90, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                    String s = this.battleScreen.battleState.hintTexts[this.battleScreen.battleState.hintId].text;
                    // advance keeps raising textProgress, so it is clamped to the text length here
                    // before drawing.
                    if (this.battleScreen.battleState.textProgress.value > s.length()) {
                        this.battleScreen.battleState.textProgress.value = s.length();
                    }
                    this.saveManager.drawWrappedText(s, this.mapController.map.viewLeft + 10, 135, 18, 22, this.battleScreen.battleState.textProgress, this.screen.toRgb565(255, 255, 255), 0, 16, 0, false);
                    break;
                }
            }
        }
    }

    // ---- Show a hint once and load the hint texts ----

    public final void start(int hintId) {
        // A hint already marked in hintsShown is never started again.
        if (this.saveManager.progress.hintsShown[hintId]) return;

        this.battleScreen.battleState.hintActive = true;
        this.battleScreen.battleState.hintStep = 0;
        this.battleScreen.battleState.hintId = (byte) hintId;
        this.battleScreen.battleState.textProgress.value = 0;
        this.saveManager.progress.hintsShown[hintId] = true;

        // Each text is stored as a one-byte length followed by its bytes
        byte[] textData = this.loader.readDatEntry(8);
        // Entry 8 starts with two bytes that are skipped. With lengths 3 and 5, the length bytes
        // sit at offsets 2 and 6 and the texts start at 3 and 7.
        int pos = 2;
        for (int i = 0; i < 13; i++) {
            int strLen = ResourceLoader.readIntLE(textData, pos, 1);
            pos++;
            this.battleScreen.battleState.hintTexts[i].text = ResourceLoader.readString(textData, pos, strLen);
            pos += strLen;
        }
    }

    /**
     * Only the strings are released; hintActive and hintStep keep their values.
     */
    public final void clear() {
        for (int i = 0; i < 13; i++) {
            this.battleScreen.battleState.hintTexts[i].text = null;
        }
    }
}
