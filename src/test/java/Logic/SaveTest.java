/*
 * Drives the game through its real key handling to check that saving and continuing restores
 * everything. Test calls go through `Phone` helpers that press keys and wait for states. `bag()`
 * serializes the current bag and `record()` reads the saved record, so values before a save can be
 * compared with values after a continue. The hero, bag, effects and record store are static state
 * shared between the tests.
 */
package Logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.core.GameData;

/**
 * Name order runs the a test before the b test, because both change the same static game state and
 * the single record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Serializes the bag through `ItemMenu.save`, so two bags can be compared byte by byte.
     */
    static byte[] bag() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ItemMenu.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static byte[] record() throws Exception {
        // With create set to true, a missing store is created instead of failing; record 1 holds
        // the save.
        RecordStore store = RecordStore.openRecordStore("LXS_sevenI", true);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** The system menu's save, then back to the title. */
    static void saveThenLeaveToTitle() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(17, GameUtil.gameState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Keys are ignored while the message box slides, so the next press would be lost without
        // this wait.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return !GameUtil.slideBusy;
            }
        });
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(-3, GameUtil.gameState);
    }

    @Test
    public void aSavedGameContinuesOnItsMapWithEveryValue() throws Exception {
        Phone.toTitle();
        assertFalse(GameMenuScreen.hasSaveData());
        GameMenuScreen screen = GameMidlet.activeGame;
        // Entry 1, which later continues the save, keeps the state at -3 while no save exists.
        screen.mainMenuIndex = 1;
        Phone.press(Phone.FIRE);
        assertEquals(-3, GameUtil.gameState);

        Phone.newGame();
        Enemy hero = GameUtil.hero;
        hero.gold = 345;
        hero.level = 4;
        hero.reward = 77;
        hero.health = 99;
        Effects.rangeBonus = 30;
        ItemMenu.load(new DataInputStream(new ByteArrayInputStream(new byte[] {2, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0,
            0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0})));
        GameUtil.command = new String[] {"20", "2"};
        screen.runCommand(20);
        byte[] items = bag();

        saveThenLeaveToTitle();
        assertTrue(GameMenuScreen.hasSaveData());
        // The record's last byte is checked here and again after the reload and re-save, so it
        // must survive both.
        assertEquals(2, record()[record().length - 1]);

        // These values are cleared before continuing, so the assertions below prove that they came
        // back from the record.
        hero.gold = 0;
        hero.level = 0;
        Effects.rangeBonus = 0;
        // A zero count byte empties the bag, so the later equality shows that the bag was restored
        // from the save.
        ItemMenu.load(new DataInputStream(new ByteArrayInputStream(new byte[] {0})));
        screen.mainMenuIndex = 1;
        Phone.press(Phone.FIRE);
        Phone.waitForState(20);
        assertEquals(8, GameData.getValue("m"));
        assertEquals(GameUtil.packValue(10, 3), GameData.getValue("rad"));
        assertEquals(345, hero.gold);
        assertEquals(4, hero.level);
        assertEquals(77, hero.reward);
        assertEquals(99, hero.health);
        assertEquals(30, Effects.rangeBonus);
        assertArrayEquals(items, bag());
        screen.saveGame();
        assertEquals(2, record()[record().length - 1]);
    }

    @Test
    public void bABagOfMoreThan127EntriesContinuesWhole() throws Exception {
        // 127 caps, the most a signed count byte holds, then three more bought from the smith
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count byte comes first, then four ints per entry; the third int of each entry is 1
        // and the others are 0.
        out.writeByte(127);
        for (int i = 0; i < 127 * 4; i++) {
            out.writeInt(i % 4 == 2 ? 1 : 0);
        }
        ItemMenu.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        GameUtil.itemMenu.openShop(1, false);
        Phone.press(Phone.FIRE);
        // Gold is raised so that all three purchases can be afforded.
        GameUtil.hero.gold = 1000;
        for (int i = 0; i < 3; i++) {
            MenuAndShopTest.buyOrSell();
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        byte[] items = bag();
        // 127 plus 3 gives 130, which reads as -126 from a signed byte, so it is masked to its
        // unsigned value.
        assertEquals(130, items[0] & 0xFF);

        saveThenLeaveToTitle();
        ItemMenu.load(new DataInputStream(new ByteArrayInputStream(new byte[] {0})));
        GameMidlet.activeGame.mainMenuIndex = 1;
        Phone.press(Phone.FIRE);
        Phone.waitForState(20);
        assertArrayEquals(items, bag());
    }
}
