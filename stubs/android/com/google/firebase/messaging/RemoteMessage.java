// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage), built
// from a push's extras. Extras "title" and "body" make its notification part; without either, the
// message is data only and getNotification() is null.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

	private final Notification notification;

	public RemoteMessage(Bundle extras) {
		String title = extras.getString("title");
		String body = extras.getString("body");
		notification = (title == null && body == null) ? null : new Notification(title, body);
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
