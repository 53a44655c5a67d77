/*
 * Fills one showdown poll row: the shared user header and right-hand view, the question text, up
 * to ten answer buttons built from the "randomized" array, the vote and result panels, and the
 * footer and preview. Each button gets its label and answer id from an "id,text" entry. It is dark
 * when that id equals the stored answer_id and grey otherwise. A click writes the id into the same
 * JSONObject and starts SubmitVoteTask behind a progress dialog. setupView has to run before any
 * click, because it stores the mContext that voteShowdownAction passes to the dialog.
 */
package com.valvoza.soh.view.poll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class PollShowdownView extends PollStandardView {

	@Override
	public void setupView(final JSONObject pollQuestion,View view,Activity mContext,int position,PollQuestionsAdapter qa,UserProfile loggedInUser) {
		this.setupUserHeader(pollQuestion, view, mContext);
		this.setupRightView(pollQuestion, view, mContext, loggedInUser);
		TextView questionLabel=(TextView) view.findViewById(R.id.question_label);
		questionLabel.setText(pollQuestion.optString("question"));
		// Shorter questions get larger text: a 49-character question is drawn at 20sp, and one of
		// 50 characters or more at 16sp.
		if(pollQuestion.optString("question").length() < 50){
			questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);	
		}else{
			questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);	
		}
		

		
		// Kept on the instance so that voteShowdownAction can reach the Activity later, when a
		// button is clicked.
		this.mContext=mContext;
		this.qa=qa;		
		// textIndex counts the entries bound so far and picks slots answer0 to answer9 in order.
		// After the loop it marks the first unused slot.
		int textIndex = 0;
		Button answer = null;
		try {
			for (int i = 0; i < pollQuestion.getJSONArray("randomized").length(); i++) {
				// each entry is "answerId,answerText"
				String row = pollQuestion.getJSONArray("randomized").getString(i);
				answer = null;
				switch (textIndex) {
				case 0: answer=(Button) view.findViewById(R.id.answer0_button); break;
				case 1: answer=(Button) view.findViewById(R.id.answer1_button); break;
				case 2: answer=(Button) view.findViewById(R.id.answer2_button); break;
				case 3: answer=(Button) view.findViewById(R.id.answer3_button); break;
				case 4: answer=(Button) view.findViewById(R.id.answer4_button); break;
				case 5: answer=(Button) view.findViewById(R.id.answer5_button); break;
				case 6: answer=(Button) view.findViewById(R.id.answer6_button); break;
				case 7: answer=(Button) view.findViewById(R.id.answer7_button); break;
				case 8: answer=(Button) view.findViewById(R.id.answer8_button); break;
				case 9: answer=(Button) view.findViewById(R.id.answer9_button); break;
				default: break;
				}
				answer.setVisibility(View.VISIBLE);
				
				// For the row "12,Yes", parts[0] is "12" (the answer id) and parts[1] is "Yes"
				// (the button label); commas after the first stay in the label.
				String[] parts=row.split(",", 2);
			
				if (answer != null) {
					answer.setText(parts[1]);
				}
				// optInt gives 0 when answer_id is absent. With answer_id 12, the row "12,Yes"
				// gets the dark background and all other rows stay grey, which marks the user's
				// earlier choice.
				if(pollQuestion.optInt("answer_id")==Integer.valueOf(parts[0])){
					answer.setBackgroundColor(Color.parseColor("#0A0A0A"));
				}else{
					answer.setBackgroundColor(Color.parseColor("#898989"));
				}
				// A final copy is needed so the anonymous click listener can capture this row's
				// id.
				final int answerId=Integer.valueOf(parts[0]);
			
				answer.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						voteShowdownAction(pollQuestion, answerId);
						
					}
				});
				textIndex = textIndex + 1;
			}
			// hide the unused answer buttons
			for(int i=textIndex;i<10;i++){
				// With three randomized entries textIndex ends at 3, so buttons 3 through 9 are
				// set to GONE and only the three bound answers show.
				answer = null;
				switch (i) {
				case 0: answer=(Button) view.findViewById(R.id.answer0_button); break;
				case 1: answer=(Button) view.findViewById(R.id.answer1_button); break;
				case 2: answer=(Button) view.findViewById(R.id.answer2_button); break;
				case 3: answer=(Button) view.findViewById(R.id.answer3_button); break;
				case 4: answer=(Button) view.findViewById(R.id.answer4_button); break;
				case 5: answer=(Button) view.findViewById(R.id.answer5_button); break;
				case 6: answer=(Button) view.findViewById(R.id.answer6_button); break;
				case 7: answer=(Button) view.findViewById(R.id.answer7_button); break;
				case 8: answer=(Button) view.findViewById(R.id.answer8_button); break;
				case 9: answer=(Button) view.findViewById(R.id.answer9_button); break;
				default: break;
				}
				answer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// A missing "randomized" array or a bad entry stops the button loop here, but the vote
			// and result panels, footer and preview below are still set up.
			e.printStackTrace();
		}
		
		LinearLayout yourVoteView = (LinearLayout) view
				.findViewById(R.id.vote_view);
		LinearLayout resultView = (LinearLayout) view
				.findViewById(R.id.result_view);

		// A closed poll (open is 0) shows only the results. An open poll always shows the vote
		// panel, and shows the results only once answer_id is above 0.
		if (pollQuestion.optInt("open") == 0) {
			yourVoteView.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
		} else {
			yourVoteView.setVisibility(View.VISIBLE);
			if (pollQuestion.optInt("answer_id", 0) > 0) {
				resultView.setVisibility(View.VISIBLE);
			} else {
				resultView.setVisibility(View.GONE);
			}
			
		}
		setupFooter(pollQuestion, view, mContext);
		this.setupPreview(pollQuestion, view, mContext);
	}
	public void voteShowdownAction(final JSONObject pollQuestion,final int answerId){

		// The dialog is shown before the task starts; the dialog field comes from the parent
		// class.
		dialog = ProgressDialog.show(mContext, "", "Submitting Vote...  Please wait...", true);
		try {
			
			// The chosen id is written into the row's own JSONObject, so binding this object again
			// highlights the new answer.
			pollQuestion.put("answer_id", answerId);
			new SubmitVoteTask().execute(pollQuestion);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
