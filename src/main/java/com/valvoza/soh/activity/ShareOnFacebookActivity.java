/*
 * Shows a share dialog and, when the user confirms, posts the question's text and link to their
 * Facebook feed through the Facebook SDK. The access token and its expiry are kept in private
 * SharedPreferences. onCreate restores them, and share posts at once if the session is still
 * valid; otherwise it logs in first, and LoginDialogListener saves the new credentials and then
 * posts. The post runs off the UI thread, reports its outcome in a toast and closes the activity.
 */
package com.valvoza.soh.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.valvoza.soh.R;

public class ShareOnFacebookActivity extends Activity {


	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMISSIONS =
		new String[] {"publish_stream"};
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-credentials";
	private String messageToPost;
	
	private String questionText;
	private String questionLink;
	
	private Facebook facebook;

	
	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	public boolean saveCredentials(Facebook facebook) {
		SharedPreferences.Editor editor =
			getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());

		return editor.commit();
	}

	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences =
			getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing saved, the token is null and the expiry is 0, so isSessionValid reports
		// false and share goes through login.
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));

		return facebook.isSessionValid();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebook = new Facebook(APP_ID);
		// Credentials are restored before any button can call share, so a saved, unexpired session
		// skips the login dialog.
		restoreCredentials(facebook);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_dialog);
		
		// Missing extras get defaults: a fixed message text, and empty strings for the question
		// text and link, so neither of those is ever null.
		String facebookMessage = getIntent().getStringExtra("facebookMessage");
		if(facebookMessage == null) {
			facebookMessage = "Test wall post";
		}
		
		messageToPost = facebookMessage;

		String qt = getIntent().getStringExtra("questionText");
		if(qt == null) {
			qt = "";
		}
		
		questionText = qt;
		
		String qlink = getIntent().getStringExtra("questionLink");
		if(qlink == null) {
			qlink = "";
		}
		
		questionLink = qlink;
	}

	public void doNotShare(View view) {
		finish();
	}

	public void share(View view) {
		if(!facebook.isSessionValid()) {
			loginAndPostToWall();
		}
		else {
			postToWall(messageToPost, questionText, questionLink);
		}
	}

	public void loginAndPostToWall() {
		facebook.authorize(this, PERMISSIONS, -1, new LoginDialogListener());
	}


	public void postToWall(String message, String questionText, String questionLink) {
		// The description carries the question text and the link carries the question link; the
		// picture is a fixed image URL.
		final Bundle parameters = new Bundle();
		parameters.putString("message", "");
		parameters.putString("description", questionText);
		parameters.putString("picture", "http://static.example/images/icon.png");
		parameters.putString("link", questionLink);
		
		// The requests go over the network, so they run off the UI thread; the outcome is shown
		// back on it.
		new AsyncTask<Void, Void, String>() {
			// error carries a failure from the background thread to onPostExecute, which runs on
			// the UI thread.
			Exception error;

			@Override
			protected String doInBackground(Void... params) {
				try {
					facebook.request("me");
					return facebook.request("me/feed", parameters, "POST");
				} catch (Exception e) {
					error = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(String response) {
				if (error == null) {
					Log.d("Tests", "got response: " + response);

					// A null, empty or "false" response counts as blank rather than success; in
					// every case, including an error, the activity finishes.
					if (response == null || response.equals("") || response.equals("false")) {
						showToast("Blank response.");
					} else {
						showToast("Message posted to your facebook wall!");
					}
					finish();
				} else {
					showToast("Failed to post to wall!");
					error.printStackTrace();
					finish();
				}
			}
		}.execute();
	}

	//
	// Display a short toast message.
	//
	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	//
	// The dialog listener for Facebook login.
	//
	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Saving here lets the next visit post without logging in again.
			saveCredentials(facebook);
			
			if (questionText != null) {
				postToWall(messageToPost, questionText, questionLink);
			}
			finish();
		}

		public void onFacebookError(FacebookError error) {
			showToast("Authentication with Facebook failed!");
			finish();
		}

		public void onError(DialogError error) {
			showToast("Authentication with Facebook failed!");
			finish();
		}

		public void onCancel() {
			showToast("Authentication with Facebook cancelled!");
			finish();
		}
	}

}
