/*
 * Enemy is a battle sprite built from one row of a shared data table. The constructor reads fixed
 * bytes from that row. loadResources must run next: it loads the animation, images and sound paths
 * and derives level-scaled stats, and update and render both depend on the animation data it sets.
 * Each tick, update first plays the animation for aiMode and resolves hits on hit frames. Then,
 * for kind%10==1 sprites other than type 0 during battle, it picks an aiState from the distance to
 * GameUtil.hero and moves or attacks. The static fields are shared by every instance: the id
 * counter, the freeze flag and the attack flag and cooldown.
 */
package Logic;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.ChoiceMenu;
import game.engine.core.DataTable;
import game.engine.core.TileMap;

public final class Enemy extends ChoiceMenu {

    public static short nextId = 0;
    public static DataTable dataLoader;
    public static Image[] popupImages = new Image[3];
    public static boolean attackReady = true;
    public static boolean frozen = false;
    public static int attackCooldown = 0;

    public short uid;

    public byte kind;
    public byte speed;
    public short level;

    public byte aiMode;
    public byte aiState;
    public byte aiTimer;
    public int attackPower;
    public int mp;
    public int maxHealth;
    private int initialHealth;
    public int maxMp;
    public int reward;
    public int gold;
    public int armor;
    public int range;
    public String soundPath;
    public String deathSoundPath;
    public Vector floatingTexts;
    private byte lastFrame;

    private byte baseSpeed;
    private byte turnInterval;
    private byte aiInterval;
    private byte alertLimit;
    private byte shadowHeight;

    public Enemy(int type, int level) {
        this.floatingTexts = new Vector();
        this.aiMode = 0;
        this.attackPower = 0;
        this.lastFrame = 0;
        this.typeId = (byte)type;
        // Each instance takes the next value of the static counter; canMove compares these uids to
        // skip the sprite itself when it checks for blockers.
        this.uid = nextId; nextId++;
        this.level = (byte)level;
        this.kind = dataLoader.getByte(this.typeId, 1);
        this.speed = dataLoader.getByte(this.typeId, 2);
        // baseSpeed keeps the table speed, so wandering (half) and chasing (+2) are always derived
        // from it and never compound on each other.
        this.baseSpeed = this.speed;
        this.turnInterval = dataLoader.getByte(this.typeId, 3);
        this.shadowHeight = dataLoader.getByte(this.typeId, 4);
        dataLoader.getString(this.typeId, 0);
    }

    public final void loadResources() {
        String frameInfo = dataLoader.getString(this.typeId, 2);
        String[] frames = GameUtil.split(frameInfo, ',');
        // Each instance draws its own interval and alert limit, so enemies of one type change
        // direction and switch states at different times.
        this.aiInterval = (byte)GameUtil.randomRange(20, 80);
        this.alertLimit = (byte)GameUtil.randomRange(20, 40);
        this.soundPath = new StringBuffer().append("/n_").append(this.typeId).append(".s").toString();
        this.deathSoundPath = new StringBuffer().append("/die_").append(this.typeId).append(".s").toString();
        // A sound path is set to null only when an archive is loaded and its index lacks that
        // name; with no archive, both paths are kept.
        if (GameUtil.basicArchive != null && GameUtil.basicArchive.indexOf(this.soundPath) < 0) this.soundPath = null;
        if (GameUtil.basicArchive != null && GameUtil.basicArchive.indexOf(this.deathSoundPath) < 0) this.deathSoundPath = null;
        String animFile = new StringBuffer().append("/").append(dataLoader.getString(this.typeId, 1)).append(".at").toString();
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StringBuffer().append("/").append(frames[i]).append(".png").toString();
        }

