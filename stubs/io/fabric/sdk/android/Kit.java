// Stand-in for io.fabric.sdk.android.Kit (Fabric): the base of the crash reporting kits; does nothing here.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
    public abstract String getIdentifier();

    public abstract String getVersion();
}
