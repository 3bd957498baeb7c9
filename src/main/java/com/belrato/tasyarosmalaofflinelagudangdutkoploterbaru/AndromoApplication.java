/*
 * Application subclass that, on startup, keeps static handles to the application context and
 * resources, initialises ads, configures the rating prompt and records the install date and launch
 * count in shared preferences.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext = null;

    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources = null;

    /**
     * Switching off passes appContext, which is null until onCreate has run, so call this only
     * after the application is created.
     */
    static void configure(boolean enable) {
        if (enable)
            FeatureToggle.switchOn();
        else
            FeatureToggle.switchOff(appContext);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
       // Runs in attachBaseContext, so the extra dex files are loaded before onCreate or any other
       // code needs them.
       MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        AdHelper.init(this);
        // Rating prompt: store the install date on first launch and count launches
        a.a.a.a_2 mI;
        mI=a.a.a.a_2.a(this);
        mI.c=1;
        mI.d=0;
        mI.e_3=1;
        mI.b_3.g_3=R.string.rate_popup_text;
        // A stored value of 0 counts as missing, so the date is written only on the first launch.
        if (mI.a_5.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0) == 0) {
            final SharedPreferences.Editor mIk=a.a.a.e.a(mI.a_5);
            mIk.putLong("android_rate_install_date",new Date().getTime());
            mIk.apply();
        }
        // Runs on every onCreate, so the stored launch count goes up by one per process start.
        int i = a.a.a.e.c(mI.a_5) + 1;
        final SharedPreferences.Editor mIk1=a.a.a.e.a(mI.a_5);
        mIk1.putInt("android_rate_launch_times", i);
        mIk1.apply();
    }
 }
