package com.renreria.mate.util;

/**
 * Fixed-capacity LIFO pool. acquire returns the most recently reused object. Every public method
 * holds lock.
 */
public class ObjectPool<T> {

    /**
     * Lock for pool.
     */
    private final Object lock = new Object();

    /**
     * Slots 0 to poolSize-1 hold objects, and the rest are null.
     */
    private int poolSize;

    /**
     * Pooled objects.
     */
    private final Object[] pool;

    /**
     * Constructor.
     *
     * @param maxPoolSize maximum number of objects to pool.
     */
    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }

        pool = new Object[maxPoolSize];
    }

    /**
     * Get object from pool. If no objects are available returns null.
     *
     * @return object from pool or null object is not available.
     */
    @SuppressWarnings("unchecked")
    public T acquire() {
        synchronized (lock) {
            final T instance;
            if (poolSize > 0) {
                final int lastPooledIndex = poolSize - 1;

                instance = (T) pool[lastPooledIndex];
                // Clearing the slot means the pool keeps no reference to an object it has handed
                // out.
                pool[lastPooledIndex] = null;
                poolSize--;

            } else {
                instance = null;
            }

            return instance;
        }
    }

    /**
     * Reuse object. Put object back to pool.
     *
     * @param instance object for reuse
     * @return true if was added or false if was rejected
     */
    public boolean reuse(T instance) {
        synchronized (lock) {
            // Identity check, linear in poolSize. Reusing the same instance twice throws, so two
            // callers can never acquire it.
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }

            final boolean added;
            if (poolSize < pool.length) {
                pool[poolSize] = instance;
                poolSize++;
                added = true;

            } else {
                // A full pool rejects the instance and the caller keeps it. A pooled null is later
                // indistinguishable from an empty pool.
                added = false;
            }

            return added;
        }
    }

    /**
     * Verify that instance is already in pool.
     *
     * @param instance instance for verification
     * @return true if instance is already in pool
     */
    private boolean isInPool(T instance) {
        // Callers must already hold lock.
        final boolean found;
        for (int i = 0; i < poolSize; i++) {
            if (pool[i] == instance) {
                found = true;
                return found;
            }
        }

        found = false;

        return found;
    }

    /**
     * @return amount of objects in pool
     */
    public int getSize() {
        synchronized (lock) {
            return poolSize;
        }
    }
}
