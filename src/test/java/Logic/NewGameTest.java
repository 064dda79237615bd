/*
 * Starts a new game from the title menu, then checks the shipped data readers, the town's loading
 * and its opening script, and the ending script of map 6. Because the test methods run in name
 * order on one running game, b_ continues from the intro that the class setup reached.
 */
package Logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.core.ChoiceMenu;
import game.engine.core.DataTable;
import game.engine.core.GameData;
import game.engine.core.ResourceArchive;
import game.engine.core.TileMap;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static int maxLoaded;
    static boolean sawIntro;

    @BeforeClass
    public static void newGame() {
        Phone.toTitle();
        GameMidlet.activeGame.mainMenuIndex = 0;
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                // loadedSteps grows by one per game tick while a map loads. Keeping the highest
                // value seen while polling shows loading was observed part-way through.
                maxLoaded = Math.max(maxLoaded, GameData.loadedSteps);
                sawIntro |= GameUtil.gameState == 1;
                return sawIntro;
            }
        });
    }

    @Test
    public void a_theReadersReadTheShippedData() {
        ResourceArchive basic = new ResourceArchive("/Basic.z1");
        assertTrue(basic.indexOf("/npc.xls") >= 0);
        assertEquals(-1, basic.indexOf("/none.png"));
        assertEquals(16, basic.getImage("/hero.png").getWidth());
        DataTable npc = new DataTable("/npc.xls", basic);
        assertEquals("hero", npc.getString(0, 1));
        assertEquals(1, npc.getByte(4, 1));
        // Each entry of an animation sequence packs a frame index times ten plus a low digit,
        // which the next two asserts take apart with % 10 and / 10.
        ChoiceMenu.AnimData hero = ChoiceMenu.loadAnimation("/hero.at", basic);
        assertEquals(1, hero.imageCount);
        assertEquals(16, hero.modules[0].box.width);
        assertEquals(4, hero.animations[2].sequences.length);
        assertEquals(2, hero.animations[2].sequences[1].frames[1] % 10);
        assertTrue(hero.frames[hero.animations[2].sequences[1].frames[1] / 10].hitFrame);
        assertEquals(20, TileMap.mapWidth);
        assertEquals(20, TileMap.mapHeight);
        // A negative tile blocks movement, so the town's corner tile is a wall, and row 1, column
        // 10 is open ground.
        assertTrue(TileMap.tiles[0] < 0);
        assertTrue(TileMap.tiles[TileMap.mapWidth + 10] >= 0);
    }

    @Test
    public void b_theNewGameLoadsTheTownThenRunsItsScript() {
        assertTrue(maxLoaded > 1);
        assertEquals(8, GameData.getValue("m"));
        assertTrue(GameUtil.sprites.contains(GameUtil.hero));
        // Map loading clears the sprite list and adds the hero, then adds one sprite for each
        // "/npc" line, so five sprites means the town places four.
        assertEquals(5, GameUtil.sprites.size());
        // the right soft key skips the intro; then the camera pans to the gate and back
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(23);
        assertEquals(100, GameUtil.hero.gold);
        // A sprite stands at the centre of its tile: 10 * 16 + 8 = 168 for tile column 10 with
        // 16-pixel tiles.
        assertEquals(10 * 16 + 8, GameUtil.hero.x);
        Phone.waitForState(20);
        assertTrue(GameMidlet.activeGame.dialogLines[0].startsWith("\u5148\u53bb"));
        // The number of taps is capped so a dialog that never closes shows up as a failure instead
        // of a hang.
        for (int i = 0; i < 6 && GameUtil.gameState == 20; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameData.getValue("rad") == GameUtil.packValue(10, 3);
            }
        });
        assertEquals(10, GameUtil.gameState);
    }

    @Test
    public void c_theEndingPlaysTheHerosAnimationThenGoesOn() {
        Phone.waitForState(10);
        // loadMap puts the game into state 0 right away, so waiting for state 10 means waiting for
        // its last loading step.
        GameUtil.tileMap.loadMap("/6.z1");
        Phone.waitForState(10);
        GameUtil.tileMap.loadScript("/die_6.s");
        Phone.waitForState(27);
        int attack = GameUtil.hero.attackPower;
        // The script switches from the ending (27) to the intro text (1) before play returns to
        // the map.
        Phone.waitForState(1);
        assertTrue(GameMidlet.activeGame.endingReached);
        assertEquals(attack + 50, GameUtil.hero.attackPower);
        assertNotNull(GameUtil.toastText);
        Phone.waitForState(10);
    }
}
