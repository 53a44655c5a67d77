// Stand-in for the old Facebook Android SDK's session class (com.facebook.android.Facebook), used by
// the share-on-Facebook screen. Sign-in happens locally: authorize() makes up an access token, keeps it,
// and reports it to the listener; request() answers with small JSON strings instead of calling Facebook.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000; // 60 days

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private int posts = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** A token is needed; an expiry of 0 means it does not expire. */
	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Signs in at once with a locally made token and hands it to listener.onComplete. */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	public String request(String graphPath) {
		return request(graphPath, new Bundle(), "GET");
	}

	/** "me" gives the signed-in user's id; a POST gives the id of the new object. */
	public String request(String graphPath, Bundle params, String httpMethod) {
		String userId = String.valueOf(Math.abs((long) String.valueOf(accessToken).hashCode()));
		if ("POST".equals(httpMethod)) {
			posts++;
			return "{\"id\":\"" + userId + "_" + posts + "\"}";
		}
		return "{\"id\":\"" + userId + "\"}";
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
