package Logic;

import javax.microedition.lcdui.Graphics;

/**
 * The option screen of state 24 and the scene of the states above 90. Nothing in this game enters
 * those states; each of their actions returns to the map.
 */
public final class OptionAction {
    public int hintCount;

    public static void perform(byte action) {
        if (action == 103) {
            GameUtil.sceneView.hintCount++;
        }
        GameUtil.gameState = 10;
    }

    public void paint(Graphics g) {
    }

    public void update() {
        GameUtil.gameState = 10;
    }

    public void handleKey(int option) {
        GameUtil.gameState = 10;
    }
}
