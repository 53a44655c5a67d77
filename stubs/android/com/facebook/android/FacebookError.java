// Stand-in for the old Facebook SDK's error type (com.facebook.android.FacebookError), the argument of
// Facebook.DialogListener.onFacebookError; the local sign-in of this stand-in never raises it.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
