/*
 * Takes the verification code the user typed and sends it to FinishVerificationService on a
 * background thread, then acts on the reply string on the UI thread. A tap on the right button is
 * the only trigger. A reply of "OK" moves on to the poll list; "TOOMANY" and any other reply show
 * an alert and leave the user on this screen to try again.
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
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.service.profile.FinishVerificationService;

public class FinishVerifyActivity extends AppCompatActivity {
    static String TAG = StartVerifyActivity.class.getSimpleName();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_finish);
        
        ImageView rightButton = findViewById(R.id.right_button);
        rightButton.setClickable(true);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitCode();
            }
        });
    }
    
    private void submitCode() {
        String code = ((EditText) findViewById(R.id.code_text)).getText().toString();
        
        // Any input of one or more characters is submitted, including spaces alone; an empty field
        // only shows an alert and starts no task.
        if (code != null && code.length() >= 1) {
            new FinishVerificationTask().execute(code);
        } else {
            ShowOfHands.showGenericAlert("Please enter a code", FinishVerifyActivity.this);
        }
    }
    
    private class FinishVerificationTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            Log.d(TAG, "doing verification");
            // Runs off the UI thread, so the service call may block on the network here.
            return new FinishVerificationService().run(params[0]);
        }
        
        protected void onPostExecute(String result) {
            Log.d(TAG, "result is [" + result + "]");
            
            // A null or one-character reply skips both checks and falls through to the generic
            // error below; "OK" and "TOOMANY" are both long enough to pass.
            if (result != null && result.length() > 1) {
                if ("OK".equals(result)) {
                    Intent intent = new Intent(getApplicationContext(), PollListActivity.class);
                    // If a PollListActivity is already in the task, CLEAR_TOP finishes the
                    // activities above it, these verify screens among them, so Back does not lead
                    // into them again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                } else if ("TOOMANY".equals(result)) {
                    ShowOfHands.showGenericAlert("Too many tries.", FinishVerifyActivity.this);
                    return;
                }
            }
            
            ShowOfHands.showGenericAlert("Error getting Verification Info.  Please try again.", FinishVerifyActivity.this);
        }
    }
}
