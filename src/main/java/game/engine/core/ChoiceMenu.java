package game.engine.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Logic.GameUtil;

/**
 * An animated sprite at a point of the map, drawn from the modules of its images. An animation
 * holds a sequence for each direction (0 up, 1 down, 2 left, 3 right); a sequence's frame value is
 * the frame's number times ten plus its length in ticks.
 */
public class ChoiceMenu {
    public int x;
    public int y;
    public byte typeId;
    // 0 for a character, 1 for a shot
    public int state;
    public int health;
    public byte direction;
    public Image[] images;
    public AnimData animData;
    public int animIndex;
    public Sequence sequence;
    // the frame of the sequence, and the tick within that frame
    public byte frame;
    public int index;
    public Frame source;

    public static final class Box {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /** A region of one image; box is the area it covers around the sprite's point. */
    public static final class Module {
        public int image;
        public int sx;
        public int sy;
        public int width;
        public int height;
        public Box box = new Box();
    }

    /** Modules placed around the sprite's point; box is what the frame hits or is hit in. */
    public static final class Frame {
        public boolean hitFrame;
        public Box box = new Box();
        public int[] parts;
    }

    public static final class Sequence {
        public int[] frames;
    }

    public static final class Animation {
        public Sequence[] sequences;
    }

    public static final class AnimData {
        public int imageCount;
        public Module[] modules;
        public Frame[] frames;
        public Animation[] animations;
    }

    public boolean update() {
        return false;
    }

    public void render(Graphics g) {
        drawAt(g, x + GameUtil.originX, y + GameUtil.originY);
    }

    /** Shows the animation in the sprite's direction, from its start when it changes. */
    public void setAnimation(int animation) {
        Sequence[] sequences = animData.animations[animation].sequences;
        Sequence next = sequences[direction % sequences.length];
        if (animIndex != animation || sequence != next) {
            animIndex = animation;
            sequence = next;
            frame = 0;
            index = 0;
        }
        source = animData.frames[sequence.frames[frame] / 10];
    }

    /** Draws the current frame at the screen point, then moves the animation on by a tick. */
    public void drawAt(Graphics g, int px, int py) {
        if (sequence == null) {
            setAnimation(animIndex);
        }
        source = animData.frames[sequence.frames[frame] / 10];
        for (int i = 0; i + 2 < source.parts.length; i += 3) {
            Module m = animData.modules[source.parts[i]];
            g.drawRegion(images[m.image], m.sx, m.sy, m.width, m.height, 0,
                    px + source.parts[i + 1], py + source.parts[i + 2], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (++index >= sequence.frames[frame] % 10) {
            index = 0;
            if (++frame >= sequence.frames.length) {
                frame = 0;
            }
        }
    }

    public boolean isVisible() {
        int sx = x + GameUtil.originX;
        int sy = y + GameUtil.originY;
        return sx > -48 && sx < GameUtil.screenWidth + 48 && sy > -48 && sy < GameUtil.screenHeight + 64;
    }

    /** Whether this sprite's frame box meets the other's body. */
    public boolean collidesWith(ChoiceMenu other) {
        Box a = source != null ? source.box : animData.modules[0].box;
        Box b = other.animData.modules[0].box;
        return x + a.x < other.x + b.x + b.width && other.x + b.x < x + a.x + a.width
                && y + a.y < other.y + b.y + b.height && other.y + b.y < y + a.y + a.height;
    }

    public static Image loadImage(String name, ResourceArchive archive) {
        byte[] bytes = ResourceArchive.read(name, archive);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Reads an .at text: "images n"; "module image sx sy w h boxX boxY boxW boxH"; "frame hit boxX
     * boxY boxW boxH" then module dx dy for each part; "anim" then a sequence per direction,
     * separated by "/". Frames and modules are numbered in their order.
     */
    public static AnimData loadAnimation(String name, ResourceArchive archive) {
        String[] lines = ResourceArchive.readLines(name, archive);
        Vector modules = new Vector();
        Vector frames = new Vector();
        Vector animations = new Vector();
        AnimData data = new AnimData();
        for (int l = 0; l < lines.length; l++) {
            String[] words = GameUtil.split(lines[l], ' ');
            if (words[0].equals("images")) {
                data.imageCount = GameUtil.parseNumber(words[1]);
            } else if (words[0].equals("module")) {
                Module m = new Module();
                int[] v = numbers(words, 1);
                m.image = v[0]; m.sx = v[1]; m.sy = v[2]; m.width = v[3]; m.height = v[4];
                setBox(m.box, v, 5);
                modules.addElement(m);
            } else if (words[0].equals("frame")) {
                Frame f = new Frame();
                int[] v = numbers(words, 1);
                f.hitFrame = v[0] == 1;
                setBox(f.box, v, 1);
                f.parts = new int[v.length - 5];
                System.arraycopy(v, 5, f.parts, 0, f.parts.length);
                frames.addElement(f);
            } else if (words[0].equals("anim")) {
                String[] seqs = GameUtil.split(lines[l].substring(4), '/');
                Animation a = new Animation();
                a.sequences = new Sequence[seqs.length];
                for (int s = 0; s < seqs.length; s++) {
                    a.sequences[s] = new Sequence();
                    a.sequences[s].frames = numbers(GameUtil.split(seqs[s].trim(), ' '), 0);
                }
                animations.addElement(a);
            }
        }
        data.modules = new Module[modules.size()];
        modules.copyInto(data.modules);
        data.frames = new Frame[frames.size()];
        frames.copyInto(data.frames);
        data.animations = new Animation[animations.size()];
        animations.copyInto(data.animations);
        return data;
    }

    static int[] numbers(String[] words, int from) {
        int[] v = new int[words.length - from];
        for (int i = 0; i < v.length; i++) {
            v[i] = GameUtil.parseNumber(words[from + i]);
        }
        return v;
    }

    private static void setBox(Box box, int[] v, int at) {
        box.x = v[at];
        box.y = v[at + 1];
        box.width = v[at + 2];
        box.height = v[at + 3];
    }
}
