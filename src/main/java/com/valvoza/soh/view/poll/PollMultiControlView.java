/*
 * Binds a poll row whose answers are navigation controls rather than votes. Each entry of the
 * "randomized" array is an "id,code" string that fills the next of ten fixed answer buttons. The
 * button is titled from the code, highlighted when its id equals the stored answer_id, and wired
 * to switch the poll list. understandsControls lets callers check beforehand that every code is
 * one this class knows. multiControlAction reads qa, which setupView stores, to reach the tablet
 * fragment.
 */
package com.valvoza.soh.view.poll;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.tablet.poll.PollsTabletFragment;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class PollMultiControlView extends PollStandardView {

    @Override
    public void setupView(final JSONObject pollQuestion, View questionView, final Activity context, int position, PollQuestionsAdapter qa, UserProfile userProfile){

        setupUserHeader(pollQuestion,questionView,context);
        setupRightView(pollQuestion,questionView,context, userProfile);

        TextView questionLabel = (TextView) questionView.findViewById(R.id.question_label);
        questionLabel.setText(pollQuestion.optString("question"));
        mContext = context;
        this.qa = qa;
        try {
            int buttonNumber = 0;
            // Entries fill slots in array order, so entry i lands on button answer<i>. Only ten
            // buttons exist.
            for(int i = 0;i<pollQuestion.getJSONArray("randomized").length();i++){
                String row = pollQuestion.getJSONArray("randomized").getString(i);
                Button button = null;
                // buttonNumber advances in step with i, so it selects the layout button for the
                // current slot.
                switch(buttonNumber){
                    case 0:
                        button = (Button)questionView.findViewById(R.id.answer0_button);
                        break;
                    case 1:
                        button = (Button)questionView.findViewById(R.id.answer1_button);
                        break;
                    case 2:
                        button = (Button)questionView.findViewById(R.id.answer2_button);
                        break;
                    case 3:
                        button = (Button)questionView.findViewById(R.id.answer3_button);
                        break;
                    case 4:
                        button = (Button)questionView.findViewById(R.id.answer4_button);
                        break;
                    case 5:
                        button = (Button)questionView.findViewById(R.id.answer5_button);
                        break;
                    case 6:
                        button = (Button)questionView.findViewById(R.id.answer6_button);
                        break;
                    case 7:
                        button = (Button)questionView.findViewById(R.id.answer7_button);
                        break;
                    case 8:
                        button = (Button)questionView.findViewById(R.id.answer8_button);
                        break;
                    case 9:
                        button = (Button)questionView.findViewById(R.id.answer9_button);
                        break;
                }
                button.setVisibility(View.VISIBLE);
                // tmp[0] is the answer id and tmp[1] the control code. If an entry has no comma,
                // tmp[1] throws. The catch below then ends binding, and the remaining slots keep
                // their current state.
                String[] tmp = row.split(",");
                // The code is copied into a final local so the click listener created below can
                // capture it.
                final String controlCode = tmp[1];
                if(button != null)
                    button.setText(getButtonTitleForControl(tmp[1]));

                // optInt returns 0 when answer_id is missing. So with no stored answer, an entry
                // whose id is 0 still gets the selected colour. Every other button gets the second
                // colour.
                if(pollQuestion.optInt("answer_id") == Integer.valueOf(tmp[0]).intValue()){
                    button.setBackgroundColor(Color.parseColor("#0A0A0A"));
                }else{
                    button.setBackgroundColor(Color.parseColor("#898989"));
                }
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The click does not vote; it only runs the navigation action for this
                        // code.
                        multiControlAction(pollQuestion, controlCode, context);
                    }
                });
                buttonNumber++;
            }
            // Hides every slot past the last one filled. For example, three entries leave
            // buttonNumber at 3, so buttons 3 through 9 become GONE. If all ten are filled, this
            // loop does nothing.
            for(int i = buttonNumber; i<10; i++){
                switch(i){
                    case 0:
                        questionView.findViewById(R.id.answer0_button).setVisibility(View.GONE);
                        break;
                    case 1:
                        questionView.findViewById(R.id.answer1_button).setVisibility(View.GONE);
                        break;
                    case 2:
                        questionView.findViewById(R.id.answer2_button).setVisibility(View.GONE);
                        break;
                    case 3:
                        questionView.findViewById(R.id.answer3_button).setVisibility(View.GONE);
                        break;
                    case 4:
                        questionView.findViewById(R.id.answer4_button).setVisibility(View.GONE);
                        break;
                    case 5:
                        questionView.findViewById(R.id.answer5_button).setVisibility(View.GONE);
                        break;
                    case 6:
                        questionView.findViewById(R.id.answer6_button).setVisibility(View.GONE);
                        break;
                    case 7:
                        questionView.findViewById(R.id.answer7_button).setVisibility(View.GONE);
                        break;
                    case 8:
                        questionView.findViewById(R.id.answer8_button).setVisibility(View.GONE);
                        break;
                    case 9:
                        questionView.findViewById(R.id.answer9_button).setVisibility(View.GONE);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when every entry's code is one of the four listed controls. It returns
     * false at the first entry that does not match. An empty array returns true. For example,
     * ["1,GOTOHOTPOLLS", "2,OTHER"] fails on the second entry.
     */
    public static boolean understandsControls(JSONObject pollQuestion){
        String[] controls = new String[]{"GOTOHOTPOLLS","GOTORANDPOLLS","GOTOSOHPOLLS","GOTOTAPPOLLS"};
        Log.d("PollMultiControlView","Checking understanding");
        for(int x=0;x<pollQuestion.optJSONArray("randomized").length();x++){

            String row = pollQuestion.optJSONArray("randomized").optString(x);
            boolean match = false;
            // As in setupView, an entry without a comma throws here, and because it is not caught,
            // the exception reaches the caller.
            String[] tmp = row.split(",");  //tmp[0]=ID tmp[1]=StringOfCode
            for(int y=0;y<controls.length;y++){
                if(controls[y].equals(tmp[1])){
                    match = true;
                }
            }
            if(match == false){
                return false;
            }
        }
        Log.d("PollMultiControlView","Understanding OK");
        return true;
    }

    /**
     * Matching is exact and case-sensitive. Any code outside the four gives an empty string.
     */
    public String getButtonTitleForControl(String controlCode){
        String buttonTitle = "";

        if("GOTOHOTPOLLS".equals(controlCode)) {
            buttonTitle = "Hot List";
        }

        if("GOTORANDPOLLS".equals(controlCode)) {
            buttonTitle = "Random Poll";
        }

        if("GOTOSOHPOLLS".equals(controlCode)) {
            buttonTitle = "SOH List";
        }

        if("GOTOTAPPOLLS".equals(controlCode)) {
            buttonTitle = "The Tap";
        }

        return buttonTitle;
    }

    /**
     * On tablets the action goes to the adapter's fragment cast to PollsTabletFragment. On phones
     * it goes to the activity cast to PollListActivity. Either cast fails if the host is a
     * different class. qa must have been set by setupView first. An unknown code does nothing.
     */
    public void multiControlAction(JSONObject pollQuestion, String controlCode, Activity context){
        if("GOTOHOTPOLLS".equals(controlCode)) {
            if(ShowOfHands.isTablet())
                ((PollsTabletFragment)this.qa.fragment).showHotPolls();
            else
                ((PollListActivity) context).showHotPolls();
        }

        if("GOTORANDPOLLS".equals(controlCode)) {
            if(ShowOfHands.isTablet())
                ((PollsTabletFragment)this.qa.fragment).showRandomPoll();
            else
                ((PollListActivity) context).showRandomPoll();
        }

        if("GOTOTAPPOLLS".equals(controlCode)) {
            if(ShowOfHands.isTablet())
                ((PollsTabletFragment)this.qa.fragment).showTapPolls();
            else
                ((PollListActivity) context).showTapPolls();
        }

        if("GOTOSOHPOLLS".equals(controlCode)) {
            if(ShowOfHands.isTablet())
                ((PollsTabletFragment)this.qa.fragment).showSohPolls();
            else
                ((PollListActivity) context).showSohPolls();
        }

    }
}
