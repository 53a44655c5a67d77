/*
 * Adds a live count of characters left under the comment box. The Post button posts on a
 * background task. A text of 1001 or more characters is stopped with an alert. Once the task ends,
 * the shared GlobalState.shouldReloadComments flag is set and the screen closes.
 */
package com.valvoza.soh.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

/**
 * Phone screen for writing a comment on the poll in the "poll" extra (a JSON string), or a reply
 * to the comment whose id is in "parent_id". After the post the comment list reloads.
 */
public class AddCommentActivity extends AppCompatActivity {
    JSONObject pollQuestion;
    int parentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);

        // The parsed poll is handed unchanged to SohService, which sends its "id". A missing
        // "parent_id" extra gives 0, which makes this a top-level comment.
        pollQuestion = JsonDataHelper.fromString(getIntent().getStringExtra("poll"));
        parentId = getIntent().getIntExtra("parent_id", 0);

        final TextView chartv = (TextView) findViewById(R.id.character_count);
        EditText editText = (EditText) findViewById(R.id.addCommentEdit);
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count is 1000 minus the current length. With 1003 characters it shows " -3".
                // It only informs the user, because the limit is checked when posting.
                chartv.setText(" " + (1000 - s.length()));
            }
        });

        Button post = (Button) findViewById(R.id.post_button);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });
    }

    private void addComment() {
        EditText commentEdit = (EditText) findViewById(R.id.addCommentEdit);
        String text = commentEdit.getText().toString();
        // Exactly 1000 characters is allowed. When the alert shows, the button stays clickable so
        // the user can shorten the text and post again.
        if (text.length() > 1000) {
            ShowOfHands.showGenericAlert("Comments need to be less than 1000 characters", this);
            return;
        }
        // Disabling the button keeps a second tap from starting a second post. It is never
        // re-enabled, because the screen finishes after the post.
        findViewById(R.id.post_button).setClickable(false);
        new PostCommentTask().execute(text);
    }

    private class PostCommentTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... args) {
            // A parent id makes this a reply to that comment.
            if (parentId > 0) {
                SohService.postReply(pollQuestion, args[0], parentId);
            } else {
                SohService.postComment(pollQuestion, args[0]);
            }
            return null;
        }

        /**
         * This runs on the UI thread after doInBackground. The service's reply is not read, so the
         * reload flag is set and the screen closes whether the post succeeded or not.
         */
        protected void onPostExecute(Void v) {
            Log.d("AddCommentActivity", "posted, parent " + parentId);
            ((GlobalState) getApplication()).shouldReloadComments = true;
            finish();
        }
    }
}
