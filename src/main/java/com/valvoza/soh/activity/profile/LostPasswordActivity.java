/*
 * Requests a password reset e-mail for a screen name and e-mail address. The reset button runs
 * validate, which reads both fields without checking them and starts SendPasswordResetTask off the
 * UI thread.
 */
package com.valvoza.soh.activity.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.service.SohService;

public class LostPasswordActivity extends AppCompatActivity {

	/**
	 * validate fills these from the two edit fields just before the task starts.
	 */
	String screenName;
	String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lost_password);

		TextView page_title_textview = findViewById(R.id.page_title);
		page_title_textview.setText("");

		ImageView resetButton = findViewById(R.id.right_button);
		resetButton.setImageResource(R.drawable.en_reset_button);
		resetButton.setClickable(true);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();
			}
		});
	}

	public void validate() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		EditText screenNameEdittext = findViewById(R.id.screenNameEdit);
		EditText emailEdittext = findViewById(R.id.emailEdit);

		screenName = screenNameEdittext.getText().toString();
		email = emailEdittext.getText().toString();

		// Empty fields are sent as empty strings, since no local validation happens.
		new SendPasswordResetTask().execute(screenName,email);
	}

	private class SendPasswordResetTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return SohService.sendPasswordReset(params[0], params[1]);
		}

		/**
		 * The returned string is not inspected, so the same confirmation alert appears whether or
		 * not the server accepted the request.
		 */
		protected void onPostExecute(String result) {
			ShowOfHands.showGenericAlert("An e-mail with instructions has been sent to the account holder to reset your password", LostPasswordActivity.this);
		}

	}

}
