package Logic;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.GameData;
import game.engine.core.ResourceArchive;
import game.engine.core.TileMap;

/**
 * The state and helpers that every screen shares: the game state, the key state, the loop's
 * counter, the running script command, the message box and the HUD toast, and the one hero,
 * sprite list, map, effects and item menu of the game.
 */
public class GameUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public static int charWidth;

    public static int gameState;
    public static int previousState;
    public static int tickCount;
    public static int menuIndex;
    // The script runs its next command while this is 1, and waits while it is 3.
    public static int transition = 1;

    public static int keyCode;
    public static boolean keyPending;
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    // The soft keys and their icons are swapped when platform equals targetPlatform.
    public static int platform;
    public static final int targetPlatform = 1;

    public static SpriteSheet softKeySprite;
    public static SpriteSheet rectSprite;
    public static int leftSoftKey = 0;
    public static int rightSoftKey = 1;
    public static boolean inBattle;

    public static Random random = new Random();
    public static ResourceArchive basicArchive;
    public static ResourceArchive menuArchive;
    public static Image cachedImage;
    public static Image pendingImage;

    public static Enemy hero;
    public static Vector sprites = new Vector();
    public static Effects effects;
    public static ItemMenu itemMenu = new ItemMenu();
    public static TileMap tileMap;
    public static GameData gameData;
    public static OptionAction sceneView = new OptionAction();
    public static int originX;
    public static int originY;

    public static String[] menuItems = new String[0];
    public static boolean slideBusy;
    public static boolean slideVisible;
    public static boolean slideClosing;
    public static int slideOffset;
    public static int animTimer;

    public static String toastText;
    public static boolean toastRequested;
    public static int toastTimer;

    // the running script command: its number, then its arguments
    public static String[] command = new String[0];

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        lineHeight = MenuText.font.getHeight();
        charWidth = MenuText.font.charWidth('\u4e2d');
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    public static int textWidth(String s) {
        return MenuText.font.stringWidth(s);
    }

    public static String[] split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Breaks the text at '\n' and wherever a line would grow wider than width. */
    public static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        String[] paragraphs = split(text == null ? "" : text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            StringBuffer line = new StringBuffer();
            String s = paragraphs[p];
            for (int i = 0; i < s.length(); i++) {
                if (line.length() > 0 && textWidth(line.toString() + s.charAt(i)) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(s.charAt(i));
            }
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** A number from min up to, not including, max; min when the range is empty. */
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + Math.abs(random.nextInt() % (max - min));
    }

    private static final int[] boxFill = {0x5a3214, 0xe8d7a8, 0xc8a868, -1};
    private static final int[] boxBorder = {0xffcc66, 0x8c5a28, 0x5a3214, 0xff0000};

    /** Styles: 0 dark panel, 1 light panel, 2 parchment, 3 the selection frame. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (boxFill[style] >= 0) {
            g.setColor(boxFill[style]);
            g.fillRect(x, y, w, h);
        }
        g.setColor(boxBorder[style]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawText(Graphics g, String s, int x, int y, int colour, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    /** Fills the bar with a gradient from c1 to c2, top to bottom when horizontal, else left to right. */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean horizontal) {
        int steps = horizontal ? h : w;
        for (int i = 0; i < steps; i++) {
            int colour = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = c1 >> shift & 0xff;
                int b = c2 >> shift & 0xff;
                colour |= (a + (b - a) * i / Math.max(1, steps - 1)) << shift;
            }
            g.setColor(colour);
            if (horizontal) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    /** Draws n with the digit cells of a strip that holds the given number of cells; plain text without one. */
    public static void drawNumber(Graphics g, Image strip, int n, int x, int y, int cells) {
        String digits = String.valueOf(n);
        if (strip == null) {
            g.drawString(digits, x, y, 0);
            return;
        }
        int w = strip.getWidth() / cells;
        for (int i = 0; i < digits.length(); i++) {
            g.setClip(x + i * w, y, w, strip.getHeight());
            g.drawImage(strip, x + i * w - (digits.charAt(i) - '0') * w, y, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Draws the image centred on x with a Sprite transform. */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /** Opens the sliding message box that paintSlidingBox draws; keys wait until it has closed. */
    public static void showMessage(String message) {
        menuItems = wrapText(message, screenWidth - (charWidth << 1));
        slideOffset = (menuItems.length * (lineHeight + 2) + 8) / 2;
        slideClosing = true;
        slideVisible = false;
        animTimer = 0;
        slideBusy = true;
    }

    /** Shows the text in the HUD band under the title image. */
    public static void showToast(String text) {
        toastText = text;
        toastRequested = true;
        toastTimer = 0;
    }

    public static String getText(int i) {
        return i < command.length ? command[i] : "";
    }

    public static int getInt(int i) {
        return parseNumber(getText(i));
    }

    public static boolean getBoolean(int i) {
        return getInt(i) != 0;
    }

    public static int parseNumber(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int packValue(int col, int row) {
        return col << 16 | row & 0xffff;
    }

    /**
     * Maps a raw key code to the game's codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft,
     * 7 right soft; the digits keep their codes. A direction also marks its key as held.
     */
    public static int mapKey(int raw) {
        int code = raw;
        switch (raw) {
            case -1: code = 1; break;
            case -2: code = 2; break;
            case -3: code = 3; break;
            case -4: code = 4; break;
            case -5: code = 5; break;
            case -6: code = platform == targetPlatform ? 7 : 6; break;
            case -7: code = platform == targetPlatform ? 6 : 7; break;
            default: break;
        }
        keyUpHeld |= code == 1 || code == 50;
        keyDownHeld |= code == 2 || code == 56;
        keyLeftHeld |= code == 3 || code == 52;
        keyRightHeld |= code == 4 || code == 54;
        return code;
    }
}
