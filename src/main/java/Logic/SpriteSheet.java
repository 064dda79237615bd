/*
 * SpriteSheet draws one cell of a grid image: it clips to the cell's rectangle and offsets the
 * whole sheet so that only that cell shows, then restores a full-screen clip. Cells are numbered
 * row by row across the sheet's width.
 */
package Logic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public int cellWidth;
    public int cellHeight;
    private Image sheet;

    public SpriteSheet(GameUtil screen, Image img, int cellWidth, int cellHeight) {
        this.sheet = img;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    // draws a cell with its clip reduced by the given width and height
    public final void drawCellCropped(Graphics graphics, int x, int y, int cell, int width, int height) {
        // Reducing the clip cuts the cell short on its right and bottom edges only, because the
        // clip keeps its top-left corner at x, y.
        graphics.setClip(x, y, this.cellWidth - width, this.cellHeight - height);
        int sheetCols = this.sheet.getWidth() / this.cellWidth;
        graphics.drawImage(this.sheet, x - cell % sheetCols * this.cellWidth, y - cell / sheetCols * this.cellHeight, 0);
        graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    public final void drawCell(Graphics graphics, int x, int y, int cell) {
        graphics.setClip(x, y, this.cellWidth, this.cellHeight);
        // With 16 px cells on a 64 px wide sheet there are 4 columns, so cell 6 is column 2, row
        // 1, and the sheet is drawn at x - 32, y - 16.
        int sheetCols = this.sheet.getWidth() / this.cellWidth;
        graphics.drawImage(this.sheet, x - cell % sheetCols * this.cellWidth, y - cell / sheetCols * this.cellHeight, 0);
        graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }
}
