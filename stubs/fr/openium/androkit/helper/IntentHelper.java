// Stand-in for Openium androkit's intent helper.
package fr.openium.androkit.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class IntentHelper {

    private IntentHelper() {
    }

    /** True when at least one installed activity can handle the intent. */
    public static boolean isResolvable(Intent intent, Context context) {
        if (intent == null || context == null) {
            return false;
        }
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .isEmpty();
    }
}
