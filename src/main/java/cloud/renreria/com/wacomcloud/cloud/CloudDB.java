/*
 * Stores diff-sync documents per user in a key-value store, together with child-to-parent links
 * between payloads and two sets that track unsynchronized and changed payloads. setUserId opens
 * the store for a user and must come before any other call. Most data operations first run
 * lazyInit, which migrates a store kept in the older key layout and makes sure a client instance
 * id exists. setDocument compares the new document with the stored one and checks who owns each
 * newly referenced unique payload. It then writes links, documents and set updates in one batch,
 * removing removed children recursively.
 */
package cloud.renreria.com.wacomcloud.cloud;

import cloud.renreria.com.wacomcloud.CloudUtils;
import cloud.renreria.com.wacomcloud.Logger;
import cloud.renreria.com.wacomcloud.diffsync.DiffSyncDoc;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class CloudDB {

    /**
     * Root payloads act as their own parents and may always hold a document.
     */
    private final List<Payload> roots;
    /**
     * Current key layout; the 1.0 layout below is read only during migration.
     */
    private final Schema1_1 schema1_1 = new Schema1_1();
    private final Schema1_0 schema1_0 = new Schema1_0();

    /**
     * Directory that holds one store folder per user.
     */
    private final String dbPath;
    /**
     * Replaced by setUserId and by migrateDB; null until setUserId runs.
     */
    private DataLocalPersistence localPersistence;

    /**
     * Built by lazyInit on the store as it stands after migration.
     */
    private PayloadCollection unsyncedCollection;
    private PayloadCollection changedCollection;

    /**
     * Reset by setUserId, so the next access checks migration and the client id again, this time
     * for the new store.
     */
    private boolean dbInitialized;
    private String userId;

    CloudDB(List<Payload> roots, String dbPath) {
        this.roots = roots;
        this.dbPath = dbPath;
    }

    private void lazyInit() {
        // Makes concurrent first calls initialise only once.
        synchronized (this) {
            if (!this.dbInitialized) {
                // Migration must run first, because it swaps localPersistence for a new store that
                // the collections below must wrap.
                checkMigration();
                checkClientInstance();
                this.unsyncedCollection = new PayloadCollection(this.localPersistence, schema1_1.prefix.UNSYNCED_COLLECTION);
                this.changedCollection = new PayloadCollection(this.localPersistence, schema1_1.prefix.CHANGED_COLLECTION);
                this.dbInitialized = true;
            }
        }
    }

    String getClientInstance() {
        byte[] clientInstanceData = this.localPersistence.get(schema1_1.keys.CLIENT_INSTANCE_KEY);
        // Returns null when no id is stored; lazyInit creates one for every store it opens.
        return clientInstanceData != null ? new String(clientInstanceData, Charset.forName("UTF-8")) : null;
    }

    void setUserId(String userId) {
        // Calling with the current user id does nothing, so the open store stays as it is.
        if (this.userId == null || !this.userId.equals(userId)) {
            if (this.localPersistence != null) {
                this.localPersistence.close();
            }
            this.userId = userId;
            String userIdentifier;
            // An empty id maps to the folder "_", the store used when no user is set.
            if (!userId.equals("")) {
                userIdentifier = userId;
            } else {
                userIdentifier = "_";
            }
            String dbName = CloudUtils.encodeFilename(userIdentifier);

            File dbPathDir = new File(dbPath);
            if (!dbPathDir.exists()) {
                dbPathDir.mkdirs();
            }

            // Folder of the store used while there is no user id.
            File localDbPath = new File(dbPathDir.getAbsolutePath() + File.separator + "_");
            File userDbPath = new File(dbPathDir.getAbsolutePath() + File.separator + dbName);

            /**
             * Move the local Db to the user's one, but only if the user Db doesn't exist yet
             */
            if (!userDbPath.equals(localDbPath) && localDbPath.exists() && !userDbPath.exists()) {
                CloudUtils.moveDirectory(localDbPath, userDbPath);
            }

            /**
             * Delete any remaining Non-User Db folders in the DB Directory
             */
            String[] children = dbPathDir.list();
            // Deletes every directory other than this user's, including "_" when it was not moved;
            // plain files are left alone.
            for (String child : children) {
                File childFile = new File(dbPathDir.getAbsolutePath() + File.separator + child);
                if (!childFile.getName().equals(dbName)) {
                    if (childFile.exists() && childFile.isDirectory()) {
                        CloudUtils.deleteDirectory(childFile);
                    }
                }
            }

            // Opens the store in the user folder; lazyInit runs again on the next access.
            this.localPersistence = new DataLocalPersistence(CloudUtils.getCloudDbName(userDbPath.getAbsolutePath()));
            this.dbInitialized = false;
        }
    }

    /**
     * Overwrites the stored id with a new random UUID. It uses localPersistence directly, so
     * setUserId must have run first.
     */
    void changeClientInstance() {
        String clientInstance = UUID.randomUUID().toString();
        this.localPersistence.put(schema1_1.keys.CLIENT_INSTANCE_KEY, clientInstance.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * A root payload is returned as its own parent.
     */
    Payload getParent(Payload payload) {
        lazyInit();

        // Roots skip the lookup and are returned unchanged.
        Payload parentPayload = payload;

        if (!this.roots.contains(payload)) {
            byte[] dbParentRelKey = getChildToParentRelationKey(payload);
            byte[] parentData = this.localPersistence.get(dbParentRelKey);
            if (parentData != null) {
                parentPayload = new Payload(parentData);
            } else {
                // null means the payload has no parent link, and setDocument then refuses to store
                // it.
                parentPayload = null;
            }
        }

        return parentPayload;
    }

    boolean markForSync(Set<Payload> payloads) {
        lazyInit();

        return this.unsyncedCollection.add(payloads);
    }

    /**
     * Checks for a stored document under the document prefix, not for a link.
     */
    boolean exist(Payload payload) {
        lazyInit();

        return this.localPersistence.exist(getDocKey(payload.getEncodedData()));
    }

    Set<Payload> getChanged() {
        lazyInit();

        return this.changedCollection.get();
    }

    Set<Payload> getUnsynchronized() {
        lazyInit();
        return this.unsyncedCollection.get();
    }

    /**
     * Returns null when nothing is stored, or when the payload is neither a root nor unique.
     */
    DiffSyncDoc getDocument(Payload payload) {
        lazyInit();

        DiffSyncDoc diffSyncDoc = null;
        if (this.roots.contains(payload) || payload.isUnique()) {
            byte[] nodeKey = getDocKey(payload.getEncodedData());
            byte[] docData = this.localPersistence.get(nodeKey);
            if (docData != null) {
                diffSyncDoc = new DiffSyncDoc(docData);
            }
        } else {
            Logger.loge(CloudDB.class, "The provided key is a not an unique payload. It cannot be a parent of a sequence!");
        }

        return diffSyncDoc;
    }

    /**
     * Same as passing force=false: a document whose shadow equals its main is not marked changed.
     */
    boolean setDocument(Payload payload, DiffSyncDoc doc) {
        return setDocument(payload, doc, false);
    }

    boolean setDocument(Payload payload, DiffSyncDoc doc, boolean force) {
        lazyInit();

        boolean result = false;

        // Only roots and unique payloads own documents; anything else is rejected with false.
        if (this.roots.contains(payload) || payload.isUnique()) {
            // The payload must already be a root or be linked under one. New subtrees are
            // therefore attached top-down: first store the parent document that names the child,
            // then the child's own document.
            Payload parentPayload = getParent(payload);

            if (parentPayload != null) {
                // Duplicates are removed first so that each unique child appears once when it is
                // compared with the stored document.
                doc.removeDuplications();

                List<Payload> addedPayloads = new ArrayList<>();
                List<Payload> removedPayloads = new ArrayList<>();
                getAddedAndRemovedUnique(payload, doc, addedPayloads, removedPayloads);

                for (Payload p : addedPayloads) {
                    Payload oldParentPayload = getParent(p);
                    // Rejects the whole write, before anything is queued, when an added child
                    // already belongs to another parent. For example, B linked under A cannot also
                    // be added to C's document.
                    if (oldParentPayload != null && !oldParentPayload.equals(payload)) {
                        Logger.loge(CloudDB.class, "Trying to add child " + p.toString() + " to " + payload.toString() + " , but it is already a child of " + oldParentPayload.toString() + "!");
                        return false;
                    }
                }

                boolean isSynced;
                boolean isChanged;
                // All writes below are collected in one batch and applied by a single updateBatch
                // call.
                WriteBatch writeBatch = new WriteBatch();

                /**
                 *  Set the parent-child relation for each added child
                 */
                for (Payload p : addedPayloads) {
                    byte[] parentRelationKey = getChildToParentRelationKey(p);
                    writeBatch.put(parentRelationKey, payload.getEncodedData());
                }

                /**
                 * Remove parent-child relations for all the removed children.
                 */
                removedPayloads = cascade(removedPayloads);

                // By now removedPayloads also holds every unique descendant of a removed child, so
                // their links and documents are deleted too.
                for (Payload p : removedPayloads) {
                    byte[] parentRelationKey = getChildToParentRelationKey(p);
                    writeBatch.delete(parentRelationKey);
                }

                // Documents of unique payloads
                for (Payload p : removedPayloads) {
                    byte[] key = getDocKey(p.getEncodedData());
                    writeBatch.delete(key);
                }

                byte[] payloadDocKey = getDocKey(payload.getEncodedData());
                writeBatch.put(payloadDocKey, doc.encode());

                // True when the document still has pending edits (2 pending gives true, 0 gives
                // false); this flag decides membership of the unsynced set.
                isSynced = doc.getPendingEdits().getCount() > 0;

                this.unsyncedCollection.fillUpdateOp(writeBatch, payload, isSynced, removedPayloads);

                //find out whether document is changed:
                isChanged = !doc.shadowSameAsMain() || force;

                // The changed flag is true when shadow and main differ or when force is set.
                this.changedCollection.fillUpdateOp(writeBatch, payload, isChanged, removedPayloads);

                result = this.localPersistence.updateBatch(writeBatch.getWriteBatchHandle());

                if (result) {
                    writeBatch.release();
                } else {
                    // On failure both collections are cleared, in addition to releasing the batch.
                    writeBatch.release();
                    this.unsyncedCollection.clear();
                    this.changedCollection.clear();
                }
            } else {
                // Reached for a root or unique payload that has no parent link.
                Logger.loge(CloudDB.class, "The provided key is not a root sub-child!");
            }

        } else {
            Logger.loge(CloudDB.class, "CloudDB.get(): The provided key is a not an unique payload. It cannot be a parent of a sequence!");
        }

        return result;
    }

    /**
     * Collects the unique payloads of doc that are new compared to the stored document
     * of payload into addedPayloads, and those that are no longer present into removedPayloads.
     */
    private void getAddedAndRemovedUnique(Payload payload, DiffSyncDoc doc, List<Payload> addedPayloads, List<Payload> removedPayloads) {
        DiffSyncDoc oldDoc = getDocument(payload);
        // With no stored document, every unique payload of doc counts as added.
        if (oldDoc == null) {
            oldDoc = new DiffSyncDoc();
        }

        if (doc.size() != 0) {
            doc.getUniquePayloads(addedPayloads);
        }

        List<Payload> oldDocPayloads = new ArrayList<>();
        if (oldDoc.size() != 0) {
            oldDoc.getUniquePayloads(oldDocPayloads);
        }

        if (oldDocPayloads.size() != 0) {
            Iterator<Payload> oldPayloadIterator = oldDocPayloads.iterator();

            while (oldPayloadIterator.hasNext()) {
                Payload oldP = oldPayloadIterator.next();
                // Example: stored uniques are [A, B] and new ones are [B, C]. B is found among the
                // added and taken out, while A is not and goes to removed, giving added [C] and
                // removed [A].
                int index = addedPayloads.indexOf(oldP);
                if (index != -1) {
                    addedPayloads.remove(index);
                } else {
                    removedPayloads.add(oldP);
                }
            }
        }
        oldDocPayloads.clear();
    }

    /**
     * Returns the input plus, recursively, the unique payloads held in each removed unique
     * payload's stored document. For example, removing A, whose document holds B, whose document
     * holds C, yields [A, B, C].
     */
    private List<Payload> cascade(List<Payload> removedPayloads) {
        List<Payload> result = new ArrayList<>(removedPayloads);

        for (Payload payload : removedPayloads) {
            if (payload.isUnique()) {
                // A removed payload with no stored document ends the descent at that point.
                DiffSyncDoc docToDelete = getDocument(payload);
                if (docToDelete != null) {
                    List<Payload> docUniquePayloads = new ArrayList<>();

                    docToDelete.getUniquePayloads(docUniquePayloads);

                    List<Payload> deletedChildren = cascade(docUniquePayloads);

                    result.addAll(deletedChildren);
                }
            }
        }

        return result;
    }

    /**
     * A store without the version key is taken to be in the 1.0 layout; migration writes that key,
     * so it runs once per store.
     */
    private void checkMigration() {
        if (!isMigrated()) {
            Logger.loge(CloudDB.class, "start migration");
            long startTime = System.currentTimeMillis();
            migrateDB();
            long endTime = System.currentTimeMillis();
            Logger.loge(CloudDB.class, "migration finished for: " + (endTime - startTime));
        }
    }

    private boolean isMigrated() {
        return this.localPersistence.exist(schema1_1.keys.DB_VESION_KEY);
    }

    /**
     * Copies the open store into a sibling folder in the 1.1 layout, then puts that folder in
     * place of the original. The copy goes to "<id>_migration" and is renamed to
     * "<id>_migration_done" only when complete. A run interrupted before that rename redoes the
     * copy, while one interrupted after it goes straight to the swap.
     */
    private void migrateDB() {
        String userIdentifier;
        // Uses the same folder naming as setUserId, so userId must already be set.
        if (!this.userId.equals("")) {
            userIdentifier = this.userId;
        } else {
            userIdentifier = "_";
        }

        userIdentifier = CloudUtils.encodeFilename(userIdentifier);

        File sourceCloudDbFile = new File(this.dbPath + File.separator + userIdentifier);
        File targetCloudDbFile = new File(this.dbPath + File.separator + userIdentifier + "_migration");
        File targetRenamedToCompletedCloudDbFile = new File(this.dbPath + File.separator + userIdentifier + "_migration_done");

        if (!targetRenamedToCompletedCloudDbFile.exists()) {
            if (targetCloudDbFile.exists()) {
                CloudUtils.deleteDirectory(targetCloudDbFile);
            }

            DataLocalPersistence dbTarget = new DataLocalPersistence(targetCloudDbFile.getAbsolutePath());

            LevelDBIterator it = this.localPersistence.iterator();
            it.seekToFirst();
            while (it.isValid()) {

                byte[] key = it.key();

                // The client id keeps its key, which is the same in both layouts.
                if (Arrays.equals(key, schema1_0.keys.CLIENT_INSTANCE)) {
                    dbTarget.put(key, it.value());
                } else if (Arrays.equals(key, schema1_0.keys.UNSYNCED_COLLECTION)) {
                    // Each collection stored as a single value becomes one key per member.
                    expandCollection(dbTarget, it.value(), schema1_1.prefix.UNSYNCED_COLLECTION);
                } else if (Arrays.equals(key, schema1_0.keys.CHANGED_COLLECTION)) {
                    expandCollection(dbTarget, it.value(), schema1_1.prefix.CHANGED_COLLECTION);
                } else {
                    /**
                     * Migrating Relation of Child to Parent
                     */
                    if (Utils.checkBytes(key, schema1_0.prefix.CHILD_TO_PARENT_RELATION)) {
                        byte[] payloadData = Arrays.copyOfRange(key, schema1_0.prefix.CHILD_TO_PARENT_RELATION.length, key.length);
                        // Only 16-byte payload data is migrated, and the link is re-keyed with
                        // that data's encoded form as a SEQUENCE payload. Links with other lengths
                        // are dropped.
                        if (payloadData.length == 16) {
                            Payload p = new Payload(payloadData, Payload.Type.SEQUENCE);
                            dbTarget.put(getChildToParentRelationKey(p), it.value());
                        }
                    } else {
                        // Any other key is read as a payload: unique ones are documents and move
                        // under the document prefix, and the rest are dropped.
                        Payload payload = new Payload(key);
                        if (payload.isUnique()) {
                            byte[] docKey = getDocKey(key);
                            dbTarget.put(docKey, it.value());
                        }
                    }
                }

                it.next();
            }
            it.close();

            // Writing the version last marks the copy as complete 1.1 data.
            dbTarget.put(schema1_1.keys.DB_VESION_KEY, schema1_1.DB_VERSION);
            dbTarget.close();

            if (targetRenamedToCompletedCloudDbFile.exists()) {
                targetRenamedToCompletedCloudDbFile.delete();
            }
            boolean result = targetCloudDbFile.renameTo(targetRenamedToCompletedCloudDbFile);
            if (!result) {
                throw new RuntimeException("Failed to rename folder");
            }
        }

        String sourceCloudDbPath = sourceCloudDbFile.getAbsolutePath();
        // The source store is destroyed and closed, and its folder deleted, before the finished
        // copy is renamed into its place.
        this.localPersistence.destroy(sourceCloudDbPath);
        this.localPersistence.close();
        this.localPersistence = null;

        CloudUtils.deleteDirectory(sourceCloudDbFile);

        boolean result = targetRenamedToCompletedCloudDbFile.renameTo(sourceCloudDbFile);
        if (!result) {
            throw new RuntimeException("Failed to rename folder");
        }

        sourceCloudDbPath = sourceCloudDbFile.getAbsolutePath();
        // Reopens the same path, which now holds the migrated data, so the rest of lazyInit reads
        // the new layout.
        this.localPersistence = new DataLocalPersistence(sourceCloudDbPath);
    }

    /**
     * Builds a document key from the document prefix and the payload bytes through Utils.getKey.
     */
    private byte[] getDocKey(byte[] payloadBytes) {
        return Utils.getKey(schema1_1.prefix.DOC, payloadBytes);
    }

    private byte[] getChildToParentRelationKey(Payload payload) {
        return Utils.getKey(schema1_1.prefix.CHILD_TO_PARENT_RELATION, payload.getEncodedData());
    }

    /**
     * Decodes a 1.0 collection value as a payload sequence and writes one prefixed key per member,
     * each with the value "1".
     */
    private void expandCollection(DataLocalPersistence dbTarget, byte[] collectionBytes, byte[] prefix) {
        List<Payload> colssetPayloads = Payload.decodeSequence(collectionBytes);
        for (Payload payload : colssetPayloads) {
            byte[] key = Utils.getKey(prefix, payload.getEncodedData());
            dbTarget.put(key, schema1_1.KEY_COLLECTION_VALUE);
        }
    }

    /**
     * Creates a random UUID only when no id is stored, so an id carried over by migration is kept.
     */
    private void checkClientInstance() {
        if (this.getClientInstance() == null) {
            String clientInstance = UUID.randomUUID().toString();
            this.localPersistence.put(schema1_1.keys.CLIENT_INSTANCE_KEY, clientInstance.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * Key names of the 1.0 layout, read only during migration; in that layout each collection was
     * a single key.
     */
    private class Schema1_0 {

        final Keys keys = new Keys();
        final Prefix prefix = new Prefix();

        private class Keys {
            private final byte[] UNSYNCED_COLLECTION = "__unsynced__".getBytes(Charset.forName("UTF-8"));
            private final byte[] CHANGED_COLLECTION = "__changed__".getBytes(Charset.forName("UTF-8"));
            private final byte[] CLIENT_INSTANCE = "__db_uid__".getBytes(Charset.forName("UTF-8"));
        }

        private class Prefix {
            private final byte[] CHILD_TO_PARENT_RELATION = "__child_to_parent__".getBytes(Charset.forName("UTF-8"));
        }
    }

    /**
     * Key names of the 1.1 layout now in use, where each document, link and collection member has
     * its own prefixed key.
     */
    private class Schema1_1 {

        /**
         * Stored under the version key once migration finishes; isMigrated only checks that the
         * key exists.
         */
        final byte[] DB_VERSION = "1.1".getBytes(Charset.forName("UTF-8"));
        final byte[] KEY_COLLECTION_VALUE = "1".getBytes(Charset.forName("UTF-8"));
        final Keys keys = new Keys();
        final Prefix prefix = new Prefix();

        private class Prefix {
            private final byte[] CHILD_TO_PARENT_RELATION = "__child_to_parent__".getBytes(Charset.forName("UTF-8"));
            private final byte[] UNSYNCED_COLLECTION = "__unsynced__".getBytes(Charset.forName("UTF-8"));
            private final byte[] CHANGED_COLLECTION = "__changed__".getBytes(Charset.forName("UTF-8"));
            private final byte[] DOC = "__doc__".getBytes(Charset.forName("UTF-8"));
        }

        private class Keys {
            private final byte[] CLIENT_INSTANCE_KEY = "__db_uid__".getBytes(Charset.forName("UTF-8"));
            private final byte[] DB_VESION_KEY = "__db_ver__".getBytes(Charset.forName("UTF-8"));
        }
    }
}
