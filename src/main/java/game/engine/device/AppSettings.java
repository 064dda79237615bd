package game.engine.device;

import javax.microedition.midlet.MIDlet;

/** What the game knows of the phone and of its own build. */
public final class AppSettings {

    /**
     * Read once at start from the MIDlet's own properties (JAD or manifest), else from the
     * platform's system properties.
     */
    public static final class DeviceInfo {
        public static String model = "";
        public static int splashCount = 1;
        public static String aboutText = "";

        public DeviceInfo(MIDlet midlet, String appCode) {
            model = property(midlet, "Device-Model", "microedition.platform");
            String splash = property(midlet, "Splash-Count", null);
            splashCount = splash.length() > 0 ? Integer.parseInt(splash) : 1;
            aboutText = property(midlet, "MIDlet-Name", null) + "\n" + property(midlet, "MIDlet-Version", null)
                    + "\n" + property(midlet, "MIDlet-Vendor", null) + "\n" + appCode;
        }

        private static String property(MIDlet midlet, String name, String systemName) {
            String value = midlet.getAppProperty(name);
            if (value == null && systemName != null) {
                value = System.getProperty(systemName);
            }
            return value == null ? "" : value.trim();
        }
    }
}
