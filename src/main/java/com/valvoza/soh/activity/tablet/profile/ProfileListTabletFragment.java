package com.valvoza.soh.activity.tablet.profile;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.adapter.ProfileListAdapter;
import com.valvoza.soh.model.NetworkingProfiles;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.Collection;

import org.json.JSONObject;

public class ProfileListTabletFragment extends Fragment {

    /**
     * Static, so every instance shares it, and each onCreateView overwrites it. It must be
     * non-null before the follow counts are written onto the buttons.
     */
    private static UserProfile up;
    public static String displayedScreenName;
    /**
     * The current filter, which updateFilterButtons reads to pick the highlighted button. It is
     * static, so it is shared across instances and reset to suggested on each onCreateView.
     */
    static NetworkTypes selectedType;

    public enum NetworkTypes {
        followers, following, suggested
    }

    /**
     * Builds the view and wires listeners. The list itself is filled later by the load task, which
     * runs asynchronously and may finish after this returns.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        //Initialize fragment view
        final View inflatedView = inflater.inflate(R.layout.fragment_profile_filter_and_search_row_tablet, container, false);
        //Initialize User
        SohDataProvider dataProvider = new SohDataProvider(getActivity());
        up = dataProvider.getUserProfile();
        // The provider is closed right after the single read, so up is the only copy of the
        // profile kept here.
        dataProvider.close();

        selectedType = ProfileListTabletFragment.NetworkTypes.suggested;

        final LoadPeopleProfilesTask loadPeopleProfilesTask = new LoadPeopleProfilesTask();
        // The task finds the list through getActivity().findViewById, so the fragment's view must
        // already be attached to the activity when onPostExecute runs.
        loadPeopleProfilesTask.execute();

        //Get buttons to filter
        Button iFollowFilter = (Button) inflatedView.findViewById(R.id.i_follow_filter);
        Button suggestedUsersFilter = (Button) inflatedView.findViewById(R.id.suggested_users_filter);
        Button followMeFilter = (Button) inflatedView.findViewById(R.id.follow_me_filter);
        final EditText searchUsersFilter = (EditText) inflatedView.findViewById(R.id.search_users);

        //Set text on filter buttons
        iFollowFilter.setText("following " + up.followingCount);
        followMeFilter.setText(up.followerCount + " followers");

        iFollowFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // selectedType is set before updateFilterButtons runs, so the highlight matches
                // the list being shown.
                selectedType = ProfileListTabletFragment.NetworkTypes.following;

                final Collection<JSONObject> network =
                        resolveNetwork(ProfileListTabletFragment.NetworkTypes.following);
                toggleOverallViewAndRegisterListViewListener(network);
                updateFilterButtons();
            }
        });
        suggestedUsersFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("People", "i_follow_filter!");
                selectedType = ProfileListTabletFragment.NetworkTypes.suggested;

                final Collection<JSONObject> network =
                        resolveNetwork(ProfileListTabletFragment.NetworkTypes.suggested);
                toggleOverallViewAndRegisterListViewListener(network);
                updateFilterButtons();
            }
        });
        followMeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("People", "i_follow_filter!");
                selectedType = ProfileListTabletFragment.NetworkTypes.followers;

                final Collection<JSONObject> network =
                        resolveNetwork(ProfileListTabletFragment.NetworkTypes.followers);
                toggleOverallViewAndRegisterListViewListener(network);
                updateFilterButtons();
            }
        });

        ImageView searchButton = (ImageView) inflatedView.findViewById(R.id.search_button);
        searchButton.setClickable(true);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String usernameToSearchFor = searchUsersFilter.getText().toString();
                // Input shorter than three characters only shows a toast. For example, "ab" is
                // rejected and "abc" starts a SearchForPeopleTask.
                if (usernameToSearchFor != null && usernameToSearchFor.length() < 3) {
                    Toast.makeText(getActivity(), "Please enter 3 characters for searches",
                            Toast.LENGTH_SHORT).show();
                } else {
                    new SearchForPeopleTask().execute(usernameToSearchFor);
                }
            }
        });

        searchUsersFilter.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers a search. The key-up and all other keys fall
                // through to return false, so normal typing still reaches the EditText.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    String usernameToSearchFor = searchUsersFilter.getText().toString();

                    if (usernameToSearchFor != null && usernameToSearchFor.length() < 3) {
                        Toast.makeText(getActivity(), "Please enter 3 characters for searches",
                                Toast.LENGTH_SHORT).show();
                        // Returning false on short input leaves the Enter event unconsumed, while
                        // a started search returns true to consume it.
                        return false;
                    }
                    new SearchForPeopleTask().execute(usernameToSearchFor);

                    return true;
                }
                return false;
            }
        });

        return inflatedView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Finds the buttons through the activity, so the fragment must be attached and its layout in
     * the activity's view tree. All three are first reset to the dark color, then the button
     * matching selectedType is turned white, so exactly one is highlighted.
     */
    public void updateFilterButtons() {
        Button iFollowFilter = (Button) getActivity().findViewById(R.id.i_follow_filter);
        Button suggestedUsersFilter = (Button) getActivity().findViewById(R.id.suggested_users_filter);
        Button followMeFilter = (Button) getActivity().findViewById(R.id.follow_me_filter);
        iFollowFilter.setTextColor(Color.parseColor("#343434"));
        suggestedUsersFilter.setTextColor(Color.parseColor("#343434"));
        followMeFilter.setTextColor(Color.parseColor("#343434"));

        if (selectedType == NetworkTypes.suggested) {
            suggestedUsersFilter.setTextColor(Color.parseColor("#FFFFFF"));
        }
        if (selectedType == NetworkTypes.following) {
            iFollowFilter.setTextColor(Color.parseColor("#FFFFFF"));
        }
        if (selectedType == NetworkTypes.followers) {
            followMeFilter.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Maps a filter to its collection in NetworkingProfiles, with suggested mapping to the
     * featured list. A null argument matches no branch and throws a RuntimeException with the
     * message "Unknown network: null".
     */
    private Collection<JSONObject> resolveNetwork(NetworkTypes network) {
        if (NetworkTypes.followers.equals(network)) {
            return NetworkingProfiles.getFollowers();
        } else if (NetworkTypes.following.equals(network)) {
            return NetworkingProfiles.getFollowing();
        } else if (NetworkTypes.suggested.equals(network)) {
            return NetworkingProfiles.getFeatured();
        } else {
            throw new RuntimeException("Unknown network: " + network);
        }
    }

    /**
     * Convenience overload that finds the list view through the activity before delegating.
     */
    public void toggleOverallViewAndRegisterListViewListener(
            Collection<JSONObject> profilesRelationships) {

        ListView searchListView = (ListView) getActivity().findViewById(R.id.profilelist);
        toggleOverallViewAndRegisterListViewListener(profilesRelationships, searchListView);
    }

    /**
     * Each call creates a fresh ProfileListAdapter and a fresh click listener, replacing whatever
     * the list held before. The adapter gets a back-reference to this fragment.
     */
    public void toggleOverallViewAndRegisterListViewListener(
            Collection<JSONObject> profilesRelationships, ListView searchListView) {

            ProfileListAdapter searchAdapter = new ProfileListAdapter(getActivity(),
                    profilesRelationships);
            searchAdapter.fragment = this;
            searchListView.setAdapter(searchAdapter);

            searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                    // The screen name is read from the adapter's item at position.
                    // Any failure here is only logged and the click does nothing. This includes
                    // the activity not being a TabletActivity.
                    try {
                        ((TabletActivity) getActivity())
                                .showPublicProfile(((JSONObject) l.getItemAtPosition(position))
                                        .optString("screen_name"));
                    } catch (Exception e) {
                        Log.e("issue: ", e.toString());
                    }
                }

            });


    }



    // Loads the people profiles and shows the suggested users
    private class LoadPeopleProfilesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Yields true when the loadPeopleProfiles result has hasError false, and false otherwise.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            return SohService.loadPeopleProfiles().hasError ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Skips all UI work if the fragment was detached while the load ran.
            if(getActivity()==null){
                return;
            }
            // Any exception while filling the list is only printed, leaving the list as it was.
            try {
                if (success) {
                    final Collection<JSONObject> network =
                            ProfileListTabletFragment.this.resolveNetwork(ProfileListTabletFragment.NetworkTypes.suggested);
                    ListView searchListView = (ListView) getActivity().findViewById(R.id.profilelist);
                    toggleOverallViewAndRegisterListViewListener(network, searchListView);
                    resolveNetwork(NetworkTypes.suggested);

                } else {

                    Toast.makeText(getActivity(), "Unable to fetch people profiles!",
                            Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the username search off the main thread. onPostExecute then reads the matches from
     * NetworkingProfiles.getResults.
     */
    private class SearchForPeopleTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            SohService.searchForPeople(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Both checks are needed because the list is looked up through the activity after this
            // fragment's view may already be gone.
            if (getActivity() == null || getView() == null) {
                return;
            }
            Collection<JSONObject> results = NetworkingProfiles.getResults();
            Log.i("People", "users found: " + results);
            // An empty result keeps the current list on screen and only shows a toast.
            if (results.isEmpty()) {
                Toast.makeText(getActivity(), "No Results Found", Toast.LENGTH_SHORT).show();
            } else {
                toggleOverallViewAndRegisterListViewListener(results);
            }
        }
    }
}
