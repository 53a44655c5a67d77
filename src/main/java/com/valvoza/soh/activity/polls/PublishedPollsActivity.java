/*
 * Lists the polls published by one user, whose screen name comes in the "screen_name" extra and
 * also titles the screen. GetPollsDataTask loads polls through SohService with list type 3,
 * appends them to pollQuestions and refreshes the static adapter that displays that list.
 * currentPage, lastPage and doingbackground together decide whether a fetch is started, skipped or
 * ignored. Only page 0 is ever requested. adapter and screenName are static, so every instance of
 * this activity shares them.
 */
package com.valvoza.soh.activity.polls;

import android.app.ListActivity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.InlineResultScrollListener;
import com.valvoza.soh.helper.MultiScrollListener;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PublishedPollsActivity extends ListActivity {
    /**
     * Replaced by each onCreate; the task reaches it through the class rather than through the
     * instance.
     */
    public static PollQuestionsAdapter adapter;
    public static String screenName;

    List<JSONObject> newpolls;
    UserProfile up;
    /**
     * lastPage -1 means nothing has been loaded yet. When it equals currentPage, the current page
     * is already in the list.
     */
    public int currentPage = 0;
    public int lastPage = -1;
    public List<JSONObject> pollQuestions = new ArrayList<JSONObject>();
    /**
     * Set by the first running task in doInBackground and cleared in onPostExecute, so a second
     * task started meanwhile returns "SKIP".
     */
    public boolean doingbackground;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_published_polls);

        doingbackground = false;

        Bundle bundle = PublishedPollsActivity.this.getIntent().getExtras();
        if (bundle != null) {
            // With no extras, screenName keeps whatever value an earlier instance stored in it.
            PublishedPollsActivity.screenName = bundle.getString("screen_name");
        }

        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();

        getListView().setCacheColorHint(0);
        View emptyFooterView = new View(getApplicationContext());
        emptyFooterView.setVisibility(View.INVISIBLE);
        emptyFooterView.setLayoutParams(new AbsListView.LayoutParams(20, 20));

        getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        getListView().setDivider(getResources().getDrawable(android.R.color.black));
        // The adapter is given the same list object that the task appends to, so
        // notifyDataSetChanged alone shows new polls.
        adapter = new PollQuestionsAdapter(this, pollQuestions);

        // Resets the list and the paging state before the first fetch.
        pollQuestions.clear();
        adapter.notifyDataSetChanged();
        currentPage = 0;
        lastPage = -1;

        // The fetch completes asynchronously. Results reach the adapter on the main thread after
        // setListAdapter below has run.
        fetchPolls();

        this.setListAdapter(adapter);

        // Configure the list view
        InlineResultScrollListener inlinescrollListener = new InlineResultScrollListener();
        // A ListView holds one scroll listener, so the inline listener is wrapped in a
        // MultiScrollListener that can hold several.
        MultiScrollListener pollscrollListener = new MultiScrollListener();
        pollscrollListener.addScrollListener(inlinescrollListener);

        getListView().setOnScrollListener(pollscrollListener);

        View v = new View(this);
        // The footer is 60 dp tall, converted to pixels; at density 2.0 that is 2.0 * 30 * 2 = 120
        // px. It gives blank space below the last row.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(10, (int) (getResources().getDisplayMetrics().density * 30 * 2));
        v.setLayoutParams(lp);
        getListView().addFooterView(v);


        TextView tv = (TextView)findViewById(R.id.polls_title);
        // For example, screenName "sam" gives the title "sam POLLS".
        tv.setText(screenName  + " POLLS");
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void fetchPolls() {
        // Same check as in the task, made here so no task is started at all.
        if (lastPage == currentPage) {
            // Current page (last loaded) is the one that the scroll is fetching, so skip
            return;
        }

         new GetPollsDataTask().execute();

    }

    private class GetPollsDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Returning "SKIP" leaves doingbackground alone, because the task already running owns
            // the flag and clears it.
            if (PublishedPollsActivity.this.doingbackground) {
                return "SKIP";
            }
            PublishedPollsActivity.this.doingbackground = true;

            if (PublishedPollsActivity.this.lastPage == PublishedPollsActivity.this.currentPage) {
                // Current page (last loaded) is the one that the scroll is fetching, so skip
                return "OK";
            }

            // List type 3 means polls by user, and only page 0 is requested for it.
            if (PublishedPollsActivity.this.currentPage > 0) {
                // No pagination on polls by user
                return "OK";
            }

            // The result goes into the outer field newpolls, which onPostExecute reads on the main
            // thread.
            newpolls = SohService.loadPollQuestions(PublishedPollsActivity.this.currentPage,
                    3,
                    screenName,
                    PublishedPollsActivity.this);


            return "OK";
        }

        @Override
        protected void onPostExecute(final String result) {
            if ("SKIP".equals(result)) {
                return;
            }

            // A null result, for example a failed load, clears the busy flag but leaves the page
            // counters as they were, so a later fetch can try page 0 again.
            if (newpolls == null) {
                PublishedPollsActivity.this.doingbackground = false;
                return;
            }

            Log.v("PollListActivity-GetDataTask", "in post execute");
            PublishedPollsActivity.this.pollQuestions.addAll(newpolls);
            PublishedPollsActivity.adapter.notifyDataSetChanged();
            // Marks the page just appended as loaded. For example, 5 polls on page 0 give lp 0 and
            // cp 1.
            PublishedPollsActivity.this.lastPage = PublishedPollsActivity.this.currentPage;

            // currentPage moves on only when the page had polls. An empty page 0 leaves cp and lp
            // both at 0, so fetchPolls then returns early.
            if (PublishedPollsActivity.this.newpolls.size() > 0) {
                PublishedPollsActivity.this.currentPage++;
            }

            Log.v("PollListActivity-GetDataTask", "cp: " + PublishedPollsActivity.this.currentPage + " lp: " + PublishedPollsActivity.this.lastPage);
            PublishedPollsActivity.this.doingbackground = false;
            super.onPostExecute(result);
        }
    }

}