        this.animData = ChoiceMenu.loadAnimation(animFile, GameUtil.basicArchive);
        if (this.animData.imageCount != frames.length) {
            System.out.println("资源图片的数量有问题");
        }
        // The array is sized from the animation's image count and filled in frame-list order, so
        // the i-th name in column 2 becomes image i.
        this.images = new Image[this.animData.imageCount];
        for (int i = 0; i < frames.length; i++) {
            this.images[i] = ChoiceMenu.loadImage(frames[i], GameUtil.basicArchive);
        }
        // The position is reset to the origin; placing the enemy is left to the caller.
        this.y = 0;
        this.x = 0;
        // At level 2 this gives mp 150, range 135, armor 30 and health +156. At level 12 it
        // gives armor 195 and health +871.
        this.mp = 50 * (this.level + 1);
        this.range = 45 * (this.level + 1);
        // Levels above 50, levels 10 to 50 and levels up to 9 use different armor rates. Both
        // fields are added to with +=, so they grow from whatever values they already hold.
        if (this.level > 50) {
            this.armor += 35 * (this.level + 1);
            this.health += (55 + this.level) * (this.level + 1);
        } else if (this.level > 9) {
            this.armor += 15 * (this.level + 1);
            this.health += (55 + this.level) * (this.level + 1);
        } else {
            this.armor += 10 * (this.level + 1);
            this.health += (50 + this.level) * (this.level + 1);
        }
        // Type 0 gets a further bonus, for example +210 health and +90 armor at level 2.
        if (this.typeId == 0) {
            this.health += 70 * (this.level + 1);
            this.armor += 30 * (this.level + 1);
        }

        // At level 0 this is 0, and the clamp below raises it to 1. A kind above 10 triples
        // health, doubles range and quadruples attack, so level 2 gives 120 instead of 30.
        this.attackPower = this.level * 15;
        if (this.kind > 10) {
            this.health *= 3;
            this.range <<= 1;
            this.attackPower <<= 2;
        }
        // This is taken after the multipliers and is the divisor of the health bar in render.
        this.initialHealth = this.health;
        if (this.attackPower < 1) {
            this.attackPower = 1;
        }

