/*
 * Keeps the hero's inventory as a static vector of int records and drives the equipment, item
 * panel and shop screens over it. handleKey moves between numbered gameState values (12 and 13 for
 * equipment tabs and lists, 14 to 16 for the item panel, 21 and 22 for the shop) and rebuilds the
 * working list through filterItems or buildBuyList. The draw methods read the same list, cursor,
 * scroll and tab fields to render whichever state is active. filterItems yields one-element arrays
 * holding indices into items, buildBuyList yields full records, and kind tells the draw code which
 * form the list holds. drawItemPanel rebuilds list on every call, so keys in states 15 and 16 act
 * on the list from the last frame drawn.
 */
package Logic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.DataTable;

public final class ItemMenu extends GameUtil
{
	/**
	 * Working list for the current screen: int[]{index} wrappers into items when built by
	 * filterItems, or full {id, 2, 1, 0} records when built by buildBuyList; null when a filter
	 * matched nothing.
	 */
	private Vector list;

	/**
	 * Inventory shared by every instance. Each record is an int[4]: [0] the id passed to ItemData,
	 * [1] 1 when equipped and 0 when not, [2] the stack count; save and load move all four ints.
	 */
	private static Vector items = new Vector();

	/**
	 * Equipment category shown in states 12 and 13, kept in 0..3 by handleKey; it also indexes the
	 * drawEquipList title array and attrNames.
	 */
	public int tab;

	private int cursor;

	/**
	 * 2 when list holds full buy records, so draw code uses each row directly; any other value
	 * means rows are indices into items. Non-zero values show the gold footer, and 1 makes
	 * drawShop show sell prices.
	 */
	int kind;

	private String title;

	/**
	 * Exclusive bounds on category for the shop lists: 6 and 8 admit only category 7, -1 and 4
	 * admit 0 through 3.
	 */
	private int categoryMin;

	private int categoryMax;

	/**
	 * Selected row of the item panel list; any key in state 14 resets it to 0, and state 15 clamps
	 * it to the list.
	 */
	private int scroll;

	/**
	 * Row of the state 16 action popup, wrapping between 0 and 1.
	 */
	private int subIndex;

	/**
	 * Item panel tab: 0 lists category 7 items, 1 lists unequipped items of categories 0 to 4.
	 */
	private int menuIndex;
	
