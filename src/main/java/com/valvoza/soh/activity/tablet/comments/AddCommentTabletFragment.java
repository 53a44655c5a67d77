/*
 * Collects the text of a new comment or reply on a poll, sends it, then leaves the screen.
 * onCreateView parses the JSON passed as arguments, loads the user profile, keeps a live
 * characters-left counter and wires the close and post buttons. Tapping post runs addComment,
 * which checks the length and starts PostReplyTask when a parent comment was passed, or
 * PostCommentTask otherwise. Each task sends the text on a background thread, then on the UI
 * thread hides the keyboard and pops the screen with onBackPressed.
 */
package com.valvoza.soh.activity.tablet.comments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class AddCommentTabletFragment extends Fragment {
	JSONObject pollQuestion;
	JSONObject candidate;
	/**
	 * Stays null unless a "parent" argument is given; addComment uses that to choose a reply over
	 * a top-level comment.
	 */
	JSONObject parent = null;
	UserProfile up;
    /**
     * Set by addComment just before PostReplyTask runs, because the task's background method reads
     * it from this field rather than from its arguments.
     */
    int parentid;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_addcomment_tablet, container, false);

		// Arguments must be set on the fragment, but each key inside them is optional; a missing
		// key leaves the matching field null.
		if ( getArguments().getString("poll") != null )
        	pollQuestion = JsonDataHelper.fromString(getArguments().getString("poll"));
        if ( getArguments().getString("candidate") != null )
        	candidate = JsonDataHelper.fromString(getArguments().getString("candidate"));
        if ( getArguments().getString("parent") != null )
        	parent = JsonDataHelper.fromString(getArguments().getString("parent"));

		SohDataProvider dp = new SohDataProvider(getActivity());
		up = dp.getUserProfile();
		dp.close();

        EditText editText = view.findViewById(R.id.addCommentEdit);
		final TextView characterCountText = view.findViewById(R.id.character_count);

		editText.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after){
			}
			public void onTextChanged(CharSequence s, int start,int before, int count){
				// Shows how many of the 1000 allowed characters remain, with a leading space; past
				// the limit it goes negative, e.g. 1003 characters show " -3".
				int count_left =1000-s.length();
				characterCountText.setText(" "+ count_left);
			}
		});
        Button close = (Button) view.findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button post = (Button) view.findViewById(R.id.post_button);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });
        return view;
	}


	private void addComment() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Views are looked up through the activity, so the fragment's layout must already be
        // attached to it.
        EditText commentEdit = (EditText) getActivity().findViewById(R.id.addCommentEdit);
        if (commentEdit.getText().toString() != null) {
            // Exactly 1000 characters pass; 1001 or more raise an alert and nothing is sent.
            if (commentEdit.getText().toString().length() > 1000) {
                ShowOfHands.showGenericAlert("Comments need to be less than 1000 characters", getActivity());
                return;
            }
        }
        Button postbutton = (Button) getActivity().findViewById(R.id.post_button);
        // Made unclickable before the task starts so a second tap cannot send the same text again;
        // the shown code does not turn it back on, as success leaves the screen.
        postbutton.setClickable(false);

        try {
            if (parent != null) {
                // A parent without an "id" sends 0 as the parent id.
                parentid = parent.optInt("id", 0);
                PostReplyTask prt = new PostReplyTask();
                prt.execute(commentEdit.getText().toString());
            } else {
                PostCommentTask pct = new PostCommentTask();
                pct.execute(commentEdit.getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PostCommentTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... args) {
            SohService.postComment(pollQuestion, args[0]);
            return null;
        }
        /**
         * Runs on the UI thread after the post call returns; any exception here, such as from a
         * null activity once the fragment is detached, is printed and ignored.
         */
        protected void onPostExecute(Void v) {
            try {
                EditText commentEdit = (EditText) getActivity().findViewById(R.id.addCommentEdit);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                getActivity().onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PostReplyTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... args) {
            SohService.postReply(pollQuestion, args[0], parentid);
            return null;
        }

        /**
         * Unlike the comment task, this handles a detached fragment by returning when there is no
         * activity.
         */
        protected void onPostExecute(Void v) {
            if ( getActivity() == null )
            	return;
            EditText commentEdit = (EditText) getActivity().findViewById(R.id.addCommentEdit);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(),0);
            getActivity().onBackPressed();
        }
    }

}
