// Stand-in for Firebase Cloud Messaging's service base class
// (com.google.firebase.messaging.FirebaseMessagingService), which no registry here serves as a jar.
// A push arrives as a start intent (action com.google.firebase.MESSAGING_EVENT): its extras become a
// RemoteMessage handed to onMessageReceived, on the main thread. A new token arrives as a start intent
// with action com.google.firebase.messaging.NEW_TOKEN and extra "token", handed to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
			onNewToken(intent.getStringExtra("token"));
		} else if (intent != null) {
			Bundle extras = intent.getExtras();
			onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
