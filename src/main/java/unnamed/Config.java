/*
 * Global settings held as public, non-final static fields, so any code can reassign them at
 * runtime.
 */
package unnamed;

public final class Config {
    public static boolean debugMode = false;
    public static boolean cacheEnabled = true;
    public static String defaultPort = "64";
    public static String defaultModel = "101";
    public static String defaultDevice = "Z600";
    public static boolean secureMode = false;
}
