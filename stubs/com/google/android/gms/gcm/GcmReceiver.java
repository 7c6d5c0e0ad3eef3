// Stand-in for com.google.android.gms.gcm.GcmReceiver (play-services-gcm, not served): the
// manifest receiver for the system's com.google.android.c2dm.intent.RECEIVE broadcast; it
// passes the message on to the app's GcmListenerService that handles that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(GcmListenerService.ACTION_RECEIVE);
        service.setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
