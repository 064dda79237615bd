package game.engine.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The game's named int values ("m" is the id of the map the hero is on), and the steps of the map
 * that is loading.
 */
public final class GameData {
    public static int loadedSteps;
    public static int totalSteps;
    private static Hashtable values = new Hashtable();

    public static int getValue(String name) {
        Integer value = (Integer) values.get(name);
        return value == null ? 0 : value.intValue();
    }

    public void setValue(String name, int value) {
        values.put(name, new Integer(value));
    }

    public void reset() {
        values.clear();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.writeUTF(name);
            out.writeInt(getValue(name));
        }
    }

    public void load(DataInputStream in) throws IOException {
        values.clear();
        for (int n = in.readInt(); n > 0; n--) {
            setValue(in.readUTF(), in.readInt());
        }
    }
}
