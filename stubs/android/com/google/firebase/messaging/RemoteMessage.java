// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage), built
// from a push's extras. Extras "title" and "body" make its notification part; without either, the
// message is data only and getNotification() is null. The other text extras are its data (getData()).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Notification notification;
	private final Map<String, String> data = new HashMap<>();

	public RemoteMessage(Bundle extras) {
		String title = extras.getString("title");
		String body = extras.getString("body");
		notification = (title == null && body == null) ? null : new Notification(title, body);
		for (String key : extras.keySet()) {
			if (!key.equals("title") && !key.equals("body") && extras.get(key) instanceof String) {
				data.put(key, extras.getString(key));
			}
		}
	}

	public Map<String, String> getData() {
		return data;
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
