/*
 * Shows a list of people profiles under three filters (suggested, following, followers), plus a
 * search box on the following filter. onCreate starts a background load through SohService, sets
 * the static selectedType to suggested, and wires each filter button to set selectedType, swap the
 * list adapter with the collection from resolveNetwork, and repaint the buttons through
 * updateFilterButtons. When the load finishes, the list is rebuilt for whatever selectedType holds
 * at that moment. Pressing Enter in the search box with at least three characters runs a search,
 * and its results read from NetworkingProfiles replace the list.
 */
package com.valvoza.soh.activity;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.ProfileListAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.NetworkingProfiles;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONObject;

public class ProfileListActivity extends ListActivity {
    public enum NetworkTypes {
        followers, following, suggested
    }
    /**
     * Static, so it is shared by every instance and outlives a single activity. The load task
     * reads it when it finishes to decide which list to show.
     */
    static NetworkTypes selectedType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_filter_and_search_row);
        NavigationHelper.setupLeftNav(this, "PEOPLE");
        getListView().setDivider(getResources().getDrawable(android.R.color.black));
        ((TextView)(findViewById(R.id.page_title))).setText("PEOPLE");
		((ImageView)(findViewById(R.id.right_button))).setVisibility(View.INVISIBLE);

        // onPostExecute runs on the main thread after onCreate returns, so selectedType is already
        // set to suggested by the time the finished load reads it, even though the task starts
        // first.
        new LoadPeopleProfilesTask().execute();
        selectedType = NetworkTypes.suggested;
        final Button i_follow_filter = (Button) findViewById(R.id.i_follow_filter);
        final Button suggested_users_filter = (Button) findViewById(R.id.suggested_users_filter);
        final Button follow_me_filter = (Button) findViewById(R.id.follow_me_filter);
        final EditText searchUsers = (EditText) findViewById(R.id.search_users);

        i_follow_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("People", "i_follow_filter!");
                selectedType = NetworkTypes.following;
                toggleOverallView(resolveNetwork(NetworkTypes.following));
                updateFilterButtons();
            }
        });

        suggested_users_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = NetworkTypes.suggested;
                toggleOverallView(resolveNetwork(NetworkTypes.suggested));
                updateFilterButtons();
            }
        });

        follow_me_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = NetworkTypes.followers;
                toggleOverallView(resolveNetwork(NetworkTypes.followers));
                updateFilterButtons();
            }
        });

        // Runs with selectedType set to suggested, so the suggested button is white and the search
        // row is hidden.
        updateFilterButtons();
        // Shows whatever featured data NetworkingProfiles holds before the load finishes. Unlike
        // toggleOverallView, this passes the collection straight to the adapter without copying it
        // or checking it for null.
        Collection<JSONObject> profiles = resolveNetwork(NetworkTypes.suggested);


        setListAdapter(new ProfileListAdapter(this, profiles));
        searchUsers.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    Log.i("People", "search users!");
                    String value = searchUsers.getText().toString();


                    // Searches shorter than three characters stop here with a toast. For example,
                    // "ab" has length 2 and is rejected. Returning false leaves the key event
                    // unconsumed.
                    if (value != null && ( value.toString().length() < 3)) {
                        Context context = getApplicationContext();
                        CharSequence text = "Please enter 3 characters for searches";
                        int duration = Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        return false;
                    }

                    // The text is handed to the task as its single argument and is read there as
                    // v[0].
                    new SearchForPeopleTask().execute(value);
                    // Returning true consumes the Enter press, so the EditText does not handle it
                    // as well.
                    return true;
                }
                // Key-up events and any other key pass through to the view.
                return false;
            }
        });
    }

    /**
     * Resets all three buttons to dark grey and hides the search row, then turns only the button
     * matching selectedType white. The search row is shown only for following. If selectedType is
     * null, no button is highlighted.
     */
    public void updateFilterButtons() {
        final Button i_follow_filter = (Button) findViewById(R.id.i_follow_filter);
        final Button suggested_users_filter = (Button) findViewById(R.id.suggested_users_filter);
        final Button follow_me_filter = (Button) findViewById(R.id.follow_me_filter);
        final LinearLayout searchRow = (LinearLayout) findViewById(R.id.profile_filter_and_search_row_search);

        i_follow_filter.setTextColor(Color.parseColor("#343434"));
        suggested_users_filter.setTextColor(Color.parseColor("#343434"));
        follow_me_filter.setTextColor(Color.parseColor("#343434"));
        searchRow.setVisibility(View.GONE);

        if(selectedType == NetworkTypes.suggested) {
            suggested_users_filter.setTextColor(Color.parseColor("#FFFFFF"));
        }

        if(selectedType == NetworkTypes.following) {
            i_follow_filter.setTextColor(Color.parseColor("#FFFFFF"));
            searchRow.setVisibility(View.VISIBLE);
        }

        if(selectedType == NetworkTypes.followers) {
            follow_me_filter.setTextColor(Color.parseColor("#FFFFFF"));
        }            
    }

    /**
     * Maps each enum value to its NetworkingProfiles getter. The throw can only be reached when
     * type is null, because every one of the three values has a branch.
     */
    private Collection<JSONObject> resolveNetwork(NetworkTypes type) {
        if(NetworkTypes.followers.equals(type)) {
            return NetworkingProfiles.getFollowers();
        } else if(NetworkTypes.following.equals(type)) {
            return NetworkingProfiles.getFollowing();
        } else if(NetworkTypes.suggested.equals(type)) {
            return NetworkingProfiles.getFeatured();
        }
        throw new RuntimeException("Unknown network: " + type);
    }

    /**
     * Copies the collection into a new list, and a null collection becomes an empty list, so the
     * adapter always gets a non-null list.
     */
    public void toggleOverallView(Collection<JSONObject> profiles) {
        setListAdapter(new ProfileListAdapter(this, profiles != null ? new ArrayList<>(profiles) : Collections.<JSONObject>emptyList()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only the first.
        NotificationHelper.checkPendingNotifications(this);
    }
    
    private class LoadPeopleProfilesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            // hasError on the returned object is the only signal of failure. Its data is read
            // later from NetworkingProfiles, not from this result.
            if (SohService.loadPeopleProfiles().hasError) {
                return false;
            }
            return true;
        }

        protected void onPostExecute(final Boolean success) {
            // On failure only a toast is shown, and the list keeps whatever it showed before.
            if(!success) {
                Toast.makeText(getApplicationContext(), "Unable to fetch people profiles!", Toast.LENGTH_LONG).show();
                return;
            }

            // The filter the user has picked meanwhile stays shown.
            Collection<JSONObject> profiles = resolveNetwork(selectedType);
            setListAdapter(new ProfileListAdapter(ProfileListActivity.this, profiles));
        }
    }

    /**
     * Results are not returned from doInBackground. onPostExecute reads them from
     * NetworkingProfiles.getResults after the search call has stored them.
     */
    private class SearchForPeopleTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... v) {
            SohService.searchForPeople(v[0]);
            return null;
        }

        protected void onPostExecute(final Void v) {
            Collection<JSONObject> resultsFromSearch = NetworkingProfiles.getResults();
            Log.i("People", "users found: " + resultsFromSearch);

            // An empty result leaves the current list in place and only shows a toast.
            if(resultsFromSearch.isEmpty()) {
                Toast.makeText(getApplicationContext(), "No Results Found", Toast.LENGTH_SHORT).show();
            } else {
                toggleOverallView(resultsFromSearch);
            }
        }
    }
}
