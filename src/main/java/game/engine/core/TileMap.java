package game.engine.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Logic.Enemy;
import Logic.GameMidlet;
import Logic.GameUtil;

/**
 * The map the hero is on, and the script that runs on it.
 *
 * A map is a .z1 archive. Its "/map" entry starts with "id startX startY tileWidth tileHeight",
 * then holds a line of tile numbers for each row: a negative tile blocks, and it is drawn from
 * cell -tile-1 of "/tiles.png". Each line of "/npc" places a sprite: "type level tileX tileY".
 * The images, animations and talk scripts of its sprites are entries of the archive too.
 *
 * A script (.s) is a text with one command a line: its number and its arguments, separated by
 * commas. Loading a map takes a step a tick while the state is 0; the script runs while
 * transition is 1.
 */
public final class TileMap {
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] tiles = new int[0];

    // the camera's target, which state 23 scrolls the origin to
    public int offsetX;
    public int offsetY;
    public int centerTileX;
    public int centerTileY;
    public byte scrollStep = 8;
    public int viewWidth;
    public int viewHeight;
    public Image backBuffer;

    private ResourceArchive archive;
    private String[] mapLines = new String[0];
    private String[] npcLines = new String[0];
    private Vector script;
    private int scriptLine;

    /** Starts loading the map of that archive; state 0 shows the steps. */
    public void loadMap(String file) {
        archive = new ResourceArchive(file);
        mapLines = ResourceArchive.readLines("/map", archive);
        npcLines = ResourceArchive.readLines("/npc", archive);
        GameData.totalSteps = npcLines.length + 5;
        GameData.loadedSteps = 0;
        GameUtil.gameState = 0;
    }

    /** One step of the loading map: the tiles, the picture, each sprite, the hero, the camera. */
    private void loadStep(int step) {
        int[] head = numbers(mapLines[0]);
        int npc = step - 2;
        if (step == 0) {
            tileWidth = head[3];
            tileHeight = head[4];
            mapHeight = mapLines.length - 1;
            mapWidth = numbers(mapLines[1]).length;
            tiles = new int[mapWidth * mapHeight];
            for (int r = 0; r < mapHeight; r++) {
                System.arraycopy(numbers(mapLines[r + 1]), 0, tiles, r * mapWidth, mapWidth);
            }
            GameUtil.gameData.setValue("m", head[0]);
            GameUtil.sprites.removeAllElements();
            GameUtil.sprites.addElement(GameUtil.hero);
        } else if (step == 1) {
            Image cells = archive.getImage("/tiles.png");
            int columns = cells.getWidth() / tileWidth;
            backBuffer = Image.createImage(mapWidth * tileWidth, mapHeight * tileHeight);
            Graphics g = backBuffer.getGraphics();
            for (int i = 0; i < tiles.length; i++) {
                int cell = tiles[i] < 0 ? -tiles[i] - 1 : tiles[i];
                int px = i % mapWidth * tileWidth;
                int py = i / mapWidth * tileHeight;
                g.setClip(px, py, tileWidth, tileHeight);
                g.drawImage(cells, px - cell % columns * tileWidth, py - cell / columns * tileHeight, 0);
            }
        } else if (npc < npcLines.length) {
            int[] v = numbers(npcLines[npc]);
            GameUtil.basicArchive = archive;
            Enemy sprite = new Enemy(v[0], v[1]);
            sprite.loadResources();
            sprite.x = v[2] * tileWidth + tileWidth / 2;
            sprite.y = v[3] * tileHeight + tileHeight - 1;
            sprite.setAnimation(0);
            GameUtil.sprites.addElement(sprite);
            GameUtil.basicArchive = null;
        } else if (npc == npcLines.length) {
            GameUtil.effects.spawn(head[1], head[2]);
        } else if (npc == npcLines.length + 1) {
            viewWidth = GameUtil.screenWidth / tileWidth;
            viewHeight = GameUtil.screenHeight / tileHeight;
        } else {
            GameUtil.gameState = 10;
        }
    }

    private static int[] numbers(String line) {
        return ChoiceMenu.numbers(GameUtil.split(line.trim(), ' '), 0);
    }

    /** Runs the script from its first command, from the map's archive or the jar. */
    public void loadScript(String name) {
        String[] lines = ResourceArchive.readLines(name, archive);
        script = new Vector();
        for (int i = 0; i < lines.length; i++) {
            script.addElement(GameUtil.split(lines[i], ','));
        }
        scriptLine = 0;
        GameUtil.transition = 1;
    }

    /** Called every tick: loads the map while the state is 0, else runs commands while transition is 1. */
    public void update() {
        if (GameUtil.gameState == 0) {
            if (GameData.loadedSteps < GameData.totalSteps) {
                loadStep(GameData.loadedSteps++);
            }
            return;
        }
        while (script != null && GameUtil.transition == 1 && GameUtil.gameState != 0) {
            // the intro text and the ending have closed: play goes on on the map
            if (GameUtil.gameState == 1 || GameUtil.gameState == 27) {
                GameUtil.gameState = 10;
            }
            if (scriptLine >= script.size()) {
                script = null;
                return;
            }
            GameUtil.command = (String[]) script.elementAt(scriptLine++);
            GameMidlet.activeGame.runCommand(GameUtil.getInt(0));
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (backBuffer != null) {
            g.drawImage(backBuffer, GameUtil.originX, GameUtil.originY, 0);
        }
    }

    /** Moves the camera by step: 0 up, 1 down, 2 left, 3 right. */
    public void scroll(int direction, int step) {
        switch (direction) {
            case 0: GameUtil.originY -= step; break;
            case 1: GameUtil.originY += step; break;
            case 2: GameUtil.originX -= step; break;
            default: GameUtil.originX += step; break;
        }
    }

    /** Drops the map's sprites and archive. */
    public void reset() {
        GameUtil.sprites.removeAllElements();
        archive = null;
    }

    /** Reads what saveGame writes after the game data: the camera origin. */
    public static void load(DataInputStream in) throws IOException {
        GameUtil.originX = in.readInt();
        GameUtil.originY = in.readInt();
    }
}
