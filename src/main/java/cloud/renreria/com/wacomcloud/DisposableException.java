/*
 * Unchecked exception that carries only a message and passes it to RuntimeException.
 */
package cloud.renreria.com.wacomcloud;

public class DisposableException extends RuntimeException {

    public DisposableException(String msg) {
        super(msg);
    }
}
