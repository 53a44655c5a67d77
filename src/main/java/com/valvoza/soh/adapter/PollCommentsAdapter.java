/*
 * Binds each poll comment, held as a JSONObject in the list given to the constructor, to a row of
 * the comment list and wires the row's taps to actions. getView reads the stored user profile to
 * spot the user's own comments, sizes and colours the row, and hooks up the author, reply and like
 * controls. When one of the last two rows is drawn, it asks the host to fetch more comments.
 * Likes, follows and ignores change the comment object in place first, then send the request on an
 * AsyncTask whose result is not read. On tablets the public fragment field is used as a
 * CommentsTabletFragment and the context as a TabletActivity; on phones the context is used as a
 * PollCommentsActivity, so these must be set up before rows are drawn.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.AddCommentActivity;
import com.valvoza.soh.activity.PollCommentsActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.comments.CommentsTabletFragment;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class PollCommentsAdapter extends ArrayAdapter<JSONObject>  {

    /**
     * Hosting activity: it inflates rows and starts intents, dialogs and toasts, and is cast to
     * PollCommentsActivity or TabletActivity depending on the tablet check.
     */
    private final Activity context;

    /**
     * Must hold a CommentsTabletFragment whenever the tablet check is true, since reply taps and
     * the load-more step cast it; phones never read it. It stays null until the owner assigns it.
     */
    public Fragment fragment = null;


    /**
     * Ids handed to Activity.showDialog through showDialog below; the hosting activity maps each
     * id to a dialog.
     */
    static final int DIALOG_NEED_SCREENNAME_ID = 0;
    static final int DIALOG_COMMENT_POSTED_ID = 1;
    /**
     * The list is the adapter's backing data; the layout id passed to super is not what builds
     * rows here, because getView inflates its own.
     */
    public PollCommentsAdapter(final Activity context, final List<JSONObject> comments) {
        super(context, R.layout.pollcommentitem, comments);
        this.context = context;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // Opens the data provider, reads the stored profile and closes it again for every row
        // drawn, so a changed screen name shows on the next redraw.
        SohDataProvider dp = new SohDataProvider(context);
        final UserProfile up = dp.getUserProfile();
        dp.close();
        // A profile without a screen name yet owns no comment.
        if (up.screenName == null) up.screenName = "";



        final JSONObject comment = getItem(position);

        try {
        View rowView;
        // A recycled view is reused only if its id is the row id; the bare View returned on error
        // has no such id, so it is never filled as a row.
        if(convertView != null && convertView.getId() == R.id.poll_comment_row) {
            rowView = convertView;
        } else {
            rowView = inflater.inflate(R.layout.pollcommentitem, null,true);
        }

            // Column widths below come from the raw display width in pixels, not from the width of
            // the list itself.
            Display display = context.getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            TableLayout layout = (TableLayout) rowView.findViewById(R.id.commenttable);
            // Stripes alternate by position: even rows get the darker grey and odd rows the
            // lighter one, unless the own-comment colour below replaces it.
            if(position%2 == 0){
                layout.setBackgroundColor(Color.parseColor("#BDBFC2"));
            }else{
                layout.setBackgroundColor(Color.parseColor("#D1D6D6"));
            }
            // A parent_id above zero marks a reply; a missing or zero value means a top-level
            // comment.
            int parentId = comment.optInt("parent_id",0);

            // The sort mode comes from a static field of the tablet fragment or the phone
            // activity, so all rows drawn in one pass share it.
            int sortType;
            if (ShowOfHands.isTablet()) {
                sortType = CommentsTabletFragment.sorttype;
            } else {
                sortType = PollCommentsActivity.sorttype;
            }

            // Replies in sort type 2 start from 18 pixels less width, which narrows both the
            // author and the location columns below.
            if(parentId > 0 && sortType == 2) {
                screenWidth -= 18;
            }

            // Own comments are matched by case-insensitive screen name. A match overrides the
            // stripe with a dark background, and the text views below switch to white on the same
            // test.
            if(up.screenName.equalsIgnoreCase(comment.getString("screen_name"))){
                layout.setBackgroundColor(Color.parseColor("#6c6c6c"));
            }
            final TextView author = (TextView) rowView.findViewById(R.id.comment_author);
            // The author column takes 37% of the width, truncated to int, and replies lose a
            // further 18 pixels. Example: width 480 gives 177 for a top-level comment; a reply in
            // sort type 2 gives 462 * 0.37 = 170.94, so 170 - 18 = 152.
            Double widthPercent = 0.37d;
            Double authorWidth = new Double(screenWidth * widthPercent);
            if(parentId > 0) {
                author.setLayoutParams(new TableRow.LayoutParams(authorWidth.intValue() - 18,
                        TableRow.LayoutParams.WRAP_CONTENT));
            } else {

                author.setLayoutParams(new TableRow.LayoutParams(authorWidth.intValue(),
                        TableRow.LayoutParams.WRAP_CONTENT));
            }

            // getString throws JSONException when screen_name, location or text is missing, and
            // the outer catch turns that into an empty row.
            author.setText(comment.getString("screen_name"));
            if (up.screenName.equalsIgnoreCase(comment.getString("screen_name"))) {
                author.setTextColor(Color.WHITE);
            } else {
                author.setTextColor(Color.parseColor("#0a0acd"));
            }

            int isAdmin = comment.optInt("admin",0);

            // Tapping an admin's name opens a chooser for a plain-text email with a preset subject
            // and recipient; any other name opens the profile, follow, ignore and report menu.
            if(isAdmin == 1) {
                author.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Email from Show Of Hands");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"info@mail.example"});

                        context.startActivity(Intent.createChooser(emailIntent, "Pick App To Email Admin"));

                    }

                });
            } else {
                author.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUserProfileOptions(comment);
                    }
                });

            }

            // The location column gets the full author width in both branches, without the
            // 18-pixel reply reduction.
            final TextView state = (TextView) rowView.findViewById(R.id.author_state);
            if(parentId > 0 && sortType == 2) {
                state.setLayoutParams(new TableRow.LayoutParams(authorWidth.intValue(),
                        TableRow.LayoutParams.WRAP_CONTENT));
            } else {
                state.setLayoutParams(new TableRow.LayoutParams(authorWidth.intValue(),
                        TableRow.LayoutParams.WRAP_CONTENT));

            }

            state.setText(comment.getString("location"));
            if (up.screenName.equalsIgnoreCase(comment.getString("screen_name"))) {
                state.setTextColor(Color.WHITE);
            } else {
                state.setTextColor(Color.BLACK);
            }

            org.joda.time.format.DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
            // created must be ISO 8601 without milliseconds. A value in another shape makes the
            // parser throw, and the row falls back to an empty view; a missing field uses the
            // fixed default string.
            DateTime dt = parser.parseDateTime(comment.optString("created","2012-09-09T11:00:00Z"));
            Date created = dt.toDate();
            long now = System.currentTimeMillis();
            TextView posted = (TextView) rowView.findViewById(R.id.comment_posted);
            // Relative time at minute resolution, so a comment posted 90 seconds ago reads as one
            // minute ago rather than in seconds.
            CharSequence ago = DateUtils.getRelativeTimeSpanString(created.getTime(),now, DateUtils.MINUTE_IN_MILLIS);
            posted.setText(ago);
            if (up.screenName.equalsIgnoreCase(comment.getString("screen_name"))) {
                posted.setTextColor(Color.WHITE);
            } else {
                posted.setTextColor(Color.BLACK);
            }

            TextView text = (TextView) rowView.findViewById(R.id.comment_text);
            text.setText(comment.getString("text"));
            if (up.screenName.equalsIgnoreCase(comment.getString("screen_name"))) {
                text.setTextColor(Color.WHITE);
            } else {
                text.setTextColor(Color.BLACK);
            }

            ImageView peopleLikeImage = (ImageView) rowView.findViewById(R.id.people_like_image);
            TextView likeCountText = (TextView) rowView.findViewById(R.id.like_count_text);

            // Both like views start hidden and only a positive count shows them, so a reused row
            // keeps no stale visibility.
            peopleLikeImage.setVisibility(View.INVISIBLE);
            likeCountText.setVisibility(View.INVISIBLE);
            int numTotalLikes = comment.optInt("likes");
            Log.d("PollCommentsAdapter",comment.optInt("id") + " total likes is " + numTotalLikes);
            if(numTotalLikes < 1) {
                likeCountText.setVisibility(View.INVISIBLE);
                peopleLikeImage.setVisibility(View.INVISIBLE);
            } else {
                likeCountText.setVisibility(View.VISIBLE);
                peopleLikeImage.setVisibility(View.VISIBLE);
            }

            // A count of 1 shows the single-person icon and 2 or more the group icon; for 0 the
            // icon is still set but stays hidden.
            if(numTotalLikes > 1) {
                peopleLikeImage.setImageResource(R.drawable.people_like);
            } else {
                peopleLikeImage.setImageResource(R.drawable.person_likes);
            }

            likeCountText.setText("" + numTotalLikes);

            ImageView replyButton = (ImageView) rowView.findViewById(R.id.reply_button);
            replyButton.setClickable(true);
            // Copied into a final local so the click listener captures the sort mode of this draw,
            // not whatever the static field holds at tap time.
            final int sorttype = sortType;

            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When the guest check returns true, the tap stops here.
                    if (ProfileHelper.checkGuestStatus(context)) {
                        return;
                    }

                    // if sorted by most recent, go to top level comment
                    if(sorttype != 2) {
                        // scrollId is set before sortMostRecent runs, so the comment's id is
                        // already in place when the re-sort starts; the return below means nothing
                        // is composed.
                        if (ShowOfHands.isTablet()) {
                            ((CommentsTabletFragment) fragment).scrollId = comment
                                    .optLong("id");
                            ((CommentsTabletFragment) fragment).sortMostRecent();
                        } else {
                            ((PollCommentsActivity) context).scrollId = comment.optLong("id");
                            ((PollCommentsActivity) context).sortMostRecent();
                        }
                        return;

                    }

                    // In sort type 2 on a tablet, a non-empty screen name hands the poll and this
                    // comment to the tablet activity to post a reply; an empty one shows the
                    // screen-name dialog instead.
                    if(ShowOfHands.isTablet()) {


                        String screenName = up.screenName;
                        if(screenName == null || screenName.length() < 1) {
                            showDialog(DIALOG_NEED_SCREENNAME_ID);
                        } else {
                            ((TabletActivity)context).postComment(((CommentsTabletFragment)fragment).pollQuestion,comment);
                        }
                        return;


                    }
                    ((PollCommentsActivity)context).hideQuestionLayout();

                    // On phones a reply needs a screen name and the poll's c_ok flag; a missing or
                    // zero c_ok blocks new comments with an alert.
                    String screenName = up.screenName;
                    if(screenName != null && screenName.length() >= 1) {

                        int canComment =((PollCommentsActivity)context)
                                .pollQuestion.optInt("c_ok");

                        if(canComment == 0) {
                            ShowOfHands.showGenericAlert("New comments are disabled for this poll",
                                    context);
                            return;
                        }
                        // The composer gets the poll as a JSON string and this comment's id as
                        // parent_id, which makes the new comment a reply to it.
                        Intent intent = new Intent(context, AddCommentActivity.class);
                        intent.putExtra("poll",((PollCommentsActivity)context).pollQuestion.toString());
                        intent.putExtra("parent_id",comment.optInt("id"));
                            context.startActivity(intent);

                    } else {
                        showDialog(DIALOG_NEED_SCREENNAME_ID);
                    }
                }
            });
            replyButton.setVisibility(View.VISIBLE);

            ImageView replyArrow = (ImageView) rowView.findViewById(R.id.reply_arrow);
            replyArrow.setVisibility(View.VISIBLE);

            replyButton.setImageResource(R.drawable.reply_button);

            // The reply arrow made visible above stays only on replies in sort type 2; every other
            // row hides it.
            if(parentId > 0 && sortType == 2) {

                // plain space, no button to press
                rowView.findViewById(R.id.comment_control_spacer);

            } else {
                // un-clickable reply icon
                replyArrow.setVisibility(View.GONE);

            }

            // Outside sort type 2 the button shows the view-replies image, in line with its
            // re-sort behaviour rather than composing.
            if(sortType != 2) {
                replyButton.setImageResource(R.drawable.view_reply);
            }

            ImageView likeComment = (ImageView) rowView.findViewById(R.id.like_button);
            likeComment.setClickable(true);
            // A like_id above zero means this user has liked the comment, so the button offers
            // unlike. put stores like_id as the string "0" or "1", which optInt still reads as a
            // number.
            if(comment.optInt("like_id",0) > 0) {
                likeComment.setImageResource(R.drawable.unlike_button);
                likeComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!ShowOfHands.isTablet() &&
                                context instanceof PollCommentsActivity) {
                            ((PollCommentsActivity)context).hideQuestionLayout();
                        }
                        Log.d("PollCommentsAdapter","disliking comment with id " + comment.optInt("id") + " likes " +
                                comment.optInt("likes",0));
                        // The count and like_id change locally before the request is sent, and
                        // notifyDataSetChanged redraws the row, so the button flips at once.
                        // Example: likes 3 becomes 2 and the row shows the like button again.
                        try {
                            // change like_id
                            comment.put("like_id", "0");
                            // decrease likes by -1
                            comment.put("likes",comment.optInt("likes")-1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("PollCommentsAdapter","disliking comment with id " + comment.optInt("id") + " likes " +
                                comment.optInt("likes",0));

                        // The task receives the comment object after its fields have already been
                        // changed.
                        UnlikeCommentTask task = new UnlikeCommentTask();
                        task.execute(comment);
                        notifyDataSetChanged();

                    }
                });
            } else {
                likeComment.setImageResource(R.drawable.like_button);
                likeComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!ShowOfHands.isTablet() &&
                                context instanceof PollCommentsActivity) {
                            ((PollCommentsActivity)context).hideQuestionLayout();
                        }

                        Log.d("PollCommentsAdapter","liking comment with id " + comment.optInt("id") + " likes " +
                                comment.optInt("likes",0));

                        // Example: a comment with no likes field reads as 0 and becomes 1, so the
                        // next redraw shows the count with the single-person icon.
                        try {
                            // change like_id
                            comment.put("like_id", "1");
                            // increase likes by +1
                            comment.put("likes",comment.optInt("likes",0)+1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("PollCommentsAdapter","liking comment with id " + comment.optInt("id") + " likes " +
                                comment.optInt("likes",0));

                        LikeCommentTask task = new LikeCommentTask();
                        task.execute(comment);
                        notifyDataSetChanged();

                    }
                });
            }

            // enlarge the listview from the bottom if more comments exist
            if(position>=getCount()-2) {
                // Every draw of one of the last two positions triggers a fetch. With 20 rows,
                // drawing position 18 or 19 calls fetchComments, and each redraw of those rows
                // calls it again.
                if(ShowOfHands.isTablet()) {
                    ((CommentsTabletFragment) fragment).fetchComments();
                } else {
                    ((PollCommentsActivity) context).fetchComments();
                }

            }

        return rowView;
        } catch(Exception e) {
            e.printStackTrace();
            // Any exception while filling the row, such as a missing JSON field, a bad date or a
            // failed cast, yields an empty View instead of a crash.
            return new View(context);
        }
    }

    /**
     * Passes through to Activity.showDialog, so the hosting activity's dialog callbacks build the
     * dialog for each id.
     */
    public void showDialog(int id) {
        context.showDialog(id);
    }

    /**
     * Each task below makes one service call off the main thread using only its first argument.
     * onPostExecute does nothing, so results reach neither the list nor the user.
     */
    private class LikeCommentTask extends AsyncTask<JSONObject, Void, Void> {
        protected Void doInBackground(JSONObject... comments) {
            SohService.likeComment(comments[0]);
            return null;
        }
        protected void onPostExecute(Void result) {
        }
    }

    private class UnlikeCommentTask extends AsyncTask<JSONObject, Void, Void> {
        protected Void doInBackground(JSONObject... comments) {
            SohService.unlikeComment(comments[0]);
            return null;
        }
        protected void onPostExecute(Void result) {
        }
    }

    private class FollowUserTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... screenNames) {
            SohService.followUser(screenNames[0]);
            return null;
        }
        protected void onPostExecute(Void result) {
        }
    }

    private class UnfollowUserTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... screenNames) {
            SohService.unfollowUser(screenNames[0]);
            return null;
        }
        protected void onPostExecute(Void result) {
        }
    }

    private class IgnoreUserTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... screenNames) {
            SohService.ignoreUser(screenNames[0]);
            return null;
        }
        protected void onPostExecute(Void result) {
        }
    }

    private class UnignoreUserTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... screenNames) {
            SohService.unignoreUser(screenNames[0]);
            return null;
        }
        protected void onPostExecute(Void result) {
        }
    }

    private class FlagCommentTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... ids) {
            SohService.flagComment(ids[0]);
            return null;
        }
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Builds a four-item menu whose order matters: 0 profile, 1 follow or unfollow, 2 ignore or
     * unignore, 3 report. The click handler switches on these indexes, and the follow and ignore
     * labels depend on follower_id and ignored_id being above zero.
     */
    public void showUserProfileOptions(final JSONObject comment) {
        final List<String> actions = new ArrayList<String>();
        actions.add("Profile");
        if(comment.optInt("follower_id",0) > 0) {
            actions.add("Unfollow");
        } else {
            actions.add("Follow");
        }
        if(comment.optInt("ignored_id",0) > 0) {
            actions.add("Unignore");
        } else {
            actions.add("Ignore");
        }
        actions.add("Report Abuse");

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(comment.optString("screen_name"));
            builder.setItems(actions.toArray(new String[actions.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                // Tablets show the profile inside the tablet activity; phones open
                                // ProfileDetailActivity with the screen name.
                                if(ShowOfHands.isTablet()) {
                                    ((TabletActivity)context).showPublicProfile(comment.optString("screen_name"));
                                } else {
                                    Intent intent = new Intent(context, ProfileDetailActivity.class);
                                    intent.putExtra("screen_name", comment.optString("screen_name"));
                                    context.startActivity(intent);
                                }

                            } else if (item == 1) {

                                if(ProfileHelper.checkGuestStatus(context)) {
                                    return;
                                }

                                // Follow state flips locally right after the request starts, so
                                // reopening the menu offers the opposite action; a failed put is
                                // silently ignored.
                                if(comment.optInt("follower_id",0) > 0) {
                                    UnfollowUserTask task = new UnfollowUserTask();
                                    task.execute(comment.optString("screen_name"));
                                    try {
                                        comment.put("follower_id",0);
                                    } catch (Exception e) { }
                                    Toast.makeText(context, "You are no longer following "+comment.optString("screen_name"), Toast.LENGTH_SHORT).show();
                                } else {
                                    FollowUserTask task = new FollowUserTask();
                                    task.execute(comment.optString("screen_name"));
                                    try {
                                        comment.put("follower_id",1);
                                    } catch (Exception e) { }
                                    Toast.makeText(context, "You are following "+comment.optString("screen_name"), Toast.LENGTH_SHORT).show();
                                }
                            } else if (item == 2) {
                                // Works like follow, flipping ignored_id locally, but this branch
                                // has no guest check.
                                if(comment.optInt("ignored_id",0) > 0) {
                                    UnignoreUserTask task = new UnignoreUserTask();
                                    task.execute(comment.optString("screen_name"));
                                    try {
                                        comment.put("ignored_id",0);
                                    } catch (Exception e) { }
                                    Toast.makeText(context, "You are no longer ignoring "+comment.optString("screen_name"), Toast.LENGTH_SHORT).show();
                                } else {
                                    IgnoreUserTask task = new IgnoreUserTask();
                                    task.execute(comment.optString("screen_name"));
                                    try {
                                        comment.put("ignored_id",1);
                                    } catch (Exception e) { }
                                    Toast.makeText(context, "You are ignoring "+comment.optString("screen_name"), Toast.LENGTH_SHORT).show();
                                }
                            } else if (item == 3) {
                                // A report sends the comment id as a string and leaves the comment
                                // object unchanged.
                                FlagCommentTask task = new FlagCommentTask();
                                task.execute(comment.optString("id"));
                                Toast.makeText(context, "The authorities have been notified!", Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
            );
            // Errors while building or showing the menu are only logged.
            AlertDialog alert = builder.create();
            alert.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
