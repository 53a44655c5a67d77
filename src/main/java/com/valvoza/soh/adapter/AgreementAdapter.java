/*
 * Renders agreement entries two per row. Each item holds a left profile under "l" and an optional
 * right profile under "r". Each side shows its rank, avatar, screen name, state, and a follow or
 * unfollow button. Tapping a button shows a toast and starts a background follow or unfollow call
 * for that screen name. Row views are reused when the recycled view carries the agreement_item id.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.service.SohService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementAdapter extends ArrayAdapter<JSONObject> {

    /**
     * The activity supplies both the layout inflater and the Glide request scope.
     */
    private final Activity context;

    public AgreementAdapter(Activity context, List<JSONObject> items) {
        super(context, R.layout.row_agreement_item, items);
        this.context = context;
    }

    /**
     * Appends to the items already held rather than replacing them.
     */
    public void setListItems(List<JSONObject> agreements) {
        for (int i = 0; i < agreements.size(); i += 1) {
            add(agreements.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        View rowView;
        // A recycled view is reused only when its root id is agreement_item; any other view is
        // replaced by a fresh inflation.
        if (view != null && view.getId() == R.id.agreement_item) {
            rowView = view;
        } else {
            rowView = inflater.inflate(R.layout.row_agreement_item, null);
        }

        try {
            JSONObject agreement = getItem(position);
            // optJSONObject returns null for a missing or non-object key, so that side's widgets
            // are not filled.
            JSONObject left = agreement.optJSONObject("l");
            JSONObject right = agreement.optJSONObject("r");
            if (left != null) {
                TextView left_position_text = (TextView) rowView.findViewById(R.id.left_position_text);
                // Rows hold entries in pairs, most alike first, so row 0 shows 1 and 2, and row 4
                // shows 9 and 10.
                int left_position = position * 2 + 1;
                left_position_text.setText(left_position + "");
                ImageView leftAvatarImage = (ImageView) rowView.findViewById(R.id.left_avatar);
                // An avatar string is loaded only when it is longer than 5 characters. A missing
                // or shorter value falls back to the default avatar.
                if (left.optString("profile_avatar", "").length() > 5) {
                    Log.d("AgreementAdapter", "avatar url is " + left.optString("profile_avatar"));
                    Glide.with(context)
                            .load(left.optString("profile_avatar"))
                            .into(leftAvatarImage);
                } else {
                    // Cancels a load a recycled row may still have pending for another user.
                    Glide.with(context).clear(leftAvatarImage);
                    leftAvatarImage.setImageResource(R.drawable.default_avatar);
                }

                TextView left_screen_name_text = (TextView) rowView.findViewById(R.id.left_screen_name);
                left_screen_name_text.setText(left.optString("profile_screen_name", ""));

                TextView left_state_text = (TextView) rowView.findViewById(R.id.left_state);
                left_state_text.setText(left.optString("profile_state", ""));

                Button left_follow_or_unfollow = (Button) rowView.findViewById(R.id.left_follow_or_unfollow);
                // profile_following is read as a number, and any nonzero value counts as
                // following. If the key is absent, the default 0 gives a FOLLOW button.
                buildButtons(rowView, left.optString("profile_screen_name", ""), left.optInt("profile_following", 0) != 0, left_follow_or_unfollow);
            }
            if (right != null) {
                // A recycled row may have had its right side hidden
                rowView.findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                TextView right_position_text = (TextView) rowView.findViewById(R.id.right_position_text);
                // The right entry is the second of the pair, so row 0 shows 2 and row 4 shows 10.
                int right_position = position * 2 + 2;
                right_position_text.setText(right_position + "");
                ImageView rightAvatarImage = (ImageView) rowView.findViewById(R.id.right_avatar);
                if (right.optString("profile_avatar", "").length() > 5) {
                    Glide.with(context)
                            .load(right.optString("profile_avatar"))
                            .into(rightAvatarImage);
                } else {
                    Glide.with(context).clear(rightAvatarImage);
                    rightAvatarImage.setImageResource(R.drawable.default_avatar);
                }

                TextView right_screen_name_text = (TextView) rowView.findViewById(R.id.right_screen_name);
                right_screen_name_text.setText(right.optString("profile_screen_name", ""));

                TextView right_state_text = (TextView) rowView.findViewById(R.id.right_state);
                right_state_text.setText(right.optString("profile_state", ""));

                Button right_follow_or_unfollow = (Button) rowView.findViewById(R.id.right_follow_or_unfollow);
                buildButtons(rowView, right.optString("profile_screen_name", ""), right.optInt("profile_following", 0) != 0, right_follow_or_unfollow);
            } else {
                LinearLayout right_layout = (LinearLayout) rowView.findViewById(R.id.right_layout);
                // INVISIBLE rather than GONE keeps the right half's space, so a lone left entry
                // stays in the same column as the full rows.
                right_layout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Any failure while binding is only printed, and the row is returned as far as it was
            // filled.
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Sets the label, background and click listener from the following flag. The listener is
     * replaced on every bind, so a recycled button always acts on the current screen name. After a
     * click, the label is not changed here; it changes only when the row is bound again with new
     * data.
     */
    private void buildButtons(View rowView, final String screenName, boolean following, Button button) throws JSONException {
        if (following) {
            button.setText("UNFOLLOW");
            button.setBackgroundResource(R.drawable.vote_button_red);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), "Not Following " + screenName +
                            "\nYou'll no longer see polls from this user in your poll list.", Toast.LENGTH_SHORT).show();
                    // The toast appears immediately, before the network call has run or succeeded.
                    new UnfollowUserTask().execute(screenName);
                    Log.i("People", "un follow!" + screenName);
                }
            });
        } else {
            button.setText("FOLLOW");
            button.setBackgroundResource(R.drawable.vote_button_blue);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), "Following " + screenName +
                            "\nYou'll see polls from this user in your poll list.", Toast.LENGTH_SHORT).show();
                    new FollowUserTask().execute(screenName);
                    Log.i("People", "follow!" + screenName);
                }
            });
        }
    }

    /**
     * Runs followUser off the main thread. onPostExecute does nothing, so no UI is refreshed from
     * its result.
     */
    private class FollowUserTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            SohService.followUser(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

        }
    }

    /**
     * Runs unfollowUser off the main thread. As with following, nothing is refreshed afterwards.
     */
    private class UnfollowUserTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            SohService.unfollowUser(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

        }
    }
}
