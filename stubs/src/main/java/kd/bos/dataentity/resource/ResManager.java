/* Stands in for the host platform: user-facing text lookup; returns the default (Chinese) text. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
