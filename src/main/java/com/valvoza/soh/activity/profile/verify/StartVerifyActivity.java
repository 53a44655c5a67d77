/*
 * Starts phone verification: the number typed in the field is sent to StartVerificationService on
 * a background thread, and the reply string picks the next step. "OK" opens FinishVerifyActivity
 * on top of this screen, where the code is entered. "INVALID", "TOOMANY" and "NUMBERINUSE" each
 * show their own alert. Any other reply shows a generic error, so the user can edit the number and
 * tap again.
 */
package com.valvoza.soh.activity.profile.verify;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.service.profile.StartVerificationService;

public class StartVerifyActivity extends AppCompatActivity {
    static String TAG = "StartVerifyActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_start);
        
        ImageView rightButton = findViewById(R.id.right_button);
        rightButton.setClickable(true);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                verifyAndSubmit();
            }
        });
        
        Log.d(TAG, "starting verifyyy");
    }
    
    private void verifyAndSubmit() {
        
        String phoneNumber = ((EditText) findViewById(R.id.phone_number_text)).getText().toString();
        
        // The number goes out as typed; only an empty field is refused here, and the reply decides
        // whether the number is accepted.
        if (phoneNumber != null && phoneNumber.length() >= 1) {
            Log.d(TAG, "sending phone numberr " + phoneNumber);
            new StartVerificationTask().execute(phoneNumber);
            
        } else {
            ShowOfHands.showGenericAlert("Please enter a phone number", StartVerifyActivity.this);
        }
    }
    
    private class StartVerificationTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            return new StartVerificationService().run(params[0]);
        }
        
        protected void onPostExecute(String result) {
            // The reply can arrive after the user has left; returning early keeps alerts and
            // navigation away from a closing or destroyed activity.
            if (isFinishing() || isDestroyed()) return;
            Log.d(TAG, "r****** is: " + result);
            // Each recognised reply returns from its branch, so the generic alert below runs only
            // for null, one-character or unknown replies.
            if (result != null && result.length() > 1) {
                if ("OK".equals(result)) {
                    Intent intent = new Intent(StartVerifyActivity.this, FinishVerifyActivity.class);
                    // No flags are set, so this screen stays beneath FinishVerifyActivity and Back
                    // returns to it.
                    startActivity(intent);
                    return;
                } else if ("INVALID".equals(result)) {
                    ShowOfHands.showGenericAlert("Invalid phone number entered.", StartVerifyActivity.this);
                    return;
                } else if ("TOOMANY".equals(result)) {
                    ShowOfHands.showGenericAlert("Too many SMS messages sent.", StartVerifyActivity.this);
                    return;
                } else if ("NUMBERINUSE".equals(result)) {
                    ShowOfHands.showGenericAlert("Phone Number is already in use by another account.", StartVerifyActivity.this);
                    return;
                }
            }
            ShowOfHands.showGenericAlert("Error getting Verification Info.  Please try again.", StartVerifyActivity.this);
        }
    }
}
