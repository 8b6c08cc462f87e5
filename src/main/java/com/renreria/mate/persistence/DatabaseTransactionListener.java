/*
 * Callback given an entity and whether its database transaction succeeded.
 */
package com.renreria.mate.persistence;

public interface DatabaseTransactionListener<T> {
    void onTransactionCompleted(T entity, boolean isSuccess);
}
