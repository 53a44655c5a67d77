// Stand-in for the GCM client's manifest receiver (com.google.android.gcm.GCMBroadcastReceiver). It takes
// the push service's RECEIVE / REGISTRATION broadcasts and starts <package>.GCMIntentService with the
// same intent, which then calls the app's onMessage / onRegistered.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
