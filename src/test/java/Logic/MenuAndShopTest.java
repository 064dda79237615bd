/*
 * Runs the real game in MicroEmulator through Phone key taps and checks the shops, the bag and the
 * item menu, starting from the town after a new game. All tests share one game, so each starts
 * with the bag, gold and screen the previous test left behind. The bag is checked by reading back
 * what ItemMenu.save writes. Game states seen here: 21 is the shop's first menu, 22 its buy or
 * sell list, 11 to 16 the item menu's screens, and 10 play on the map.
 */
package Logic;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is the run order: "a_afterBuying" sorts before "a_buying" and "a_selling", then "b_",
 * "c_" and "d_", so the letters set the order the shared bag depends on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuAndShopTest {
    /**
     * Item ids as they appear in the first int of a saved bag entry.
     */
    static final int RED_POTION = 8, CAP = 0, HELMET = 1;

    @BeforeClass
    public static void inTown() {
        Phone.newGame();
    }

    /** The bag as ItemMenu saves it: {item id, equipped, count, extra} for each entry. */
    static int[][] bag() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ItemMenu.save(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        // The save starts with a single byte holding the entry count, followed by four ints for
        // each entry; reading the count as an int would shift every value after it.
        int[][] items = new int[in.readByte()][4];
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < 4; j++) {
                items[i][j] = in.readInt();
            }
        }
        return items;
    }

    /** Presses fire in the shop's list, then closes its message. */
    static void buyOrSell() {
        Phone.press(Phone.FIRE);
        // a key while the box slides cuts its hold short
        Phone.press('0');
        // The next tap is sent only after the box has finished, so it reaches the list rather than
        // the message.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return !GameUtil.slideBusy;
            }
        });
    }

    /** The shop's list is still open and the game's loop still runs; then back to the map. */
    static void stillInTheListThenLeave() {
        assertEquals(22, GameUtil.gameState);
        // Waiting for a later tick shows the game loop keeps running while the list is open.
        final int tick = GameUtil.tickCount;
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameUtil.tickCount > tick;
            }
        });
        // The first tap backs out of the list and the second out of the shop, which returns play
        // to the map (state 10).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, GameUtil.gameState);
    }

    @Test
    public void a_afterBuyingTheSecondRowTheSellListSellsItAtOnce() throws IOException {
        GameUtil.itemMenu.openShop(0, false);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        buyOrSell();
        // The second row of shop 0 was bought into an empty bag. The sell list then holds only
        // that row, and selling it pays 10.
        assertEquals(1, bag().length);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        int gold = GameUtil.hero.gold;
        buyOrSell();
        assertEquals(0, bag().length);
        assertEquals(gold + 10, GameUtil.hero.gold);
        stillInTheListThenLeave();
    }

    @Test
    public void a_buyingSpendsGoldStacksPotionsAndNeedsEnoughGold() throws IOException {
        GameUtil.itemMenu.openShop(0, false);
        assertEquals(21, GameUtil.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(22, GameUtil.gameState);
        // With 100 gold, two buys leave 60, so one red potion costs 20 and both land in the same
        // entry.
        GameUtil.hero.gold = 100;
        buyOrSell();
        buyOrSell();
        assertEquals(60, GameUtil.hero.gold);
        assertEquals(1, bag().length);
        assertEquals(RED_POTION, bag()[0][0]);
        assertEquals(2, bag()[0][2]);
        // Ten gold is less than the price, so the buy is refused and neither the gold nor the
        // count changes.
        GameUtil.hero.gold = 10;
        buyOrSell();
        assertEquals(10, GameUtil.hero.gold);
        assertEquals(2, bag()[0][2]);
        GameUtil.hero.gold = 200;
        // The first stack needs seven more potions to go from 2 to 9, so the eighth opens a second
        // entry with 1. This shows a stack holds at most nine; the gold ends at 200 - 160 = 40.
        for (int i = 0; i < 8; i++) {
            buyOrSell();
        }
        assertEquals(9, bag()[0][2]);
        assertEquals(1, bag()[1][2]);
    }

    @Test
    public void a_sellingFromTheFullStackThenBuyingFillsOnlyThatStack() throws IOException {
        // The shop list from the last test is still open: right soft goes back to the shop menu,
        // and down then fire opens the sell list.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        buyOrSell();
        assertEquals(8, bag()[0][2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        int gold = GameUtil.hero.gold;
        buyOrSell();
        // The potion bought back costs 20 and refills the first stack from 8 to 9, while the
        // second stays at 1.
        assertEquals(gold - 20, GameUtil.hero.gold);
        assertEquals(9, bag()[0][2]);
        assertEquals(1, bag()[1][2]);
    }

    @Test
    public void b_sellingTakesOneFromAStackAndRemovesTheLastRowButNotTheOthers() throws IOException {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(22, GameUtil.gameState);
        int gold = GameUtil.hero.gold;
        buyOrSell();
        assertEquals(gold + 10, GameUtil.hero.gold);
        // Selling from the nine-stack pays 10 and leaves 8 in the same entry.
        assertEquals(8, bag()[0][2]);
        Phone.press(Phone.DOWN);
        // The cursor is now on the entry holding one potion; selling it removes that entry, and
        // the total paid reaches 20.
        buyOrSell();
        assertEquals(1, bag().length);
        assertEquals(gold + 20, GameUtil.hero.gold);
        // the first row is still listed, under the cursor, and sells
        buyOrSell();
        assertEquals(7, bag()[0][2]);
        assertEquals(gold + 30, GameUtil.hero.gold);
        stillInTheListThenLeave();
    }

    @Test
    public void c_aPotionAddsHealthUpToTheMaximum() throws IOException {
        // The hero is set 10 below the maximum so the potion's effect can be checked against the
        // cap.
        Enemy hero = GameUtil.hero;
        hero.health = hero.maxHealth - 10;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, GameUtil.gameState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(14, GameUtil.gameState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(16, GameUtil.gameState);
        // Health ends exactly at the maximum, and the stack drops from 7 to 6.
        Phone.press(Phone.FIRE);
        assertEquals(hero.maxHealth, hero.health);
        assertEquals(6, bag()[0][2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, GameUtil.gameState);
    }

    @Test
    public void d_equippingNeedsTheLevelAndKeepsOneItemASlot() throws IOException {
        // With 1000 gold, the first two rows of shop 1 are bought. The bag's single potion entry
        // stays first, so the new items become entries 1 and 2.
        GameUtil.itemMenu.openShop(1, false);
        Phone.press(Phone.FIRE);
        GameUtil.hero.gold = 1000;
        buyOrSell();
        Phone.press(Phone.DOWN);
        buyOrSell();
        assertEquals(HELMET, bag()[2][0]);
        // The two right soft taps leave the shop, and left soft opens the item menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(12, GameUtil.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(13, GameUtil.gameState);
        // Equipping entry 1 gives a range bonus of 10.
        Phone.press(Phone.FIRE);
        assertEquals(10, Effects.rangeBonus);
        // At the hero's starting level, choosing entry 2 leaves the bonus at 0. After the level is
        // set to 3, the same press gives 30 and leaves only entry 2 marked equipped.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Effects.rangeBonus);
        GameUtil.hero.level = 3;
        Phone.press(Phone.FIRE);
        assertEquals(30, Effects.rangeBonus);
        assertEquals(0, bag()[1][1]);
        assertEquals(1, bag()[2][1]);
    }
}
