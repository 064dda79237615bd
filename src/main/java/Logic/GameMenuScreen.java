/*
 * Runs the game's menu and overlay screens on a MIDP canvas. It loads shared resources, starts a
 * new game or restores one from a record store, and paints the HUD, the dialog box, the prompt
 * menus, the five-tab status panel and the sliding message boxes. Script commands arrive through
 * runCommand, which sets gameState and transition so that the matching paint routine takes over;
 * most menu painters call paintScene first to draw the map and HUD underneath. saveGame and
 * initGame use the same record store name and must write and read fields in the same order. Much
 * of the state is static and shared with GameCanvas, such as the pointer position, key flags and
 * slide offsets.
 */
package Logic;

import game.engine.core.ChoiceMenu;
import game.engine.core.DataTable;
import game.engine.core.GameData;
import game.engine.core.MidiPlayer;
import game.engine.core.ResourceArchive;
import game.engine.core.TileMap;
import game.engine.device.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;


public final class GameMenuScreen extends GameCanvas {
    /**
     * Replaced by a different tune in resetScreen, which keeps the playing or paused state across
     * the swap.
     */
    MidiPlayer music;
    public Image spriteImage;
    public int count = 15;

    int mainMenuIndex;
    /**
     * Tab that paintPanel shows, from 0 to 4; any other value reaches the default branch and draws
     * no tab content.
     */
    int selectedTab;

    public int selectedItem;

    public ChoiceMenu choiceMenu;

    /**
     * Set by command 13 from column 0 of the npc table; paintDialog measures its width to size the
     * name tag.
     */
    private String speakerName;
    /**
     * Wrapped dialog text. paintDialog shows at most the lines at lineIndex and lineIndex + 1, and
     * charCount is how many characters of the line being typed are visible.
     */
    public String[] dialogLines;
    public int lineIndex;
    public int charCount;
    /**
     * Becomes true once the line at lineIndex is fully revealed; after that the typewriter moves
     * on to the next line.
     */
    boolean textDone = false;
    public String introText;
    boolean talking;
    boolean introClosing;
    boolean introDone;
    /**
     * Both intro values are reset to 0 by command 17 before the intro state starts.
     */
    int introBoxSize = 0;
    int introScrollOffset = 0;
    public boolean unskippable;
    /**
     * Row index into questTable. It is stored as a single byte in the save record.
     */
    private int quest;
    private String questText = "";
    private DataTable questTable;
    private Image numberImage;
    public int selectedOption;
    private Image titleImage;
    /**
     * Paired colours for the stat rows. Each bar is drawn in two halves, colour A over B on top
     * and B over A below, which gives a two-tone look; index i lines up with stat row i in
     * paintPanel.
     */
    private int[] barColorsA = new int[]{3647756, 9051678, 3034775, 7019660};
    private int[] barColorsB = new int[]{12447519, 14571608, 5866481, 12659703};
    private int barX = 41;
    /**
     * Full bar length in pixels, equal to the 52-pixel cell width of titleBarSprite, so a full bar
     * crops nothing from the cell.
     */
    private byte barMaxLen = 52;
    /**
     * HUD bar rows for health, mp and reward, at y = 9, 18 and 27.
     */
    private int[] barY = new int[]{9, 9 + 9, 9 + 18};
    /**
     * Shown in the top-right HUD panel only while its kind % 10 == 1 and its health is above 0;
     * paintScene clears it on a tick that is a multiple of 50, and command 11 clears it as well.
     */
    public Enemy targetUnit;
    public boolean endingReached = false;


    private SpriteSheet titleBarSprite;
    private SpriteSheet tabSprite;
    private SpriteSheet tabCursor;
    private SpriteSheet digitFont;
    private SpriteSheet itemSprite;
    /**
     * Half of the height the toast box is shrunk by. 0 means fully open; it grows up to the toast
     * height, at which the box is collapsed.
     */
    private int toastOffset = 10;
    private boolean toastVisible = false;

    Image[] logoImages;
    Image frameImage;
    int counterValue;
    public Image soundPromptImage;
    public Image backgroundImage;
    /**
     * Last pointer press. It is static so that the static isPointerIn can test against it.
     */
    private static int pointerX;
    private static int pointerY;
    /**
     * Records whether suspendMusic had to pause the music, so that code resuming later knows
     * whether to restart it.
     */
    boolean musicPending = false;

    public GameMenuScreen() {
        music = new MidiPlayer("/res/g+.mid");
        // On one device model the tune plays only once instead of looping.
        if (AppSettings.DeviceInfo.model.equals("E2")) {
            music.player.setLoopCount(1);
        }



        Image rectImg = loadImage("/res/rect.png");
        itemMenu.arrow = loadImage("/res/mark.png");
        rectSprite = new SpriteSheet(this, rectImg, 16, 16);
        Image softKeyImg = loadImage("/res/r4.png");



        softKeySprite = new SpriteSheet(this, softKeyImg, 16, 16);
        if (effects == null) {
            effects = new Effects();
        }



        spriteImage = loadImage("/sp1.png");
        // On the target platform the soft key cells are swapped, so the left key shows cell 1 and
        // the right key shows cell 0; drawSplitLabel swaps its labels under a similar condition.
        if (platform == targetPlatform) {

            leftSoftKey = 1;
            rightSoftKey = 0;
        }

        // Eleven logo frames, logo0.png through logo10.png, loaded only when not already present.
        // resetScreen drops them.
        if (logoImages == null) {
            logoImages = new Image[11];
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = loadImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }

        }

