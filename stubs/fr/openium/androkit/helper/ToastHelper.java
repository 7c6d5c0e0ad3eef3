// Stand-in for Openium androkit's toast helper.
package fr.openium.androkit.helper;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {

    private ToastHelper() {
    }

    /** Cancels the previous toast, if any, and shows a new one; returns it so the caller can cancel it later. */
    public static Toast show(Toast previous, Context context, int resId, int duration) {
        if (previous != null) {
            previous.cancel();
        }
        if (context == null) {
            return previous;
        }
        Toast toast = Toast.makeText(context, resId, duration);
        toast.show();
        return toast;
    }
}
