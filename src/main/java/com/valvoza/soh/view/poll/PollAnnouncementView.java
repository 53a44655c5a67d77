/*
 * Binds an announcement poll row. It sets up the shared user header and right-side view inherited
 * from PollStandardView, then shows the question text. It adds no vote buttons, results or footer.
 */
package com.valvoza.soh.view.poll;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class PollAnnouncementView extends PollStandardView {

    @Override
    public void setupView(final JSONObject pollQuestion, View questionView, Activity context, int listPosition, PollQuestionsAdapter qa, UserProfile userProfile){
        this.qa = qa;
        setupUserHeader(pollQuestion,questionView,context);
        setupRightView(pollQuestion,questionView,context, userProfile);
        // optString shows empty text when "question" is missing.
        TextView questionLabel = (TextView) questionView.findViewById(R.id.question_label);
        questionLabel.setText(pollQuestion.optString("question"));
        mContext = context;
    }

}
