package game.engine.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A .z1 archive from the jar: an int count, then for each entry its name (UTF) and its bytes (an
 * int length and the data).
 */
public final class ResourceArchive {
    private String[] names = new String[0];
    private byte[][] data = new byte[0][];

    public ResourceArchive(String path) {
        try {
            DataInputStream in = new DataInputStream(ResourceArchive.class.getResourceAsStream(path));
            names = new String[in.readInt()];
            data = new byte[names.length][];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
                data[i] = new byte[in.readInt()];
                in.readFully(data[i]);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("no archive " + path);
        }
    }

    public int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public Image getImage(String name) {
        return ChoiceMenu.loadImage(name, this);
    }

    /** The entry of the archive when it has one, else the jar's resource of that name; null if neither. */
    public static byte[] read(String name, ResourceArchive archive) {
        if (archive != null && archive.indexOf(name) >= 0) {
            return archive.data[archive.indexOf(name)];
        }
        try {
            InputStream in = ResourceArchive.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The lines of a UTF-8 text entry, without blank lines and '#' comments. */
    public static String[] readLines(String name, ResourceArchive archive) {
        Vector lines = new Vector();
        try {
            String text = new String(read(name, archive), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch (Exception e) {
            System.out.println("no text " + name);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
