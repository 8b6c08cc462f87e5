package cloud.renreria.com.wacomcloud;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * File helpers for the per-user database folders under the cloud DB directory.
 */
public class CloudUtils {

    private CloudUtils() {
    }

    /**
     * Makes a user id safe as a folder name. Letters, digits, '.', '-', '_' and '*' stay as they
     * are, so such ids name their folder unchanged.
     */
    public static String encodeFilename(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void moveDirectory(File from, File to) {
        if (!from.renameTo(to)) {
            throw new RuntimeException("Failed to move " + from + " to " + to);
        }
    }

    public static void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        dir.delete();
    }

    /**
     * The store lives in the user's folder itself.
     */
    public static String getCloudDbName(String absPath) {
        return absPath;
    }
}
