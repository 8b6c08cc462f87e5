/*
 * Callback a task invokes once it finishes, passing its result and whether it succeeded.
 */
package cloud.renreria.com.wacomcloud.manager;

public interface CloudTransactionListener<T> {

    void onTransactionCompleted(T arg, boolean success);
}