        soundPromptImage = loadImage("/sp1.png");
        // The background is chosen by screen width, so for example a 240-pixel-wide screen loads
        // /res/240_back.png.
        backgroundImage = loadImage(new StringBuffer().append("/res/").append(screenWidth).append("_back.png").toString());

        // Starting state of the screen's state machine; resetScreen later moves it to -3.
        gameState = -8;

    }

    /**
     * Builds the map, archive and game data and then loads the stage. With flag true the game is
     * restored from record 1 of the save store; otherwise gameData is reset. The tables, hero and
     * title graphics are loaded only on the first call, because titleImage stays set afterwards.
     */
    public final void initGame(boolean flag) {

        cachedImage = null;

        if (titleImage == null) {

            basicArchive = new ResourceArchive("/Basic.z1");
            itemMenu.ui = new DataTable("/arm.xls", basicArchive);


            questTable = new DataTable("/miss.xls", basicArchive);
            Projectile.dataLoader = new DataTable("/eff.xls", basicArchive);
            Enemy.dataLoader = new DataTable("/npc.xls", basicArchive);

            // questTable must already be loaded here, because setQuest reads its text from it.
            setQuest(0, false);
            hero = new Enemy(0, 0);
            hero.loadResources();

            Enemy.popupImages[0] = basicArchive.getImage("/hurt1.png");
            Enemy.popupImages[1] = basicArchive.getImage("/hurt2.png");
            Enemy.popupImages[2] = basicArchive.getImage("/shan.png");

            titleImage = basicArchive.getImage("/manTitl.png");


            Image titleBarImg = basicArchive.getImage("/title.png");
            titleBarSprite = new SpriteSheet(this, titleBarImg, 52, 6);
        }

        tileMap = new TileMap();
        // The archive is opened again on every call and released at the end of this method, so it
        // is only held while loading.
        basicArchive = new ResourceArchive("/Basic.z1");
        gameData = new GameData();

        if (flag) {

            try {

                // Reads back in exactly the order saveGame writes: game data, the map part,
                // effects, items, ten ints, then the quest byte. Any change to one side must be
                // mirrored in the other, or every later field shifts.
                RecordStore rs = RecordStore.openRecordStore("LXS_sevenI", true);
                // The whole save lives in record 1; saveGame writes it with setRecord(1) or
                // addRecord.
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                rs.closeRecordStore();
                DataInputStream dis = new DataInputStream(bais);
                gameData.load(dis);
                TileMap.load(dis);
                effects.load(dis);
                ItemMenu.load(dis);

                // ten reserved ints, ignored on load
                for (int i = 0; i < 10; i++) {
                    dis.readInt();
                }
                // The quest is stored as a single signed byte, so only values from -128 to 127
                // survive a save and load.
                quest = dis.readByte();

                setQuest(quest, false);


                dis.close();
            } catch (Exception ex) {
                // A failed or missing save is only printed. loadStage still runs with whatever had
                // been read up to that point.
                ex.printStackTrace();
            }
        } else {
            gameData.reset();}

        basicArchive = null;
        loadStage();
    }

    /** Loads the map and script for the current map range. */
    public static void loadStage() {
        // Map id ranges select the files. For 8..21 it loads /2.z1 with /8.s, and for 22..29 it
        // loads /6.z1 with /22.s. Any other value, including 0..7 and 30 and up, falls through to
        // /2.z1 with /2.s. For example, m = 22 takes the second branch.
        int mapID = GameData.getValue("m");
        if (mapID > 7 && mapID < 22) {
            tileMap.loadMap("/2.z1");
            tileMap.loadScript("/8.s");
        } else if (mapID > 21 && mapID < 30) {
            tileMap.loadMap("/6.z1");
            tileMap.loadScript("/22.s");
        } else {
            tileMap.loadMap("/2.z1");
            tileMap.loadScript("/2.s");
        }
    }


    public final void onPointerPressed(int x, int y) {
        // Stored first because isPointerIn reads these static fields instead of parameters.
        pointerX = x;
        pointerY = y;

        // In state 10 only the bottom-right 40x40 corner acts, and it presses key 6. In other
        // states, bottom-left presses 6 and bottom-right presses 7.
        if (gameState == 10) {

            // In state 10 the effects layer also gets the raw press before the corner test.
            Effects.onPointer(x, y);


            if (isPointerIn(screenWidth - 40, screenHeight - 40, 40, 40)) {
                pressKey(6);
            }
        } else {


            if (isPointerIn(0, screenHeight - 40, 40, 40)) {
                pressKey(6);
            }

            if (isPointerIn(screenWidth - 40, screenHeight - 40, 40, 40)) {
                pressKey(7);
            }
        }

    }

    /**
     * Clears all four held-direction flags, so no direction stays held from an earlier input.
     */
    public static void resetFlags() {
        keyUpHeld = false;
        keyDownHeld = false;
        keyLeftHeld = false;
        keyRightHeld = false;


    }

    public static boolean isPointerIn(int x, int y, int w, int h) {
        // Both edges are inclusive, so a 40x40 test covers 41 pixels each way; for example, x from
        // screenWidth - 40 up to screenWidth.
        return pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h;
    }

    public static void pressKey(int raw) {
        // A key is taken only when no message box is sliding. The timer below is set either way.
        if (!slideBusy) {
            // The raw code goes through mapKey, so pointer presses produce the same key codes as
            // physical keys.
            keyCode = mapKey(raw);
            keyPending = true;
        }

        // paintSlidingBox adds one to animTimer on each visible frame and ends the open phase when
        // animTimer / 10 == 6. Setting it to 62 means the next visible frame counts to 63, and 63
        // / 10 == 6 starts the close at once, so a press hurries an open box shut.
        animTimer = 62;

    }

    public final void resetScreen() {
        // The old player is paused before it is replaced; resume is then called on the new player
        // only if the old one had been playing.
        boolean playing = music.playing;
        if (playing) {
            music.pause();
        }

        music = new MidiPlayer("/res/bg0.mid");

        if (playing) {
            music.resume();
        }


        // Drops the intro sprite, the logo frames and the cached image, and reloads the
        // width-specific background.
        spriteImage = null;
        mainMenuIndex = 0;
        backgroundImage = loadImage(new StringBuffer().append("/res/").append(screenWidth).append("_back.png").toString());

        cachedImage = null;
        logoImages = null;
        gameState = -3;
    }

    /**
     * Centres a boxed list of the main menu lines over the scene. Height is lines * (lineHeight +
     * 2) + 80, and width comes from the length of the first line only. For example, 3 lines with
     * lineHeight 12 give h = 122. The inner box is 28 pixels shorter to leave a strip for the soft
     * key.
     */
    public final void paintTextMenu(Graphics g) {

        paintScene(g);

        int h = MenuText.mainMenuLines.length * (lineHeight + 2) + 80;
        int w = MenuText.mainMenuLines[0].length() * charWidth + 80;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - ((MenuText.mainMenuLines.length * (lineHeight + 5)))) / 2;
        int px = (screenHeight - h) / 2 + 14;

        drawBox(g, x, px, w, h, 0);
        drawBox(g, x + 4, px + 4, w - 8, h - 28, 2);

        for (int i = 0; i < MenuText.mainMenuLines.length; i++) {

            if (i == menuIndex) {
                // The selected line blinks between two colour pairs, ten ticks each, because
                // tickCount % 20 splits into 0..9 and 10..19.
                if (tickCount % 20 < 10) {
                    drawText(g, MenuText.mainMenuLines[i], screenWidth >> 1, y + (i * (lineHeight + 5)) + 10, 16776960, 2692342, 17);
                } else {
                    drawText(g, MenuText.mainMenuLines[i], screenWidth >> 1, y + (i * (lineHeight + 5)) + 10, 16777215, 11735110, 17);
                }
            } else {
                g.setColor(0);
                g.drawString(MenuText.mainMenuLines[i], screenWidth >> 1, y + (lineHeight + 5) * i + 10, 17);
            }


        }
        softKeySprite.drawCell(g, x + 4, (px + h) - 24 + 4, leftSoftKey);
    }


    /**
     * Same layout as paintTextMenu for the option lines, but the highlight follows
     * itemMenu.tabIndex and both soft keys are drawn, the right one aligned to the inner right
     * edge.
     */
    public final void paintSelectMenu(Graphics g) {

        paintScene(g);

        int h = MenuText.optionLines.length * (lineHeight + 2) + 80;
        int w = MenuText.optionLines[0].length() * charWidth + 80;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - ((MenuText.optionLines.length * (lineHeight + 5)))) / 2;
        int px = (screenHeight - h) / 2 + 14;

        drawBox(g, x, px, w, h, 0);
        drawBox(g, x + 4, px + 4, w - 8, h - 28, 2);

        for (int i = 0; i < MenuText.optionLines.length; i++) {


            if (i == itemMenu.tabIndex) {
                if (tickCount % 20 < 10) {
                    drawText(g, MenuText.optionLines[i], screenWidth >> 1, y + (i * (lineHeight + 5)) + 10, 16776960, 2692342, 17);
                } else {
                    drawText(g, MenuText.optionLines[i], screenWidth >> 1, y + (i * (lineHeight + 5)) + 10, 16777215, 11735110, 17);
                }
            } else {
                g.setColor(0);
                g.drawString(MenuText.optionLines[i], screenWidth >> 1, y + (lineHeight + 5) * i + 10, 17);
            }
        }

        softKeySprite.drawCell(g, x + 4, (px + h) - 24 + 4, leftSoftKey);
        softKeySprite.drawCell(g, x + w - softKeySprite.cellWidth - 4, px + h - 24 + 4, rightSoftKey);
    }

    /**
     * Animates a full-width message box. While slideClosing is true the offset drops by 4 per
     * frame until it reaches 0, and the box is then fully open and shows its text. When the hold
     * time ends, the offset grows by 4 per frame until it passes textBoxHeight; at that point
     * transition becomes 1 and slideBusy is released so pressKey accepts keys again. For a
     * 40-pixel box, collapsing from 0 takes 11 frames, since 44 > 40.
     */
    public static void paintSlidingBox(Graphics g) {
        int textBoxHeight = (menuItems.length * (lineHeight + 2)) + 8;
        int boxY = (screenHeight - textBoxHeight) / 2;

        g.setColor(0);
        // Height shrinks by twice the offset while the top moves down by the offset, so the box
        // opens and collapses around its own centre line.
        drawBox(g, -1, (boxY + slideOffset) - 2, screenWidth + 2, textBoxHeight - (slideOffset << 1), 0);

        if (slideVisible) {
            g.setColor(0xFFFFFF);
            for (int j = 0; j < menuItems.length; j++) {
                drawText(g, menuItems[j], screenWidth >> 1, (boxY + 4) + (j * lineHeight), 16575715, 5310036, 17);
            }

            // Counted only while the text is shown. Starting from 0, the text holds for about 60
            // frames, until animTimer / 10 first equals 6.
            if (++animTimer / 10 == 6) {
                slideClosing = false;
                animTimer = 0;

            }
        }


        g.setColor(16750899);
        g.drawRect(-1, (boxY + slideOffset) - 2, screenWidth + 2, textBoxHeight - (slideOffset << 1));
        g.setColor(10040064);
        g.drawRect(-1, (boxY - 1) + slideOffset, screenWidth + 2, (textBoxHeight - 2) - (slideOffset << 1));



        if (slideClosing) {
            slideOffset -= 4;
            if (slideOffset < 0) {
                slideOffset = 0;

                slideVisible = true;
            } else {
                slideVisible = false;
            }
        } else {

            slideOffset += 4;
            slideVisible = false;

            if (slideOffset > textBoxHeight) {

                slideOffset = textBoxHeight;

                transition = 1;

                slideBusy = false;
            }
        }
    }


    /**
     * Draws a name tag above a two-line dialog strip at the bottom of the screen and reveals the
     * text one character per frame. charCount goes up once per paint, so reveal speed follows the
     * frame rate.
     */
    public final void paintDialog(Graphics g) {


        int textWidth = GameCanvas.textWidth(speakerName);

        int nameTagH = lineHeight + 6;
        int dialogY = screenHeight - ((lineHeight << 1) + 6) - 2;
        int dialogH = (lineHeight << 1) + 6;
        int nameY = (dialogY - nameTagH) - 1;


        drawBox(g, 2, nameY - 2, textWidth + 20, nameTagH, 1);
        drawText(g, speakerName, 11, nameY + 3, 16575715, 5310036, 0);




        drawBox(g, -1, dialogY, screenWidth + 2, dialogH, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16750899);
        g.drawRect(-1, dialogY - 1, screenWidth + 2, dialogH + 2);
        g.setColor(10040064);
        g.drawRect(-1, dialogY + 1, screenWidth + 2, dialogH - 1);
        charCount++;

        // typewriter effect: reveal the current line, then the following one
        for (int i = lineIndex; i < dialogLines.length; i++) {
            g.setColor(0);

            // When the current line finishes, for example "Hello" with length 5 once charCount
            // reaches 5 > 4, charCount goes back to 0 and textDone turns on. The check below then
            // draws the whole line in the same pass. A line of length 0 completes on the first
            // frame.
            if (!textDone && i == lineIndex) {
                if (charCount > dialogLines[lineIndex].length() - 1) {
                    charCount = 0;
                    textDone = true;
                }
                g.drawString(dialogLines[lineIndex].substring(0, charCount), 5, (dialogY + (i - lineIndex) * lineHeight) + 4, 0);
            }
            if (textDone && i == lineIndex) {
                g.drawString(dialogLines[lineIndex], 5, (dialogY + (i - lineIndex) * lineHeight) + 4, 0);
            }
            // The second visible line reuses charCount, which is capped at that line's length, so
            // once it is fully shown it stays fully shown.
            if (textDone && i == lineIndex + 1) {
                if (charCount > dialogLines[i].length() - 1) {
                    charCount = dialogLines[i].length();
                }
                g.drawString(dialogLines[i].substring(0, charCount), 5, (dialogY + (i - lineIndex) * lineHeight) + 4, 0);
            }
        }
    }


    /**
     * Draws the map, the effects and the HUD: three stat bars, the level number, an optional
     * target panel and an optional toast. It also sets inBattle and counts down the enemy attack
     * cooldown on each call, so that timing depends on how often the scene is painted.
     */
    public final void paintScene(Graphics g) {
        tileMap.paint(g);

        // Only states 10, 27 and 23 count as battle for the effects and units drawn after this.
        if (gameState == 10 || gameState == 27 || gameState == 23) {
            inBattle = true;
        } else {
            inBattle = false;
        }


        Effects.drawAll(g, true, true);

        // Once the cooldown falls below 1, the ready flag is cleared and the counter is held at 0;
        // otherwise it drops by one per frame.
        if (Enemy.attackCooldown < 1) {
            Enemy.attackReady = false;
            Enemy.attackCooldown = 0;
        } else {
            Enemy.attackCooldown--;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        Graphics g2 = g;
        GameMenuScreen scr = this;
        int[] i1 = new int[]{hero.health, hero.mp, hero.reward};
        int[] i2 = new int[]{hero.maxHealth, hero.maxMp, Effects.getCapacity() + 1};

        for (int i = 0, iBarWidth; i < 3; i++) {

            // Bar width is value * 52 / max, clamped to 52; for example, health 30 of 60 gives 26.
            // The reward bar divides by capacity + 1. The sprite is cropped from the left by
            // cellWidth - width, leaving the given width visible.
            if ((iBarWidth = i1[i] * scr.barMaxLen / i2[i]) > scr.barMaxLen) {
                iBarWidth = scr.barMaxLen;
            }

            scr.titleBarSprite.drawCellCropped(g2, scr.barX, scr.barY[i], i, scr.titleBarSprite.cellWidth - iBarWidth, 0);
        }

        g2.drawImage(scr.titleImage, 0, 0, 0);
        drawNumber(g2, null, hero.level, 4, 33, 10);


        if ((scr.targetUnit != null) && (scr.targetUnit.kind % 10 == 1) && (scr.targetUnit.health > 0)) {

            int iHealthPercent;

            // Target health is scaled to a 0..50 pixel bar; for example, 40 of 80 gives 25. It is
            // drawn twice with swapped colours to make the two-tone bar.
            if ((iHealthPercent = scr.targetUnit.health * 50 / scr.targetUnit.maxHealth) > 50) {
                iHealthPercent = 50;
            }

            drawBox(g2, GameCanvas.screenWidth - 70 - 1, 1, 70, 30, 1);
            g2.drawString(new StringBuffer().append("等级:").append(scr.targetUnit.level).toString(), GameCanvas.screenWidth - 70 + 2, 3, 0);


            drawBar(g2, GameCanvas.screenWidth - 70, 23, iHealthPercent, 4, scr.barColorsA[1], scr.barColorsB[1], true);

            drawBar(g2, GameCanvas.screenWidth - 70, 25, iHealthPercent, 4, scr.barColorsB[1], scr.barColorsA[1], true);


            // Checked only while the panel is shown, so it disappears on the next tick that is a
            // multiple of 50 unless something sets targetUnit again.
            if (GameCanvas.tickCount % 50 == 0) {
                scr.targetUnit = null;
            }
        }

        if (toastText != null) {
            int oy = 0;
            // The toast sits 5 pixels below the title image and uses the same open, hold and
            // collapse pattern as paintSlidingBox, but moves 2 pixels per frame.
            oy = scr.titleImage.getHeight() + 5;
            Graphics g3 = g2;
            GameMenuScreen scr1 = scr;
            int toastHeight = lineHeight + 6;
            g3.setColor(10066329);
            g3.fillRoundRect(-1, oy + scr1.toastOffset, screenWidth + 2, toastHeight - (scr1.toastOffset << 1), 2, 2);
            if (scr1.toastVisible) {
                g3.setColor(0xFFFFFF);
                if (toastText != null) {
                    g3.drawString(toastText, screenWidth / 2, oy + 2, 17);
                }
                // Counted only while the toast text is visible. It holds for about 30 frames, then
                // clears toastRequested so the box collapses; toastText itself is not cleared
                // here.
                if (++toastTimer / 10 == 3) {
                    toastRequested = false;
                    toastTimer = 0;

                }
            }
            g3.setColor(16316459);
            g3.drawRect(-1, (oy + scr1.toastOffset) - 2, screenWidth + 2, toastHeight - (scr1.toastOffset << 1));
            g3.setColor(3424583);
            g3.drawRect(-1, (oy - 1) + scr1.toastOffset, screenWidth + 2, (toastHeight - 2) - (scr1.toastOffset << 1));
            if (toastRequested) {
                scr1.toastOffset -= 2;
                if (scr1.toastOffset < 0) {
                    scr1.toastOffset = 0;
                    scr1.toastVisible = true;
                } else {
                    scr1.toastVisible = false;
                }
            } else {
                scr1.toastOffset += 2;
                scr1.toastVisible = false;
                // Clamped at toastHeight, which leaves the box collapsed until toastRequested is
                // set again.
                if (scr1.toastOffset > toastHeight) {
                    scr1.toastOffset = toastHeight;

                }
            }
        }

        // On one device model an extra label is drawn at the bottom right.
        if (AppSettings.DeviceInfo.model.equals("W958c")) {
            g.setColor(0);
            g.drawString("菜单", screenWidth - (charWidth + 2 << 1), screenHeight - lineHeight - 2, 0);
        }
    }

    /**
     * Draws a full-screen double frame with the start menu lines centred vertically and spaced
     * lineHeight + 3 apart; the line at selectedItem blinks.
     */
    public final void paintOptionMenu(Graphics g) {

        drawBox(g, 1, 1, screenWidth - 2, screenHeight - 2, 2);
        drawBox(g, 2, 2, screenWidth - 4, screenHeight - 4, 1);

        int lineGap = lineHeight + 3;
        int startY = (screenHeight - (MenuText.startMenuLines.length * lineGap)) >> 1;

        for (int i = 0; i < MenuText.startMenuLines.length; i++) {
            if (selectedItem == i) {
                if (tickCount % 20 < 10) {
                    drawText(g, MenuText.startMenuLines[i], screenWidth >> 1, startY + i * lineGap, 16776960, 2692342, 17);
                } else {
                    drawText(g, MenuText.startMenuLines[i], screenWidth >> 1, startY + i * lineGap, 16777215, 11735110, 17);
                }
            } else {
                g.setColor(0);
                g.drawString(MenuText.startMenuLines[i], screenWidth >> 1, startY + i * lineGap, 17);
            }
        }
    }

    /**
     * Draws a fixed 176x204 panel centred on screen. It has a row of five tabs, a content area
     * that depends on selectedTab, and soft keys at the bottom. The tab and item sprites are
     * created in openMenu and nulled in releaseSprites, so this only works between those two
     * calls.
     */
    public final void paintPanel(Graphics g) {
        int dialogW = 176;
        int dialogH = 204;
        int dialogX = (screenWidth - dialogW) / 2;
        int dialogY = (screenHeight - dialogH) / 2;

        drawBox(g, dialogX, dialogY, dialogW, dialogH, 0);

        int paddingY = (tabSprite.cellHeight + 8);

        drawBox(g, dialogX + 4, dialogY + paddingY, dialogW - 8, dialogH - softKeySprite.cellHeight - paddingY - 4, 2);


        // Every tab first gets the inactive cursor cell; in state 11 the active cell is then drawn
        // over the selected tab. Tabs are spaced tab width + 7 apart, which is 33 pixels for
        // 26-pixel cells.
        for (int i = 0; i < 5; i++) {
            tabCursor.drawCell(g, dialogX + 5 + i * (tabSprite.cellWidth + 7), dialogY + 3, 1);
        }

        if (gameState == 11) {
            tabCursor.drawCell(g, dialogX + 5 + selectedTab * (tabSprite.cellWidth + 7), dialogY + 3, 0);
        }

        for (int i = 0; i < 5; i++) {
            tabSprite.drawCell(g, dialogX + 8 + i * (tabSprite.cellWidth + 7), dialogY + 5, i);
        }

        int contentTop = paddingY + 4;
        int contentX = dialogX + 8 + 3;
        int contentY = dialogY + contentTop + 4;

        switch (selectedTab) {
            case 0: {
                drawBox(g, dialogX + 8, dialogY + contentTop, 160, 78, 2);
                int y = contentY;
                int x = contentX;

                Graphics g2 = g;
                GameMenuScreen scr = this;

                g2.setColor(0);
                g2.fillRect(x, y, 46, 70);

                // Switches the hero to animation 1 on every paint of this tab; anything that
                // relies on the hero's earlier animation sees this change.
                hero.setAnimation(1);

                hero.drawAt(g2, x + 21, y + 50);

                int iStatUnitHeight = scr.itemSprite.cellHeight + 4;
                int statX = x + 48;
                // The four stat rows are level out of 100, health out of max, mp out of max, and
                // reward out of effect capacity. Each row draws icon cell i, a two-tone 75-pixel
                // bar, the value, a separator glyph and the maximum.
                int[] iX2 = new int[]{hero.level, hero.health, hero.mp, hero.reward};
                int[] iY2 = new int[]{100, hero.maxHealth, hero.maxMp, Effects.getCapacity()};

                for (int i = 0; i < iX2.length; i++) {
                    scr.itemSprite.drawCell(g2, statX, y + iStatUnitHeight * i, i);

                    int rowY = y + iStatUnitHeight * i + 3;
                    int valueX = statX + scr.itemSprite.cellWidth + 3;

                    drawBox(g2, valueX - 2, rowY - 2, 76, scr.itemSprite.cellHeight, 0);

                    drawBar(g2, valueX - 2, rowY - 2, 75, scr.itemSprite.cellHeight / 2, scr.barColorsA[i], scr.barColorsB[i], true);

                    drawBar(g2, valueX - 2, rowY - 2 + scr.itemSprite.cellHeight / 2, 75, scr.itemSprite.cellHeight / 2, scr.barColorsB[i], scr.barColorsA[i], true);
                    g2.setColor(0);
                    g2.drawRect(valueX - 2, rowY - 2, 76, scr.itemSprite.cellHeight);



                    drawNumber(g2, scr.numberImage, iX2[i], valueX, rowY, 13);

                    // The value's decimal length places the separator; for example, 57 has two
                    // digits, so with 7-pixel digit cells the separator (glyph cell 10) goes 14
                    // pixels after valueX.
                    String s = new StringBuffer().append("").append(iX2[i]).toString();

                    scr.digitFont.drawCell(g2, valueX + s.length() * scr.digitFont.cellWidth, rowY, 10);

                    drawNumber(g2, scr.numberImage, iY2[i], valueX + s.length() * scr.digitFont.cellWidth + scr.digitFont.cellWidth - 2, rowY, 13);
                }

                // Armor, range and attack each include their effect bonus, and the fourth value is
                // a constant 92. These rows start at row index 4 and use icon cells 4 to 7.
                int[] iX1 = new int[]{hero.armor + Effects.armorBonus, hero.range + Effects.rangeBonus, 20 + Effects.attackBonus, 92};

                int xBase = x + 5;

                for (int i = 0; i < iX1.length; i++) {
                    int rowY = y + (scr.itemSprite.cellHeight + 5) * (i + 4);

                    drawBox(g2, xBase, rowY, 60, scr.itemSprite.cellHeight + 4, 0);

                    scr.itemSprite.drawCell(g2, x + 24, rowY + 2, i + 4);

                    drawBox(g2, xBase + 60, rowY, 83, scr.itemSprite.cellHeight + 4, 1);

                    drawNumber(g2, scr.numberImage, iX1[i], x + 60 + scr.itemSprite.cellWidth + 5, rowY + 5, 13);
                }


                break;
            }

            case 1:
                itemMenu.drawEquipPanel(g, contentX, contentY, dialogX, dialogY, 4, contentTop, 176);
                break;

            case 2:
                itemMenu.drawItemPanel(g, contentX, contentY, dialogX, dialogY, 4, contentTop, 176);
                break;

            case 3:
                // Quest text is wrapped to the panel width minus three character widths.
                int panelWidth = dialogW - charWidth * 3;
                String[] lines = wrapText(questText, panelWidth);
                for (int i = 0; i < lines.length; i++) {
                    g.setColor(0);
                    g.drawString(lines[i], dialogX + 20, dialogY + paddingY + 10 + i * lineHeight, 0);
                }
                break;

            case 4:
                paintSubMenu(g);
                break;

            default:
                break;
        }

        softKeySprite.drawCell(g, dialogX + 2, (dialogY + dialogH) - softKeySprite.cellHeight - 2, leftSoftKey);
        softKeySprite.drawCellCropped(g, (dialogX + dialogW) - softKeySprite.cellWidth - 2, (dialogY + dialogH) - softKeySprite.cellHeight - 2, rightSoftKey, rightSoftKey, 0);
    }

    private void paintSubMenu(Graphics g) {

        // The vertical start comes from the start-menu line count, while the loop draws the
        // sub-menu lines; the highlight shows only in state 17.
        int baseY = (screenHeight - (MenuText.startMenuLines.length - 1) * (lineHeight + 3)) / 2 + lineHeight;
        int lineSpacing = lineHeight + 3;

        for (int i = 0; i < MenuText.subMenuLines.length; i++) {

            if (selectedOption == i && gameState == 17) {

                if (tickCount % 20 < 10) {
                    drawText(g, MenuText.subMenuLines[i], screenWidth >> 1, baseY + i * lineSpacing, 16776960, 2692342, 17);
                } else {
                    drawText(g, MenuText.subMenuLines[i], screenWidth >> 1, baseY + i * lineSpacing, 16777215, 11735110, 17);
                }
            } else {

                g.setColor(0);
                g.drawString(MenuText.subMenuLines[i], screenWidth >> 1, baseY + i * lineSpacing, 17);
            }
        }

    }

    /**
     * Loads the panel's sprite sheets and the choice animation from the menu archive, resets the
     * panel to tab 0 and returns the item menu to its base view. The archive reference is dropped
     * at the end; the images it produced stay referenced by the sheets.
     */
    public final void openMenu() {

        menuArchive = new ResourceArchive("/menu.z1");
        Image homeImg = menuArchive.getImage("/r3.png");
        tabSprite = new SpriteSheet(this, homeImg, 26, 13);


        Image tabImg = menuArchive.getImage("/r31.png");
        tabCursor = new SpriteSheet(this, tabImg, 31, 17);


        Image healthImg = menuArchive.getImage("/r5.png");
        itemSprite = new SpriteSheet(this, healthImg, 28, 14);

        Image frameImg = menuArchive.getImage("/r7.png");
        itemMenu.frame = new SpriteSheet(this, frameImg, 24, 24);

        numberImage = menuArchive.getImage("/num0.png");
        digitFont = new SpriteSheet(this, numberImage, 7, 10);

        choiceMenu = new ChoiceMenu();
        choiceMenu.images = new Image[1];
        choiceMenu.images[0] = ChoiceMenu.loadImage("/choice.png", menuArchive);
        choiceMenu.animData = ChoiceMenu.loadAnimation("/choice.at", menuArchive);
        choiceMenu.animIndex = 0;
        choiceMenu.setAnimation(0);





        this.selectedTab = 0;

        itemMenu.returnToMenu();
        menuArchive = null;
    }

    /**
     * Serialises the game in the order game data, map origin, effects, items, ten filler ints and
     * the quest byte, then stores it as record 1. Any failure is printed and the save is
     * abandoned.
     */
    public final void saveGame() {
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            gameData.save(dos);

            // Errors while writing the origin are swallowed, and saving continues with the
            // remaining fields.
            try {

                dos.writeInt(originX);
                dos.writeInt(originY);
            } catch (Exception ex) {
            }

            effects.save(dos);
            ItemMenu.save(dos);

            // ten reserved ints
            for (int i = 0; i < 10; i++) {
                dos.writeInt(1);
            }

            dos.writeByte(quest);
            RecordStore rs = RecordStore.openRecordStore("LXS_sevenI", true);
            try {
                // With an existing record, record 1 is overwritten; otherwise the first record is
                // added. Either way the store holds a single save.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
                } else {
                    rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
                }
            } finally {
                rs.closeRecordStore();
            }

            dos.close();
            bos.close();
            return;
        } catch (Exception ex) {
            System.out.println("保存有问题");
            ex.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it if absent, and reports whether it holds any record; any
     * exception gives false.
     */
    public static boolean hasSaveData() {
        boolean result = false;
        try {

            RecordStore rs = RecordStore.openRecordStore("LXS_sevenI", true);
            result = rs.getNumRecords() > 0;

            rs.closeRecordStore();
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Clears the map and its back buffer, asks for garbage collection on the target platform, then
     * returns to the title state through resetScreen.
     */
    public final void release() {
        tileMap.reset();
        tileMap.backBuffer = null;

        if (platform == targetPlatform) {
            System.gc();

        }
        resetScreen();
    }

    public final void releaseSprites() {

        tabSprite = null;
        tabCursor = null;
        itemSprite = null;
        itemMenu.frame = null;

        numberImage = null;
        choiceMenu = null;
        gameState = 10;
    }

    /**
     * Runs one script command by number. Arguments are read by position through getText, getInt
     * and getBoolean, and some are read only to be discarded. Every command, known or not, ends by
     * clearing pendingImage.
     */
    public final void runCommand(int cmd) {
        switch (cmd) {

            case 11: {
                targetUnit = null;


                // Argument 1 is the map file; argument 2 is read and ignored.
                String filename = getText(1);
                getText(2);

                gameState = 0;
                tickCount = 0;
                tileMap.reset();


                // The hero is added to the sprites before the map loads.
                sprites.addElement(hero);

                tileMap.loadMap(filename);


                System.gc();

                break;
            }

            case 12:
                effects.spawn(getInt(1), getInt(2));

                // Gold is replaced, not added to, by the number parsed from argument 3.
                hero.gold = parseNumber(getText(3));


                break;

            case 13: {
                int textId = getInt(1);
                String msg = getText(2);
                getInt(3);

                lineIndex = 0;

                // The speaker name is column 0 of the npc table row for the text id. The text is
                // wrapped two character widths narrower than the screen, and state 20 then shows
                // paintDialog.
                speakerName = Enemy.dataLoader.getString(textId, 0);
                dialogLines = wrapText(msg, screenWidth - (charWidth << 1));

                transition = 3;
                gameState = 20;

                break;
            }

            case 14:

                itemMenu.openShop(getInt(1), getBoolean(2));
                break;

            case 15: {

                int iTileX = getInt(1);
                int iTileY = getInt(2);
                getInt(3);

                // Argument 3 is skipped. Argument 4 is the scroll step, narrowed to a byte for
                // centerCamera.
                int scrollSpeed = getInt(4);
                centerCamera(iTileX, iTileY, (byte) scrollSpeed);
                break;
            }

            case 16:
                // Re-centres using the centre tile and step that the last centerCamera call
                // stored.
                centerCamera(tileMap.centerTileX, tileMap.centerTileY, tileMap.scrollStep);
                break;

            case 17:

                // Starts the intro state with its box and scroll reset; unskippable comes from
                // argument 2.
                introText = getText(1);

                unskippable = getBoolean(2);

                gameState = 1;
                introDone = false;
                introClosing = false;

                introScrollOffset = 0;
                introBoxSize = 0;

                talking = true;

                transition = 3;
                break;

            case 18:

                hero.attackPower += getInt(1);

                break;

            case 20:
                setQuest(getInt(1), true);
                break;

            case 21:
                effects.setText(getInt(1), getText(2));
                break;

            case 22: {
                int iCol = getInt(1);
                int iRow = getInt(2);
                // Column and row are packed into one game value under the key "rad".
                gameData.setValue("rad", packValue(iCol, iRow));
                break;
            }

            case 23: {
                int mode = getInt(1);

                gameState = 27;

                tickCount = 0;

                // Mode 1 gives the hero AI mode 4; any other mode gives 5. The ending flag is
                // cleared, and state 27 takes over.
                if (mode == 1) {
                    hero.aiMode = 4;
                } else {
                    hero.aiMode = 5;
                }

                endingReached = false;
                transition = 3;

                break;
            }

            default:
                break;
        }

        pendingImage = null;
    }

    /**
     * Reads column 0 of the quest row. With announce true the text is also shown as a toast, which
     * is how command 20 reports a new quest.
     */
    private void setQuest(int index, boolean announce) {
        quest = index;
        questText = questTable.getString(this.quest, 0);

        if (announce) {
            showToast(questText);
        }
    }

    /**
     * Computes a camera offset that centres a tile, clamped at the map edges, and snaps the offset
     * so that its distance from the current origin is a whole multiple of the step; then it enters
     * scroll state 23. For example, with tileWidth 16, baseX 20, screenWidth 240, originX 0 and
     * step 6, the target -200 snaps to -198, because -200 / 6 truncates to -33.
     */
    private static void centerCamera(int baseX, int baseY, byte interpolationSteps) {
        // A target in the left half-screen pins the view to the left edge.
        if (baseX * TileMap.tileWidth <= screenWidth / 2) {
            tileMap.offsetX = 0;
        } else if (baseX * TileMap.tileWidth > TileMap.mapWidth * TileMap.tileWidth - screenWidth) {
            tileMap.offsetX = -TileMap.mapWidth * TileMap.tileWidth + screenWidth - (TileMap.mapWidth * TileMap.tileWidth + screenWidth) % interpolationSteps;

        } else {
            tileMap.offsetX = originX + ((-baseX * TileMap.tileWidth + screenWidth / 2 - originX) / interpolationSteps) * interpolationSteps;

        }

        if (baseY * TileMap.tileHeight <= screenHeight / 2) {
            tileMap.offsetY = originY % interpolationSteps;
        } else if (baseY * TileMap.tileHeight >= TileMap.mapHeight * TileMap.tileHeight - screenHeight) {
            tileMap.offsetY = -(TileMap.mapHeight - 1) * TileMap.tileHeight + screenHeight + screenHeight / 3;
        } else {
            tileMap.offsetY = -baseY * TileMap.tileHeight + screenHeight / 2;

        }
        // Applied after all three vertical cases, so the Y offset is always snapped to the step
        // relative to originY.
        tileMap.offsetY = originY + ((tileMap.offsetY - originY) / interpolationSteps) * interpolationSteps;

        // The stored centre comes from the current origin, not from the new offset; command 16
        // reuses it.
        tileMap.centerTileX = Math.abs(originX / TileMap.tileWidth) + tileMap.viewWidth / 2;
        tileMap.centerTileY = Math.abs(originY / TileMap.tileHeight) + tileMap.viewHeight / 2;
        tileMap.scrollStep = interpolationSteps;
        gameState = 23;
        transition = 3;
    }

    /**
     * Enters pause state -9 and remembers the earlier state. The guard stops a second call from
     * overwriting previousState with -9 itself.
     */
    public final void suspendMusic() {
        if (gameState != -9) {
            previousState = gameState;
            gameState = -9;
            if (music.playing) {
                musicPending = true;
                music.pause();
            } else {
                musicPending = false;
            }
        }
    }

    /**
     * Draws two labels in the bottom corners. On the target platform, except on one model, the
     * sides are swapped.
     */
    public static void drawSplitLabel(Graphics g, String left, String right) {
        if (platform == targetPlatform && !AppSettings.DeviceInfo.model.equals("K1")) {
            g.drawString(right, 5, screenHeight - lineHeight, 0);
            g.drawString(left, (screenWidth - 5) - textWidth(left), screenHeight - lineHeight, 0);
        } else {
            g.drawString(left, 5, screenHeight - lineHeight, 0);
            g.drawString(right, (screenWidth - 5) - textWidth(right), screenHeight - lineHeight, 0);
        }


    }

    /**
     * Asks the MIDlet to open a fixed portal address.
     */
    public static void openWebsite() {
        GameMidlet.instance.requestUrl("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://wap.portal.example/wap/s.do?j=3channel");
    }
}
