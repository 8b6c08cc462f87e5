package cloud.renreria.com.wacomcloud.manager;

/**
 * Factory functional interface to receive an instance of {@link CloudNode}
 */
public interface CloudNodeFactory<T extends CloudNode> {
    /**
     * get implementation of {@link CloudNode}
     *
     * @return elements of the given generic type or null
     */
    T get();
}
