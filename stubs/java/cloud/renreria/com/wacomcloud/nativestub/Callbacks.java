// Stand-in for the missing native library libRenreriaCloud (JNI): the calls it makes back into Java,
// to NodeUtils' private static helpers, as JNI code would.
package cloud.renreria.com.wacomcloud.nativestub;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@DoNotInstrument
final class Callbacks {
    private Callbacks() {
    }

    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = METHODS.get(name);
            if (method == null) {
                Class<?> nodeUtils = Class.forName("cloud.renreria.com.wacomcloud.diffsync.NodeUtils", true,
                        Callbacks.class.getClassLoader());
                method = nodeUtils.getDeclaredMethod(name, types);
                method.setAccessible(true);
                METHODS.put(name, method);
            }
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void addTag(Set<String> tags, String tag) {
        call("addTag", new Class<?>[]{Set.class, byte[].class}, tags, tag.getBytes(StandardCharsets.UTF_8));
    }

    static void addAttrs(Map<String, String> attributes, String key, String value) {
        call("addAttrs", new Class<?>[]{Map.class, String.class, String.class}, attributes, key, value);
    }

    static void addNodeEdit(List<?> edits, Object edit) {
        call("addNodeEdit", new Class<?>[]{List.class, long.class}, edits, Heap.put(edit));
    }

    static void addNode(List<?> nodes, Object node) {
        call("addNode", new Class<?>[]{List.class, long.class}, nodes, Heap.put(node));
    }

    static void addPayload(List<?> payloads, Object payload) {
        call("addPayload", new Class<?>[]{List.class, long.class}, payloads, Heap.put(payload));
    }
}
