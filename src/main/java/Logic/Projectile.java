/*
 * Projectile is a shot owned by an Enemy; a data-table row supplies its image, animation, kind,
 * mode, lifetime (health, at least 30) and damage. The direction index becomes a fixed per-tick
 * step. In mode 0 the shot moves each tick: kind 3 orbits the owner and wears down health, and
 * other kinds fly straight. Mode 1 ends its life when its animation finishes. On hit frames, a
 * shot owned by type 0 damages the first enemy it overlaps, and any other shot damages the hero;
 * mode 2 dies on its first hit.
 */
package Logic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.ChoiceMenu;
import game.engine.core.DataTable;

public final class Projectile extends ChoiceMenu {

    // cos and sin of 24 steps around a circle, scaled by 1000
    private static short[] cosTable = {
            1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966,
            -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966
    };
    private static short[] sinTable = {
            0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0,
            -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256
    };
    public static DataTable dataLoader;

    private byte moveDx;
    private byte moveDy;
    private byte kind;
    private byte mode;
    private int damage;
    private int tick;
    private Enemy owner;

    public Projectile(int id, Enemy owner, int index) {
        this.x = owner.x;
        this.y = owner.y;
        this.owner = owner;
        initialize(id, index);
    }

    /**
     * This constructor starts the shot at the given point instead of at the owner's position.
     */
    public Projectile(int id, Enemy owner, int x, int y, int index) {
        this.x = x;
        this.y = y;
        this.owner = owner;
        initialize(id, 1);
    }

    private void initialize(int id, int index) {
        this.images = new Image[1];
        String name = dataLoader.getString(id, 0);
        this.images[0] = ChoiceMenu.loadImage(new StringBuffer().append("/").append(name).append(".png").toString(), GameUtil.basicArchive);
        this.animData = ChoiceMenu.loadAnimation(new StringBuffer().append("/").append(name).append(".at").toString(), GameUtil.basicArchive);
        this.kind = dataLoader.getByte(id, 1);
        this.mode = dataLoader.getByte(id, 2);
        this.health = dataLoader.getByte(id, 3);
        if (this.health < 30) {
            this.health = 30;
        }

        byte sequenceIndex = dataLoader.getByte(id, 4);
        this.damage = dataLoader.getInt(id, 5);
        if (sequenceIndex < 0 || sequenceIndex >= this.animData.animations[this.animIndex].sequences.length) {
            sequenceIndex = 0;
        }
        this.sequence = this.animData.animations[this.animIndex].sequences[sequenceIndex];
        // Enemy's loops only consider sprites in state 0, so a projectile set to state 1 is
        // neither a target nor a blocker there.
        this.state = 1;

        this.moveDx = 0;
        this.moveDy = 0;

        // Indices 0 to 3 move straight at 6 per tick, 4 to 7 diagonally at 5 on each axis, and 8
        // to 15 mix steps of 3 and 6. Any other index leaves the shot still.
        switch (index) {
            case 0:
                this.moveDy = -6;
                break;
            case 1:
                this.moveDy = 6;
                break;
            case 2:
                this.moveDx = -6;
                break;
            case 3:
                this.moveDx = 6;
                break;
            case 4:
                this.moveDx = -5;
                this.moveDy = -5;
                break;
            case 5:
                this.moveDx = 5;
                this.moveDy = -5;
                break;
            case 6:
                this.moveDx = -5;
                this.moveDy = 5;
                break;
            case 7:
                this.moveDx = 5;
                this.moveDy = 5;
                break;
            case 8:
                this.moveDx = 3;
                this.moveDy = -6;
                break;
            case 9:
                this.moveDx = -3;
                this.moveDy = -6;
                break;
            case 10:
                this.moveDx = 3;
                this.moveDy = 6;
                break;
            case 11:
                this.moveDx = -3;
                this.moveDy = 6;
                break;
            case 12:
                this.moveDx = -6;
                this.moveDy = 3;
                break;
            case 13:
                this.moveDx = -6;
                this.moveDy = -3;
                break;
            case 14:
                this.moveDx = 6;
                this.moveDy = 3;
                break;
            case 15:
                this.moveDx = 6;
                this.moveDy = -3;
                break;
        }
    }

    public final boolean update() {
        this.tick++;
        // The counter is reset long before int overflow, so tick % 24 stays a valid table index.
        if (this.tick > 1000000) {
            this.tick = 0;
        }

        switch (this.mode) {
            case 0:
                if (this.kind == 3) {
                    // circles around the owner
                    this.x = this.owner.x + 60 * cosTable[this.tick % 24] / 1000;
                    this.y = this.owner.y + 60 * sinTable[this.tick % 24] / 1000;
                    this.health--;
                } else {
                    this.x += this.moveDx;
                    this.y += this.moveDy;
                }
                break;
            case 1:
                // This uses the same end-of-animation test as Enemy: the last frame, with index
                // equal to its entry mod 10, minus one.
                if (this.frame >= this.sequence.frames.length - 1 && this.index == this.sequence.frames[this.frame] % 10 - 1) {
                    this.health = 0;
                }
                break;
            default:
                break;
        }

        if (this.source != null && this.damage > 0) {
            if (this.owner.typeId == 0) {
                // At most one enemy is hit per tick, because the method returns after the first
                // overlap. The table damage is scaled by shotMultiplier.
                for (int i = 0; i < GameUtil.sprites.size(); i++) {
                    ChoiceMenu sprite = (ChoiceMenu) GameUtil.sprites.elementAt(i);
                    if (sprite.state == 0 && sprite.health > 0 && sprite.isVisible() && this.source.hitFrame) {
                        Enemy other = (Enemy) sprite;
                        if (other.typeId != 0 && other.kind % 10 == 1 && this.collidesWith(other)) {
                            int damage = this.damage * GameUtil.effects.shotMultiplier;
                            GameUtil.effects.damageEnemy(damage, other, 1);
                            if (this.mode == 2) {
                                this.health = 0;
                            }
                            return false;
                        }
                    }
                }
            } else if (this.source.hitFrame && this.collidesWith(GameUtil.hero)) {
                // A shot outside mode 2 stays alive and deals damage again on each hit frame while
                // it overlaps.
                GameUtil.hero.health -= this.damage;
                // Hero health is clamped so it never goes below 0.
                if (GameUtil.hero.health < 0) {
                    GameUtil.hero.health = 0;
                }
                if (this.mode == 2) {
                    this.health = 0;
                }
            }
        }
        return false;
    }

    public final void render(Graphics graphics) {
        this.drawAt(graphics, this.x + GameUtil.originX, this.y + GameUtil.originY);
    }
}
