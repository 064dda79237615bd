/*
 * Holds the one default font and the label arrays of the menus. GameUtil reads the font in
 * setScreenSize for lineHeight and charWidth, and in textWidth for wrapping.
 */
package Logic;

import javax.microedition.lcdui.Font;

/** The font and the labels of every menu. */
public final class MenuText {
    /**
     * Static and shared, so a different font changes every line height, the message box margins
     * and where wrapText breaks lines.
     */
    public static Font font = Font.getDefaultFont();

    // title menu (state -3)
    public static String[] titleMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u58f0\u97f3\u8bbe\u7f6e", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    // system menu (state 17)
    public static String[] subMenuLines = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u5f00\u5173", "\u4fdd\u5b58\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u6e38\u620f\u5e2e\u52a9"};
    // option menu (state 24)
    public static String[] startMenuLines = {"\u8fd4\u56de\u6e38\u620f", "\u4eba\u7269\u72b6\u6001", "\u4efb\u52a1\u8bf4\u660e", "\u6e38\u620f\u63d0\u793a", "\u58f0\u97f3\u5f00\u5173", "\u4fdd\u5b58\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    // death menu (state 26)
    public static String[] mainMenuLines = {"\u539f\u5730\u590d\u6d3b", "\u8fd4\u56de\u8d77\u70b9"};
    // shop menu (state 21)
    public static String[] optionLines = {"\u8d2d\u4e70", "\u51fa\u552e", "\u79bb\u5f00"};
    /**
     * Two labels, the same pair as equipActions.
     */
    public static String[] potionActions = {"\u4f7f\u7528", "\u4e22\u5f03"};
    /**
     * Kept as a separate array from potionActions, although it holds the same two labels.
     */
    public static String[] equipActions = {"\u4f7f\u7528", "\u4e22\u5f03"};
}
