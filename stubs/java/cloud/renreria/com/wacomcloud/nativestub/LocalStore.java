// Stand-in for the missing native library libRenreriaCloud (JNI): its local key-value store
// (LevelDB-like: a folder per store, keys in unsigned byte order, atomic write batches, iterators
// over a snapshot). The folder holds one log file of batches; opening replays it and rewrites it
// compactly, so the data survives a restart of the app.
package cloud.renreria.com.wacomcloud.nativestub;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

@DoNotInstrument
final class LocalStore {
    private static final String LOG_NAME = "store.log";

    private final File folder;
    private final TreeMap<byte[], byte[]> data = new TreeMap<>(Arrays::compareUnsigned);
    private FileOutputStream log;
    private long logBytes;
    private long liveBytes;

    /**
     * Operations of one batch, in call order; a null value deletes.
     */
    @DoNotInstrument
    static final class Batch {
        final List<byte[][]> operations = new ArrayList<>();

        void put(byte[] key, byte[] value) {
            operations.add(new byte[][]{key.clone(), value.clone()});
        }

        void delete(byte[] key) {
            operations.add(new byte[][]{key.clone(), null});
        }
    }

    /**
     * Iterates over the store as it was when the iterator was made.
     */
    @DoNotInstrument
    static final class Cursor {
        private final NavigableMap<byte[], byte[]> snapshot;
        private Map.Entry<byte[], byte[]> current;

        Cursor(TreeMap<byte[], byte[]> data) {
            snapshot = new TreeMap<>(data);
        }

        void seek(byte[] key) {
            current = snapshot.ceilingEntry(key);
        }

        void seekToFirst() {
            current = snapshot.firstEntry();
        }

        boolean isValid() {
            return current != null;
        }

        byte[] key() {
            return current.getKey().clone();
        }

        byte[] value() {
            return current.getValue().clone();
        }

        void next() {
            current = snapshot.higherEntry(current.getKey());
        }
    }

    LocalStore(String path) throws IOException {
        folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + path);
        }
        replay();
        compact();
    }

    synchronized byte[] get(byte[] key) {
        byte[] value = data.get(key);
        return value == null ? null : value.clone();
    }

    synchronized boolean exists(byte[] key) {
        return data.containsKey(key);
    }

    synchronized boolean put(byte[] key, byte[] value) {
        Batch batch = new Batch();
        batch.put(key, value);
        return write(batch);
    }

    synchronized boolean delete(byte[] key) {
        Batch batch = new Batch();
        batch.delete(key);
        return write(batch);
    }

    /**
     * All or nothing: the batch is logged as one record before it changes the data.
     */
    synchronized boolean write(Batch batch) {
        if (log == null) return false;
        try {
            byte[] record = encode(batch.operations);
            log.write(record);
            log.flush();
            logBytes += record.length;
        } catch (IOException e) {
            return false;
        }
        for (byte[][] operation : batch.operations) {
            apply(operation[0], operation[1]);
        }
        if (logBytes > 2 * liveBytes + (4 << 20)) {
            try {
                compact();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    synchronized Cursor cursor() {
        return new Cursor(data);
    }

    synchronized void close() {
        if (log != null) {
            try {
                log.close();
            } catch (IOException ignored) {
                // nothing left to write
            }
            log = null;
        }
    }

    /**
     * Deletes the store's files in the given folder; if that is this store, it is emptied too.
     */
    synchronized boolean destroy(String path) {
        File folderToDestroy = new File(path);
        if (folderToDestroy.getAbsoluteFile().equals(folder.getAbsoluteFile())) {
            close();
            data.clear();
            liveBytes = 0;
        }
        File logFile = new File(folderToDestroy, LOG_NAME);
        return !logFile.exists() || logFile.delete();
    }

    private void apply(byte[] key, byte[] value) {
        byte[] old = value == null ? data.remove(key) : data.put(key, value);
        if (old != null) liveBytes -= key.length + old.length;
        if (value != null) liveBytes += key.length + value.length;
    }

    private void replay() throws IOException {
        File logFile = new File(folder, LOG_NAME);
        if (!logFile.exists()) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(logFile)))) {
            while (true) {
                List<byte[][]> operations = new ArrayList<>();
                try {
                    int length = in.readInt();
                    byte[] record = new byte[length];
                    in.readFully(record);
                    DataInputStream recordIn = new DataInputStream(new java.io.ByteArrayInputStream(record));
                    for (int i = recordIn.readInt(); i > 0; i--) {
                        byte[] key = new byte[recordIn.readInt()];
                        recordIn.readFully(key);
                        int valueLength = recordIn.readInt();
                        byte[] value = null;
                        if (valueLength >= 0) {
                            value = new byte[valueLength];
                            recordIn.readFully(value);
                        }
                        operations.add(new byte[][]{key, value});
                    }
                } catch (EOFException e) {
                    // a batch cut off by a crash was never applied
                    return;
                }
                for (byte[][] operation : operations) {
                    apply(operation[0], operation[1]);
                }
            }
        }
    }

    /**
     * Rewrites the log as one batch of the live data, then keeps appending to it.
     */
    private void compact() throws IOException {
        close();
        List<byte[][]> operations = new ArrayList<>(data.size());
        for (Map.Entry<byte[], byte[]> entry : data.entrySet()) {
            operations.add(new byte[][]{entry.getKey(), entry.getValue()});
        }
        File logFile = new File(folder, LOG_NAME);
        File tmp = new File(folder, LOG_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] record = encode(operations);
            out.write(record);
            logBytes = record.length;
        }
        if (!tmp.renameTo(logFile)) {
            throw new IOException("cannot replace " + logFile);
        }
        log = new FileOutputStream(logFile, true);
    }

    private static byte[] encode(List<byte[][]> operations) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(operations.size());
        for (byte[][] operation : operations) {
            out.writeInt(operation[0].length);
            out.write(operation[0]);
            if (operation[1] == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(operation[1].length);
                out.write(operation[1]);
            }
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream(body.size() + 4);
        new DataOutputStream(record).writeInt(body.size());
        body.writeTo(record);
        return record.toByteArray();
    }
}
