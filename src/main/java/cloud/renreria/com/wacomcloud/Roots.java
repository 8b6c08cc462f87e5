/*
 * Holds the two fixed root payloads, each made unique from a SyncRoot tag string, and hands them
 * out as one lazily built list.
 */
package cloud.renreria.com.wacomcloud;

import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.ArrayList;
import java.util.List;

public class Roots {

    public static final Payload APP_ROOT = Payload.createUniqueWithContent(SyncRoot.MATE.getValue());
    public static final Payload GLOBALS_ROOT = Payload.createUniqueWithContent(SyncRoot.GLOBALS.getValue());

    private static List<Payload> roots;

    /**
     * Builds the list on the first call and returns that same list afterwards, with APP_ROOT first
     * and GLOBALS_ROOT second.
     */
    public static List<Payload> getRoots() {
        if (roots == null) {
            roots = new ArrayList<>(2);
            roots.add(APP_ROOT);
            roots.add(GLOBALS_ROOT);
        }
        return roots;
    }

    /**
     * Each constant carries the string its root payload is built from.
     */
    public enum SyncRoot {

        MATE("__mate__"),
        GLOBALS("__globals__");

        private String value;

        private SyncRoot(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
