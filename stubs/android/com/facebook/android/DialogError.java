// Stand-in for the old Facebook SDK's login-dialog error (com.facebook.android.DialogError), the argument
// of Facebook.DialogListener.onError; the local sign-in of this stand-in never raises it.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
