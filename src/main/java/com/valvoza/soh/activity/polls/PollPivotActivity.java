/*
 * Shows, for one poll whose two answers are set against each other, how the voters of each answer
 * answered other polls, one entry at a time with swipes to page. The poll comes in as a JSON
 * string extra. Each resume shows a progress dialog and GetPivotFavoritesTask loads the entries
 * into favorites. updateUI then closes the dialog and draws the current entry's three rows of
 * percentage bars from its pivot_result. If the next entry has no result yet, LoadPivotTask
 * fetches it, stores it on that entry and redraws only if the user is still on that index.
 */
package com.valvoza.soh.activity.polls;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.helper.OnSwipeTouchListener;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PollPivotActivity extends AppCompatActivity {

    /**
     * Parsed from the "poll" extra; its id and its pivot_left_answer and pivot_right_answer labels
     * are used throughout.
     */
    JSONObject poll;

    List<JSONObject> favorites;
    UserProfile up;
    /**
     * currentFavorite is the index into favorites that updateUI draws.
     */
    int currentFavorite=0, lastUpdated = -1;

    /**
     * Kept so that updateUI can close the dialog opened in onResume.
     */
    DialogInterface dialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poll_pivot);

        String args = getIntent().getExtras().getString("poll");
        poll = JsonDataHelper.fromString(args);

        favorites = new ArrayList<>();

        TextView mPageTitle = findViewById(R.id.page_title);
        mPageTitle.setText(poll.optString("pivot_left_answer") + " vs " + poll.optString("pivot_right_answer"));

        ((ImageView)findViewById(R.id.nofavorites_image)).setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.right_button)).setVisibility(View.INVISIBLE);
        ((LinearLayout)findViewById(R.id.favorites_layout)).setVisibility(View.INVISIBLE);

        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();

        LinearLayout statsLayout = findViewById(R.id.stats_layout);
        ImageView notEnoughImage = findViewById(R.id.notenough_image);
        statsLayout.setVisibility(View.INVISIBLE);
        notEnoughImage.setVisibility(View.VISIBLE);

        TextView leftAnswerGroupLabel = findViewById(R.id.left_answer_group_label);
        leftAnswerGroupLabel.setText(poll.optString("pivot_left_answer") + " answered");
        TextView rightAnswerGroupLabel = findViewById(R.id.right_answer_group_label);
        rightAnswerGroupLabel.setText(poll.optString("pivot_right_answer") + " answered");

        RelativeLayout pivotLayout = findViewById(R.id.pivot_layout);
        pivotLayout.setOnTouchListener(new OnSwipeTouchListener(){
            // Swiping right steps back and stops at 0. Swiping left steps forward and stops at
            // size minus 1, which is -1 on an empty list; updateUI then just returns, and the next
            // right swipe clamps it back to 0.
            public boolean onSwipeRight(){
                currentFavorite--;
                if(currentFavorite < 0) {
                    currentFavorite=0;
                }
                updateUI();
                return true;
            }
            public boolean onSwipeLeft(){
                currentFavorite++;
                if(currentFavorite >= favorites.size()) {
                    currentFavorite=favorites.size()-1;
                }
                updateUI();
                return true;
            }
        });

    }

    public void onResume() {
        super.onResume();
        NotificationHelper.checkPendingNotifications(this);
        // Shown on every resume, since the entries are loaded again each time.
        dialog = ProgressDialog.show(this, "",
                "Loading... Please wait...", true);
        new GetPivotFavoritesTask().execute();
    }

    public void updateUI() {
        // Closed before the range check, so the dialog goes away even when there are no entries to
        // draw.
        dialog.dismiss();
        if(currentFavorite < 0 || currentFavorite >= favorites.size()) {
            return;
        }
        JSONObject pivot = favorites.get(currentFavorite);

        TextView favoriteSwipeInstructionsText = findViewById(R.id.favorite_swipe_instructions_text);
        favoriteSwipeInstructionsText.setText("Favorite " + (currentFavorite+1) + " of " + favorites.size() + ". Swipe left/right to load others.");

        TextView questionText = findViewById(R.id.question_text);
        questionText.setText(pivot.optString("question"));

        TextView rightAnswerText = findViewById(R.id.right_answer_text);
        rightAnswerText.setText(pivot.optString("right_answer"));

        TextView leftAnswerText = findViewById(R.id.left_answer_text);
        leftAnswerText.setText(pivot.optString("left_answer"));

        LinearLayout statsLayout = findViewById(R.id.stats_layout);
        ImageView notEnoughImage = findViewById(R.id.notenough_image);
        // Reset to the "not enough" image; the stats are shown again only when this entry has a
        // pivot_result.
        statsLayout.setVisibility(View.INVISIBLE);
        notEnoughImage.setVisibility(View.VISIBLE);

        if(pivot.optJSONObject("pivot_result") != null) {

            // LL and LR add up to the left-answer row's total and fill its two bars; RL and RR do
            // the same for the right-answer row.
            int pivotLeftLeft = pivot.optJSONObject("pivot_result").optInt("LL");

            int pivotLeftRight = pivot.optJSONObject("pivot_result").optInt("LR");

            int pivotRightLeft = pivot.optJSONObject("pivot_result").optInt("RL");


            int pivotRightRight = pivot.optJSONObject("pivot_result").optInt("RR");

            int totall = pivotLeftLeft + pivotLeftRight;
            int totalr = pivotRightLeft + pivotRightRight;

            double leftbox;
            double rightbox;

            LinearLayout leftAnswerLeftBar = findViewById(R.id.left_answer_left_bar);
            TextView leftAnswerLeftPercent = findViewById(R.id.left_answer_left_percent);
            LinearLayout leftAnswerRightBar = findViewById(R.id.left_answer_right_bar);
            TextView leftAnswerRightPercent = findViewById(R.id.left_answer_right_percent);
            LinearLayout rightAnswerLeftBar = findViewById(R.id.right_answer_left_bar);
            TextView rightAnswerLeftPercent = findViewById(R.id.right_answer_left_percent);
            LinearLayout rightAnswerRightBar = findViewById(R.id.right_answer_right_bar);
            TextView rightAnswerRightPercent = findViewById(R.id.right_answer_right_percent);

            if (totall < 1) {

                // With no votes both sides show 0% and the bars split evenly, 150 dp each.
                leftAnswerLeftPercent.setText("0%");
                leftAnswerRightPercent.setText("0%");
                leftAnswerLeftBar.getLayoutParams().width = convertDipToPixel(150);
                leftAnswerRightBar.getLayoutParams().width = convertDipToPixel(150);


            } else {


                // Integer division truncates, and the right side gets the rest: LL 1 and LR 2 give
                // 100/3 = 33%, and 67% on the right.
                int percent = (pivotLeftLeft * 100) / totall;

                leftAnswerLeftPercent.setText(percent + "%");
                leftAnswerRightPercent.setText((100 - percent) + "%");

                // Scales the left share to a 300 dp total; 1 of 3 gives 100 dp left and 200 dp
                // right.
                double math = 1.0 * pivotLeftLeft / totall * 300.0;

              //  Clamp the bar width to 50-250

                leftbox = math;

                // Keeps each bar between 50 and 250 dp: LL 1 and LR 99 give 3 dp, which is raised
                // to 50, so the right bar gets 250.
                if(leftbox < 50.0) {
                    leftbox = 50.0;
                }
                else {
                    if(leftbox > 250.0) {
                        leftbox = 250.0;
                    }
                }

                Log.d("PollPivotActivity", "leftbox is " + (int) leftbox + " ll " + pivotLeftLeft + " totall " + totall + " math " + math);

                leftAnswerLeftBar.getLayoutParams().width = convertDipToPixel((int) leftbox);
                leftAnswerRightBar.getLayoutParams().width = convertDipToPixel((300 - (int) leftbox));
            }

            if (totalr < 1) {
                rightAnswerLeftPercent.setText("0%");
                rightAnswerRightPercent.setText("0%");
                rightAnswerLeftBar.getLayoutParams().width = convertDipToPixel(150);
                rightAnswerRightBar.getLayoutParams().width = convertDipToPixel(150);

            } else {
                // Same sums for the right-answer row: RL 3 and RR 1 give 75% and 25%, and 225 dp
                // against 75 dp.
                int percent = (pivotRightLeft * 100) / totalr;

                rightAnswerLeftPercent.setText(percent + "%");
                rightAnswerRightPercent.setText((100 - percent) + "%");

                double math = ((1.0 * pivotRightLeft / totalr) * 300.0);

                //  Clamp the bar width to 50-250

                if(math < 50.0) {
                    math = 50.0;
                }
                else {
                    if(math > 250.0) {
                        math = 250.0;
                    }
                }

                rightbox = math;

                rightAnswerLeftBar.getLayoutParams().width = convertDipToPixel((int) rightbox);
                rightAnswerRightBar.getLayoutParams().width = convertDipToPixel(300 - (int) rightbox);
            }

            // The all-voters row uses the left and right counts under right_poll_raw inside
            // pivot_result, with the same truncated percentages and clamped bar widths.
            int all_left = pivot.optJSONObject("pivot_result").optJSONObject("right_poll_raw").optInt("left");
            int all_right = pivot.optJSONObject("pivot_result").optJSONObject("right_poll_raw").optInt("right");

            int all_total = all_left + all_right;


            LinearLayout allVotersLeftBar = findViewById(R.id.all_voters_left_bar);
            TextView allVotersLeftPercent = findViewById(R.id.all_voters_left_percent);
            LinearLayout allVotersRightBar = findViewById(R.id.all_voters_right_bar);
            TextView allVotersRightPercent = findViewById(R.id.all_voters_right_percent);

            if(all_total < 1) {
                allVotersLeftPercent.setText("0%");
                allVotersRightPercent.setText("0%");
                allVotersLeftBar.getLayoutParams().width = convertDipToPixel(150);
                allVotersRightBar.getLayoutParams().width = convertDipToPixel(150);
            }
            else {
                int percent = (all_left * 100) / all_total;
                allVotersLeftPercent.setText(percent + "%");
                allVotersRightPercent.setText((100 - percent) + "%");

                double math = 1.0 * all_left / all_total * 300.0;

                //  Clamp the bar width to 50-250

                if(math < 50.0) {
                    math = 50.0;
                }
                else {
                    if(math > 250.0) {
                        math = 250.0;
                    }
                }

                double box = math;
                allVotersLeftBar.getLayoutParams().width = convertDipToPixel((int) box);
                allVotersRightBar.getLayoutParams().width = convertDipToPixel(300 - (int) box);
            }

            statsLayout.setVisibility(View.VISIBLE);
            notEnoughImage.setVisibility(View.INVISIBLE);
        }
        // Prefetches the next entry's result when it is missing, so the next swipe can show it at
        // once.
        if(currentFavorite + 1 < favorites.size()) {
            if(favorites.get(currentFavorite + 1).optJSONObject("pivot_result") == null) {
                // Arguments are the poll id, the next entry's id and its index; the index comes
                // back to onPostExecute.
                new LoadPivotTask().execute(poll.optInt("id"), favorites.get(currentFavorite + 1).optInt("id"), currentFavorite + 1);
            }
        }
    }

    /**
     * Rounds the pixel size for a dip value at the screen density: 150 dp at density 2.0 is 300
     * px.
     */
    public int convertDipToPixel(int dip){
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,  getResources().getDisplayMetrics()));
    }

    private class GetPivotFavoritesTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPostExecute(Void result) {
            ImageView favoritesImage = findViewById(R.id.nofavorites_image);
            LinearLayout favoritesLayout = findViewById(R.id.favorites_layout);
            if(favorites.size() < 1) {

                favoritesImage.setVisibility(View.VISIBLE);
                favoritesLayout.setVisibility(View.INVISIBLE);
            } else {
                favoritesLayout.setVisibility(View.VISIBLE);
            }

            updateUI();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The list is cleared and refilled on the background thread, and onPostExecute reads
            // it after that step ends.
            List<JSONObject> results = SohService.getPivotFavorites(poll);
            // Replaced on the background thread, as each resume loads them again. The main thread
            // reads the list in onPostExecute.
            favorites.clear();
            favorites.addAll(results);

            return null;
        }
    }

    private class LoadPivotTask extends AsyncTask<Integer,Void,Integer> {
        @Override
        protected void onPostExecute(Integer index){
            // The boxed index is unboxed for the compare. If the user has swiped away, no redraw
            // happens, but the stored result is there when they come back.
            if(index == currentFavorite) {
                updateUI();
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            JSONObject pivot = SohService.getPivot(params[0],params[1]);
            if(pivot != null) {
                try {
                    // The result is stored on the entry at the index captured when the task
                    // started; any exception from put is ignored and the entry stays without a
                    // result.
                    favorites.get(params[2]).put("pivot_result", pivot);
                }
                catch (Exception e) {
                    // eat this.
                }
            }
            return params[2];
        }
    }
}
