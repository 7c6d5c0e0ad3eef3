// Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk: native crash reporting is not run here; does nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit<Void> {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android.crashlytics-ndk";
    }

    @Override
    public String getVersion() {
        return "0";
    }
}
