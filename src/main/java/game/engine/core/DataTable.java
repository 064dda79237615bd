package game.engine.core;

import Logic.GameUtil;

/**
 * An .xls table: a UTF-8 text with one row a line. A row holds its strings, a field "|", then its
 * numbers, all separated by tabs; getString and getInt count their fields apart.
 */
public final class DataTable {
    public int rowCount;
    private String[][] strings;
    private int[][] numbers;

    public DataTable(String name, ResourceArchive archive) {
        String[] lines = ResourceArchive.readLines(name, archive);
        rowCount = lines.length;
        strings = new String[rowCount][];
        numbers = new int[rowCount][];
        for (int r = 0; r < rowCount; r++) {
            String[] fields = GameUtil.split(lines[r], '\t');
            int bar = 0;
            while (bar < fields.length && !fields[bar].equals("|")) {
                bar++;
            }
            strings[r] = new String[bar];
            System.arraycopy(fields, 0, strings[r], 0, bar);
            numbers[r] = new int[Math.max(0, fields.length - bar - 1)];
            for (int c = 0; c < numbers[r].length; c++) {
                numbers[r][c] = GameUtil.parseNumber(fields[bar + 1 + c]);
            }
        }
    }

    public String getString(int row, int col) {
        return strings[row][col];
    }

    public int getInt(int row, int col) {
        return numbers[row][col];
    }

    public byte getByte(int row, int col) {
        return (byte) numbers[row][col];
    }
}
