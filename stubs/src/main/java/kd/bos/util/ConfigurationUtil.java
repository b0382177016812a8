/* Stands in for the host platform: system configuration, read from Java system properties. */
package kd.bos.util;

public class ConfigurationUtil {
    public static String getString(String key) {
        return System.getProperty(key);
    }
}
