package Logic;

/**
 * An item's row of arm.xls: its name and description ('^' between lines), then category (0 to 3
 * the equipment slots, 7 potions), required level, attack (the slot's stat), item id, stack limit,
 * price, sell price, and the health and MP a potion gives.
 */
public final class ItemData {
    public int category;
    public int requiredLevel;
    public int attack;
    public int itemId;
    public int maxStack;
    public int price;
    public int sellPrice;
    public int hpBonus;
    public int mpBonus;
    private String description;

    public ItemData(ItemMenu menu, int id) {
        category = menu.ui.getInt(id, 0);
        requiredLevel = menu.ui.getInt(id, 1);
        attack = menu.ui.getInt(id, 2);
        itemId = menu.ui.getInt(id, 3);
        maxStack = menu.ui.getInt(id, 4);
        price = menu.ui.getInt(id, 5);
        sellPrice = menu.ui.getInt(id, 6);
        hpBonus = menu.ui.getInt(id, 7);
        mpBonus = menu.ui.getInt(id, 8);
        description = menu.ui.getString(id, 1);
    }

    public String describe() {
        return description;
    }

    public static String itemName(int id, int col) {
        return GameUtil.itemMenu.ui.getString(id, col);
    }
}
