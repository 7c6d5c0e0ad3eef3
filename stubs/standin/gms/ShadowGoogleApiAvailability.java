/*
 * Stand-in for Google Play services being installed on the device (com.google.android.gms.common.
 * GoogleApiAvailability) under Robolectric, which has no Play services app: they are always reported
 * available, so push registration and the scanner work as on a phone that has them. Registered for every
 * test in robolectric.properties.
 */
package standin.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
