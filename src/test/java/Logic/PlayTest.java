/*
 * Plays in the town after a new game and checks movement, talking, combat, levelling, shots, death
 * and pausing. The tests run in name order on one running game, so each starts where the previous
 * one stopped. A 176x220 off-screen Graphics lets a test render and update sprites directly,
 * outside the game loop.
 */
package Logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.core.GameData;
import game.engine.core.ResourceArchive;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Graphics g;

    @BeforeClass
    public static void inTown() {
        Phone.newGame();
        g = Image.createImage(176, 220).getGraphics();
    }

    static Enemy slimeBesideHero() {
        // Enemy.loadResources reads from GameUtil.basicArchive, so the map-6 archive is set only
        // while the slime loads, just as map loading does.
        GameUtil.basicArchive = new ResourceArchive("/6.z1");
        Enemy slime = new Enemy(4, 0);
        slime.loadResources();
        GameUtil.basicArchive = null;
        slime.x = GameUtil.hero.x;
        slime.y = GameUtil.hero.y + 8;
        slime.setAnimation(0);
        GameUtil.sprites.addElement(slime);
        return slime;
    }

    @Test
    public void a_aTapMovesOneStepAndWallsAndSpritesBlock() {
        Enemy hero = GameUtil.hero;
        // Spawning at tile (3, 7) puts the hero at a known spot under a wall.
        GameUtil.effects.spawn(3, 7);
        int y = hero.y;
        Phone.press(Phone.UP);
        assertEquals(y - hero.speed, hero.y);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.UP);
        }
        // The hero never gets above row 7 (y 112), because the tile above blocks.
        assertTrue(hero.y >= 7 * 16);
        // the elder stands on tile (6, 9)
        GameUtil.effects.spawn(6, 11);
        for (int i = 0; i < 10; i++) {
            Phone.press('2');
        }
        // A sprite's y is its tile's bottom pixel, so the elder is at 9 * 16 + 15 = 159. The hero,
        // walking up from row 11, stays below that, and blockingId records what stopped it.
        assertTrue(hero.y > 9 * 16 + 15);
        assertTrue(Effects.blockingId >= 0);
    }

    @Test
    public void b_fireTowardTheNpcRunsItsTalk() {
        Phone.press(Phone.FIRE);
        Phone.waitForState(20);
        while (GameUtil.gameState == 20) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return !GameUtil.slideBusy && GameUtil.gameState == 10;
            }
        });
    }

    @Test
    public void c_theHerosAttackHitsAndAKillRewards() {
        GameMidlet.activeGame.suspendMusic();
        // Suspending the music pauses the game (state -9), so the loop leaves the sprites alone
        // while the test drives them.
        assertEquals(-9, GameUtil.gameState);
        // A fixed seed makes any random rolls in the attack repeat the same way on every run.
        GameUtil.random = new Random(1);
        Enemy hero = GameUtil.hero;
        Enemy slime = slimeBesideHero();
        hero.direction = 1;
        hero.aiMode = 2;
        // Direction 1 with aiMode 2 makes the hero attack the slime placed below it. Up to twelve
        // advance-and-render rounds are allowed for the hit frame to land.
        for (int i = 0; i < 12 && slime.health == slime.maxHealth; i++) {
            GameUtil.effects.advance();
            hero.render(g);
        }
        assertTrue(slime.health < slime.maxHealth);
        int gold = hero.gold;
        int reward = hero.reward;
        GameUtil.effects.damageEnemy(10000, slime, 1);
        assertFalse(GameUtil.sprites.contains(slime));
        assertEquals(reward + slime.reward, hero.reward);
        // The gold gained is half the slime's reward using integer division, so a reward of 5
        // would give 2 gold.
        assertEquals(gold + slime.reward / 2, hero.gold);
    }

    @Test
    public void d_enoughExperienceRaisesTheLevel() {
        Enemy hero = GameUtil.hero;
        int level = hero.level;
        int maxHealth = hero.maxHealth;
        Enemy slime = slimeBesideHero();
        // The hero is one experience point short of the level's capacity. The kill therefore
        // passes the threshold, and the next asserts show the rest carries over: (C - 1) + r - C =
        // r - 1.
        hero.reward = Effects.getCapacity() - 1;
        GameUtil.effects.damageEnemy(10000, slime, 2);
        assertEquals(level + 1, hero.level);
        assertEquals(slime.reward - 1, hero.reward);
        assertTrue(hero.maxHealth > maxHealth);
        assertEquals(hero.maxHealth, hero.health);
    }

    @Test
    public void e_aShotFromEffXlsFliesAndHits() {
        Enemy slime = slimeBesideHero();
        GameUtil.effects.triggerEffect(4, GameUtil.hero);
        // The assertion expects fourteen sprites in all after effect 4 fires from the hero.
        assertEquals(8 + 2, GameUtil.sprites.size() - 4);
        Projectile down = (Projectile) GameUtil.sprites.elementAt(GameUtil.sprites.size() - 7);
        int y = down.y;
        down.render(g);
        down.update();
        // One update moves the downward shot 6 pixels.
        assertEquals(y + 6, down.y);
        assertTrue(slime.health < slime.maxHealth);
        GameUtil.sprites.removeElement(slime);
    }

    @Test
    public void f_deathOpensItsMenuAndBothEntriesWork() {
        Phone.press(Phone.FIRE);
        assertEquals(10, GameUtil.gameState);
        Enemy hero = GameUtil.hero;
        hero.health = 0;
        // With no health left, the game opens the death menu (26). Its first entry revives the
        // hero on the spot with half the maximum health.
        Phone.waitForState(26);
        Phone.press(Phone.FIRE);
        assertEquals(10, GameUtil.gameState);
        assertEquals(hero.maxHealth / 2, hero.health);
        hero.health = 0;
        Phone.waitForState(26);
        // The second entry reloads the town and reruns its script, which ends up in a dialog (20)
        // with the five town sprites.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(20);
        assertEquals(8, GameData.getValue("m"));
        assertEquals(5, GameUtil.sprites.size());
    }

    @Test
    public void g_pauseWaitsForAKeyAndResumesTheMusic() {
        while (GameUtil.gameState == 20) {
            Phone.press(Phone.FIRE);
        }
        GameMenuScreen screen = GameMidlet.activeGame;
        screen.music.play();
        int state = GameUtil.gameState;
        ((GameView) Display.getDisplay(GameMidlet.instance).getCurrent()).hideNotify();
        assertEquals(-9, GameUtil.gameState);
        assertFalse(screen.music.playing);
        Phone.press('0');
        assertEquals(state, GameUtil.gameState);
        assertTrue(screen.music.playing);
    }
}
