// Stand-in for the host platform: resource texts (returns the given text).
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * resId is ignored here; the platform looks the text up by it.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
