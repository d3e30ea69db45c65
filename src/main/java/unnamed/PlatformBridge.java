/*
 * Contract to attach a MIDlet, set string properties, and report and read an integer status.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public interface PlatformBridge {
    int attach(MIDlet app);

    void setProperty(String key, String value);

    void reportStatus(int status, String param1, String param2);

    int getStatus();
}
