/*
 * Argument checks that throw IllegalArgumentException, most with one of the shared messages, when
 * a value is null, empty, negative or missing from a collection. On success they return nothing.
 */
package cloud.renreria.com.wacomcloud.manager;

import java.util.Collection;

class Validator {
    static final String LAYERS_NOT_NULL = "Layers can not be null";
    static final String ATTRIBUTES_NOT_NULL = "Attributes can not be null";

    static final String PAGE_NOT_NULL = "Page can not be null";
    static final String PAGES_NON_NULL = "Pages can not be null";
    static final String TAGS_NON_NULL = "Tags can not be null";
    public static final String ELEMENTS_NOT_NULL = "Elements can not be null";
    public static final String ELEMENT_NOT_NULL = "Element can not be null";
    static final String LAYER_NOT_NULL = "Layer can not be null";
    /**
     * Message used only by the one-argument notNull overload.
     */
    private static final String NOT_NULL = "can not be null";
    private static final String MISSING_ELEMENT = "Element is not contained in collection";

    static class Validate {

        static void notNull(Object element, String msg) {
            if (element == null) throw new IllegalArgumentException(msg);
        }

        static void notNull(Object element) {
            if (element == null) throw new IllegalArgumentException(NOT_NULL);
        }

        /**
         * Null and the empty string are rejected alike, and the exception carries no message.
         */
        static void notNullNorEmpty(String str) {
            if (str == null || str.isEmpty()) throw new IllegalArgumentException();
        }

        /**
         * Zero passes; only values below zero throw.
         */
        static void nonNegative(long creationDate) {
            if (creationDate < 0) throw new IllegalArgumentException();
        }

        /**
         * Membership is decided by the collection's own contains, so its equality rules apply; a
         * null collection throws NullPointerException instead.
         */
        static <T> void collectionContains(Collection<T> collection, T node) {
            if (!collection.contains(node)) throw new IllegalArgumentException(MISSING_ELEMENT);
        }
    }
}
