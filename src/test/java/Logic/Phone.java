package Logic;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.engine.core.GameData;

/** Runs the MIDlet in MicroEmulator inside the test's JVM, and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Check {
        boolean holds();
    }

    /** Starts the game once per JVM and waits for the sound prompt. */
    static void start() {
        if (GameMidlet.activeGame == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--quiet", "--rms", "memory", "Logic.GameMidlet"});
        }
        waitFor(new Check() {
            public boolean holds() {
                return GameMidlet.activeGame != null;
            }
        });
    }

    /** From the sound prompt to the title menu, with the sound off. */
    static void toTitle() {
        start();
        press(RIGHT_SOFT);
        waitForState(-3);
    }

    /** A new game, played until its script has ended on the town's map. */
    static void newGame() {
        toTitle();
        GameMidlet.activeGame.mainMenuIndex = 0;
        press(FIRE);
        waitForState(1);
        press(RIGHT_SOFT);
        while (GameUtil.gameState != 10 || GameUtil.slideBusy || GameData.getValue("rad") == 0) {
            press(FIRE);
        }
    }

    /** A tap: the key is released at once, before the loop's next tick. */
    static void press(int raw) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(raw);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(raw);
        // the key reaches the game on the emulator's thread, unless a message box holds it back
        for (int i = 0; i < 10 && !GameUtil.keyPending; i++) {
            sleep(20);
        }
        waitFor(new Check() {
            public boolean holds() {
                return !GameUtil.keyPending;
            }
        });
        sleep(100);
    }

    static void waitForState(final int state) {
        waitFor(new Check() {
            public boolean holds() {
                return GameUtil.gameState == state;
            }
        });
    }

    static void waitFor(Check check) {
        for (int i = 0; i < 600 && !check.holds(); i++) {
            sleep(50);
        }
        assertTrue("timed out in state " + GameUtil.gameState, check.holds());
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
