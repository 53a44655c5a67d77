/*
 * Handles push messaging callbacks from the GCM client library, which runs them through the
 * GCMBaseIntentService base class. Each callback logs the event and also sends its text out as a
 * broadcast through displayMessage. On registration, the stored user profile is read and sent with
 * the registration id to SohService. Incoming and deleted messages also post a status-bar
 * notification that opens ShowOfHands, carrying the message type and id as extras. The constructor
 * gives the sender id to the base class.
 */
package com.valvoza.soh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

public class GCMIntentService extends GCMBaseIntentService {

	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		displayMessage(context, "Your device registered with GCM");		
		Log.d("NAME", "ShowOfHands");
		// The profile is read and the provider closed before the network registration call, so the
		// database is not held open during it.
		SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
		UserProfile up = sdp.getUserProfile();
		sdp.close();
		SohService.register_for_push_notifications(context, registrationId, up);
	}

	/**
	 * Method called on device un registred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		displayMessage(context, "Successfully unregistered");
	}

	/**
	 * Method called on Receiving a new message from GCM server
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// The same ntype and nid values are put on the notification's intent under the same extra
		// names.
		String message = intent.getExtras().getString("message");
		String msg_type = intent.getExtras().getString("ntype");
		String nid = intent.getExtras().getString("nid");
		displayMessage(context, message);
		// notifies user
		generateNotification(context, message, msg_type, nid);
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// Deleted messages carry no payload, so a fixed text, type "DELETE" and id "0" are used
		// instead.
		String message = "Received deleted message";
		displayMessage(context, message);
		// notifies user
		generateNotification(context, message, "DELETE", "0");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		displayMessage(context, "There was an error " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		displayMessage(context, "There was an error  " + errorId);
		// The base class decides whether the failed operation is retried; this override only adds
		// logging and the broadcast.
		return super.onRecoverableError(context, errorId);
	}

	public GCMIntentService() {
		// The base class uses this sender id when registering the device.
		super(ShowOfHands.push_sender_id);
	}

	static void displayMessage(Context context, String message) {
		// Only receivers registered for this action string get the text; with none registered, the
		// broadcast is simply dropped.
		Intent intent = new Intent("com.valvoza.soh.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message,
			String msg_type, String nid) {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		System.out.println("incoming message is  " + message + " with id ");
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, ShowOfHands.class);
		// set intent so it does not start a new activity
		notificationIntent.putExtra("ntype", msg_type);
		notificationIntent.putExtra("nid", nid);
		// With CLEAR_TOP plus SINGLE_TOP, an existing ShowOfHands on the stack is reused and
		// receives the intent, and activities above it are closed.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, whose extras are replaced by the newest ntype and nid.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Building the notification with its specifications(ticker,title,text,
		// big icon,small icon).
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);  
		builder.setTicker(message);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setSmallIcon(icon);
		builder.setWhen(when);
		builder.setContentIntent(intent);
		builder.setAutoCancel(true);
		builder.setPriority(Notification.PRIORITY_MAX);
		// The LED blinks blue, 500 ms on and 500 ms off, where the device supports it.
		builder.setLights(Color.BLUE, 500, 500);

		// Constructing the notification
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_avatar);
		builder.setLargeIcon(bm);
		Notification notif = builder.build();
		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(0, notif);
	}

}
