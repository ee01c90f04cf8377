/*
 * Application subclass whose only override passes the base context straight to the superclass.
 */
package test.sylelor.usbcamera;

import android.app.Application;
import android.content.Context;

public class USBCameraTestApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
