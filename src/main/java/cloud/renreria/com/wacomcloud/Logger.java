/*
 * Static info and error log calls, each taking the reporting class and a message text.
 */
package cloud.renreria.com.wacomcloud;

public class Logger {

    private final static boolean DEBUG = false;

    public static void logi(Class clazz, String message) {
    }

    public static void loge(Class clazz, String message) {
    }
}
