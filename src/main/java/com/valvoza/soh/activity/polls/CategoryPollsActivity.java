/*
 * Shows one category's polls in a paged, swipe-refreshable list, lets the user follow or unfollow
 * that category, and copies device location into static fields on ShowOfHands. Paging runs on
 * three fields: currentPage, lastPage and doingbackground. fetchPolls starts a GetPollsDataTask
 * unless the last load came back empty, and each task loads one page of 14 rows and moves
 * currentPage forward only when that page had rows. Refresh, search and a reload on resume all
 * reset the list to the lone search row and page 0 before fetching. Categories are loaded once in
 * onCreate, flipped in memory by the follow button and then saved, and the button image is redrawn
 * after each step.
 */
package com.valvoza.soh.activity.polls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.InlineResultScrollListener;
import com.valvoza.soh.helper.MultiScrollListener;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CategoryPollsActivity extends AppCompatActivity implements
        LocationListener {

    private LocationManager locationManager;
    private String provider;
    private String mCategory;
    /**
     * Counts down once per location update, including the last known location fed in from
     * onCreate; once it drops below zero the listener is removed. Starting at 10, the eleventh
     * call takes it to -1 and stops updates.
     */
    private int maxUpdates = 10;
    CategoryPollsActivity activity;
    /**
     * Set in a task's background step and cleared in its onPostExecute. While it is set, any other
     * task returns SKIP without loading.
     */
    public boolean doingbackground;
    public PollQuestionsAdapter adapter;
    /**
     * currentPage is the next page to request and lastPage is the page most recently loaded, with
     * -1 meaning none yet. They are equal only when the last load added no rows: page 0 returns 14
     * rows (lastPage 0, currentPage 1), then page 1 returns 0 rows (lastPage 1, currentPage stays
     * 1), so fetchPolls stops.
     */
    public int currentPage = 0;
    public int lastPage = -1;
    /**
     * The adapter is built on this same list, so edits here show after notifyDataSetChanged. Index
     * 0 holds the search object after every reset, and fetched rows follow it.
     */
    public List<JSONObject> pollQuestions = new ArrayList<JSONObject>();
    /**
     * newpolls starts null; it is written on the background thread and read in onPostExecute.
     * categories is filled by LoadCategoriesTask.
     */
    List<JSONObject> newpolls, categories = new ArrayList<>();
    UserProfile up;
    private String TAG = CategoryPollsActivity.class.getSimpleName();
    SwipeRefreshLayout swipeLayout;
    AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * The same instance is put back at the head of the list on every reset, so the search row
     * survives refreshes.
     */
    JSONObject search = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doingbackground = false;
        setContentView(R.layout.activity_category_polls);

        TextView mCategoryLabel = findViewById(R.id.category_label);


        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // The id is kept as a string, default "1". It is passed to the poll query and parsed
            // with Long.valueOf when matching categories.
            mCategory = "" + bundle.getInt("category_id", 1);
            String category = bundle.getString("category");
            mCategoryLabel.setText(category);
        }

        // Get the location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // With false, a provider may be chosen even if it is disabled. A null result also skips
        // the update request in onResume.
        provider = locationManager.getBestProvider(criteria, false);
        if (provider != null) {

            // we have a provider, let's try to get the last place we were

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    // Routing the cached fix through the listener sets the static coordinates at
                    // once and uses up one of maxUpdates.
                    onLocationChanged(location);
                }

            }
        }
        // The profile is read and the provider closed straight away; onResume reads it again.
        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();

        // hook up swipey refresh capabilities
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Order matters: clear the rows, put back the search row, reset both counters to 0
                // and -1 so fetchPolls sees them differ and starts a task for page 0.
                swipeLayout.setRefreshing(true);
                pollQuestions.clear();
                pollQuestions.add(search);
                currentPage = 0;
                lastPage = -1;
                adapter.notifyDataSetChanged();
                fetchPolls();

            }
        });

        ListView listView = findViewById(R.id.poll_list);
        listView.setCacheColorHint(0);
        View padder = new View(getApplicationContext());
        padder.setVisibility(View.INVISIBLE);
        padder.setLayoutParams(new ListView.LayoutParams(20, 20));
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        Resources res = getResources();
        listView.setDivider(res.getDrawable(android.R.color.black));
        // The adapter must exist before fetchPolls, because the task's onPostExecute calls
        // notifyDataSetChanged on it.
        adapter = new PollQuestionsAdapter(this, pollQuestions);


        // The list is empty on create, so page 0 is requested here; onResume then finds one row
        // and reloads only if the GlobalState flag asks for it.
        if (pollQuestions.size() < 1) {
            currentPage = 0;
            pollQuestions.add(search);
             fetchPolls();
        }
        listView.setAdapter(adapter);

        InlineResultScrollListener inlineResultScrollListener = new InlineResultScrollListener();

        MultiScrollListener multiScrollListener = new MultiScrollListener();
        multiScrollListener.addScrollListener(inlineResultScrollListener);

        listView.setOnScrollListener(multiScrollListener);

        View padder2 = new View(this);
        // Footer height is 30 dp times 2, or 60 dp in pixels; at density 2.0 that is 120 px.
        padder2.setLayoutParams(new ListView.LayoutParams(10, (int) (getResources().getDisplayMetrics().density * 30.0f * 2.0f)));
        listView.addFooterView(padder2);
        activity = this;

        // Load categories
        new LoadCategoriesTask().execute();

        // Hook up follow category button
        ImageView followButton = findViewById(R.id.follow_button);
        followButton.setClickable(true);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollowStatus();
            }
        });


    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        ShowOfHands.latitude = lat;
        ShowOfHands.longitude = lng;
        maxUpdates--;
        if (maxUpdates < 0) {
            locationManager.removeUpdates(this);

        }

    }

    /**
     * Resets the list and paging like a refresh, stores list type 10 and the search text on the
     * GlobalState application object, then fetches page 0.
     */
    public void searchPolls(String searchthis) {
        Log.d("PollListActivity", "going to search polls");
        pollQuestions.clear();
        pollQuestions.add(search);
        adapter.notifyDataSetChanged();
        currentPage = 0;
        lastPage = -1;
        ((GlobalState) getApplication()).pollListType = 10;
        ((GlobalState) getApplication()).pollSearchValue = searchthis;
        fetchPolls();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }



    public void onResume() {
        super.onResume();
        Log.d(TAG, "resuming");
        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();
        if(provider != null) {
            try {
                // Updates at most every 400 ms or every 1 metre. Without a location permission the
                // SecurityException is caught and logged, and the screen works without location.
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            }
            catch(SecurityException se) {
                se.printStackTrace();
            }
        }
        // Reloads when the list is empty or GlobalState.shouldReloadPolls is set; this method does
        // not clear that flag.
        if (pollQuestions.size() < 1 || ((GlobalState) getApplication()).shouldReloadPolls) {
            Log.d(TAG, "reloading");
            pollQuestions.clear();
            pollQuestions.add(search);
            adapter.notifyDataSetChanged();
            lastPage = -1;
            currentPage = 0;
            fetchPolls();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the request in onResume, so updates stop while the screen is not in front.
        locationManager.removeUpdates(this);

    }


    public void fetchPolls() {
        Log.d(TAG, "size: " + pollQuestions.size() + " list: " + "14" +
                " cp: " + currentPage + " lp: " + lastPage);
        // Equal counters mean the previous page was empty, so no task is started.
        if (lastPage == currentPage) {
            Log.d(TAG, "EOL");
        } else {
            Log.d(TAG, "checking call for more polls." + "14" + " cp " + currentPage);
            new GetPollsDataTask().execute();
        }
    }

    /**
     * JSONObject does not override equals, so this removes only the same instance that the adapter
     * holds.
     */
    public void removePoll(JSONObject removed) {
        pollQuestions.remove(removed);
        adapter.notifyDataSetChanged();
    }
    //-------------------Async Task For Fetching Poll Data--------------------------------

    private class GetPollsDataTask extends AsyncTask<Void, Void, String> {
        // The page this task loads. A refresh or search before it ends makes its rows stale.
        int page;

        @Override
        protected String doInBackground(Void... params) {

            // The flag is set here and cleared in onPostExecute. A task that returns SKIP leaves
            // it untouched.
            if (doingbackground == true) {
                Log.d(TAG, "already fetching");
                return "SKIP";
            } else {
                doingbackground = true;
                // Records which page this task loaded. If a reset changes currentPage before
                // onPostExecute, these rows are dropped.
                page = currentPage;
                // Returns without loading, so onPostExecute works with whatever newpolls already
                // holds, an empty list after an earlier clear.
                if (lastPage == currentPage) {
                    Log.d(TAG, "end of list");
                    return "OK";
                }
                // Page size is 14; the result can be null, which onPostExecute handles by only
                // stopping the spinner.
                newpolls = SohService.loadPollQuestions(currentPage, 14, mCategory, CategoryPollsActivity.this);
                return "OK";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("SKIP".equals(result)) {
                return;
            }
            Log.v(TAG, "in post execute");
            // A refresh or search meanwhile was skipped as "already fetching": it loads now
            // instead of these rows.
            if (page != currentPage) {
                doingbackground = false;
                fetchPolls();
                return;
            }
            if (newpolls == null) {
                doingbackground = false;
                swipeLayout.setRefreshing(false);
                return;
            }
            // The rows are appended and lastPage is set to the page just loaded; currentPage moves
            // on only if rows came back, so an empty page leaves both equal and ends paging.
            pollQuestions.addAll(newpolls);
            adapter.notifyDataSetChanged();
            lastPage = currentPage;

            if (newpolls.size() > 0) {
                currentPage++;
            }
            // Emptied so that a later end-of-list task, which skips the load, adds nothing.
            newpolls.clear();
            Log.v(TAG, "cp: " + currentPage + " lp: " + lastPage);
            doingbackground = false;
            swipeLayout.setRefreshing(false);
        }
    }

    private void updateFollowButton() {
        final ImageView followButton = findViewById(R.id.follow_button);
        // Starts from the follow image, so the button reads follow unless a matching category has
        // selected 1.
        followButton.setImageResource(R.drawable.en_follow_button);
        for(JSONObject category : categories) {
            // Long.valueOf gives a boxed Long that is unboxed against the long from optLong, so
            // the test compares values: "7" matches a flag of 7.
            if(Long.valueOf(mCategory) == category.optLong("flag")) {
                if(category.optInt("selected") == 1) {
                    followButton.setImageResource(R.drawable.en_unfollow_button);
                }
            }
        }
    }

    /**
     * Flips selected between 1 and 0 on each category whose flag matches; any value other than 1
     * becomes 1. Then it saves the whole list in the background and redraws the button after the
     * save.
     */
    private void toggleFollowStatus() {
        try {
            for (JSONObject category : categories) {
                if(Long.valueOf(mCategory) == category.optLong("flag")) {
                    if (category.optInt("selected") == 1) {
                        category.put("selected", 0);
                    } else {
                        category.put("selected", 1);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        new SaveCategoriesTask().execute();
    }

    /**
     * Fills categories off the main thread and sets the follow button once they arrive, so the
     * button shows follow until then.
     */
    private class LoadCategoriesTask extends AsyncTask<Void, Void, List<JSONObject>> {
        @Override
        protected void onPostExecute(List<JSONObject> result) {
            categories.addAll(result);
            updateFollowButton();
        }

        @Override
        protected List<JSONObject> doInBackground(Void... params) {
            return SohService.loadPollCategories();
        }
    }

    private class SaveCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            updateFollowButton();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SohService.savePollCategories(categories);
            return null;
        }
    }
    //-------------------End Region Async Task For Fetching Poll Data--------------------------------
}
