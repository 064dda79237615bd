/*
 * Presses keys on the title screen and checks how it responds. The tests cover menu index
 * wrapping, which state each entry opens, the sound toggle, raw key mapping and key rejection
 * while the message box slides. Each test leaves the state at -3 so the next test starts on the
 * title.
 */
package Logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
    @BeforeClass
    public static void title() {
        Phone.toTitle();
    }

    @Test
    public void arrowsAndDigitsCycleTheSevenEntriesAndWrap() {
        GameMenuScreen screen = GameMidlet.activeGame;
        screen.mainMenuIndex = 0;
        // There are seven entries, 0 to 6, so LEFT from 0 wraps to 6.
        Phone.press(Phone.LEFT);
        assertEquals(6, screen.mainMenuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, screen.mainMenuIndex);
        // Digit '6' steps like RIGHT and '4' like LEFT: 0 goes to 1, then 2, then back to 1.
        Phone.press('6');
        Phone.press('6');
        assertEquals(2, screen.mainMenuIndex);
        Phone.press('4');
        assertEquals(1, screen.mainMenuIndex);
    }

    @Test
    public void eachEntryOpensItsScreenAndTheRightSoftKeyReturns() {
        GameMenuScreen screen = GameMidlet.activeGame;
        // Each pair is an entry index and the state that FIRE on that entry must reach.
        int[][] entries = {{2, -4}, {3, -6}, {4, -5}, {5, -14}};
        for (int i = 0; i < entries.length; i++) {
            screen.mainMenuIndex = entries[i][0];
            Phone.press(Phone.FIRE);
            assertEquals(entries[i][1], GameUtil.gameState);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(-3, GameUtil.gameState);
        }
        screen.mainMenuIndex = 6;
        Phone.press(Phone.FIRE);
        assertEquals(-11, GameUtil.gameState);
        // This entry is left with the left soft key instead of the right one, so the state is put
        // back to -3 directly.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-13, GameUtil.gameState);
        GameUtil.gameState = -3;
    }

    @Test
    public void theSoundScreenTogglesTheMusic() {
        GameMenuScreen screen = GameMidlet.activeGame;
        screen.mainMenuIndex = 4;
        Phone.press(Phone.FIRE);
        boolean before = screen.music.enabled;
        Phone.press(Phone.FIRE);
        assertEquals(!before, screen.music.enabled);
        // Key '5' toggles the music just as FIRE does, so it restores the first value.
        Phone.press('5');
        assertEquals(before, screen.music.enabled);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void rawKeysMapToTheGameCodes() {
        // Raw keys -1 to -7 map to 1 to 7, and digit keys map to their own character codes.
        int[][] map = {{-1, 1}, {-2, 2}, {-3, 3}, {-4, 4}, {-5, 5}, {-6, 6}, {-7, 7}, {'0', 48}, {'9', 57}};
        for (int i = 0; i < map.length; i++) {
            assertEquals(map[i][1], GameUtil.mapKey(map[i][0]));
        }
        // On the target platform the two soft keys swap, so -6 maps to 7 and -7 maps to 6; the
        // platform is reset so later tests use the default mapping.
        GameUtil.platform = GameUtil.targetPlatform;
        assertEquals(7, GameUtil.mapKey(-6));
        assertEquals(6, GameUtil.mapKey(-7));
        GameUtil.platform = 0;
    }

    @Test
    public void aKeyIsIgnoredWhileTheMessageBoxSlides() {
        GameMenuScreen.pressKey(-1);
        assertEquals(1, GameUtil.keyCode);
        // The pending flag is cleared so that the next assertion shows whether the ignored press
        // set it again.
        GameUtil.keyPending = false;
        GameUtil.slideBusy = true;
        GameMenuScreen.pressKey(-4);
        assertFalse(GameUtil.keyPending);
        GameUtil.slideBusy = false;
        GameMenuScreen.pressKey(-4);
        assertTrue(GameUtil.keyPending);
        assertEquals(4, GameUtil.keyCode);
        Phone.sleep(300);
    }
}
