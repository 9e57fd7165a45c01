/*
 * Tracks progress toward 50 achievements and shows a banner when one completes. Game code reports
 * events through onEvent, which updates the shared progress record (completion flags, per-event
 * counters, part flags and enemy counters) and, on the call that completes an achievement, stores
 * its id and raises the pending flag. While pending is set, drawMessage paints a bar with the
 * stored entry's name. bindServices must run before the other methods, and loadEntries must run
 * before drawMessage, because it fills the entries that drawMessage indexes.
 */
package velmevio;

public final class AchievementManager {
    /**
     * Progress record shared with other code: completed flags, event counters, part flags and
     * enemy counters, all indexed as onEvent uses them.
     */
    public Buffer2 progress = new Buffer2();
    private GameState game = GameState.instance;
    private ScreenPainter screen;
    private GameSaveManager saveManager;
    private BattleScreen battleScreen;
    private ResourceLoader loader;
    /**
     * Fifty name and description pairs filled by loadEntries, indexed by achievement id.
     */
    KeyValue[] entries;
    /**
     * Set when an achievement completes; drawMessage draws only while it is true.
     */
    boolean pending;
    /**
     * Reset to zero whenever a new achievement completes.
     */
    byte shownTicks;


    /**
     * Id of the most recently completed achievement, used by drawMessage to pick the entry name.
     */
    private byte currentId;


    /**
     * Copies service references out of the shared game state; call once that state is populated
     * and before any drawing, event or loading call.
     */
    public final void bindServices() {
        screen = game.screen;
        saveManager = game.saveManager;
        battleScreen = game.battleScreen;
        loader = game.loader;
    }

    /**
     * Draws the completion banner for currentId while pending is set, and nothing otherwise.
     */
    public final void drawMessage() {
        if (pending) {
            // Bracketed entry name followed by a fixed suffix, for example a name "Hero" gives
            // "[Hero]" plus that suffix.
            String s = new StringBuffer("[").append(entries[currentId].name).append("] \u8fbe\u6210").toString();
            // Grey bar 240 wide and 19 tall at y 40; the text below is placed at x 120, the bar's
            // midpoint, and y 43, three pixels inside its top.
            screen.fillTinted(0, 40, 240, 19, screen.toRgb565(100, 100, 100), 16, 268435472);
            saveManager.drawString(120, 43, s, screen.toRgb565(255, 255, 255), 0, 1, false);
        }
    }


