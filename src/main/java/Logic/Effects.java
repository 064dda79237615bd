package Logic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.engine.core.ChoiceMenu;
import game.engine.core.TileMap;

/**
 * The play on the map: the hero's moves, talks, attacks and skills, the damage both ways with its
 * rewards and levels, the shots, and the hero's death.
 */
public final class Effects {
    // the uid of the sprite that stopped the hero's last move, or -1
    public static int blockingId = -1;
    // set by the hero's first skill on its hit frame; state 25 then strikes every enemy in sight
    public static boolean specialTriggered;
    // equipment's attack and defense, and the bonus-hit rate over its base of 20
    public static int armorBonus;
    public static int rangeBonus;
    public static int attackBonus;

    // counts down a tick at a time in the loop: a tapped direction moves the hero while above 0
    public int frames;
    // the multiplier of the hero's shots, and the luck that raises the bonus-hit rate
    public int shotMultiplier = 1;
    public int luck;

    private int captionType = -1;
    private String caption;
    private int captionTicks;

    /** Keys on the map other than the soft keys. */
    public void handleKey() {
        Enemy h = GameUtil.hero;
        switch (GameUtil.keyCode) {
            case 1:
            case 50:
                step(0);
                break;
            case 2:
            case 56:
                step(1);
                break;
            case 3:
            case 52:
                step(2);
                break;
            case 4:
            case 54:
                step(3);
                break;
            case 5:
            case 53: {
                // the probe names the sprite in front of the hero
                h.canMove(h.direction, h.speed);
                Enemy other = find(blockingId);
                if (other != null && other.soundPath != null) {
                    GameMenuScreen.resetFlags();
                    GameUtil.tileMap.loadScript(other.soundPath);
                } else {
                    attack(2);
                }
                break;
            }
            case 49:
                if (h.level > 60) {
                    attack(4);
                }
                break;
            case 51:
                if (h.level > 60) {
                    attack(5);
                }
                break;
            default:
                break;
        }
    }

    private void step(int direction) {
        GameUtil.hero.direction = (byte) direction;
        frames = 1;
    }

    private static void attack(int mode) {
        if (GameUtil.hero.aiMode < 2) {
            GameUtil.hero.aiMode = (byte) mode;
        }
    }

    private static Enemy find(int uid) {
        for (int i = 0; i < GameUtil.sprites.size(); i++) {
            ChoiceMenu sprite = (ChoiceMenu) GameUtil.sprites.elementAt(i);
            if (sprite.state == 0 && ((Enemy) sprite).uid == uid) {
                return (Enemy) sprite;
            }
        }
        return null;
    }

    /** Heads the hero toward the touched point until the pointer is released. */
    public static void onPointer(int px, int py) {
        int dx = px - (GameUtil.hero.x + GameUtil.originX);
        int dy = py - (GameUtil.hero.y + GameUtil.originY);
        if (Math.abs(dx) > Math.abs(dy)) {
            GameUtil.keyLeftHeld = dx < 0;
            GameUtil.keyRightHeld = dx > 0;
        } else {
            GameUtil.keyUpHeld = dy < 0;
            GameUtil.keyDownHeld = dy > 0;
        }
    }

    /** A tick of the map: the hero's walk and the camera in state 10, every sprite, death and skills. */
    public void advance() {
        Enemy h = GameUtil.hero;
        if (GameUtil.gameState == 10) {
            int direction = GameUtil.keyUpHeld ? 0 : GameUtil.keyDownHeld ? 1 : GameUtil.keyLeftHeld ? 2 : GameUtil.keyRightHeld ? 3 : -1;
            if (direction >= 0) {
                h.direction = (byte) direction;
            }
            if ((direction >= 0 || frames > 0) && h.aiMode < 2) {
                if (h.canMove(h.direction, h.speed)) {
                    h.move(h.direction, h.speed);
                }
                h.aiMode = 1;
            }
            follow();
        }
        Vector all = new Vector();
        for (int i = 0; i < GameUtil.sprites.size(); i++) {
            all.addElement(GameUtil.sprites.elementAt(i));
        }
        for (int i = 0; i < all.size(); i++) {
            ChoiceMenu sprite = (ChoiceMenu) all.elementAt(i);
            sprite.update();
            if (sprite.state == 1 && (sprite.health <= 0 || sprite.x < 0 || sprite.y < 0
                    || sprite.x > TileMap.mapWidth * TileMap.tileWidth || sprite.y > TileMap.mapHeight * TileMap.tileHeight)) {
                GameUtil.sprites.removeElement(sprite);
            }
        }
        if (specialTriggered) {
            specialTriggered = false;
            frames = 8;
            GameUtil.gameState = 25;
        }
        if (h.health <= 0 && GameUtil.gameState == 10) {
            h.aiMode = 0;
            GameUtil.menuIndex = 0;
            GameUtil.gameState = 26;
        }
    }

    private static void follow() {
        Enemy h = GameUtil.hero;
        GameUtil.originX = Math.min(0, Math.max(GameUtil.screenWidth - TileMap.mapWidth * TileMap.tileWidth, GameUtil.screenWidth / 2 - h.x));
        GameUtil.originY = Math.min(0, Math.max(GameUtil.screenHeight - TileMap.mapHeight * TileMap.tileHeight, GameUtil.screenHeight / 2 - h.y));
    }

