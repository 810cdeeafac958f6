/*
 * Application subclass that adds nothing, relying entirely on inherited behaviour.
 */
package mobi.almerex.driver;

import android.app.Application;

public class DriverApp extends Application {
}