    /**
     * Updates progress for one event and flags a completion; value is an index, a measured amount
     * or an enemy code depending on eventId.
     */
    public final void onEvent(int eventId, int value) {
        // Already completed achievements are left untouched, so the banner is raised only on the
        // call that completes one; no event counts while the save's stage is 38.
        if (progress.completed[eventId] || saveManager.progress.stage == 38) {
            return;
        }
        switch (eventId) {

            case 1:
            case 0:
            case 9:
            case 10:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // achievements that complete on single trigger
                progress.completed[eventId] = true;
                break;

            case 25:
                // value must be a valid index into parts; the achievement needs all five parts 0
                // to 4 set, so reporting 0, 1, 2 and 3 is not enough until 4 arrives, in any
                // order, and repeats of the same part change nothing.
                progress.parts[value] = 1;
                if (progress.parts[0] != 0 && progress.parts[1] != 0 && progress.parts[2] != 0 && progress.parts[3] != 0 && progress.parts[4] != 0) {
                    progress.completed[eventId] = true;
                }
                break;

            case 8:
                // increment counter until the threshold is reached
                progress.counters[eventId]++;
                if (progress.counters[eventId] >= 100) {
                    progress.completed[eventId] = true;
                }
                break;

            case 35:
            case 36:
            case 37:
            case 47:
                progress.counters[eventId]++;
                // Counted per call, so the twelfth report of event 35 completes it.
                if (progress.counters[eventId] >= 12) {
                    progress.completed[eventId] = true;
                }
                break;

            case 38:
                progress.counters[eventId]++;
                if (progress.counters[eventId] >= 5) {
                    progress.completed[eventId] = true;
                }
                break;

            case 40:
                progress.counters[eventId]++;
                if (progress.counters[eventId] >= 50) {
                    progress.completed[eventId] = true;
                }
                break;

            case 42:
                progress.counters[eventId]++;
                if (progress.counters[eventId] >= 20) {
                    progress.completed[eventId] = true;
                }
                break;

            case 46:
                progress.counters[eventId]++;
                if (progress.counters[eventId] >= 15) {
                    progress.completed[eventId] = true;
                }
                break;

            case 3:
            case 11:
            case 14:
                progress.counters[eventId]++;
                if (progress.counters[eventId] >= 10) {
                    progress.completed[eventId] = true;
                }
                break;

            case 44:
                progress.completed[eventId] = true;
                break;

            case 2:
                // Here value is compared on a single call rather than accumulated, so one report
                // of 10 or more completes event 2 while many smaller reports never do.
                if (value >= 10) {
                    progress.completed[eventId] = true;
                }
                break;

            case 32:
                if (value >= 80) {
                    progress.completed[eventId] = true;
                }
                break;

            case 33:
                if (value >= 20) {
                    progress.completed[eventId] = true;
                }
                break;

            case 41:
                progress.completed[eventId] = true;
                break;

            case 4:
                if (value >= 30) {
                    progress.completed[eventId] = true;
                }
                break;

            case 34:
                if (value >= 50) {
                    progress.completed[eventId] = true;
                }
                break;

            case 39:
                if (value >= 180000000) {
                    progress.completed[eventId] = true;
                }
                break;


            case 49:
                progress.completed[eventId] = true;
                break;

            case 43:
                progress.completed[eventId] = true;
                break;

            case 5:
                if (value >= 30) {
                    progress.completed[eventId] = true;
                }
                break;

            case 48:
                progress.completed[eventId] = true;
                break;

            case 30:
                // Lower is better for events 29, 30 and 31: a value of 179 completes event 30, 180
                // does not.
                if (value < 180) {
                    progress.completed[eventId] = true;
                }
                break;

            case 45:
            case 28:
                // Completes only when the battle state is not yet marked finished at the time of
                // the report.
                if (!battleScreen.battleState.finished) {
                    progress.completed[eventId] = true;
                }
                break;

            case 6:
                if (value >= 30) {
                    progress.completed[eventId] = true;
                }
                break;

            case 7:
                // Only enemy codes 31, 32 and 33 are counted; any other value still runs the
                // combined check below without changing a counter.
                switch (value) {

                    case 31:
                        progress.enemyCounters[0]++;
                        break;

                    case 32:
                        progress.enemyCounters[1]++;
                        break;

                    case 33:
                        progress.enemyCounters[2]++;
                        break;
                }
                // Needs at least 30, 30 and 10 of the three codes respectively, accumulated across
                // calls.
                if (progress.enemyCounters[0] >= 30 && progress.enemyCounters[1] >= 30 && progress.enemyCounters[2] >= 10) {
                    progress.completed[eventId] = true;
                }
                break;

            case 29:
                if (value < 180) {
                    progress.completed[eventId] = true;
                }
                break;

            case 26:
            case 27:
                if (!battleScreen.battleState.finished) {
                    progress.completed[eventId] = true;
                    break;
                }
                break;

            case 31:
                if (value < 210) {
                    progress.completed[eventId] = true;
                }
                break;
        }

        // Because of the early return, this is true here only when this call completed the
        // achievement.
        if (progress.completed[eventId]) {
            byte achId = (byte) eventId;
            pending = true;
            shownTicks = 0;
            currentId = achId;
        }
    }


    /**
     * Parses 50 fixed-order records from resource entry 5 into entries, replacing any previous
     * array.
     */
    public final void loadEntries() {
        byte[] data = this.loader.readDatEntry(5);
        // The first two bytes of the resource are skipped before the first record.
        int offset = 2;
        entries = new KeyValue[50];
        for (int i = 0; i < 50; i++) {
            entries[i] = new KeyValue();

            // fixed-length title
            entries[i].name = ResourceLoader.readString(data, offset, 30);
            // Each record is a 30-byte title, one length byte, then that many description bytes,
            // so the first title spans offsets 2 to 31, its length sits at 32 and its description
            // starts at 33.
            offset += 30;

            // 1-byte length-prefixed description
            int length = ResourceLoader.readIntLE(data, offset, 1);
            // The description length comes from one byte, so it is at most 255 and the next record
            // starts right after the description.
            offset++;

            entries[i].description = ResourceLoader.readString(data, offset, length);
            offset += length;
        }
    }
}
