package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity with the platform's own managed dialogs, as a phone has them: showDialog
 * prepares the dialog every time it is shown, and removeDialog dismisses it. (Robolectric's shadow
 * prepares a dialog only once and removes it without dismissing it.) Set in robolectric.properties.
 */
@Implements(Activity.class)
public class PhoneActivityShadow extends ShadowActivity {

    /**
     * Each override hands the call straight to the platform's managed-dialog code. The class
     * comment lists what that changes against Robolectric's shadow.
     */
    @Implementation
    protected void showDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