        // The table interval becomes a random value starting at itself; setState uses it as the
        // modulus that decides which ticks may start an attack.
        this.turnInterval = (byte)GameUtil.randomRange(this.turnInterval, this.turnInterval + 5);
        this.maxHealth = this.health;
        this.maxMp = this.mp;
        if (this.typeId != 0) {
            // For health 156, armor 30 and range 135 at level 2, this gives 321 / 12 + 2 = 28.
            this.reward = (this.health + this.armor + this.range) / 12 + this.level;
        }
    }

    public final boolean update() {
        Enemy self = this;

        // aiMode picks the animation. Mode 0 idles, mode 1 walks and falls back to idle at the
        // last frame, modes 2, 4 and 5 are attacks, and mode 3 only sets the animation index.
        switch (self.aiMode) {

            case 0: {
                self.setAnimation(0);
                break;
            }

            case 1: {
                self.setAnimation(1);
                if (self.frame != self.sequence.frames.length - 1) break;
                self.aiMode = 0;
                break;
            }

            case 2:
            case 4:
            case 5: {
                // Only type 0 chooses its attack animation here; other types got animation 2 from
                // setState.
                if (self.typeId == 0) {
                    if (self.aiMode == 2) {
                        self.setAnimation(2);
                    } else {
                        self.setAnimation(3);
                    }
                }
                // lastFrame is advanced only in render, so a hit frame that lasts several updates
                // resolves once instead of on each update.
                if (self.source.hitFrame && self.lastFrame != self.frame) {
                    switch (self.aiMode) {
                        case 2: {
                            Enemy me = self;
                            int damage = 0;
                            attackCooldown = 10;
                            attackReady = true;
                            if (me.typeId == 0) {
                                // Type 0 strikes every visible, living, state-0 sprite of
                                // kind%10==1 that it overlaps, with a separate roll for each
                                // target.
                                for (int i = 0; i < GameUtil.sprites.size(); i++) {
                                    ChoiceMenu sprite = (ChoiceMenu)GameUtil.sprites.elementAt(i);
                                    if (!sprite.isVisible() || sprite.state != 0 || sprite.health <= 0) continue;
                                    Enemy other = (Enemy)sprite;
                                    if (other.kind % 10 != 1 || other.typeId == 0 || other == null || !me.collidesWith(other)) continue;
                                    int dropRoll = GameUtil.randomRange(0, 100);
                                    if (dropRoll < 92) {
                                        int powerup = Effects.playerAttack();
                                        int itemKind = 1;
                                        dropRoll = GameUtil.randomRange(0, 100);
                                        // The second roll picks item kind 2 below a luck-scaled
                                        // threshold; with luck 1 that threshold is 60.
                                        if (dropRoll < 20 + GameUtil.effects.luck * 40) {
                                            itemKind = 2;
                                        }
                                        GameUtil.effects.damageEnemy(powerup, other, itemKind);
                                    } else {
                                        // the attack missed: show a popup above the target
                                        int[] popup = {2, 10, other.x + GameUtil.originX, other.y + GameUtil.originY};
                                        me.floatingTexts.addElement(popup);
                                    }
                                }
                                break;
                            }
                            // Other types hit the hero only while overlapping, and they use their
                            // own armor as the attack value passed to calcDamage.
                            if (!me.collidesWith(GameUtil.hero)) break;
                            damage = Enemy.calcDamage(me.armor, Effects.playerDefense());
                            GameUtil.effects.damagePlayer(damage);
                            break;
                        }
                        case 4: {
                            Effects.specialTriggered = true;
                            break;
                        }
                        case 5: {
                            GameUtil.effects.triggerEffect(4, self);
                        }
                    }
                }
                // The attack ends only when the last frame is shown and index equals that frame's
                // entry mod 10, minus one. This is the same end test Projectile uses for mode 1.
                if (self.frame != self.sequence.frames.length - 1 || self.index != self.sequence.frames[self.frame] % 10 - 1) break;
                self.aiMode = 0;
                self.setAnimation(0);
                break;
            }

            case 3: {
                self.animIndex = 3;
                break;
            }
        }
        // While frozen, the timer and aiState stay as they are, but the last chosen aiState still
        // drives the switch and movement below.
        if (self.kind % 10 == 1 && self.typeId != 0 && GameUtil.inBattle) {
            if (!frozen) {
                self.aiTimer = (byte)(self.aiTimer + 1);
                int dx = Math.abs(self.x - GameUtil.hero.x);
                int dy = Math.abs(self.y - GameUtil.hero.y);
                int aggroRange = 50;
                int attackRange = 30;
                // Only inside this branch can the four listed types reach attack range 60; a
                // normal enemy keeps 30 and 50. For example, with the hero at dx 40, dy 10, a
                // normal enemy chases.
                if (self.kind > 10 || self.typeId == 53) {
                    aggroRange = 120;
                    if (self.typeId == 12 || self.typeId == 37 || self.typeId == 29 || self.typeId == 53) {
                        attackRange = 60;
                    }
                }
                if (dx < attackRange && dy < attackRange) {
                    // The enemy faces the hero along the axis with the larger gap; a tie faces
                    // vertically.
                    if (dx > dy) {
                        if (GameUtil.hero.x < self.x) {
                            self.direction = 2;
                        } else {
                            self.direction = 3;
                        }
                    } else if (GameUtil.hero.y < self.y) {
                        self.direction = 0;
                    } else {
                        self.direction = 1;
                    }
                    self.aiState = 2;
                } else if (dx < aggroRange && dy < aggroRange) {
                    self.aiState = 4;
                    // Inside aggro range, once the timer passes alertLimit, each tick has a small
                    // random chance to wander instead of chase.
                    if (self.aiTimer > self.alertLimit && GameUtil.randomRange(0, 5) == 1) {
                        self.aiState = 1;
                    }
                } else if (self.aiTimer > self.alertLimit) {
                    self.aiTimer = 0;
                } else if (self.aiTimer < self.alertLimit / 2) {
                    self.aiState = 0;
                } else if (self.aiTimer > self.alertLimit / 2 - 1) {
                    self.aiState = 1;
                }
            }
            switch (self.aiState) {
                case 0: {
                    // Idle returns early, so no movement or blocked check runs.
                    self.aiMode = 0;
                    return false;
                }
                case 1: {
                    self.aiMode = 1;
                    // The wander heading is redrawn only on ticks that are multiples of
                    // aiInterval.
                    if (GameUtil.tickCount % self.aiInterval == 0) {
                        self.direction = (byte)GameUtil.randomRange(0, 4);
                    }
                    // Halving applies only while the current speed is above 2. With base 6,
                    // wandering settles at 3, and chasing raises it to 8.
                    if (self.speed <= 2) break;
                    self.speed = (byte)(self.baseSpeed / 2);
                    break;
                }
                case 2: {
                    // Attacks start only on frames where tickCount % turnInterval is 0.
                    self.setState((byte)2);
                    break;
                }
                case 3: {
                    self.setState((byte)3);
                    break;
                }
                case 4: {
                    // chase the player along the longer axis
                    self.speed = (byte)(self.baseSpeed + 2);
                    int px = GameUtil.hero.x;
                    int py = GameUtil.hero.y;
                    int dx = Math.abs(self.x - px);
                    int dy = Math.abs(self.y - py);
                    if (dy >= dx) {
                        if (py < self.y) {
                            self.direction = 0;
                        } else {
                            self.direction = 1;
                        }
                    } else if (px < self.x) {
                        self.direction = 2;
                    } else {
                        self.direction = 3;
                    }
                    self.aiMode = 1;
                    break;
                }
                case 5: {
                    self.aiMode = 1;
                }
            }
            // Attacking enemies (aiState 2) never move. For any other state, a blocked move takes
            // no step this tick; it only picks a new heading.
            if (!self.canMove(self.direction, self.speed) && self.aiState != 2) {
                // blocked: pick a random direction that is free
                byte speed;
                byte cnt;
                byte len;
                Enemy enemy = self;
                byte[] dirs = new byte[]{-1, -1, -1, -1};
                len = 0;
                cnt = 0;
                speed = enemy.speed;
                // The probe speed is capped at 4 so that a fast enemy is not blocked by a gap that
                // a shorter step could pass.
                if (enemy.speed > 4) {
                    speed = 4;
                }
                for (byte i = 0; i < 4; ++i) {
                    if (!enemy.canMove(i, speed)) continue;
                    dirs[cnt] = i;
                    ++cnt;
                }
                // Free directions were stored from the front of dirs, so this copies the first cnt
                // entries. If no direction is free, the heading falls back to 0.
                byte[] validDirs = new byte[cnt];
                for (byte j = 0; j < dirs.length; ++j) {
                    if (dirs[j] == -1) continue;
                    validDirs[len] = dirs[j];
                    ++len;
                }
                if (validDirs.length > 0) {
                    enemy.direction = validDirs[Math.abs(GameUtil.random.nextInt()) % validDirs.length];
                } else {
                    enemy.direction = 0;
                }
            } else if (self.aiState != 2) {
                self.move(self.direction, self.speed);
            }
        }
        return false;
    }

    /**
     * Drawing order is shadow, then sprite, then health bar, then floating popups. The clip is
     * reset to the full screen first, because drawAt may leave it narrowed.
     */
    public final void render(Graphics graphics) {
        int sx = this.x + GameUtil.originX;
        int sy = this.y + GameUtil.originY;

        graphics.setColor(0);
        byte width = (byte)(this.animData.modules[0].box.width + 4);
        // The shadow is an ellipse a little wider than the first module box and shadowHeight tall;
        // kind%10==2 draws none.
        if (this.kind % 10 != 2) graphics.fillArc(sx - width / 2, sy - shadowHeight / 2, width, shadowHeight, 5, 360);
        if (this.lastFrame != this.frame) {
            this.lastFrame = this.frame;
        }

        this.drawAt(graphics, sx, sy);

        if (this.kind % 10 == 1 && this.typeId != 0 && GameUtil.inBattle) {
            graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            graphics.setColor(9540243);
            graphics.fillRect(sx - 15, sy + 8, 30, 3);
            graphics.setColor(12132326);
            // The bar is 30 px at full health, so 78 of 156 health fills 15 px.
            graphics.fillRect(sx - 15, sy + 8, 30 * this.health / this.initialHealth, 3);
            graphics.setColor(0);
            graphics.drawRect(sx - 15, sy + 8, 30, 3);
        }

        graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (this.floatingTexts != null && this.floatingTexts.size() > 0) {
            for (int i = 0; i < this.floatingTexts.size(); ++i) {
                // Each entry is {image index, value, x, y} in screen coordinates. Indices below 2
                // draw the value as a number, centred by its digit count times a tenth of the
                // image width; other indices draw the image centred.
                int[] text = (int[])this.floatingTexts.elementAt(i);
                if (text[0] < 2) {
                    int length = new StringBuffer().append("").append(text[1]).toString().length();
                    int width2 = popupImages[text[0]].getWidth() / 10 * length;
                    GameUtil.drawNumber(graphics, popupImages[text[0]], text[1], text[2] - width2 / 2, text[3] - this.animData.modules[0].box.height, 10);
                } else {
                    graphics.drawImage(popupImages[text[0]], text[2] - popupImages[text[0]].getWidth() / 2, text[3] - this.animData.modules[0].box.height, 0);
                }
                // Each popup rises 6 px per render and is removed once it is above this enemy's
                // screen y minus 30; the i-- keeps the loop from skipping the next entry.
                text[3] = text[3] - 6;
                if (text[3] >= sy - 30) continue;
                this.floatingTexts.removeElementAt(i--);
            }
        }
    }

    /**
     * Direction 0 is up, 1 is down, 2 is left and 3 is right; any other value leaves the position
     * unchanged. No collision test runs here, so callers check canMove first.
     */
    public final void move(int direction, int speed) {
        { Enemy enemy = this;
        switch (direction) {
            case 0: {
                enemy.y -= speed;
                break;
            }
            case 1: {
                enemy.y += speed;
                break;
            }
            case 2: {
                enemy.x -= speed;
                break;
            }
            case 3: {
                enemy.x += speed;
            }

            }
        }
    }

    public static int calcDamage(int attack, int defense) {
        // The reduction is defense*100/(defense+200) percent, in integer steps. Attack 100 against
        // defense 200 gives 50% off, so 50, plus a bonus of up to 5.
        int damage = attack - attack * (defense * 100 / (defense + 200)) / 100;
        // add up to 10% random bonus
        damage += GameUtil.randomRange(0, damage * 10 / 100);
        return damage;
    }

    private void setState(byte state) {
        // The frame is reset to 0 so the attack plays from its start. Calling again with the
        // current mode does nothing, so a running attack is never restarted.
        if (GameUtil.tickCount % this.turnInterval == 0 && this.aiMode != state) {
            this.frame = 0;
            this.aiMode = state;
            this.setAnimation(2);
        }
    }

    public final boolean canMove(byte direction, int speed) {
        int nx = this.x;
        int ny = this.y;

        int width = this.animData.modules[0].box.width / 2;
        switch (direction) {
            case 0: {
                ny -= speed;
                break;
            }
            case 1: {
                ny += speed;
                break;
            }
            case 2: {
                nx -= speed;
                break;
            }
            case 3: {
                nx += speed;
            }
        }
        // For type 0, blockingId ends as -1 unless another sprite is the blocker. A map edge or a
        // tile returns before that sprite check, so it leaves the value at -1.
        if (this.typeId == 0) {
            Effects.blockingId = -1;
        }

        int right = nx + this.animData.modules[0].box.x;
        // Map bounds are checked first: the centre must be at least half a width from the left, y
        // at least 20, and the box must stay inside the map's pixel size minus the step.
        if (nx < width || ny < 20 || right >= TileMap.mapWidth * TileMap.tileWidth - width - speed || ny > TileMap.mapHeight * TileMap.tileHeight - speed) {
            return false;
        }
        int tile = this.tileIndex(direction, speed);
        try {
            // A negative tile blocks. An index outside the tile array throws, and that is also
            // treated as blocked.
            if (TileMap.tiles[tile] < 0) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }

        for (int m = 0; m < GameUtil.sprites.size(); m++) {
            ChoiceMenu sprite = (ChoiceMenu) GameUtil.sprites.elementAt(m);
            if (sprite.state == 0 && sprite.health > 0 && sprite.isVisible()) {
                Enemy enemy2 = (Enemy) sprite;
                // Only kind exactly 2 is skipped as a blocker. The blocking area is the other
                // sprite's width across and from 5 px above its y down to its y.
                if (enemy2.kind != 2 && enemy2.uid != this.uid) {
                    if (nx >= enemy2.x - enemy2.animData.modules[0].box.width / 2
                            && ny >= enemy2.y - 5
                            && nx <= enemy2.x + enemy2.animData.modules[0].box.width / 2
                            && ny <= enemy2.y) {
                        if (this.typeId == 0)
                            Effects.blockingId = enemy2.uid;
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A horizontal probe reaches a third of the box width past the step, so a wall is found before
     * the sprite overlaps it.
     */
    public final int tileIndex(int direction, int speed) {
        int nx = this.x;
        int ny = this.y;
        switch (direction) {
            case 0: {
                ny -= speed;
                break;
            }
            case 1: {
                ny += speed;
                break;
            }
            case 2: {
                nx -= speed + this.animData.modules[0].box.width / 3;
                break;
            }
            case 3: {
                nx += speed + this.animData.modules[0].box.width / 3;
            }
        }
        // The index is row-major. With 16 px tiles and a map 20 tiles wide, moving right at speed
        // 4 with width 30 from (40, 50) probes (54, 50), which is column 3, row 3, index 63.
        return nx / TileMap.tileWidth + ny / TileMap.tileHeight * TileMap.mapWidth;
    }

}