	/**
	 * One label per equipment category; only the entry for category 2 differs, matching
	 * getEquipBonus where only category 2 counts toward attack.
	 */
	String[] attrNames = {"\u9632\u5fa1\u529b", "\u9632\u5fa1\u529b", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b"};

	/**
	 * Scratch ItemData overwritten by filterItems, buildBuyList, drawEquipPanel and the buy path,
	 * so its value does not survive those calls.
	 */
	private ItemData item;

	/**
	 * Shop mode from openShop; in state 21 modes 0 and 1 set the category bounds and title, any
	 * other value keeps the previous ones.
	 */
	private byte mode;

	/**
	 * 0 makes confirm in state 22 buy, 1 makes it sell.
	 */
	private byte subMode;
	
	public SpriteSheet frame;
	
	public Image arrow;
	
	DataTable ui;

	/**
	 * Collects positions in items whose category lies strictly between min and max, filtered by
	 * equip: 0 unequipped only, 1 equipped only, 2 any, other values nothing. With min tab-1 and
	 * max tab+1 only category tab passes, so tab 2 keeps category 2.
	 */
	private Vector filterItems(int min, int max, int equip) {
		Vector retval = new Vector();
		for (int i = 0; i < items.size(); i++) {
			int[] fi = (int[]) items.elementAt(i);
			this.item = new ItemData(this, fi[0]);
			// Only the index is stored, so callers read the live record from items and changes to
			// it show through.
			int[] n = { i };
			if (this.item.category > min && this.item.category < max) {
				switch (equip) {
				case 0: // unequipped items only
					if (fi[1] != 0) {
						continue;
					}
					break;
				case 1: // equipped items only
					if (fi[1] != 1) {
						continue;
					}
					break;
				case 2: // all items
					break;
				default:
					continue;
				}
				retval.addElement(n);
			}
		}
		// no matching items
		if (retval.size() == 0) {
			// Callers test for null rather than for an empty vector.
			retval = null;
		}
		return retval;
	}
	
	/**
	 * Lists every catalogue row below ui.rowCount - 1 whose category lies strictly between min and
	 * max. Each row becomes a fresh {id, 2, 1, 0} record, so the flag slot holds 2 and the count
	 * starts at 1.
	 */
	private Vector buildBuyList(int min, int max)
	{
		Vector retval = new Vector();
		for (int i = 0; i < ui.rowCount - 1; i++)
		{
			this.item = new ItemData(this, i);
			boolean add = true;
			if(this.item.requiredLevel > 1)
			{
				// Levels above 1 ending in 1, such as 11 or 21, drop the row; level 1 and others
				// such as 20 stay.
				if(this.item.requiredLevel % 10 == 1) add = false;
			}
			if (this.item.category > min && this.item.category < max && add)
				retval.addElement(new int[] { i, 2, 1, 0 });
		}
		return retval;
	}

	/**
	 * Draws the full-screen list for category tab, with a window of rows that follows cursor, the
	 * cursor's required level when kind is 0, and the gold footer when kind is non-zero.
	 */
	public final void drawEquipList(Graphics g) 
	{
		String[] types = { "\u5934\u9970\u88c5\u5907",
				"\u6b66\u5668\u5217\u8868", "\u88c5\u5907\u5217\u8868", "\u9774\u5b50\u5217\u8868" };
		String typeStr = types[tab];
		int titleWidth = MenuText.font.stringWidth(typeStr) + 20;
		int titleHeight = GameUtil.lineHeight + 4;
		GameUtil.drawBox(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight,
				1);
		GameUtil.drawBox(g, (GameUtil.screenWidth - titleWidth) / 2, 1,
				titleWidth, titleHeight,
				2);
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		g.setColor( 0x00ffff00 );
		g.drawString(typeStr, GameUtil.screenWidth >> 1, 4, 17);
		
		
		int fontHeight = GameUtil.lineHeight + 6;
		int startY = 0 ;
		// The shift binds after the addition, so this is (fontHeight + 1) * 2; with lineHeight 12,
		// fontHeight is 18 and boxHeight is 38.
		int boxHeight = fontHeight + 1 << 1;
		int rows = (GameUtil.screenHeight - titleHeight - (GameUtil.softKeySprite.cellHeight) - 8 - boxHeight )
				/ (fontHeight + 1);
		int listHeight = (fontHeight + 1) * rows + 5;
	
		GameUtil.drawBox(g, 2, 27, GameUtil.screenWidth - 4,
				listHeight,
				2);
		
		GameUtil.drawBox(g, 2, listHeight + 27 + 3,
				GameUtil.screenWidth - 4,
				boxHeight,
				2);
		g.setColor( 0x00ffff00 );
		if ((list != null) && (rows < list.size())) 
		{
			// Keeps the cursor mid-window, clamped so the last page stays full: with 5 rows and 10
			// entries, cursor 8 gives 6, clamped to 5, showing rows 5 to 9. The up arrow appears
			// only once the window has moved.
			if (cursor > rows / 2) {
				startY = cursor - rows / 2;
				if (startY > (list.size() - rows)) {
					startY = (list.size() - rows);
				}
				GameUtil.drawImage(g, arrow, (GameUtil.screenWidth / 2),
						4 + GameUtil.lineHeight + (GameUtil.tickCount % 2),
						3);
			}
			GameUtil.drawImage(g, arrow, (GameUtil.screenWidth / 2),
					4 + GameUtil.lineHeight + (GameUtil.screenHeight - 4 - GameUtil.lineHeight) / 3 * 2 - 16 + (GameUtil.tickCount % 2),
					0);
		}
		int i = 0;
		for (i += startY; i < (rows + startY); i++) {
			GameUtil.drawBox(g, 4, 30 + (fontHeight * (i - startY)),
					GameUtil.screenWidth - 12,
					GameUtil.lineHeight + 6, 1);
	
			if ((list != null) && (i < list.size())) {
				int[] fi = (int[]) list.elementAt(i);
				int[] item2 = null;
				// Buy rows are already full records; other lists hold indices that must be looked
				// up in items.
				if (kind == 2) {
					item2 = fi;
				} else {
					item2 = ((int[]) items.elementAt(fi[0]));
				}
				ItemData ii = new ItemData(this, item2[0]);
				if (cursor == i) {
					GameUtil.drawBox(g, 4, 30 +  (fontHeight * (cursor - startY)), GameUtil.screenWidth - 12, GameUtil.lineHeight + 6,3);
					if (kind == 0) {
						g.drawString("\u9700\u8981\u7b49\u7ea7: "
								+ ii.requiredLevel, 5, listHeight + 27 + 5,0);
					}
				}
				if (item2[1] == 1) {
					GameUtil.drawBox(g, 4, 30 + (fontHeight * (i - startY)), GameUtil.screenWidth - 12, GameUtil.lineHeight + 6,0);
				}
				String name = ItemData.itemName(item2[0], 0);
				if (item2[1] == 1) {
					g.setColor( 0x000000ff );
					g.drawString(name+"<\u88c5\u5907\u4e2d>", 5, 30 + (fontHeight * (i - startY)) + 4 ,0);
				} else {
					g.drawString(name,6, 30 + (fontHeight * (i - startY)) + 4 ,0);
				}
				// Screens wider than 176 pixels put the stat column 15 pixels further left.
				if(GameUtil.screenWidth > 176)
				{
					g.drawString(attrNames[tab]+" :" + ii.attack + "",GameUtil.screenWidth - 95,(30 + (fontHeight * (i - startY))) + 4 ,0);
				}
				else
				{
					g.drawString(attrNames[tab]+" :"+ii.attack+"",GameUtil.screenWidth - 80,(30 + (fontHeight * (i - startY))) + 4 ,0);
				}
		
			}
		}
		String str4 = "\u91d1\u94b1\uff1a" + GameUtil.hero.gold;
		int id = MenuText.font.stringWidth(typeStr) + 20;
		if (kind != 0) {
			GameUtil.drawBox(g, (GameUtil.screenWidth - id) / 2,
					(GameUtil.screenHeight - GameUtil.lineHeight - 6),  id, GameUtil.lineHeight + 4, 2);
			g.setColor( 0x00ff0000 );
			g.drawString(str4, (GameUtil.screenWidth - id) / 2 + 3,
					(GameUtil.screenHeight - GameUtil.lineHeight - 4), 0);
		}
		GameUtil.softKeySprite.drawCell(g, 2, GameUtil.screenHeight - GameUtil.softKeySprite.cellHeight - 4, GameUtil.leftSoftKey);
		GameUtil.softKeySprite.drawCell(g, GameUtil.screenWidth - GameUtil.softKeySprite.cellWidth - 2, GameUtil.screenHeight - GameUtil.softKeySprite.cellHeight - 4, GameUtil.rightSoftKey);
		
	}


	/**
	 * Resets the item panel tab before handing control to state 11.
	 */
	public final void returnToMenu() {
		this.menuIndex = 0;
		GameUtil.gameState = 11;
	}

	/**
	 * Dispatches the current key on gameState. Codes 1 and 50 step up, 2 and 56 step down, 5, 6
	 * and 53 confirm, and 7 goes back; some states also use 3, 4, 52 and 54 to move between
	 * states.
	 */
	public final void handleKey() {
		switch (GameUtil.gameState) {
		case 12:
			switch (GameUtil.keyCode) {
			case 1:
			case 50:
				// Stepping above the first tab leaves the equipment screen; stepping past the last
				// tab wraps to 0.
				this.tab -= 1;
				if (this.tab < 0) {
					this.tab = 0;
					returnToMenu();
				}
				return;
			case 2:
			case 56:
				this.tab += 1;
				if (this.tab > 3) {
					this.tab = 0;
				}
				return;
			case 5:
			case 6:
			case 53:
				this.cursor = 0;
				// kind 0 lists every item of exactly this tab's category, equipped or not; kind 1
				// lists unequipped items within the shop bounds.
				if (this.kind == 0) {
					this.list = filterItems(this.tab - 1, this.tab + 1,
							2);
				} else if (this.kind == 1) {
					this.list = filterItems(this.categoryMin,
							this.categoryMax, 0);
				}
				GameUtil.gameState = 13;
				return;
			case 7:
				returnToMenu();
				return;
			}
			break;
		case 13:
			switch (GameUtil.keyCode) {
			case 1:
			case 50:
				moveCursor(-1);
				return;
			case 2:
			case 56:
				moveCursor(1);
				return;
			case 5:
			case 6:
			case 53:
				// Equips only the row under the cursor and clears the flag on every other row of
				// the list, so one item per category stays equipped. If the hero's level is below
				// the required level, every row of the list ends up unequipped.
				if (this.list != null)
					for (int i = 0; i < this.list.size(); i++) {
						int[] its = (int[]) this.list
								.elementAt(i);
						int[] it2 = (int[]) items
								.elementAt(its[0]);
						// This local shadows the static field only from its declaration on, so the
						// lookup just above still reads the inventory.
						ItemData items = new ItemData(
								this, it2[0]);
						if ((i == this.cursor)
								&& (items.requiredLevel <= GameUtil.hero.level)) {
							it2[1] = 1;
						} else {
							it2[1] = 0;
						}

					}
				Effects.onEquip();
				return;
			case 7:
				GameUtil.gameState = 12;
				return;
			}
			break;
		case 14:
			this.scroll = 0;
			switch (GameUtil.keyCode) {
			case 1:
			case 6:
			case 50:
				this.menuIndex-=1;
				if(this.menuIndex<0)
				{
					returnToMenu();
				}
				return;
			case 2:
			case 56:
				this.menuIndex+=1;
				// Wrapping past the last tab falls out of both switches with menuIndex back at 0.
				if(this.menuIndex>1)
				{
					this.menuIndex = 0;
					break;
				}
				return;
			case 4:
			case 54:
				GameUtil.gameState = 15;
				return;
			case 7:
				returnToMenu();
				return;
			}
			break;
		case 15:
			switch (GameUtil.keyCode) {
			case 1:
			case 50:
				this.scroll -= 1;
				if (this.scroll < 0) {
					this.scroll = 0;
				}
				break;
			case 2:
			case 56:
				// Both directions clamp, so scroll stays within 0..size-1 while a list exists.
				if (this.list == null) {
					return;
				}
					this.scroll += 1;
					if (this.scroll > this.list.size() - 1) {
						this.scroll = (this.list.size() - 1);
					}
				return;
			case 3:
			case 7:
			case 52:
				GameUtil.gameState = 14;
				return;
			case 4:
			case 5:
			case 6:
			case 53:
			case 54:
				// The action popup opens only when the panel list has entries.
				if (this.list != null) {
					GameUtil.gameState = 16;
				}
				break;
				
			
			}
			return;
		case 16:
			switch (GameUtil.keyCode) {
			case 1:
			case 50:
				this.subIndex -= 1;
				if (this.subIndex < 0) {
					this.subIndex = 1;
				}
				return;
			case 2:
			case 56:
				this.subIndex += 1;
				if (this.subIndex > 1) {
					this.subIndex = 0;
				}
				return;
			case 3:
			case 7:
			case 52:
				GameUtil.gameState = 15;
				return;
			case 4:
			case 54:
				GameUtil.gameState = 16;
				return;
			case 5:
			case 6:
			case 53:
				// The panel list may have shrunk after a removal, so an out-of-range scroll does
				// nothing.
				if (this.scroll > this.list.size() - 1) {
					return;
				}
				int[] its = (int[]) this.list
						.elementAt(this.scroll);
				int[] it2 = (int[]) items
						.elementAt(its[0]);
				ItemData it = new ItemData(this, it2[0]);
				switch (this.subIndex) {
				case 0:
					switch (it.category) {
					// Category 7 stacks are used one at a time and dropped when the count reaches
					// 0. Health is capped at maxHealth, MP is not capped.
					case 7:
						it2[2] -= 1;
						if (it2[2] <= 0) {
							// Removing by index shifts later records down; the panel list is
							// rebuilt on the next draw, so it does not go stale.
							items.removeElementAt(its[0]);
						}
						GameUtil.hero.health += it.hpBonus;
						GameUtil.hero.mp += it.mpBonus;
						if (GameUtil.hero.health > GameUtil.hero.maxHealth) {
							GameUtil.hero.health = GameUtil.hero.maxHealth;
						}
						if (GameUtil.hero.maxHealth > GameUtil.hero.maxHealth) {
							GameUtil.hero.maxHealth = GameUtil.hero.maxHealth;
						}
						break;
					default:
						items.removeElementAt(its[0]);
					}
					break;
				case 1:
					// The second action removes only items with category above 4; equipment
					// categories 0 to 4 stay.
					if (it.category > 4) {
						items.removeElementAt(its[0]);
					}
					break;
				}
				GameUtil.gameState = 15;
				return;
			}
			break;
		case 21:
			switch (GameUtil.keyCode) {
			case 1:
			case 50:
				this.tabIndex--;
				if(this.tabIndex<0)
				{
					this.tabIndex = 0;
					break;
				}
				return;
			case 2:
			case 56:
				this.tabIndex++;
				// The row is clamped to the options in MenuText.optionLines rather than wrapping.
				if(this.tabIndex>MenuText.optionLines.length-1)
				{
					this.tabIndex = MenuText.optionLines.length-1;
					break;
				}
				return;
			case 5:
			case 6:
			case 53:
				switch (this.tabIndex) {
				case 0:
				case 1:
					switch (this.mode) {
					case 0:
						categoryMin = 6;
						categoryMax = 8;
						if (tabIndex == 0) {
							title = "\u8d2d\u4e70\u836f\u54c1";
						} else {
							title = "\u5356\u6389\u836f\u54c1";
						}
						break;
					case 1:
						categoryMin = -1;
						categoryMax = 4;
						if (this.tabIndex == 0) {
							title = "\u8d2d\u4e70\u88c5\u5907";
						} else {
							title = "\u5356\u6389\u7269\u54c1"; 
						}
						break;
					case 2:
					}
					// Row 0 makes a buy list from the catalogue, row 1 a sell list of unequipped
					// inventory items within the same bounds.
					if (tabIndex == 0) {
						kind = 2;
						subMode = 0;
					} else {
						kind = 1;
						subMode = 1;
					}
					GameUtil.gameState = 22;
					this.cursor = 0;
					if (kind == 1) {
						list = filterItems(categoryMin, categoryMax,
								0);
					} else {
						list = buildBuyList(categoryMin,
								categoryMax);
					}
					break;
				case 2:
					GameUtil.gameState = 10;
					break;
				}
				return;
			case 7:
				GameUtil.gameState = 10;
				return;
			}
			break;
		case 22:
			switch (GameUtil.keyCode) {

			case 1:
			case 50:
				// Cursor moves only when the list has entries, and clamps at both ends.
				if ((this.list != null) && (this.list.size() >= 1)) {
					this.cursor -= 1;
					if (this.cursor < 0) {
						this.cursor = 0;
						return;
					}
				} else {
					return;
				}
				return;
			case 2:
			case 56:
				if ((this.list != null) && (this.list.size() >= 1)) {
					this.cursor += 1;
					if (this.cursor > (this.list.size() - 1)) {
						this.cursor = (this.list.size() - 1);
						return;
					}
				} else {
					return;
				}
				return;
			case 5:
			case 6:
			case 53:
				switch (this.subMode) {
				case 0: // buy
				{
					boolean purchaseCheck = false;
					// The buy list is built again with the same bounds, so the entry under the
					// cursor matches the row drawn.
					Vector listOfItems = buildBuyList(categoryMin, categoryMax);
					int[] li = (int[]) listOfItems
							.elementAt(cursor);
					// A copy keeps the stored record separate from the buy list row.
					int[] l = new int[li.length];
					item = new ItemData(this, li[0]);
					if (GameUtil.hero.gold >= item.price) {
						for (int i = 0; i < l.length; i++) {
							l[i] = li[i];
						}
						// Buy rows carry 2 in the flag slot; the stored copy starts unequipped.
						l[1] = 0;
						if(item.category == 7) // stackable item
						{
							boolean flag = false;
							// The first matching stack below maxStack gets one more. A new entry is
							// added only when none had room.
							for (int z = 0; z < items
									.size(); z++) {
								int[] its = (int[]) items.elementAt(z);
								ItemData item2 = new ItemData(this, its[0]);
								// Example: with maxStack 9 and stacks of 9 and 4 for the same id,
								// the 4 becomes 5 and no new record is added.
								if (item2.itemId == item.itemId && its[2] < item.maxStack) {
									its[2] += 1;
									flag = true;
									break;
								}
							}
							if (!flag) {
								items.addElement(l);
							}
						}
						else
						{
							items.addElement(l);
						}
						
						purchaseCheck = true;
						// Gold drops only after the item is stored, and only when the hero could
						// afford it.
						GameUtil.hero.gold -= item.price;
					}
					if (!purchaseCheck) {
						GameUtil.showMessage("\u4f60\u7684\u91d1\u94b1\u4e0d\u8db3");
					} else {
						GameUtil.showMessage("\u8d2d\u4e70\u6210\u529f");
					}
					return;
				}
				case 1: // sell
				{
					if ((list == null) || (list.size() < 1)) {
						return;
					}
					int[] li = (int[]) this.list.elementAt(this.cursor);
					int[] l = (int[]) items.elementAt(li[0]);
					ItemData item = new ItemData(this, l[0]);
					// A stack with more than one left loses one unit and stays listed. Otherwise
					// the row leaves items and the list is built again, so its indices hold.
					if ((item.category == 7) && (l[2] > 1))
					{
						l[2] -= 1;
					} else {
						items.removeElementAt(li[0]);
						this.list = filterItems(this.categoryMin, this.categoryMax, 0);
						if ((list != null) && (this.cursor > (list.size() - 1))) {
							this.cursor = (list.size() - 1);
						}
					}
					// The hero gets sellPrice for each confirm, including when only one unit left
					// a stack.
					GameUtil.hero.gold += item.sellPrice;
					GameUtil.showMessage("\u5356\u51fa\u6210\u529f");
					return;
				}
				}
				return;
			case 7:
				GameUtil.gameState = 21;
				return;
			}

		}

	}

	/**
	 * Moves the equip list cursor by step and rebuilds list for the current tab, then clamps; with
	 * 3 entries, cursor 2 and step 1 the cursor stays at 2. Does nothing while the list is null or
	 * empty.
	 */
	private void moveCursor(int step) {
		if ((this.list == null) || (this.list.size() < 1)) {
			return;
		}
		this.cursor += step;
		this.list = filterItems(this.tab - 1, this.tab + 1,
				2);
		if (this.cursor > (this.list.size() - 1)) {
			this.cursor = (this.list.size() - 1);
		}
		if (this.cursor < 0) {
			this.cursor = 0;
		}
	}
	/**
	 * Draws the shop list with a window that follows cursor, the price or sell price of each row,
	 * and the description of the selected row in the lower box.
	 */
	public final void drawShop(Graphics g) 
	{
		GameUtil.drawBox(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight,
				0);
		int titleWidth = MenuText.font.stringWidth(title) + 60;
		int titleHeight = GameUtil.lineHeight + 2;
		GameUtil.drawBox(g, (GameUtil.screenWidth - titleWidth) / 2, 1,
				titleWidth, titleHeight,
				2);
		g.setColor(0);
		g.drawString(title, GameUtil.screenWidth >> 1, 3, 17);
		int startY = 0+ titleHeight + 3 + 5;
		int fontHeight = GameUtil.lineHeight + 4;
		int first = 0;
		int boxHeight = GameUtil.lineHeight * 3 + 3;
		int rows = (GameUtil.screenHeight - titleHeight
				- boxHeight - (GameUtil.softKeySprite.cellHeight ) - 10)
				/ fontHeight;
		// One row fewer than fits, which leaves a gap above the description box.
		rows -= 1;
		int ss1 = (fontHeight + 1) * rows;
		GameUtil.drawBox(g, 2, startY - 4, GameUtil.screenWidth - 4,
				ss1,
				2);
		GameUtil.drawBox(g, 2, startY - 4 + ss1 + 3,
				GameUtil.screenWidth - 4, boxHeight,1);
		g.setColor( 0x00ffff00 );
		if ((list != null) && (rows < list.size())) {
			if (cursor > rows / 2) {
				first = cursor - rows / 2;
				if (first > list.size() - rows) {
					first = (list.size() - rows);
				}
				GameUtil.drawImage(g, arrow, (GameUtil.screenWidth / 2),
						4 + GameUtil.lineHeight + (GameUtil.tickCount % 2),
						3);
			}
			// The down arrow shows while the cursor is more than half a window from the end.
			if (cursor < list.size() - rows / 2) {
				GameUtil.drawImage(g, arrow, (GameUtil.screenWidth / 2),
						4 + GameUtil.lineHeight + ss1
								+ 3 + (GameUtil.tickCount % 2),
						0);
			}
		}
		int i = 0;
		for (i += first; i < (rows + first); i++) {
			GameUtil.drawBox(g, 6, (startY + fontHeight
					* (i - first)), GameUtil.screenWidth - 12,
					GameUtil.lineHeight + 6, 2);
	
			if ((list != null) && (i < list.size())) {
				int[] itInfo = (int[]) list.elementAt(i);
				int[] it2 = null;
				if (kind == 2) {
					it2 = itInfo;
				} else {
					it2 = ((int[]) items.elementAt(itInfo[0]));
				}
				ItemData iItem = new ItemData(this, it2[0]);
				int price = iItem.price;
				if (kind == 1) {
					price = iItem.sellPrice;
				}
				if (cursor == i) {
					GameUtil.drawBox(g, 6, (startY + fontHeight
							* (cursor - first)),
							GameUtil.screenWidth - 12,
							GameUtil.lineHeight + 4 , 3);
					// Only rows with a non-zero flag show a description, which covers buy records
					// (flag 2) and equipped items.
					if (it2[1] > 0) {
						String[] ss = GameUtil.split(iItem.describe(),'^');
						for (int z = 0; z < ss.length; z++) {
							g.drawString(ss[z], 5,
									GameUtil.lineHeight * z
											+ (startY - 4)
											+ ss1 + 3 + 4, 0);
						}
					}
				}
				if (it2[1] == 1) {
					GameUtil.drawBox(g, 6,
							(startY + fontHeight
									* (i - first)),
							GameUtil.screenWidth - 12,
							GameUtil.lineHeight + 4,
							0);
				}
				g.setColor( 0x00000000 );
				String str = ItemData.itemName(it2[0], 0);
				int y = startY + fontHeight
						* (i - first) + 3;
				if (it2[1] == 1) {
					g.setColor( 0x00000000 );
					g.drawString(str + "<\u88c5\u5907\u4e2d>", 7, y, 0);
				} else {
					// Sell lists show how many units a category 7 stack holds.
					if (kind == 1 && iItem.category == 7) {
						str = str + " :" + it2[2] + "\u4e2a";
					}
					g.drawString(str, 8, y, 0);
				}
				g.drawString("\u91d1\u94b1 :" + price + "",
						GameUtil.screenWidth - 90, y, 0);
			}
		}
		String str4 = "\u91d1\u94b1\uff1a" + GameUtil.hero.gold;
		int id = MenuText.font.stringWidth(title) + 60;
		if (kind != 0) {
			GameUtil.drawBox(g, (GameUtil.screenWidth - id) / 2,
					(GameUtil.screenHeight - GameUtil.lineHeight - 8),
					id, GameUtil.lineHeight + 4,
					2);
			g.setColor( 0x00000000 );
			g.drawString(str4, GameUtil.screenWidth / 2,
					GameUtil.screenHeight - GameUtil.lineHeight - 6, 17);
		}
	}


	/**
	 * Draws the two-tab item panel, the four-row window over list with the scroll row marked in
	 * states 15 and 16, and the action popup in state 16.
	 */
	public final void drawItemPanel(Graphics g, int x, int y, int boxX, int boxY, int offsetX, int offsetY, int z) {
	
		String[] names = null;
		// list is replaced on every draw, so handleKey in states 15 and 16 works on what was built
		// here.
		if ( menuIndex == 0 ) {
			list = this.filterItems(6, 8, 2);
			names = MenuText.potionActions;
		} else if ( menuIndex == 1 ) {
			list = this.filterItems(-1,5,0);
			names = MenuText.equipActions;
		} else {
			list = null;
		}
		GameUtil.drawBox(g, boxX + 8, boxY + offsetY , 160, 101 ,
				2);
		GameUtil.drawBox(g, boxX + 8, boxY + offsetY +101+2, 160, 48,
				2);
		
		byte[] si = { 5, 4 };
		for (int i = 0; i < 2; i++) 
		{
			GameUtil.drawBox(g,x -1, y +i*(frame.cellHeight+6),frame.cellWidth+10,frame.cellHeight+6,0x0);
			frame.drawCell(g,	x + 2,y +i*(frame.cellHeight+6)+ 3, si[i] );
			if (GameUtil.gameState == 14) {
				if (i == menuIndex) 
				{
					GameMidlet.activeGame.choiceMenu.drawAt(g, x,  y + i * (frame.cellHeight+6)+ 1 );
				}
			}
		}
		int beg = 0;
		int end = 4;
		if (list != null) {
			if (end < list.size()) {
				// Same centring as the other lists, with a fixed window of 4 rows.
				if (scroll > end / 2) {
					beg = scroll - end / 2;
					if (beg > (list.size() - end)) {
						beg = (list.size() - end);
					}
					GameUtil.drawImage(g, arrow, (GameUtil.screenWidth / 2),
							boxY+offsetY+(GameUtil.tickCount % 2),
							3);
				}
				GameUtil.drawImage(g, arrow, (GameUtil.screenWidth / 2),
						boxY+offsetY+93
								+ (GameUtil.tickCount % 2),
						0);
			}
		}
		int ty = y - 2;
		for (int i = 0; i < 4; i++) {
			GameUtil.drawBox(g,x+10 + frame.cellWidth, ty + i*(GameUtil.lineHeight+3), 
					176-frame.cellWidth-34,GameUtil.lineHeight+2,0x0);
			if (i == this.scroll - beg
					&& (GameUtil.gameState == 15 || GameUtil.gameState == 16)) {
				GameUtil.drawBox(g, x+10 + frame.cellWidth,
						ty + (GameUtil.lineHeight+4) * (this.scroll - beg),
						176-frame.cellWidth-34,
						GameUtil.lineHeight+3, 3);
			}
			if (list != null && i + beg < list.size()) {
				int[] index = (int[]) list.elementAt(i + beg);
				int[] item2 = (int[]) items.elementAt(index[0]);
				String name = ItemData.itemName(item2[0], 0);
				// The potion tab appends the stack count from slot 2.
				if (menuIndex == 0) {
					name = name + ":" + item2[2] + "\u4e2a";
				}
				if (i == this.scroll - beg
						&& (GameUtil.gameState == 15 || GameUtil.gameState == 16)) {
					g.setColor( 0x00ff0000 );
				} else {
					g.setColor(0);
				}
				g.drawString(name, x+ 15+frame.cellWidth, ty + (GameUtil.lineHeight+4)*i + 2, 0);
				if (GameUtil.gameState == 15) {
					GameUtil.drawImage(g,arrow,x+90+10+frame.cellWidth,ty + (GameUtil.lineHeight+4)* (this.scroll - beg) + 5,6);
				}
			}
		}
		if (GameUtil.gameState == 16) {
			// names is null when menuIndex is neither 0 nor 1, and then no popup is drawn.
			if (names != null) {
				GameUtil.drawBox(g, x+frame.cellWidth+ 74+10, ty + (GameUtil.lineHeight+4) * (this.scroll - beg),53, (GameUtil.lineHeight+3)<<1, 1);
				GameUtil.drawBox(g, x+frame.cellWidth+74+10, ty + (GameUtil.lineHeight+4) * (this.scroll - beg+subIndex),
						53, GameUtil.lineHeight+3, 3);
				System.out.println("delIndex====\u300b\u300b" + subIndex);
				for (int i = 0; i < names.length; i++) {
					if (i == this.subIndex) {
						g.setColor( 0x00ff0000 );
					} else {
						g.setColor( 0 );
					}
					g.drawString(names[i], x+frame.cellWidth+84+8, ty + (GameUtil.lineHeight+3) * (scroll - beg+i) + 2, 0);
				}
			}
		}
	}
	
	/**
	 * Draws the hero next to four equipment slots filled with the names of equipped items, and in
	 * state 12 the stat of the equipped item in the current tab with a choice cursor on that slot.
	 */
	public final void drawEquipPanel(Graphics g, int x, int y, int boxX, int boxY, int offsetX, int offsetY, int z){
		String[] itemInfo = { "\u65e0", "\u65e0", "\u65e0", "\u65e0" };
		int w = x + 60;
	
		ItemData iItem = null;
		// Every slot starts as the placeholder string, which stays when nothing of that category
		// is equipped.
		for (int i = 0; i < items.size(); i++) {
			int[] it2 = (int[]) items.elementAt(i);
			iItem = new ItemData(this, it2[0]);
			if (it2[1] == 1 && iItem.category < 5) {
				String info = ItemData.itemName(it2[0], 0);
				itemInfo[iItem.category] = info;
			}
		}
			
		GameUtil.drawBox(g, boxX+8, boxY+offsetY , 160, 105,
				2);
		GameUtil.drawBox(g, boxX+8,
				boxY+offsetY+105+2, 160, 48, 2);
		g.setColor( 0x00000000 );
		g.fillRect(x+1,y,55,96);
		GameUtil.hero.setAnimation(3);
		GameUtil.hero.direction = 1;
		GameUtil.hero.drawAt(g, x+25,
				y+60);
		int textX = w + 1 + frame.cellWidth;
		int blockHeight = frame.cellHeight+1;
		g.setColor( 0x0 );
		for (int i = 0; i < 4; i++) {
			frame.drawCell(g,
					w, y + blockHeight*i-2, i );
			GameUtil.drawBox(g,textX, y + blockHeight*i-2, 67, frame.cellHeight, 1 );
			g.setColor( 0x0 );
			g.drawString(itemInfo[i], textX+2,
					(y + blockHeight*i-2+1), 0);
		}
			
		if (GameUtil.gameState == 12) {
			g.setColor( 0x0 );
			
			int id = this.tab;
			String str = "";
			for (int i = 0; i < items.size(); i++) {
				int[] it2 = (int[]) items.elementAt(i);
				this.item = new ItemData(this, it2[0]);
				// If more than one item of this category is equipped, the last one in items
				// supplies the text.
				if (this.item.category == id && it2[1] == 1) {
					str = this.attrNames[this.item.category] + " :" + this.item.attack;
				}
			}
			// A slot still holding the placeholder means nothing of this category is equipped.
			if(itemInfo[this.tab].equals("\u65e0"))
			{
				g.drawString("\u8fd8\u6ca1\u6709\u88c5\u5907", boxX+8+2, boxY + offsetY + 105 + 4, 0);
			}
			else
			{
				g.drawString(str, boxX+8+2, boxY + offsetY + 105 + 4, 0);
			}
			// The confirm hint appears only when the inventory has items of this category.
			this.list = filterItems(this.tab - 1, this.tab + 1, 2);
			if(this.list != null)
			{
				g.drawString("(\u786e\u5b9a\u952e\u8fdb\u5165)", boxX+8+2, boxY + offsetY + 105+GameUtil.lineHeight +2, 0);
			}
		
			GameMidlet.activeGame.choiceMenu.drawAt(g,  w-2, y + blockHeight*this.tab -3 );
		}
	}


	/**
	 * The count is written as one byte, read back unsigned, and each entry writes all of its ints.
	 */
	public static void save(DataOutputStream file) {
		try {
			file.writeByte(items.size());
			for (int i = 0; i < items.size(); i++) {
				int[] item = (int[]) items.elementAt(i);
				for (int j = 0; j < item.length; j++) {
					file.writeInt(item[j]);
				}
			}
		} catch (IOException e) {
			System.out.println("\u4fdd\u5b58\u7269\u54c1\u6570\u636e\u6709\u95ee\u9898");
			e.printStackTrace();
		}
	}

	/**
	 * Clears items first, so a load replaces the inventory; each record reads four ints. If an
	 * IOException occurs partway, items keeps only the records read so far.
	 */
	public static void load(DataInputStream file) {
		try {
			int size = file.readUnsignedByte();
			items.removeAllElements();
			for (int i = 0; i < size; i++) {
				int[] item = new int[4];
				for (int j = 0; j < item.length; j++) {
					item[j] = file.readInt();
				}
				items.addElement(item);
			}
		} catch (IOException e) {
			System.out.println("\u8bfb\u53d6\u7269\u54c1\u6570\u636e\u6709\u95ee\u9898");
			e.printStackTrace();
			
		}
	}
	
	public final void openShop(int mode, boolean skipHint) {
		this.mode = (byte) mode;
		// Starts the shop menu on its first row and the list cursor at the top.
		this.tabIndex = 0;
		this.cursor = 0;
		// Modes 0 and 1 open the shop. Other modes only show a message, and return early without
		// changing transition when skipHint is set.
		if (this.mode < 2) {
			GameUtil.gameState = 21;
		} else {
			if (skipHint) {
				return;
			}
			GameUtil.showMessage("\u5f53\u4f60\u7b49\u7ea7\u5927\u4e8e60\u7684\u65f6\u5019\uff0c\u63091,3\u5c31\u53ef\u4ee5\u4f7f\u7528\u95ea\u7535\u5486\u54ee,\u70bc\u72f1\u706b\u6d772\u4e2a\u7956\u4f20\u6280\u80fd");
		}
		GameUtil.transition = 3;
	}

	/**
	 * Sums the attack field of equipped items: category 2 counts toward attack, categories 0, 1
	 * and 3 toward defense, others not at all. Example: category 2 with 10, category 0 with 4 and
	 * category 3 with 5 give 9 for type 1 and 10 for any other type.
	 */
	public final int getEquipBonus(int type) {
		int defense = 0, attack = 0;
		for (int i = 0; i < items.size(); i++) {
			int[] item = (int[]) items.elementAt(i);
			ItemData it = new ItemData(this, item[0]);
			if (item[1] == 1) {
				switch (it.category) {
				case 2:
					attack += (it.attack);
					break;
				case 0:
				case 1:
				case 3:
					defense += (it.attack);
					break;
				}
			}
		}
		if (type == 1) {
			return defense;
		} else {
			return attack;
		}
	}
	/**
	 * Row selected in the state 21 shop menu; rows 0 and 1 open the buy and sell lists, row 2
	 * returns to state 10.
	 */
	public int tabIndex;
}
