/*
 * Runs the game's frame loop on its own thread and paints whichever screen GameCanvas.gameState
 * selects, using the GameMenuScreen held in GameMidlet.activeGame together with static fields of
 * GameCanvas. The constructor fixes a logical screen size and creates that screen object. Each
 * pass of run quits on state -7, updates the tile map, advances tickCount, counts down the effects
 * timer, handles at most one pending key per state, advances effect animation in the scene states,
 * and then repaints synchronously. Paint code also changes shared state, such as counters, the
 * logo image array, gameState and transition. Input callbacks only forward to GameMenuScreen or
 * the active screen.
 */
package Logic;

import game.engine.core.GameData;

import game.engine.device.AppSettings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen MIDP canvas whose run method is the game loop; it keeps no per-instance game state
 * apart from the thread field, and everything else lives in static fields of other classes.
 */
public final class GameView extends Canvas implements Runnable {
    /**
     * Meant to hold the thread that executes run(); no code in this class creates or starts it.
     */
    public Thread gameThread;

    public GameView(GameMidlet midlet) {
        // Full-screen mode is switched on before getWidth and getHeight are read, so the sizes
        // reflect the area without the status and soft-key bars.
        setFullScreenMode(true);
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        int minHeight;
        // Picks a minimum logical height from the real size. A 176x144 screen becomes 176x208;
        // this test has to come before the 129..150 range, which would otherwise match 144 and
        // give 149. A height of 180 becomes 205, and 140 becomes 149. A height of 160, or anything
        // 208 or taller, gets a minimum of 0 and stays unchanged.
        if (screenWidth == 176 && screenHeight == 144) {
            minHeight = 208;
        } else if (screenHeight > 160 && screenHeight < 208) {
            minHeight = 205;
        } else if (screenHeight > 128 && screenHeight <= 150) {
            minHeight = 149;
        } else {
            minHeight = 0;
        }
        // The minimum only ever raises the height, so a height of 150 with a minimum of 149 stays
        // 150.
        if (screenHeight < minHeight) {
            screenHeight = minHeight;
        }
        
        // All layout in paint reads GameCanvas.screenWidth and screenHeight, so a raised height
        // here lays screens out taller than the display; the width is passed through unchanged.
        GameCanvas.setScreenSize(screenWidth, screenHeight);
        
        // Until this assignment runs, paint draws nothing, and run would fail when it dereferences
        // the screen object.
        GameMidlet.activeGame = new GameMenuScreen();
    }
    
