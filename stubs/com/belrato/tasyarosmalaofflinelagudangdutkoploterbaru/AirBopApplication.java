// Plain stand-in for the AirBop push-messaging SDK's application class (no push service can be
// reached here): an Application that registers with no push server.
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.Application;
import android.content.Context;

public class AirBopApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
