package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial (map 38): its script's end (opcode 44) resets the hero, loads map 0 and saves. */
public class TutorialTest {

    @Test
    public void theTutorialsEndResetsTheHeroOnMapZeroAndTheSaveOpensTheWorldMap() {
        Play.toMainMenu();
        Play.newGame();
        assertEquals(38, Play.game.saveManager.progress.stage);
        assertEquals(2000, Stage.hero().maxHealth);
        // every pixel of the map's last column and row lies on its tile
        Player2 map = Play.game.mapController.map;
        for (int y = 0; y < map.rows; y++) {
            assertEquals(MapLoader.getTileAttribute(map, map.columns - 1, y),
                    MapLoader.getTileAttributeAtPixel(map, map.columns * map.tileWidth - 1, y * map.tileHeight + map.tileHeight - 1));
        }
        for (int x = 0; x < map.columns; x++) {
            assertEquals(MapLoader.getTileAttribute(map, x, map.rows - 1),
                    MapLoader.getTileAttributeAtPixel(map, x * map.tileWidth + map.tileWidth - 1, map.rows * map.tileHeight - 1));
        }
        Stage.clearTutorial();
        // the script goes on on map 0: its next talk line
        Stage.waitForTalk();

        assertEquals(0, Play.game.saveManager.progress.stage);
        assertEquals("map 0, entry 0", 0, Play.game.mapController.map.mapId);
        Character hero = Stage.hero();
        assertEquals(300, hero.maxHealth);
        assertEquals(300, hero.health);
        assertEquals(300, Stage.heroState().mp);
        assertEquals("the blade in hand", 0, Stage.heroState().weapon);
        // the tutorial's skills are gone: each weapon keeps its first skill on 7
        assertEquals(1, Stage.heroState().skillLevels[0]);
        assertEquals(0, Stage.heroState().skillLevels[2]);
        assertEquals(-1, Stage.heroState().skillSlots[1][1]);

        // saved: after a restart, Continue opens the world map on node 0
        Play.toMainMenu();
        assertTrue("a save exists", (Boolean) Play.field(Play.game.battleScreen, "hasSave"));
        Play.keys(Play.FIRE, Play.FIRE);
        Play.waitForState(4, 20000);
        assertEquals(0, Play.game.saveManager.progress.stage);
    }
}