    /**
     * Nothing is drawn until GameMidlet.activeGame is set. The font is set first because several states
     * measure text with MenuText.font.
     */
    protected final void paint(Graphics g) {
        if (GameMidlet.activeGame != null) {
            // Local alias for the screen object; every state branch below reads or mutates its
            // fields.
            GameMenuScreen screen = GameMidlet.activeGame;
            
            g.setFont(MenuText.font);
            
            // Each case draws one state. Several cases also advance counters or change gameState,
            // so drawing a state twice without a run pass in between still moves its animation
            // forward.
            switch (GameCanvas.gameState) {
                case -14: {
                    // Visit page and exit confirmation
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The frame image is loaded lazily. The first paint that finds it null only
                    // loads it and skips drawing it, and from the next paint on it is drawn
                    // centred. The text below is drawn on both paints.
                    if (screen.frameImage == null) {
                        screen.frameImage = GameCanvas.loadImage("/logo/logo8.png");
                    } else {
                        g.drawImage(screen.frameImage, (GameCanvas.screenWidth - screen.frameImage.getWidth()) / 2,
                                (GameCanvas.screenHeight - screen.frameImage.getHeight()) / 2, 0);
                    }
                    g.setColor(0xFFFFFF);
                    // Three centred lines are stacked upward from mid-screen. With screenHeight
                    // 208 and lineHeight 16, title, message and site land at y 72, 88 and 104,
                    // each x-centred by subtracting the font's stringWidth from the screen width
                    // and halving.
                    String title = "\u662f\u5426\u8bbf\u95ee\u9875\u9762";
                    String message = "\u5e76\u9000\u51fa\u6e38\u620f";
                    String site = "wap.portal.example";
                    g.drawString(title, (GameCanvas.screenWidth - MenuText.font.stringWidth(title)) / 2,
                            GameCanvas.screenHeight / 2 - (GameCanvas.lineHeight << 1), 0);
                    g.drawString(message, (GameCanvas.screenWidth - MenuText.font.stringWidth(message)) / 2,
                            GameCanvas.screenHeight / 2 - GameCanvas.lineHeight, 0);
                    g.drawString(site, (GameCanvas.screenWidth - MenuText.font.stringWidth(site)) / 2,
                            GameCanvas.screenHeight / 2, 0);
                    // Both web-page confirmation states pass their two labels to drawSplitLabel
                    // after the body text, so the labels draw over it.
                    GameMenuScreen.drawSplitLabel(g, "\u662f", "\u5426");
                    break;
                }
                // Same layout as state -14, with different escaped strings and labels; the two
                // states differ mainly in how run handles their keys.
                case -13: {
                    // More games page confirmation
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (screen.frameImage == null) {
                        screen.frameImage = GameCanvas.loadImage("/logo/logo8.png");
                    } else {
                        g.drawImage(screen.frameImage, (GameCanvas.screenWidth - screen.frameImage.getWidth()) / 2,
                                (GameCanvas.screenHeight - screen.frameImage.getHeight()) / 2, 0);
                    }
                    g.setColor(0xFFFFFF);
                    String title = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                    String message = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
                    String site = "wap.portal.example";
                    g.drawString(title, (GameCanvas.screenWidth - MenuText.font.stringWidth(title)) / 2,
                            GameCanvas.screenHeight / 2 - (GameCanvas.lineHeight << 1), 0);
                    g.drawString(message, (GameCanvas.screenWidth - MenuText.font.stringWidth(message)) / 2,
                            GameCanvas.screenHeight / 2 - GameCanvas.lineHeight, 0);
                    g.drawString(site, (GameCanvas.screenWidth - MenuText.font.stringWidth(site)) / 2,
                            GameCanvas.screenHeight / 2, 0);
                    GameMenuScreen.drawSplitLabel(g, "\u786e\u5b9a", "\u9000\u51fa");
                    break;
                }
                // A single line anchored HCENTER|TOP at half height, so its top edge, not its
                // centre, sits at mid-screen.
                case -12:
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f", GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    GameMenuScreen.drawSplitLabel(g, "\u662f", "\u5426");
                    break;
                    
                // Reached from title entry 6. Its layout matches state -12, but run sends key 6 on
                // to state -13 instead of back to the title.
                case -11:
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    GameMenuScreen.drawSplitLabel(g, "\u662f", "\u5426");
                    break;
                    
                // The counter advances once per paint. With one paint per loop pass of at least 80
                // ms, its 45 frames last at least about 3.6 s.
                case -10: {
                    // Animated start logo
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // logoImages[10] is the centred backdrop. Every other piece is placed at fixed
                    // pixel offsets from its top-left corner, so the offsets only line up with a
                    // backdrop of the size they were measured against.
                    int logoX = (GameCanvas.screenWidth - screen.logoImages[10].getWidth()) / 2;
                    int logoY = (GameCanvas.screenHeight - screen.logoImages[10].getHeight()) / 2;
                    g.drawImage(screen.logoImages[10], logoX, logoY, 0);
                    
                    // Counter values 0 to 2 show the three pieces at rest. Values 3 and 4 draw the
                    // same pieces 5 px and then 10 px lower.
                    if (screen.counterValue >= 0 && screen.counterValue < 3) {
                        g.drawImage(screen.logoImages[2], logoX + 13, logoY + 77, 0);
                        g.drawImage(screen.logoImages[0], logoX + 13 + 50, logoY + 83, 0);
                        g.drawImage(screen.logoImages[1], logoX + 13 + 103, logoY + 83, 0);
                    }
                    if (screen.counterValue == 3) {
                        g.drawImage(screen.logoImages[2], logoX + 13, logoY + 77 + 5, 0);
                        g.drawImage(screen.logoImages[0], logoX + 13 + 50, logoY + 83 + 5, 0);
                        g.drawImage(screen.logoImages[1], logoX + 13 + 103, logoY + 83 + 5, 0);
                    }
                    if (screen.counterValue == 4) {
                        g.drawImage(screen.logoImages[2], logoX + 13, logoY + 77 + 10, 0);
                        g.drawImage(screen.logoImages[0], logoX + 13 + 50, logoY + 83 + 10, 0);
                        g.drawImage(screen.logoImages[1], logoX + 13 + 103, logoY + 83 + 10, 0);
                    }
                    // Spin frames
                    if (screen.counterValue >= 5 && screen.counterValue < 20) {
                        // The spin frames cycle through indices 5, 6 and 7. Each slot lags the
                        // previous one by one tick, so the three are out of phase. At tickCount 7
                        // the slots use 5+1, 5+0 and 5+2, that is images 6, 5 and 7.
                        g.drawImage(screen.logoImages[5 + GameCanvas.tickCount % 3], logoX + 10, logoY + 73, 0);
                        g.drawImage(screen.logoImages[5 + (GameCanvas.tickCount - 1) % 3], logoX + 10 + 52, logoY + 73, 0);
                        g.drawImage(screen.logoImages[5 + (GameCanvas.tickCount - 2) % 3], logoX + 10 + 104, logoY + 73, 0);
                    }
                    // A counter of 20 matches no branch, so that single frame shows only the
                    // backdrop. From 21 to 24 the slots settle one at a time: the middle slot
                    // first, then the left, then the right, each rising back into place in 5 px
                    // steps.
                    if (screen.counterValue == 21) {
                        g.drawImage(screen.logoImages[5 + GameCanvas.tickCount % 3], logoX + 10, logoY + 73, 0);
                        g.drawImage(screen.logoImages[2], logoX + 13 + 50, logoY + 83 - 10, 0);
                        g.drawImage(screen.logoImages[5 + (GameCanvas.tickCount - 2) % 3], logoX + 10 + 104, logoY + 73, 0);
                    }
                    if (screen.counterValue == 22) {
                        g.drawImage(screen.logoImages[4], logoX + 13, logoY + 77 - 10, 0);
                        g.drawImage(screen.logoImages[2], logoX + 13 + 50, logoY + 83 - 5, 0);
                        g.drawImage(screen.logoImages[5 + (GameCanvas.tickCount - 2) % 3], logoX + 10 + 104, logoY + 73, 0);
                    }
                    if (screen.counterValue == 23) {
                        g.drawImage(screen.logoImages[4], logoX + 13, logoY + 77, 0);
                        g.drawImage(screen.logoImages[2], logoX + 13 + 50, logoY + 83, 0);
                        g.drawImage(screen.logoImages[3], logoX + 13 + 103, logoY + 83 - 10, 0);
                    }
                    if (screen.counterValue == 24) {
                        g.drawImage(screen.logoImages[4], logoX + 13, logoY + 77, 0);
                        g.drawImage(screen.logoImages[2], logoX + 13 + 50, logoY + 83, 0);
                        g.drawImage(screen.logoImages[3], logoX + 13 + 103, logoY + 83 - 5, 0);
                    }
                    // Final position
                    if (screen.counterValue >= 25) {
                        g.drawImage(screen.logoImages[4], logoX + 13, logoY + 77, 0);
                        g.drawImage(screen.logoImages[2], logoX + 13 + 50, logoY + 83, 0);
                        g.drawImage(screen.logoImages[3], logoX + 13 + 103, logoY + 83, 0);
                    }
                    
                    // The increment happens after drawing, so counter value 0 is the first one
                    // shown and 44 is the last.
                    screen.counterValue++;
                    
                    // When counter reaches 45, leave the logo screen
                    if (screen.counterValue == 45) {
                        screen.counterValue = 0;
                        screen.logoImages = null;
                        screen.resetScreen();
                    }
                    break;
                }
                // A single prompt line in yellow. In run, any key in this state restores
                // GameCanvas.previousState and restarts music when musicPending is set and music
                // exists.
                case -9:
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0xFFFF00);
                    g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    break;
                    
                // soundPromptImage is dereferenced without a check, so it must be loaded before
                // state -8 is entered. The question text sits two lines above the bottom edge.
                case -8:
                    // Ask whether to enable sound
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(screen.soundPromptImage, GameCanvas.screenWidth / 2 - screen.soundPromptImage.getWidth() / 2,
                            GameCanvas.screenHeight / 2 - screen.soundPromptImage.getHeight() / 2, 0);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3", GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight - 2 * GameCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                    GameMenuScreen.drawSplitLabel(g, "\u662f", "\u5426");
                    break;
                    
                // States -4 and -6 show whichever page the title index selected: index 2 enters -4
                // and index 3 enters -6, giving help and about. State 28, entered from the in-game
                // options, forces the index to 2, so it always shows help.
                case -6:
                case -4:
                case 28: {
                    // Help and about pages
                    if (GameCanvas.gameState == 28) {
                        screen.mainMenuIndex = 2;
                    }
                    GameCanvas.drawBox(g, 2, 2, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4, 2);
                    g.setColor(0);
                    String[] lines = null;
                    String title = "\u5e2e\u52a9";
                    // Any index other than 2 or 3 leaves lines null, and only the default title is
                    // drawn.
                    switch (screen.mainMenuIndex) {
                        case 2:
                            // The help text depends on the device model and on platform. The
                            // texts differ in which soft key is described for each role.
                            if (AppSettings.DeviceInfo.model.equals("W958c")) {
                                lines = GameCanvas.wrapText("\u70b9\u51fb\u53f3\u4e0b\u89d2:\u7cfb\u7edf\u83dc\u5355\n2,4,6,8\u79fb\u52a8\n5\u952e\u653b\u51fb\n\n\u83dc\u5355\u64cd\u4f5c:\u70b9\u51fb\u5de6\u4e0b\u89d2\u786e\u5b9a\uff0c\u53f3\u4e0b\u89d2\u8fd4\u56de",
                                        GameCanvas.screenWidth - 20);
                            } else if (AppSettings.DeviceInfo.model.equals("E680")) {
                                lines = GameCanvas.wrapText("\u70b9\u51fb\u5de6\u4e0b\u89d2:\u7cfb\u7edf\u83dc\u5355\n\u65b9\u5411\u952e\u79fb\u52a8\n\u786e\u5b9a\u952e\u653b\u51fb\n\u83dc\u5355\u64cd\u4f5c:\u70b9\u51fb\u5de6\u4e0b\u89d2\u786e\u5b9a\uff0c\u53f3\u4e0b\u89d2\u8fd4\u56de",
                                        GameCanvas.screenWidth - 20);
                            } else if (GameCanvas.platform == GameCanvas.targetPlatform) {
                                lines = GameCanvas.wrapText("\u53f3\u8f6f\u952e:\u83dc\u5355, \u786e\u5b9a\n\u5de6\u8f6f\u952e:\u8fd4\u56de\n\u65b9\u5411\u952e\u62162,4,6,8:\u4e3b\u89d2\u79fb\u52a8\n\u786e\u5b9a\u952e\u62165\u952e:\u4e3b\u89d2\u653b\u51fb\n",
                                        GameCanvas.screenWidth - 20);
                            } else if (!AppSettings.DeviceInfo.model.equals("S700") && !AppSettings.DeviceInfo.model.equals("K700")
                                    && !AppSettings.DeviceInfo.model.equals("K790")) {
                                lines = GameCanvas.wrapText("\u5de6\u8f6f\u952e:\u83dc\u5355,\u786e\u5b9a\n\u53f3\u8f6f\u952e:\u8fd4\u56de\n\u65b9\u5411\u952e\u62162,4,6,8:\u4e3b\u89d2\u79fb\u52a8\n\u786e\u5b9a\u952e\u62165\u952e:\u4e3b\u89d2\u653b\u51fb\n\n",
                                        GameCanvas.screenWidth - 20);
                            } else {
                                lines = GameCanvas.wrapText("\u53f3\u8f6f\u952e:\u83dc\u5355,\u8fd4\u56de\n\u5de6\u8f6f\u952e:\u786e\u5b9a\n\u65b9\u5411\u952e\u62162,4,6,8:\u4e3b\u89d2\u79fb\u52a8\n\u786e\u5b9a\u952e\u62165\u952e:\u4e3b\u89d2\u653b\u51fb\n",
                                        GameCanvas.screenWidth - 20);
                            }
                            break;
                        case 3:
                            title = "\u5173\u4e8e";
                            // The about page text comes from device settings and wraps to the same
                            // width as the help text.
                            lines = GameCanvas.wrapText(AppSettings.DeviceInfo.aboutText, GameCanvas.screenWidth - 20);
                            break;
                        default:
                            break;
                    }
                    // The title is centred at y 5, and line i starts at x 5, y = 5 +
                    // lineHeight*(i+1). With lineHeight 16 the lines fall at 21, 37, 53 and so on,
                    // with nothing stopping long text from running off the box.
                    g.drawString(title, GameCanvas.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                    if (lines != null) {
                        for (int i = 0; i < lines.length; i++) {
                            g.drawString(lines[i], 5, 5 + GameCanvas.lineHeight + i * GameCanvas.lineHeight, 0);
                        }
                    }
                    // Only one soft-key icon is drawn, in the corner that platform assigns to it:
                    // left when the layout is swapped, right otherwise.
                    if (GameCanvas.platform == GameCanvas.targetPlatform) {
                        GameCanvas.softKeySprite.drawCell(g, 2, GameCanvas.screenHeight - GameCanvas.softKeySprite.cellHeight - 4,
                                GameCanvas.leftSoftKey);
                    } else {
                        GameCanvas.softKeySprite.drawCell(g, GameCanvas.screenWidth - GameCanvas.softKeySprite.cellWidth - 2,
                                GameCanvas.screenHeight - GameCanvas.softKeySprite.cellHeight - 4, GameCanvas.rightSoftKey);
                    }
                    break;
                }
                // Shows on or off from music.enabled. In run, codes 5, 6 and 53 toggle the music
                // and code 7 returns to the title, which is why both soft-key icons are drawn.
                case -5:
                    // Sound settings screen
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    
                    g.setColor(0xFFFFFF);
                    if (screen.music.enabled) {
                        g.drawString("\u58f0\u97f3:\u5f00", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString("\u58f0\u97f3:\u5173", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    }
                    GameCanvas.softKeySprite.drawCell(g, 2, GameCanvas.screenHeight - GameCanvas.softKeySprite.cellHeight - 4,
                            GameCanvas.leftSoftKey);
                    GameCanvas.softKeySprite.drawCell(g, GameCanvas.screenWidth - GameCanvas.softKeySprite.cellWidth - 2,
                            GameCanvas.screenHeight - GameCanvas.softKeySprite.cellHeight - 4, GameCanvas.rightSoftKey);
                    break;
                    
                // Draws the background image, then only the currently selected entry as a single
                // line near the bottom edge; the run loop cycles through the entries.
                case -3:
                    // Title menu
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.drawImage(screen.backgroundImage, 0, 0, 0);
                    // Entry 5, which opens state -14 on confirm, is the only entry drawn in white
                    // on red. The break skips the normal-colour draw below.
                    if (screen.mainMenuIndex == 5) {
                        GameCanvas.drawText(g, MenuText.titleMenuItems[screen.mainMenuIndex], GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight - GameCanvas.lineHeight - 4, 0xFFFFFF, 0xFF0000, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    GameCanvas.drawText(g, MenuText.titleMenuItems[screen.mainMenuIndex], GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight - GameCanvas.lineHeight - 4, 16575715, 5310036, Graphics.HCENTER | Graphics.TOP);
                    break;
                    
                // screen.count is the number of ticks per splash image. With count 15 and
                // splashCount 3, ticks 16 to 29 load sp2, ticks above 30 load sp3, and above tick
                // 45 the state moves to -8. Ticks 15 and 30 load nothing and keep the previous
                // image.
                case -1:
                    // Splash images
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    
                    // Nothing here loads the first splash image; whatever spriteImage already
                    // holds is drawn until tick count passes screen.count.
                    if (GameCanvas.tickCount > screen.count && GameCanvas.tickCount < screen.count << 1
                            && AppSettings.DeviceInfo.splashCount > 1) {
                        screen.spriteImage = GameCanvas.loadImage("/sp2.png");
                    } else if (GameCanvas.tickCount > screen.count << 1
                            && AppSettings.DeviceInfo.splashCount > 2) {
                        screen.spriteImage = GameCanvas.loadImage("/sp3.png");
                    }
                    // The exit threshold uses the constant 15, not screen.count, so the splash
                    // length depends on count only if count is 15. The paint that switches to -8
                    // still draws the splash.
                    if (GameCanvas.tickCount > 15 * AppSettings.DeviceInfo.splashCount) {
                        GameCanvas.gameState = -8;
                    }
                    if (screen.spriteImage != null) {
                        g.drawImage(screen.spriteImage, (GameCanvas.screenWidth - screen.spriteImage.getWidth()) >> 1,
                                (GameCanvas.screenHeight - screen.spriteImage.getHeight()) >> 1, 0);
                    }
                    break;
                    
                case 0:
                    // Loading progress bar
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    // The bar appears only when totalSteps exceeds 4. That also guarantees the
                    // division by total below never divides by zero.
                    if (GameData.totalSteps > 4) {
                        int loaded = GameData.loadedSteps;
                        int total = GameData.totalSteps;

                        String labelT = "\u52a0\u8f7d\u4e2d..";
                        int barWidth = GameCanvas.screenWidth - 40;
                        // The label sits a line and a half, plus 1 px, above the bar's top edge.
                        int labelGap = GameCanvas.lineHeight + GameCanvas.lineHeight / 2;
                        int barY = GameCanvas.screenHeight / 2;
                        // Progress in pixels is loaded*barWidth/total. With screenWidth 176,
                        // barWidth is 136, so 3 of 12 steps gives 34 px. Anything above barWidth
                        // is clamped below.
                        int innerWidth = loaded * barWidth / total;
                        int trackColor = 5380129;
                        int borderColor = 15902729;
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (innerWidth > barWidth) {
                            innerWidth = barWidth;
                        }

                        // Track
                        g.setColor(trackColor);
                        // The track starts at x 21 and spans barWidth, leaving 21 px on the left
                        // and 19 on the right. The border drawn later at x 19, barWidth + 2 wide
                        // and 10 high, encloses the 8 px track with a pixel to spare on each side.
                        g.fillRoundRect(21, barY, barWidth, 8, 0, 0);

                        // Gradient segments
                        GameCanvas.drawBar(g, 21, barY + 1, innerWidth, 4, 3647756, 12447519, true);
                        GameCanvas.drawBar(g, 21, barY + 5, innerWidth, 4, 12447519, 3647756, true);

                        // Border frame
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.setColor(borderColor);
                        g.drawRoundRect(19, barY - 1, barWidth + 2, 10, 0, 0);

                        // The percentage comes from the clamped pixel width, not from the step
                        // counts, so it truncates twice. At 1 of 7 steps and barWidth 136 the bar
                        // is 19 px and the label reads 13%.
                        int percent = innerWidth * 100 / barWidth;
                        g.setColor(0);
                        GameCanvas.drawText(g, labelT + percent + "%", GameCanvas.screenWidth >> 1,
                                barY - labelGap - 1, 9068809, 16711635, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                    
                // talking starts the box animation. Once introDone is set, every paint of this
                // state requests the transition until something else changes the state.
                case 1: {
                    // Scrolling intro text
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (screen.introDone) {
                        GameCanvas.transition = 1;
                    }
                    // The intro is re-wrapped on every paint to the screen width minus three
                    // character widths.
                    String[] lines = GameCanvas.wrapText(screen.introText, GameCanvas.screenWidth - GameCanvas.charWidth * 3);
                    if (screen.talking) {
                        // The scroll offset advances 2 px per paint from the moment talking is
                        // set, even while the box is still growing.
                        screen.introScrollOffset += 2;
                        if (screen.introClosing) {
                            screen.introBoxSize -= 3;
                            // The box shrinks 3 per paint until it goes negative. The next paint
                            // then sees introDone and sets transition.
                            if (screen.introBoxSize < 0) {
                                screen.introDone = true;
                                screen.talking = false;
                            }
                        } else {
                            // With lineHeight 16 the size grows 3, 6, … 33. Once it exceeds 32 it
                            // is clamped back to 32 after the box is drawn. Each later paint adds
                            // 3 again, so the box and clip are always drawn with 35 while the text
                            // uses 32.
                            screen.introBoxSize += 3;
                        }
                        int boxY = (GameCanvas.screenHeight >> 1) - screen.introBoxSize - 20;
                        GameCanvas.drawBox(g, -1, boxY, GameCanvas.screenWidth + 2, screen.introBoxSize * 3, 2);
                        // The clip confines the text to the inside of the box. With screenHeight
                        // 208 and size 35, boxY is 49 and the clip spans y 52 to 152.
                        g.setClip(0, boxY + 3, GameCanvas.screenWidth, screen.introBoxSize * 3 - 5);
                        if (screen.introBoxSize > GameCanvas.lineHeight << 1) {
                            screen.introBoxSize = GameCanvas.lineHeight << 1;
                            g.setColor(0xFFFF00);
                            for (int i = 0; i < lines.length; i++) {
                                GameCanvas.drawText(g, lines[i], GameCanvas.screenWidth - GameCanvas.textWidth(lines[i]) >> 1,
                                        boxY + (screen.introBoxSize << 2) - GameCanvas.lineHeight
                                                + (GameCanvas.lineHeight + 2) * i - screen.introScrollOffset,
                                        16575715, 5310036, 0);
                            }
                            // Closing begins once the offset covers the box height plus every
                            // line. With size 32, lineHeight 16 and 5 lines, that is 96 + 90 = 186
                            // px, or 93 paints.
                            if (screen.introScrollOffset >= screen.introBoxSize * 3 + (GameCanvas.lineHeight + 2) * lines.length) {
                                screen.introClosing = true;
                            }
                        }
                    }
                    // The full clip is restored so the skip label and the sliding-box overlay are
                    // not cut to the intro box.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The skip label is shown under the same unskippable condition that enables
                    // key 7 in state 1 of the run loop.
                    if (!screen.unskippable) {
                        // The label goes bottom-left at charWidth when the platforms match,
                        // otherwise bottom-right. Addition binds before the shift, so x is
                        // screenWidth - 2*(charWidth + 2); with charWidth 12 on a 176 px screen
                        // that is 148.
                        if (GameCanvas.platform == GameCanvas.targetPlatform) {
                            g.drawString("\u8df3\u8fc7", GameCanvas.charWidth,
                                    GameCanvas.screenHeight - GameCanvas.lineHeight - GameCanvas.lineHeight / 2, 0);
                        } else {
                            g.drawString("\u8df3\u8fc7", GameCanvas.screenWidth - (GameCanvas.charWidth + 2 << 1),
                                    GameCanvas.screenHeight - GameCanvas.lineHeight - GameCanvas.lineHeight / 2, 0);
                        }
                    }
                    break;
                }
                case 10:
                    screen.paintScene(g);
                    break;
                    
                // These menu states redraw the map under the panel each frame. Keys in 11, 17 and
                // 91 have their own handlers in run; keys in 12, 14, 15 and 16 fall to
                // itemMenu.handleKey.
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 91:
                    GameCanvas.tileMap.paint(g);
                    screen.paintPanel(g);
                    break;
                    
                case 13:
                    // The list kind is reset to 0 on every paint, so any other kind set while in
                    // state 13 lasts only until the next paint.
                    GameCanvas.itemMenu.kind = 0;
                    GameCanvas.itemMenu.drawEquipList(g);
                    break;
                    
                // The scene stays visible under the dialog. Key presses in run reveal or advance
                // the dialog lines, two array entries at a time.
                case 20:
                    screen.paintScene(g);
                    screen.paintDialog(g);
                    break;
                    
                case 21:
                    screen.paintSelectMenu(g);
                    break;
                    
                // Shop keys have no case in run, so they go to itemMenu.handleKey; both soft-key
                // icons are always shown.
                case 22:
                    GameCanvas.itemMenu.drawShop(g);
                    GameCanvas.softKeySprite.drawCell(g, 2, GameCanvas.screenHeight - GameCanvas.softKeySprite.cellHeight - 4,
                            GameCanvas.leftSoftKey);
                    GameCanvas.softKeySprite.drawCell(g, GameCanvas.screenWidth - GameCanvas.softKeySprite.cellWidth - 2,
                            GameCanvas.screenHeight - GameCanvas.softKeySprite.cellHeight - 4, GameCanvas.rightSoftKey);
                    break;
                    
                case 23:
                    // Scroll the view towards the target, horizontally first
                    screen.paintScene(g);
                    // At most one scroll call per axis per paint, so the view moves at most one
                    // scrollStep horizontally per frame.
                    if (GameCanvas.originX > GameCanvas.tileMap.offsetX) {
                        GameCanvas.tileMap.scroll(2, GameCanvas.tileMap.scrollStep);
                    } else if (GameCanvas.originX < GameCanvas.tileMap.offsetX) {
                        GameCanvas.tileMap.scroll(3, GameCanvas.tileMap.scrollStep);
                    }
                    // Horizontal scrolling stops when originX and tileMap.offsetX fall in the same
                    // scrollStep bucket. With a step of 8, 17 and 23 both give 2, so X may end up
                    // to step-1 px off.
                    if (GameCanvas.originX / GameCanvas.tileMap.scrollStep
                            == GameCanvas.tileMap.offsetX / GameCanvas.tileMap.scrollStep) {
                        if (GameCanvas.originY > GameCanvas.tileMap.offsetY) {
                            GameCanvas.tileMap.scroll(0, GameCanvas.tileMap.scrollStep);
                        } else if (GameCanvas.originY < GameCanvas.tileMap.offsetY) {
                            GameCanvas.tileMap.scroll(1, GameCanvas.tileMap.scrollStep);
                        }
                        // Unlike X, the vertical leg needs an exact match before returning to
                        // state 10, so tileMap.offsetY must be reachable from originY in whole
                        // steps of scrollStep.
                        if (GameCanvas.originY == GameCanvas.tileMap.offsetY) {
                            GameCanvas.transition = 1;
                            GameCanvas.gameState = 10;
                        }
                    }
                    break;
                    
                // The icons here are inset 4 px from the edges, where other states use 2 px.
                case 24:
                    screen.paintOptionMenu(g);
                    GameCanvas.softKeySprite.drawCell(g, 4, GameCanvas.screenHeight - GameCanvas.softKeySprite.cellHeight - 4,
                            GameCanvas.leftSoftKey);
                    GameCanvas.softKeySprite.drawCell(g, GameCanvas.screenWidth - GameCanvas.softKeySprite.cellWidth - 4,
                            GameCanvas.screenHeight - GameCanvas.softKeySprite.cellHeight - 4, GameCanvas.rightSoftKey);
                    break;
                    
                case 25:
                    // Event logic in runEvent runs at paint frequency, on top of the
                    // effects.advance call that run makes for this state.
                    screen.paintScene(g);
                    GameCanvas.effects.runEvent();
                    break;
                    
                case 26:
                    screen.paintTextMenu(g);
                    break;
                    
                case 27:
                    screen.paintScene(g);
                    // frame > length - 2 holds only on the last frame; with 6 frames, only frame 5
                    // qualifies. Each paint where the test holds resets tickCount, so the 40-tick
                    // wait counts from the last paint where the hero was still on that frame.
                    if ((GameCanvas.hero.aiMode == 4 || GameCanvas.hero.aiMode == 5)
                            && GameCanvas.hero.frame > GameCanvas.hero.sequence.frames.length - 2) {
                        screen.endingReached = true;
                        GameCanvas.tickCount = 0;
                    }
                    if (screen.endingReached && GameCanvas.tickCount > 40) {
                        GameCanvas.transition = 1;
                    }
                    break;
                    
                default:
                    // States 91 and below with no case of their own draw nothing here, leaving
                    // only the sliding-box overlay.
                    if (GameCanvas.gameState > 90) {
                        GameCanvas.sceneView.paint(g);
                    }
                    break;
            }
            
            // Overlay sliding box if visible
            if (GameCanvas.slideBusy) {
                // The overlay is drawn last so it sits on top of every state's drawing.
                GameMenuScreen.paintSlidingBox(g);
            }
        }
    }
    
    /**
     * The loop ends only through the return taken when gameState is -7; there is no other exit in
     * the shown body.
     */
    public final void run() {
        boolean running = true;
        while (running) {
            // The start time is taken before any work so the frame wait below covers update, key
            // handling and painting together.
            long startTime = System.currentTimeMillis();
            // The screen is re-read on every pass, so a replacement assigned to
            // GameMidlet.activeGame takes effect on the next frame.
            GameMenuScreen screen = GameMidlet.activeGame;
            
            // Checked before any update. Handlers for states -14 and -13 set -7 and call quit
            // themselves, and this check then ends the thread on the following pass.
            if (GameCanvas.gameState == -7) {
                GameMidlet.quit();
                return; // Stop the thread when exiting
            }
            
            // tileMap is null until a map exists, for example during splash and title states, so
            // the update is skipped.
            if (GameCanvas.tileMap != null) {
                GameCanvas.tileMap.update();
            }
            
            // The counter goes back to 0 once it passes 90000000, so tickCount + 1 never gets near
            // overflow. After the reset, tick-based animations and the splash and ending
            // thresholds count from zero again.
            if (GameCanvas.tickCount > 90000000) {
                GameCanvas.tickCount = 0;
            } else {
                GameCanvas.tickCount++; // game tick
            }
            
            // the tapped move's countdown
            if (GameCanvas.effects != null) {
                // effects.frames counts down by one per tick and is floored at 0.
                GameCanvas.effects.frames--;
                // With frames at 1 this gives 0; with frames already at 0 it goes to -1 and is put
                // back to 0.
                if (GameCanvas.effects.frames < 1) {
                    GameCanvas.effects.frames = 0;
                }
            }
            
            // keyPending is a single flag holding one keyCode, so at most one key is acted on per
            // pass. The flag is cleared after dispatch, whatever the state did with the key.
            if (GameCanvas.keyPending) {
                switch (GameCanvas.gameState) {
                    case -14: {
                        if (GameCanvas.keyCode == 6) {
                            // No break follows this block, but the later check for code 7 cannot
                            // match because keyCode is still 6.
                            GameMenuScreen.openWebsite();
                            GameCanvas.gameState = -7;
                            GameMidlet.quit();
                        }
                        if (GameCanvas.keyCode == 7) {
                            GameCanvas.gameState = -3;
                        }
                        break;
                    }
                    // Code 6 opens the page and quits; code 7 quits without opening it. Both pass
                    // through state -7, so the next loop pass returns.
                    case -13: {
                        if (GameCanvas.keyCode == 6) {
                            GameMenuScreen.openWebsite();
                            GameCanvas.gameState = -7;
                            GameMidlet.quit();
                            break;
                        }
                        if (GameCanvas.keyCode == 7) {
                            GameCanvas.gameState = -7;
                            GameMidlet.quit();
                        }
                        break;
                    }
                    // Both codes go back to the title. Code 6 opens the page first, and the game
                    // keeps running.
                    case -12: {
                        if (GameCanvas.keyCode == 6) {
                            GameMenuScreen.openWebsite();
                            GameCanvas.gameState = -3;
                        }
                        if (GameCanvas.keyCode == 7) {
                            GameCanvas.gameState = -3;
                        }
                        break;
                    }
                    case -11: {
                        if (GameCanvas.keyCode == 6) {
                            GameCanvas.gameState = -13;
                            // Loading the frame image here lets the first paint of state -13 draw
                            // it, instead of spending that paint only on loading. Code 7 drops the
                            // reference again.
                            if (screen.frameImage == null) {
                                screen.frameImage = GameCanvas.loadImage("/logo/logo8.png");
                            }
                        }
                        if (GameCanvas.keyCode == 7) {
                            GameCanvas.gameState = -3;
                            screen.frameImage = null;
                        }
                        break;
                    }
                    case -9: {
                        GameCanvas.gameState = GameCanvas.previousState;
                        if (screen.musicPending && screen.music != null) {
                            screen.music.play();
                        }
                        break;
                    }
                    case -8: {
                        // Both codes go on to the logo state -10; only code 6 starts the music
                        // first. Other codes leave the prompt on screen.
                        switch (GameCanvas.keyCode) {
                            case 6: {
                                GameCanvas.gameState = -10;
                                screen.music.play();
                                break;
                            }
                            case 7: {
                                GameCanvas.gameState = -10;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case -6:
                    case -4: {
                        // Only code 7 leaves the help and about pages; every other key is ignored.
                        if (GameCanvas.keyCode == 7) {
                            GameCanvas.gameState = -3;
                        }
                        break;
                    }
                    case -5: {
                        switch (GameCanvas.keyCode) {
                            case 5:
                            case 6:
                            case 53:
                                // Codes 5, 6 and 53 all toggle the music: stop when enabled,
                                // otherwise play.
                                if (screen.music.enabled) {
                                    screen.music.stop();
                                    break;
                                }
                                screen.music.play();
                                break;
                            case 7:
                                GameCanvas.gameState = -3;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case -3: {
                        // Title menu navigation
                        switch (GameCanvas.keyCode) {
                            case 3:
                            case 52:
                                // The index wraps in both directions. With seven entries,
                                // decrementing from 0 gives 6 and incrementing from 6 gives 0.
                                screen.mainMenuIndex--;
                                if (screen.mainMenuIndex < 0) {
                                    screen.mainMenuIndex = MenuText.titleMenuItems.length - 1;
                                }
                                break;
                            case 4:
                            case 54:
                                screen.mainMenuIndex++;
                                if (screen.mainMenuIndex > MenuText.titleMenuItems.length - 1) {
                                    screen.mainMenuIndex = 0;
                                }
                                break;
                            case 5:
                            case 6:
                            case 53:
                                switch (screen.mainMenuIndex) {
                                    case 0:
                                        screen.initGame(false);
                                        break;
                                    case 1:
                                        // Entry 1 does nothing when no save exists, so the title
                                        // stays on screen.
                                        if (GameMenuScreen.hasSaveData()) {
                                            screen.initGame(true);
                                        }
                                        break;
                                    case 2:
                                        GameCanvas.gameState = -4;
                                        break;
                                    case 3:
                                        GameCanvas.gameState = -6;
                                        break;
                                    case 4:
                                        GameCanvas.gameState = -5;
                                        break;
                                    case 5:
                                        GameCanvas.gameState = -14;
                                        break;
                                    case 6:
                                        GameCanvas.gameState = -11;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        // Only code 7 acts, and only while the intro is skippable. It requests the
                        // transition directly rather than waiting for the box to close.
                        if (!screen.unskippable) {
                            switch (GameCanvas.keyCode) {
                                case 7: {
                                    GameCanvas.transition = 1;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        // These models swap the soft keys for opening the menu
                        switch (GameCanvas.keyCode) {
                            // On the listed models the roles of keys 6 and 7 are exchanged for
                            // opening the menu. Neither key reaches effects in this state.
                            case 6:
                                if (!AppSettings.DeviceInfo.model.equals("S700") && !AppSettings.DeviceInfo.model.equals("K700")
                                        && !AppSettings.DeviceInfo.model.equals("K790") && !AppSettings.DeviceInfo.model.equals("W958")) {
                                    screen.openMenu();
                                }
                                break;
                            case 7:
                                if (AppSettings.DeviceInfo.model.equals("S700") || AppSettings.DeviceInfo.model.equals("K700")
                                        || AppSettings.DeviceInfo.model.equals("K790") || AppSettings.DeviceInfo.model.equals("W958")) {
                                    screen.openMenu();
                                }
                                break;
                            default:
                                // All other keys in state 10 go to effects.
                                GameCanvas.effects.handleKey();
                                break;
                        }
                        break;
                    }
                    case 11: {
                        switch (GameCanvas.keyCode) {
                            case 2:
                            case 5:
                            case 6:
                            case 53:
                            case 56: {
                                // The tab is reset to 0 for every confirm, including tabs 0 and 3,
                                // which leave the state at 11. Tab 4 enters option list 17 with
                                // the first option selected.
                                GameCanvas.itemMenu.tab = 0;
                                switch (screen.selectedTab) {
                                    case 1: {
                                        GameCanvas.gameState = 12;
                                        break;
                                    }
                                    case 2: {
                                        GameCanvas.gameState = 14;
                                        break;
                                    }
                                    case 4: {
                                        GameCanvas.gameState = 17;
                                        screen.selectedOption = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 3:
                            case 52: {
                                // Five tabs, 0 to 4, wrap in both directions: stepping back from 0
                                // gives 4, and stepping forward from 4 gives 0.
                                if (--screen.selectedTab < 0) {
                                    screen.selectedTab = 4;
                                }
                                break;
                            }
                            case 4:
                            case 54: {
                                if (++screen.selectedTab > 4) {
                                    screen.selectedTab = 0;
                                }
                                break;
                            }
                            case 7: {
                                // Code 7 releases the sprites; whatever state change follows comes
                                // from releaseSprites, since this case sets none.
                                screen.releaseSprites();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 17:
                    case 91: {
                        switch (GameCanvas.keyCode) {
                            case 1:
                            case 50: {
                                // Moving up from the first option does not wrap. It leaves for the
                                // tab bar in state 11. Moving down wraps to 0 after the last of
                                // MenuText.subMenuLines, and this also applies to state 91.
                                if (--screen.selectedOption < 0) {
                                    screen.selectedOption = 0;
                                    GameCanvas.gameState = 11;
                                }
                                break;
                            }
                            case 2:
                            case 56: {
                                if (++screen.selectedOption > MenuText.subMenuLines.length - 1) {
                                    screen.selectedOption = 0;
                                }
                                break;
                            }
                            case 5:
                            case 6:
                            case 53: {
                                // Only state 17 acts on the option itself. In state 91 the
                                // selected index is passed to sceneView.handleKey. Options 0 to 4
                                // in state 17 release sprites, toggle music, save with a message,
                                // release the screen, or open help in state 28.
                                if (GameCanvas.gameState == 17) {
                                    switch (screen.selectedOption) {
                                        case 0: {
                                            screen.releaseSprites();
                                            break;
                                        }
                                        case 1: {
                                            if (screen.music.enabled) {
                                                screen.music.stop();
                                                break;
                                            }
                                            screen.music.play();
                                            break;
                                        }
                                        case 2: {
                                            screen.saveGame();
                                            GameCanvas.showMessage("\u4fdd\u5b58\u6210\u529f");
                                            break;
                                        }
                                        case 3: {
                                            screen.release();
                                            break;
                                        }
                                        case 4: {
                                            GameCanvas.gameState = 28;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                GameCanvas.sceneView.handleKey(screen.selectedOption);
                                break;
                            }
                            case 7: {
                                // Code 7 returns to the tab bar from both 17 and 91 and keeps
                                // selectedOption, so re-entering state 17 later through tab 4
                                // resets it to 0.
                                GameCanvas.gameState = 11;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 20: {
                        // Dialog: first finish the current line, then move on
                        if (!screen.talking) {
                            screen.talking = true;
                            break;
                        }
                        // Lines come in pairs, and entry lineIndex+1 is the text being revealed.
                        // Within 3 characters of its end, the line counts as shown. For a
                        // 20-character line with charCount 10, the key jumps charCount to 19
                        // instead of advancing.
                        if (screen.lineIndex + 1 < screen.dialogLines.length
                                && screen.charCount < screen.dialogLines[screen.lineIndex + 1].length() - 3) {
                            screen.charCount = screen.dialogLines[screen.lineIndex + 1].length() - 1;
                            break;
                        }
                        // Advancing moves to the next pair. With 4 entries and lineIndex 2, it
                        // becomes 4, which is past index 3, so the dialog ends and play returns to
                        // state 10.
                        screen.lineIndex += 2;
                        if (screen.lineIndex > screen.dialogLines.length - 1) {
                            GameCanvas.transition = 1;
                            GameCanvas.gameState = 10;
                        }
                        screen.charCount = 0;
                        screen.talking = false;
                        break;
                    }
                    case 24: {
                        switch (GameCanvas.keyCode) {
                            case 1:
                            case 50: {
                                // The selection wraps over startMenuLines in both directions.
                                if (--screen.selectedItem < 0) {
                                    screen.selectedItem = MenuText.startMenuLines.length - 1;
                                }
                                break;
                            }
                            case 2:
                            case 56: {
                                if (++screen.selectedItem > MenuText.startMenuLines.length - 1) {
                                    screen.selectedItem = 0;
                                }
                                break;
                            }
                            case 5:
                            case 6:
                            case 53: {
                                switch (screen.selectedItem) {
                                    case 0: {
                                        OptionAction.perform((byte) 100);
                                        break;
                                    }
                                    case 1: {
                                        OptionAction.perform((byte) 101);
                                        break;
                                    }
                                    case 2: {
                                        OptionAction.perform((byte) 102);
                                        break;
                                    }
                                    case 3: {
                                        // The fourth entry works only while hintCount is below 3.
                                        // Afterwards it shows a message instead of performing
                                        // action 103.
                                        if (GameCanvas.sceneView.hintCount < 3) {
                                            OptionAction.perform((byte) 103);
                                            break;
                                        }
                                        GameCanvas.showMessage("\u529f\u80fd\u5173\u95ed");
                                        break;
                                    }
                                    case 4: {
                                        if (screen.music.enabled) {
                                            screen.music.stop();
                                            break;
                                        }
                                        screen.music.play();
                                        break;
                                    }
                                    case 5: {
                                        screen.saveGame();
                                        GameCanvas.showMessage("\u4fdd\u5b58\u6210\u529f");
                                        break;
                                    }
                                    case 6: {
                                        screen.release();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 7: {
                                // Code 7 closes the options and returns to play without performing
                                // anything.
                                GameCanvas.gameState = 10;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 26: {
                        switch (GameCanvas.keyCode) {
                            case 1:
                            case 50: {
                                // menuIndex is a static GameCanvas field, not a screen field, so
                                // its value survives a replacement of the screen object.
                                if (--GameCanvas.menuIndex < 0) {
                                    GameCanvas.menuIndex = MenuText.mainMenuLines.length - 1;
                                }
                                break;
                            }
                            case 2:
                            case 56: {
                                if (++GameCanvas.menuIndex > MenuText.mainMenuLines.length - 1) {
                                    GameCanvas.menuIndex = 0;
                                }
                                break;
                            }
                            case 5:
                            case 6:
                            case 53: {
                                // Confirming always restores half of the hero's health before
                                // acting on the chosen entry.
                                GameCanvas.hero.health = GameCanvas.hero.maxHealth / 2;
                                switch (GameCanvas.menuIndex) {
                                    case 0: {
                                        GameCanvas.gameState = 10;
                                        break;
                                    }
                                    case 1: {
                                        // Reloading the stage clears loadedSteps, so the loading
                                        // bar in state 0 starts from zero.
                                        GameMenuScreen.loadStage();
                                        GameData.loadedSteps = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 28: {
                        // Code 7 returns from help to option list 17, not to the title, because
                        // state 28 is entered from that list.
                        if (GameCanvas.keyCode == 7) {
                            GameCanvas.gameState = 17;
                        }
                        break;
                    }
                    default: {
                        // Every state without its own case sends keys to itemMenu.handleKey,
                        // including the splash, logo and loading states. Only states above 90 go
                        // to sceneView.
                        if (GameCanvas.gameState > 90) {
                            GameCanvas.sceneView.update();
                            break;
                        }
                        GameCanvas.itemMenu.handleKey();
                        break;
                    }
                }
                GameCanvas.keyPending = false;
            }
            
            // Game logic updates based on state
            switch (GameCanvas.gameState) {
                case 10:
                case 23:
                case 25:
                case 27:
                case 92:
                    GameCanvas.effects.advance(); // update sprite animation
                    break;
                default:
                    break;
            }
            
            // Render
            repaint();
            serviceRepaints();
            
            // Frames are paced to 80 ms, at most 12.5 per second. A pass taking 30 ms yields for
            // about 50 ms; one taking over 80 ms starts the next pass at once, with no catch-up.
            long targetFrameTime = 80; // 80ms per frame
            
            // Busy-waits with Thread.yield instead of sleeping, re-reading the clock each time
            // round.
            while (System.currentTimeMillis() - startTime < targetFrameTime) {
                Thread.yield();
            }
        }
    }
    
    // ==================== INPUT HANDLING ====================
    
    public final void keyPressed(int keyCode) {
        // All key input is routed through GameMenuScreen.pressKey.
        GameMenuScreen.pressKey(keyCode);
    }
    
    /**
     * Any release clears all four held-direction flags, whichever key went up, so releasing one of
     * two held directions stops both.
     */
    protected final void keyReleased(int event) {
        GameCanvas.keyUpHeld = false;
        GameCanvas.keyDownHeld = false;
        GameCanvas.keyLeftHeld = false;
        GameCanvas.keyRightHeld = false;
    }
    
    public final void pointerPressed(int pX, int pY) {
        // Presses go to the active screen instance, unlike keys, which go to a static
        // GameMenuScreen method.
        GameMidlet.activeGame.onPointerPressed(pX, pY);
    }
    
    public final void pointerReleased(int pX, int pY) {
        GameMenuScreen.resetFlags();
    }
    
    /**
     * Each drag point first clears the flags, then is handled as a fresh press at the new
     * coordinates, so dragging acts like repeated taps along the path.
     */
    public final void pointerDragged(int pX, int pY) {
        GameMenuScreen.resetFlags();
        GameMidlet.activeGame.onPointerPressed(pX, pY);
    }
    
    public final void hideNotify() {
        // Music is suspended whenever the canvas leaves the screen, for example when the system
        // shows another display.
        GameMidlet.activeGame.suspendMusic();
    }
    
}
