/*
 * Binds a two-photo poll row. It sizes both photo frames from the screen width and loads the two
 * images with Glide. Tapping a photo votes for left (0) or right (1) and first hides the
 * activity's expanded image. It shows or hides the result area and pick markers from the poll's
 * open state and stored answer. It then adds inline results, the footer, zoom buttons where the
 * platform allows, and the preview.
 */
package com.valvoza.soh.view.poll;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class PollPhotoView extends PollStandardView {

    @Override
    public void setupView(final JSONObject pollQuestion, View questionView, final Activity context, int listPosition, PollQuestionsAdapter qa, UserProfile userProfile){
        setupUserHeader(pollQuestion,questionView,context);
        setupRightView(pollQuestion,questionView,context, userProfile);
        mContext = context;
        this.qa = qa;

        final ImageView leftVoteButton = (ImageView) questionView.findViewById(R.id.left_vote_button);
        final ImageView rightVoteButton = (ImageView) questionView.findViewById(R.id.right_vote_button);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenDensity = displayMetrics.density;
        float screenWidth = displayMetrics.widthPixels;  //Get the screen width in pixels
        // Dividing by density turns pixels into density-independent units. For example, 1080 px at
        // density 3 gives 360.
        screenWidth = screenWidth / screenDensity;  //Adjust for the dpi density to get the screen width in dips

        if(ShowOfHands.isTablet()){
            // On tablets, 160 is removed for the side columns and the rest is halved. For example,
            // 1280 becomes (1280 - 160) / 2 = 560.
            screenWidth = (screenWidth - (160)) / 2;  //Half of the width left after removing the side columns in the tablet view
        }

        screenWidth = screenWidth - 75;  //Calculate the right margin/spacing between the two photo zones.
        // Continuing the phone example, 360 - 75 = 285, so each photo is 142.5 wide.
        float photoWidth = screenWidth / 2;  //Each photo gets half of the remaining width

        Resources r = context.getResources();

        // The width is converted back to pixels. For example, 142.5 at density 3 gives 427.5,
        // which rounds to 428 below.
        float fPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, photoWidth, r.getDisplayMetrics());

        FrameLayout leftFrameLayout = (FrameLayout) questionView.findViewById(R.id.left_frame_layout);
        FrameLayout rightFrameLayout = (FrameLayout) questionView.findViewById(R.id.right_frame_layout);

        ViewGroup.LayoutParams leftFrame = leftFrameLayout.getLayoutParams();
        ViewGroup.LayoutParams rightFrame = rightFrameLayout.getLayoutParams();

        // Each frame's height is set to the photo width, so both photo zones are square.
        leftFrame.height = Math.round(fPixels);
        rightFrame.height = Math.round(fPixels);

        leftVoteButton.setClickable(true);
        rightVoteButton.setClickable(true);
        Glide.with(mContext).load(pollQuestion.optString("left_image_url")).into(leftVoteButton);
        Glide.with(mContext).load(pollQuestion.optString("right_image_url")).into(rightVoteButton);
        // The expanded image is looked up in the whole activity, not in this row, and may be null.
        // The vote listeners check for null before hiding it.
        final ImageView expandedImage = (ImageView)mContext.findViewById(R.id.expandedimagebutton);
        leftVoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(expandedImage != null){
                    expandedImage.setVisibility(View.INVISIBLE);
                }
                voteAction(pollQuestion, 0, context);
            }
        });

        rightVoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(expandedImage != null){
                    expandedImage.setVisibility(View.INVISIBLE);
                }
                voteAction(pollQuestion, 1, context);
            }
        });

        LinearLayout resultView = (LinearLayout)questionView.findViewById(R.id.result_view);
        View picked_view_1 = questionView.findViewById(R.id.left_picked_view);
        View picked_view_2 = questionView.findViewById(R.id.right_picked_view);

        picked_view_1.setVisibility(View.INVISIBLE);
        picked_view_2.setVisibility(View.INVISIBLE);

        // A closed poll ("open" is 0) shows results without marking a side. An open poll shows
        // results and marks the side whose answer text equals "answer". Otherwise the result view
        // is GONE.
        if(pollQuestion.optInt("open") == 0){
            resultView.setVisibility(View.VISIBLE);
        }else if(pollQuestion.optString("answer") != null && pollQuestion.optString("left_answer").equals(pollQuestion.optString("answer"))){
            resultView.setVisibility(View.VISIBLE);
            picked_view_1.setVisibility(View.VISIBLE);
        }else if(pollQuestion.optString("answer") != null && pollQuestion.optString("right_answer").equals(pollQuestion.optString("answer"))){
            resultView.setVisibility(View.VISIBLE);
            picked_view_2.setVisibility(View.VISIBLE);
        }else{
            resultView.setVisibility(View.GONE);
        }

        // If building the inline result fails, the failure is only logged, so the footer, zoom
        // buttons and preview are still set up.
        try {
            setupInlineResult(questionView, pollQuestion, listPosition, qa);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupFooter(pollQuestion, questionView, context);

        final ImageView rightMagImage = (ImageView)questionView.findViewById(R.id.rightmagimage);
        final ImageView leftMagImage = (ImageView)questionView.findViewById(R.id.leftmagimage);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // Photo zoom is only offered on Ice Cream Sandwich and higher
            rightMagImage.setClickable(true);
            rightMagImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("PollPhotoView", "Trying to do photo zoom action");
                    // The tapped side's image view and its side name are passed so the zoom action
                    // knows which photo to enlarge.
                    photoZoomAction(pollQuestion, rightVoteButton, "right", context);
                }
            });

            leftMagImage.setClickable(true);
            leftMagImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    photoZoomAction(pollQuestion, leftVoteButton, "left", context);
                }
            });
        }else{
            // Without zoom support, the magnifier icons are hidden but keep their space.
            rightMagImage.setVisibility(View.INVISIBLE);
            leftMagImage.setVisibility(View.INVISIBLE);
        }

        // The preview is set up last, after the footer and zoom controls.
        setupPreview(pollQuestion, questionView, context);
    }

}
