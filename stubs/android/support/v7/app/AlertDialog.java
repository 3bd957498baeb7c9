// Stand-in for the appcompat android.support.v7.app.AlertDialog (not served by the registries
// here), which the code calls as obfuscated "c" with builder "c.a_2" / "c.a": a platform alert
// dialog built from the builder's calls. b(String) sets the message, a(View) the view,
// a(OnClickListener) the positive button, b(OnClickListener) the negative button,
// a(OnCancelListener) the cancel listener and b() creates the dialog; a() is a setter whose
// argument was folded away, so it keeps the defaults.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a() {
            return this;
        }

        public Builder b(String message) {
            this.message = message;
            return this;
        }

        public Builder a(View view) {
            return setView(view);
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            return setOnCancelListener(listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
