/*
 * Shows a poll's comments in a paged list and lets the user change their order, open the
 * add-comment screen or go back. onCreateView builds the list over the comments list and starts
 * the first fetch; fetchComments loads one page on a worker thread and hands it to refreshData on
 * the main thread through the handler, where it is appended and the next page number is set. The
 * fields currentPage, lastPage, isfetching and newComments carry paging state between these steps,
 * and clearAndFetchComments and onResume reset it to page 1. When a scroll id is passed,
 * refreshData keeps loading pages until that comment is in the list.
 */
package com.valvoza.soh.activity.tablet.comments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.adapter.PollCommentsAdapter;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentsTabletFragment extends Fragment {

    public JSONObject pollQuestion;
    DialogInterface dialog;

    /**
     * Next page to ask for; it only advances when a page comes back with at least one comment.
     */
    public int currentPage;
    /**
     * Page most recently loaded; when it equals currentPage the last page was empty, and
     * fetchComments stops asking until a reset sets it back to 0.
     */
    public int lastPage = 0;

    private Handler handler = new Handler();
    /**
     * Written by the worker thread and read by refreshData on the main thread after the handler
     * post.
     */
    List<JSONObject> newComments;
    List<JSONObject> comments = new ArrayList<JSONObject>();

    PollCommentsAdapter commentAdapter;
    /**
     * True from the start of a fetch until its result is handled, so only one request is in flight
     * at a time.
     */
    boolean isfetching;

    static final int DIALOG_NEED_SCREENNAME_ID = 0;
    static final int DIALOG_COMMENT_POSTED_ID = 1;

    /**
     * Static, so the chosen order is shared by every instance of this fragment and kept when it is
     * rebuilt.
     */
    public static int sorttype = 2; // most recent - 8 is most liked

    UserProfile up;
    /**
     * Id of a comment to bring into view once loaded; 0 means none, and refreshData sets it to 0
     * once the comment is found or the pages run out.
     */
    public long scrollId;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_pollcomments_tablet, container, false);
        Log.d("CommentsFragment", "creating NEW");
        pollQuestion = JsonDataHelper.fromString(getArguments().getString("poll"));
        scrollId = getArguments().getLong("scroll", 0);
        currentPage = 1;

        SohDataProvider dp = new SohDataProvider(getActivity());
        comments.clear();

        up = dp.getUserProfile();
        dp.close();
        getActivity()
                .getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Button postComment = (Button) view.findViewById(R.id.addcomment_button);
        postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests and users without a screen name stop here; otherwise the host must be a
                // TabletActivity, which is asked to post with no parent comment.
                if ( ProfileHelper.checkGuestStatus(getActivity())==true)
                    return;
                if ( up.screenName == null || up.screenName.length() < 1) {
                    ShowOfHands.showGenericAlert("You'll need to enter a screen name in your profile before posting comments", getActivity());
                } else {
                    TabletActivity ta = (TabletActivity) getActivity();
                    ta.postComment(pollQuestion, null);
                }
            }
        });
        int comment_count;
        try {
            // optInt yields 0 when the poll has no count, so the label shows "0" rather than
            // failing.
            comment_count = pollQuestion.optInt("comment_count");
            TextView commentTV = (TextView) view.findViewById(R.id.commentCount);
            commentTV.setText(String.valueOf(comment_count));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button mostRecent = (Button) view.findViewById(R.id.sortRecentButton);
        mostRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortMostRecent();
            }
        });
        Button sortLike = (Button) view.findViewById(R.id.sortLikeButton);
        sortLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new order is set before the reset so the page-1 request, or the in-flight
                // one that restarts, uses it.
                sorttype = 8;
                clearAndFetchComments();
                ((Button)v).setTextColor(Color.WHITE);
                ((Button) getActivity().findViewById(R.id.sortRecentButton)).setTextColor(Color.parseColor("#343434"));;
            }
        });

        Button close = (Button) view.findViewById(R.id.comment_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button view_results = (Button) view.findViewById(R.id.view_results_button);
        view_results.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ListView lv = (ListView)view.findViewById(R.id.commentlist);
        commentAdapter = new PollCommentsAdapter(getActivity(), comments);
        lv.setAdapter(commentAdapter);
        commentAdapter.fragment = this;
        // blank footer view, 2 x 30dp high, below the last comment
        View footerView = new View(getActivity());
        final float scale = getResources().getDisplayMetrics().density;
        // For example, density 2.0 gives 2.0 × 30 × 2 = 120 pixels; the cast drops any fraction.
        int pixels = (int) (scale * 30.0f * 2.0f);
        AbsListView.LayoutParams lp = new ListView.LayoutParams(10, pixels);
        footerView.setLayoutParams(lp);
        lv.addFooterView(footerView);
        // This fetch is still running when onResume resets the list and calls fetchComments again,
        // so that second call returns early; the result still matches page 1 and the current
        // order, so it is used.
        fetchComments();
        return view;
    }

    public void sortMostRecent() {
        sorttype = 2;
        clearAndFetchComments();
        ((Button) getActivity().findViewById(R.id.sortRecentButton)).setTextColor(Color.WHITE);
        ((Button) getActivity().findViewById(R.id.sortLikeButton)).setTextColor(Color.parseColor("#343434"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, discarding loaded pages so the list is rebuilt from
        // page 1.
        comments.clear();
        lastPage = 0;
        currentPage = 1;
        commentAdapter.notifyDataSetChanged();
        fetchComments();
    }

    public void fetchComments() {
        if (isfetching == true)
            return;
        if (lastPage == currentPage)
            return;

        isfetching = true;

        // The blocking progress dialog appears only for page 1; later pages load without it.
        if (currentPage == 1) {
            dialog = ProgressDialog.show(getActivity(), "",
                    "Fetching Comments...", true);

        }
        Log.d("CommentsFragment", "fetching comments");

        // The network call runs off the UI thread. The handler was created with the fragment on
        // the main thread, so the results are posted back there. A page asked for before the list
        // was reset (a new order, or a return to the screen) is dropped and page 1 is fetched.
        final int page = currentPage, sort = sorttype;
        Thread thread = new Thread() {
            @Override
            public void run() {
                newComments = SohService.getPollCommentsArray(pollQuestion,
                        page, sort);

                // post results back to UI thread

                handler.post(new Runnable() {
                    public void run() {
                        // Dismissal is keyed on the page number at delivery time, not on the page
                        // that was asked for.
                        if (currentPage == 1)
                            dialog.dismiss();

                        // isfetching is cleared first or the follow-up fetchComments would return
                        // at its first guard; no refetch happens once the fragment has left its
                        // activity.
                        if (page != currentPage || sort != sorttype) {
                            isfetching = false;
                            if (getActivity() != null)
                                fetchComments();
                            return;
                        }
                        refreshData();
                    }
                });
            }
        };
        thread.start();

    }

    public void refreshData() {
        try {
            isfetching = false;
            // E.g. page 1 returns 20 comments: lastPage becomes 1 and currentPage 2. Page 2
            // returns none: lastPage becomes 2, currentPage stays 2, and later fetches stop at the
            // equality guard.
            lastPage = currentPage;
            if (newComments.size() > 0)
                currentPage = currentPage + 1;

            Log.d("Comments", "comments size: " + comments.size() + " new size " + newComments.size());
            comments.addAll(newComments);
            commentAdapter.notifyDataSetChanged();
            // The list and adapter are updated first; the scroll step below needs the activity to
            // find the ListView.
            if ( getActivity() == null )
            	return;

            ListView lv = (ListView)getActivity().findViewById(R.id.commentlist);


            // scroll to scrollId if set, refetch automatically if not found
            if (scrollId > 0) {
                boolean foundIt = false;
                // The loop does not break, so if the id appears more than once the last match is
                // selected.
                for (int i = 0; i < comments.size(); i++) {
                    JSONObject comment = comments.get(i);
                    if (comment == null)
                        continue;
                    if (comment.optLong("id") != scrollId)
                        continue;

                    lv.setSelection(i);
                    foundIt = true;

                }
                // Not found yet and the page just added was not empty: load the next page, which
                // runs refreshData again, until the comment appears or an empty page ends the
                // search.
                if (foundIt == false && newComments.size() > 0) {
                    newComments.clear();
                    fetchComments();
                } else
                    scrollId = 0;
            }

            newComments.clear();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one of the two fixed alerts by id and returns null for any other id.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (id) {
            case DIALOG_NEED_SCREENNAME_ID:
                builder.setMessage("You'll need to enter a screen name in your profile before posting comments")
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // do nothing
                                    }
                                }
                        );
                dialog = builder.create();
                break;
            case DIALOG_COMMENT_POSTED_ID:
                builder.setMessage("Your comment was posted.  Thanks!")
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    // fetchComments asks for currentPage, so it does nothing if
                                    // the last page was empty or a fetch is running.
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // fetch the next page of comments
                                        fetchComments();

                                    }
                                }
                        );
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * lastPage goes back to 0 so the end-of-pages guard cannot block page 1. If a fetch is in
     * flight, this call returns early and that fetch asks for page 1 in the new order when it ends.
     */
    public void clearAndFetchComments() {
        // Clearing and notifying at once empties the visible list while page 1 loads.
        comments.clear();
        commentAdapter.notifyDataSetChanged();
        currentPage = 1;
        lastPage=0;
        fetchComments();
    }
}