    /** State 25: once the flash has run its frames, the skill strikes every enemy in sight. */
    public void runEvent() {
        if (frames > 0) {
            return;
        }
        Vector all = GameUtil.sprites;
        for (int i = all.size() - 1; i >= 0; i--) {
            ChoiceMenu sprite = (ChoiceMenu) all.elementAt(i);
            if (sprite.state == 0 && sprite.health > 0 && sprite.isVisible() && ((Enemy) sprite).kind % 10 == 1) {
                damageEnemy(GameUtil.hero.attackPower * 2, (Enemy) sprite, 2);
            }
        }
        GameUtil.gameState = 10;
    }

    /** The hero's attack on an enemy: kind 2 is a bonus hit of double damage. */
    public void damageEnemy(int attack, Enemy target, int kind) {
        int damage = Math.max(1, Enemy.calcDamage(attack, target.range) * kind);
        target.health -= damage;
        GameMidlet.activeGame.targetUnit = target;
        Enemy holder = target.health > 0 ? target : GameUtil.hero;
        holder.floatingTexts.addElement(new int[] {kind - 1, damage, target.x + GameUtil.originX, target.y + GameUtil.originY});
        if (target.health > 0) {
            return;
        }
        target.health = 0;
        GameUtil.sprites.removeElement(target);
        Enemy h = GameUtil.hero;
        h.gold += target.reward / 2;
        h.reward += target.reward;
        while (h.reward >= getCapacity()) {
            h.reward -= getCapacity();
            h.level++;
            h.maxHealth += 100;
            h.health = h.maxHealth;
            h.maxMp += 30;
            h.mp = h.maxMp;
            h.armor += 15;
            h.range += 10;
            h.attackPower += 15;
            GameUtil.showToast("\u7b49\u7ea7\u63d0\u5347\u5230" + h.level);
        }
        if (target.deathSoundPath != null) {
            GameUtil.tileMap.loadScript(target.deathSoundPath);
        }
    }

    public void damagePlayer(int damage) {
        Enemy h = GameUtil.hero;
        h.health = Math.max(0, h.health - damage);
        h.floatingTexts.addElement(new int[] {0, damage, h.x + GameUtil.originX, h.y + GameUtil.originY});
    }

    /** Shots of an eff.xls row from the owner: one that circles it, or eight outward. */
    public void triggerEffect(int id, Enemy owner) {
        int count = Projectile.dataLoader.getByte(id, 1) == 3 ? 1 : 8;
        for (int i = 0; i < count; i++) {
            GameUtil.sprites.addElement(new Projectile(id, owner, i));
        }
    }

    /** The experience of the hero's next level. */
    public static int getCapacity() {
        return 100 * (GameUtil.hero.level + 1);
    }

    public static int playerAttack() {
        return GameUtil.hero.armor + armorBonus;
    }

    public static int playerDefense() {
        return GameUtil.hero.range + rangeBonus;
    }

    public static void onEquip() {
        armorBonus = GameUtil.itemMenu.getEquipBonus(0);
        rangeBonus = GameUtil.itemMenu.getEquipBonus(1);
    }

    /** Places the hero on a tile, with the camera on it. */
    public void spawn(int tileX, int tileY) {
        Enemy h = GameUtil.hero;
        h.x = tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
        h.y = tileY * TileMap.tileHeight + TileMap.tileHeight - 1;
        h.direction = 1;
        h.aiMode = 0;
        h.setAnimation(0);
        follow();
    }

    /** Shows the text over the sprites of that type for a while. */
    public void setText(int type, String text) {
        captionType = type;
        caption = text;
        captionTicks = 40;
    }

    /** Draws the characters and the shots in sight, lower ones last, and the caption. */
    public static void drawAll(Graphics g, boolean characters, boolean shots) {
        Vector all = GameUtil.sprites;
        ChoiceMenu[] order = new ChoiceMenu[all.size()];
        all.copyInto(order);
        for (int i = 1; i < order.length; i++) {
            for (int j = i; j > 0 && order[j - 1].y > order[j].y; j--) {
                ChoiceMenu s = order[j];
                order[j] = order[j - 1];
                order[j - 1] = s;
            }
        }
        Effects e = GameUtil.effects;
        for (int i = 0; i < order.length; i++) {
            ChoiceMenu s = order[i];
            if (s.isVisible() && (s.state == 0 ? characters : shots)) {
                s.render(g);
                if (e.captionTicks > 0 && s.state == 0 && s.typeId == e.captionType) {
                    GameUtil.drawText(g, e.caption, s.x + GameUtil.originX, s.y + GameUtil.originY - 40, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        if (e.captionTicks > 0) {
            e.captionTicks--;
        }
    }

    public void save(DataOutputStream out) throws IOException {
        Enemy h = GameUtil.hero;
        int[] values = {h.level, h.health, h.maxHealth, h.mp, h.maxMp, h.reward, h.gold, h.armor, h.range,
                h.attackPower, armorBonus, rangeBonus, attackBonus};
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public void load(DataInputStream in) throws IOException {
        Enemy h = GameUtil.hero;
        h.level = (short) in.readInt();
        h.health = in.readInt();
        h.maxHealth = in.readInt();
        h.mp = in.readInt();
        h.maxMp = in.readInt();
        h.reward = in.readInt();
        h.gold = in.readInt();
        h.armor = in.readInt();
        h.range = in.readInt();
        h.attackPower = in.readInt();
        armorBonus = in.readInt();
        rangeBonus = in.readInt();
        attackBonus = in.readInt();
    }
}
