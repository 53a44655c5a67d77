/*
 * Fills a control poll, whose two buttons carry control codes instead of ordinary answers.
 * understandsControls accepts a poll only when both codes are GOTOELECTION or HIDECONTROL, and
 * getButtonTitleForControl turns each code into a button label. setupView wires the left button to
 * index 0 and the right button to index 1 through controlAction. Only HIDECONTROL acts there: it
 * stores the chosen side's answer text and index, submits a vote, and removes the poll from the
 * tablet fragment or the phone list activity.
 */
package com.valvoza.soh.view.poll;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.tablet.poll.PollsTabletFragment;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class PollStandardControlView extends PollStandardView {

	public void setupView(final JSONObject pollQuestion, View view,
			Activity mContext, int position,
			PollQuestionsAdapter qa, UserProfile loggedInUser) {
		this.setupUserHeader(pollQuestion, view, mContext);
		this.setupRightView(pollQuestion, view, mContext, loggedInUser);
		TextView questionLabel = (TextView) view
				.findViewById(R.id.question_label);
		questionLabel.setText(pollQuestion.optString("question"));

		// qa is kept because controlAction reads qa.fragment on tablets.
		this.mContext = mContext;
		this.qa = qa;
	
		
		Button leftButton=(Button) view.findViewById(R.id.left_vote_button);
		Button rightButton=(Button) view.findViewById(R.id.right_vote_button);
		// Both buttons are always reset to grey, so no earlier choice is highlighted.
		leftButton.setBackgroundColor(Color.parseColor("#898989"));
		rightButton.setBackgroundColor(Color.parseColor("#898989"));
		leftButton.setText(this.getButtonTitleForControl(pollQuestion.optString("left_answer_control")));
		rightButton.setText(this.getButtonTitleForControl(pollQuestion.optString("right_answer_control")));
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controlAction(pollQuestion, 0,mContext);
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controlAction(pollQuestion, 1,mContext);
			}
		});
	}

	/**
	 * optString returns "" for a missing key, so a missing code fails its check. For example, left
	 * HIDECONTROL with no right code returns false.
	 */
	public static boolean understandsControls(JSONObject pollQuestion){
		String[] controlValues={"GOTOELECTION","HIDECONTROL"};
		boolean foundLeft=false;
		for(int i=0;i<controlValues.length;i++){
			if(controlValues[i].equals(pollQuestion.optString("left_answer_control"))){
				foundLeft=true;
			}
		}
		if(!foundLeft){
			//didnt find a match.  This control type is not understood.
			return false;
		}
		boolean foundRight=false;
		for(int i=0;i<controlValues.length;i++){
			if(controlValues[i].equals(pollQuestion.optString("right_answer_control"))){
				foundRight=true;
			}
		}
		if(!foundRight){
			//didnt find a match.  This control type is not understood.
			return false;
		}
		return true;
	}
	/**
	 * Any code other than these two gives an empty label.
	 */
	public String getButtonTitleForControl(String controlValue){
		String title="";
		if("HIDECONTROL".equals(controlValue)){
			title="Hide Me!";
		}else if("GOTOELECTION".equals(controlValue)){
			title="Take Me!";
		}
		return title;
	}
	public void controlAction(final JSONObject pollQuestion,int answerIndex,Activity mContext) {
		String answer;
		
		// Index 1 reads the right code; any other index reads the left one.
		if(answerIndex==1){
			answer=pollQuestion.optString("right_answer_control");
		}else{
			answer=pollQuestion.optString("left_answer_control");
		}
		
		if("HIDECONTROL".equals(answer)){
			try {
				if(answerIndex==0){
					pollQuestion.put("answer", pollQuestion.optString("left_answer"));	
				}
				if(answerIndex==1){
					pollQuestion.put("answer", pollQuestion.optString("right_answer"));	
				}
				// answer_id here is the side index, 0 or 1, not an id from the server.
				pollQuestion.put("answer_id", answerIndex);
				new SubmitVoteTask().execute(pollQuestion);
				// Tablets remove the poll through the adapter's fragment and phones through the
				// hosting activity. If neither cast applies, the poll stays in the list.
				if(ShowOfHands.isTablet()){
					if(qa.fragment instanceof PollsTabletFragment){
						((PollsTabletFragment)qa.fragment).removePoll(pollQuestion);
					}
				}else{
					if(mContext instanceof PollListActivity){
						((PollListActivity)mContext).removePoll(pollQuestion);
					}
				
			    }
			}catch(Exception ex){
				// A failure while building or sending the vote is printed, and in that case the
				// poll is not removed.
				ex.printStackTrace();
			}
		}
	}
}
