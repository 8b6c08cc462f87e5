/*
 * Byte-array key helpers: getKey joins a collection prefix and a record key, and checkBytes tests
 * whether a key begins with a prefix.
 */
package cloud.renreria.com.wacomcloud.cloud;

public class Utils {
    private Utils() {
    }

    static boolean checkBytes(byte[] key, byte[] prefix) {
        // A key shorter than the prefix fails, and an empty prefix matches any key.
        if (key.length < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++)
            if (key[i] != prefix[i])
                return false;
        return true;
    }

    static byte[] getKey(byte[] collection, byte[] key) {
        byte[] composedKey = new byte[collection.length + key.length];
        for (int i = 0; i < composedKey.length; i++)
            composedKey[i] = i < collection.length ? collection[i] : key[i - collection.length];
        return composedKey;
    }
}
