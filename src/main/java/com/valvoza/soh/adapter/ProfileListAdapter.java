/*
 * Binds each profile JSON object to a list row with an avatar, a screen name, a location and a
 * follow or unfollow toggle. getView reuses or inflates the row, and buildRow fills it from the
 * item's fields and then calls buildButtons, which picks the toggle from
 * ProfileHelper.alreadyFollowing. Clicking the toggle sends the request to SohService on an
 * AsyncTask and updates the shared NetworkingProfiles lists right away. A follow also moves the
 * profile from the results list to the following list and refreshes the hosting screen's overall
 * view. On a tablet, the public fragment field must hold a ProfileListTabletFragment before any
 * follow click.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.ProfileListActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.profile.ProfileListTabletFragment;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.NetworkingProfiles;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileListAdapter extends ArrayAdapter<JSONObject> {
    private Activity context;

    /**
     * Sends the follow request off the UI thread; params[0] is the screen name passed to execute.
     */
    private class FollowUserTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            SohService.followUser(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Sends the unfollow request off the UI thread for the screen name in params[0].
     */
    private class UnfollowUserTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            SohService.unfollowUser(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Used only when the context is a TabletActivity, to refresh the view after a follow.
     */
    public Fragment fragment;

    /**
     * The collection is copied into a new ArrayList, so rows this adapter removes leave the
     * caller's collection unchanged.
     */
    public ProfileListAdapter(final Activity context, final Collection<JSONObject> collection) {
        super(context, R.layout.row_profiles_list_item, new ArrayList<>(collection));
        this.context = context;
    }

    @Override
    public View getView(final int position, final View inputView, final ViewGroup parent) {
        final LayoutInflater layoutInflater = context.getLayoutInflater();
        // Reuses a recycled row when the list supplies one; otherwise inflates a fresh one.
        final View view = inputView == null ? layoutInflater.inflate(R.layout.row_profiles_list_item, null, true) : inputView;

        view.setBackgroundColor(Color.parseColor("#ebebeb"));
        // A missing JSON key makes getString throw, and that is logged here. An empty View is
        // returned in place of the row, so one bad item yields a blank row instead of a crash.
        try {
            return buildRow(position, view);
        } catch (Exception e) {
            Log.e("PeopleAdapter", "No view!", e);
        }

        return new View(context);
    }

    private View buildRow(final int position, final View view) throws JSONException {
        final JSONObject item = getItem(position);
        final ImageView ivImage = (ImageView) view.findViewById(R.id.avatarImage);
        final String url = item.getString("avatar_url");

        // If the image view's tag already equals this URL, the image is kept as is. A URL longer
        // than 5 characters is loaded with Glide after clearing the old image. Anything else shows
        // the default avatar.
        if (url != null && ivImage.getTag() != null && ivImage.getTag().equals(url)) {
            ivImage.setVisibility(View.VISIBLE);
        } else if (url != null &&  url.length() > 5) {
            ivImage.setImageResource(0);
            Glide.with(context).load(url).into(ivImage);
        } else {
            ivImage.setVisibility(View.VISIBLE);
            ivImage.setImageResource(R.drawable.default_avatar);
        }



        final String screenName = item.getString("screen_name");
        final TextView screenNameTextView = (TextView) view.findViewById(R.id.screen_name);

        // optString returns an empty string when "source" is absent, so only an explicit
        // "newcomer" adds the suffix, e.g. "alice" becomes "alice (new)".
        if ("newcomer".equals(item.optString("source"))) {
            screenNameTextView.setText(screenName + " (new)");
        } else {
            screenNameTextView.setText(screenName);
        }

        screenNameTextView.setClickable(true);
        screenNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ProfileListActivity", "name tapped");
                // On tablets the name opens the profile inside the current TabletActivity; on
                // phones it starts ProfileDetailActivity with the screen name as the "screen_name"
                // extra.
                if (ShowOfHands.isTablet()) {
                    ((TabletActivity) context).showPublicProfile(screenName);
                } else {
                    Intent new_intent = new Intent(context, ProfileDetailActivity.class);
                    new_intent.putExtra("screen_name", screenName);
                    context.startActivity(new_intent);
                }
            }
        });


        final TextView locationTextView = (TextView) view.findViewById(R.id.location);
        final String location = item.getString("location");
        // The literal text "null" is treated like no location, so the row shows an empty string
        // instead of the word null.
        if (location != null && ! "null".equals(location)) {
            locationTextView.setText(location);
        } else {
            locationTextView.setText("");
        }

        // The follow state is looked up again on every bind, so the button reflects the latest
        // state each time the row is redrawn.
        final boolean alreadyFollowing = ProfileHelper.alreadyFollowing(screenName);
        buildButtons(view, screenName, alreadyFollowing);

        return view;
    }

    private void buildButtons(final View view, final String screenName, final boolean alreadyFollowing) throws JSONException {
        final Button followOrUnfollowToggleButton = (Button) view.findViewById(R.id.follow_or_unfollow);

        if (alreadyFollowing) {
            followOrUnfollowToggleButton.setText("UNFOLLOW");
            followOrUnfollowToggleButton.setBackgroundResource(R.drawable.vote_button_red);
            followOrUnfollowToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The unfollowed profile is dropped from the shared following list and, if
                    // found there, also removed from this adapter, so the row disappears on
                    // refresh.
                    Toast.makeText(getContext(), "Not Following " + screenName + "\nYou'll no longer see polls from this user in your poll list.", Toast.LENGTH_SHORT).show();
                    new UnfollowUserTask().execute(screenName);
                    Log.i("People", "un follow!" + screenName);
                    final JSONObject unfollowed = unFollowFromFollowing(screenName);
                    if (unfollowed != null) {
                        ProfileListAdapter.this.remove(unfollowed);
                    }
                    ProfileListAdapter.this.notifyDataSetChanged();
                }
            });
        } else {
            followOrUnfollowToggleButton.setText("FOLLOW");
            followOrUnfollowToggleButton.setBackgroundResource(R.drawable.vote_button_blue);
            followOrUnfollowToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label changes to UNFOLLOW right away, but this listener stays the follow
                    // handler until getView rebinds the row and buildButtons runs again.
                    Toast.makeText(getContext(), "Following " + screenName + "\nYou'll see polls from this user in your poll list.", Toast.LENGTH_SHORT).show();
                    new FollowUserTask().execute(screenName);
                    Log.i("People", "follow!" + screenName);
                    followFromSearchOrSuggested(screenName);
                    ProfileListAdapter.this.notifyDataSetChanged();
                    followOrUnfollowToggleButton.setText("UNFOLLOW");
                }
            });
        }
    }

    /**
     * If the screen name is found in the results list, the profile moves from results to following
     * and the host screen redraws from the featured list. It returns null and changes nothing when
     * the name is not in results. A host that is neither ProfileListActivity nor TabletActivity
     * makes this throw UnsupportedOperationException.
     */
    private JSONObject followFromSearchOrSuggested(final String screenName) {
        final JSONObject userJsonObj = ProfileHelper.findProfileByScreenName(screenName, NetworkingProfiles.getResults());

        if (userJsonObj != null) {
            NetworkingProfiles.getFollowing().add(userJsonObj);
            NetworkingProfiles.getResults().remove(userJsonObj);

            if (context instanceof ProfileListActivity) {
                ((ProfileListActivity) context).toggleOverallView(NetworkingProfiles.getFeatured());
            } else if (context instanceof TabletActivity) {
                ((ProfileListTabletFragment) fragment).toggleOverallViewAndRegisterListViewListener(NetworkingProfiles.getFeatured());
            } else {
                throw new UnsupportedOperationException("Unable to toggle view on unregistered activity: " + context.getClass().getName());
            }
            return userJsonObj;
        }
        return null;
    }


    /**
     * Removes the matching profile from the shared following list and returns it, or returns null
     * if the name is not there.
     */
    private JSONObject unFollowFromFollowing(final String screenName) {
        final JSONObject userJsonObj = ProfileHelper.findProfileByScreenName(screenName, NetworkingProfiles.getFollowing());

        if (userJsonObj != null) {
            NetworkingProfiles.getFollowing().remove(userJsonObj);
            return userJsonObj;
        }
        return null;
    }
}
