/*
 * Keeps a set of payloads in the shared store, each as a key made of a prefix followed by the
 * payload's encoded data and holding a marker value, plus an in-memory copy built on first get.
 * add writes its own batch, while fillUpdateOp only queues put and delete operations into a batch
 * the caller writes. Both update the copy only when it is loaded, and fillUpdateOp does so before
 * the caller's batch is written.
 */
package cloud.renreria.com.wacomcloud.cloud;

import androidx.annotation.NonNull;

import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PayloadCollection {
    /**
     * Only the key's presence matters; the value is a constant marker.
     */
    private final byte[] KEY_COLLECTION_VALUE = "1".getBytes(Charset.forName("UTF-8"));
    private final DataLocalPersistence db;
    private final byte[] prefix;
    private HashSet<Payload> collection;

    PayloadCollection(DataLocalPersistence db, byte[] prefix) {
        this.db = db;
        this.prefix = prefix;
    }

    public HashSet<Payload> get() {
        if (collection == null) {
            loadCollection();
        }
        return collection;
    }

    /**
     * Drops only the in-memory copy; stored keys stay, and the next get reloads them.
     */
    public void clear() {
        if (collection != null) {
            collection.clear();
            collection = null;
        }
    }

    public boolean add(Set<Payload> payloads) {
        WriteBatch wb = new WriteBatch();
        for (Payload p : payloads) {
            byte[] key = Utils.getKey(prefix, p.getEncodedData());
            wb.put(key, KEY_COLLECTION_VALUE);
        }
        boolean result = db.updateBatch(wb.getWriteBatchHandle());
        wb.release();
        // The copy changes only after the batch was written.
        if (result && collection != null) {
            collection.addAll(payloads);
        }
        return result;
    }

    void fillUpdateOp(WriteBatch writeBatch, Payload key, boolean change, List<Payload> deletedNodes) {
        byte[] keyData = Utils.getKey(prefix, key.getEncodedData());
        // change true stores the key and false removes it; keys of deletedNodes are removed either
        // way.
        if (change) {
            writeBatch.put(keyData, KEY_COLLECTION_VALUE);
            if(collection != null) {
                collection.add(key);
            }
        }
        if (!change) {
            writeBatch.delete(keyData);
            if(collection != null) {
                collection.remove(key);
            }
        }
        for (Payload p : deletedNodes) {
            byte[] k = Utils.getKey(prefix, p.getEncodedData());
            writeBatch.delete(k);
            if(collection != null) {
                collection.remove(p);
            }
        }
    }

    private void loadCollection() {
        collection = new HashSet<>();
        LevelDBIterator it = db.iterator();
        // A store that failed to open or is closed gives no iterator, and so an empty collection.
        if (it == null) {
            return;
        }
        it.seek(prefix);
        while (it.isValid()) {
            byte[] k = it.key();
            // The scan starts at the prefix and stops at the first key that Utils.checkBytes
            // rejects against it.
            if (!Utils.checkBytes(k, prefix)) {
                break;
            }
            byte[] encodedData = getPayloadEncodedData(it.key());
            if (encodedData.length != 0) {
                collection.add(new Payload(encodedData));
            }
            it.next();
        }
        it.close();
    }

    /**
     * Strips the prefix: with a 2-byte prefix, a 5-byte key yields its last 3 bytes, while a key
     * equal to or shorter than the prefix yields an empty array, which loadCollection skips.
     */
    @NonNull
    private byte[] getPayloadEncodedData(byte[] k) {
        return prefix.length > k.length ? new byte[0] : Arrays.copyOfRange(k, prefix.length, k.length);
    }
}
