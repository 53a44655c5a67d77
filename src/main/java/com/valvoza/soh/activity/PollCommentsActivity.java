/*
 * Shows a poll's comment thread with paging, two sort orders and a collapsible panel that
 * describes the poll. The poll arrives as a JSON string extra, optionally with a comment id to
 * scroll to. fetchComments loads one page on a worker thread and passes it through newComments to
 * refreshData on the main thread. refreshData appends the page, advances currentPage and, when a
 * scroll target is set, keeps requesting pages until the target appears. The sort buttons and
 * onResume reset paging and reload from page one, and the application-wide shouldReloadComments
 * flag decides whether a resume reloads.
 */
package com.valvoza.soh.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.PollCommentsAdapter;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PollCommentsActivity extends AppCompatActivity {
    static final int DIALOG_NEED_SCREENNAME_ID = 0;
    static final int DIALOG_COMMENT_POSTED_ID = 1;
    public List<JSONObject> comments;
    PollCommentsAdapter commentAdapter;
    /**
     * Set while a page request is in flight; fetchComments refuses to start another until
     * refreshData or the sort check clears it.
     */
    boolean isfetching;
    /**
     * Page whose result was last applied; when it equals currentPage the thread is exhausted and
     * no further fetch is made.
     */
    public int lastPage = 0;
    int currentPage;
    /**
     * Comment id to bring into view, taken from the "scroll" extra; 0 means no target.
     */
    public long scrollId;
    UserProfile userProfile;
    /**
     * Sort code sent to the service: 2 for the recent button, 8 for the like button. It is static,
     * so it is shared by all instances of this screen.
     */
    public static int sorttype;
    public JSONObject pollQuestion;
    /**
     * Written by the worker thread and read by refreshData on the main thread once the handler
     * runs.
     */
    List<JSONObject> newComments;
    DialogInterface dialog;
    boolean firstStart;
    public boolean showAd;
    private Handler handler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstStart = true;
        comments = new ArrayList<JSONObject>();
        // Created during onCreate on the main thread, so runnables posted from the worker thread
        // run on the main thread.
        handler = new Handler();

        if (getIntent().getExtras() != null) {
            String pollstring = getIntent().getExtras().getString("poll");
            pollQuestion = JsonDataHelper.fromString(pollstring);
            scrollId = getIntent().getExtras().getLong("scroll", 0);
        }
        SohDataProvider dp = new SohDataProvider(getBaseContext());
        isfetching = false;
        userProfile = dp.getUserProfile();
        // Each new screen starts in recent order, whatever a previous instance left in the static
        // field.
        sorttype = 2;
        dp.close();
        setContentView(R.layout.activity_pollcomments);

        TextView commentCount = (TextView) findViewById(R.id.comment_count_label);
        // optInt yields 0 when comment_count is absent.
        commentCount.setText("" + pollQuestion.optInt("comment_count"));

        ImageView addCommentButton = (ImageView) findViewById(R.id.goto_add_comment);
        addCommentButton.setClickable(true);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Guests are stopped here; the helper is expected to handle their case itself.
                if (ProfileHelper.checkGuestStatus(PollCommentsActivity.this)) {
                    return;
                }

                // optInt returns 0 for a missing c_ok too, so a poll without that key also refuses
                // new comments.
                if (pollQuestion.optInt("c_ok") == 0) {
                    ShowOfHands.showGenericAlert("New comments are disabled for this poll", PollCommentsActivity.this);
                    return;
                }


                // Posting needs a screen name of at least one character; otherwise the prebuilt
                // dialog explains why.
                if (userProfile.screenName == null
                        || userProfile.screenName.length() < 1) {
                    showDialog(DIALOG_NEED_SCREENNAME_ID);
                } else {
                    hideQuestionLayout();
                    ((GlobalState) getApplication()).shouldReloadComments = false;
                    Intent intent = new Intent(PollCommentsActivity.this,
                            AddCommentActivity.class);
                    intent.putExtra("poll", pollQuestion.toString());
                    startActivity(intent);
                }
            }
        });

        currentPage = 1;

        // place our listview and adapter
        ListView commentListView = (ListView) findViewById(R.id.commentlist);
        commentAdapter = new PollCommentsAdapter(this, comments);
        commentListView.setAdapter(commentAdapter);

        // 30 * 2 = 60 density-independent pixels converted to pixels, e.g. 120 px at density 2.0;
        // this blank footer adds space below the last comment.
        int h =(int) (getResources().getDisplayMetrics().density * 30 * 2);
        View footerView = new View(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(10, h));
        commentListView.addFooterView(footerView);



        Button sortRecent = (Button) findViewById(R.id.sortRecentButton);
        sortRecent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortMostRecent();

            }
        });

        Button sortLike = (Button) findViewById(R.id.sortLikeButton);
        sortLike.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Like order; the same reset, reload and button refresh that sortMostRecent does
                // for the recent order.
                sorttype = 8;
                clearAndFetchComments();
                updateFilterButtons();
                hideQuestionLayout();
            }
        });
        updateFilterButtons();

        final LinearLayout questionLayout = (LinearLayout) findViewById(R.id.questionLayout);

        // The poll description panel starts hidden and is toggled by the question button.
        questionLayout.setVisibility(View.GONE);

        Button questionButton = (Button) findViewById(R.id.questionButton);
        questionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (questionLayout.getVisibility() == View.GONE) {
                    questionLayout.setVisibility(View.VISIBLE);
                } else {
                    hideQuestionLayout();
                }
            }
        });

        TextView questionDate = (TextView) findViewById(R.id.questionDate);

        // post_date is read as year-month-day and shown as month/day/year; a parse failure leaves
        // the label's text as it was.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy");

        try {
            Date d = sdf.parse(pollQuestion.optString("post_date", "2012-10-04") );
            String formattedDate = displayFormat.format(d);

            questionDate.setText(formattedDate);
        } catch ( Exception e) {}

        ImageView avatarImage = (ImageView) findViewById(R.id.avatarImage);
        TextView submitterName = (TextView) findViewById(R.id.submitterName);

        // Only a screen name longer than one character counts as a submitter; otherwise the poll
        // is shown under the app's own name and icon.
        if (pollQuestion.optString("screen_name") != null && pollQuestion.optString("screen_name").length() > 1) {

            String active_avatar = pollQuestion.optString("avatar_url", "");
            // A URL of five characters or fewer is treated as no avatar, and the bundled default
            // image is shown instead.
            if (active_avatar == null || active_avatar.length() <= 5) {

                avatarImage.setTag("default");
                avatarImage.setImageResource(R.drawable.default_avatar);

            } else {

                Glide.with(PollCommentsActivity.this).load(active_avatar).into(avatarImage);
            }

            submitterName.setText(pollQuestion.optString("screen_name", ""));


        } else {
            avatarImage.setTag("icon_avatar");
            avatarImage.setImageResource(R.drawable.icon_avatar);
            submitterName.setText("Show Of Hands");
        }

        TextView questionText = (TextView) findViewById(R.id.questionText);


        // Non-photo polls show their question text and hide the photo area; photo polls load both
        // images and hide the text.
        if (!"Photo".equals(pollQuestion.optString("type"))) {
            questionText.setText(pollQuestion.optString("question"));
            LinearLayout photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
            photoLayout.setVisibility(View.GONE);
        } else {
            ImageView leftImage = (ImageView) findViewById(R.id.leftimagebutton);
            ImageView rightImage = (ImageView) findViewById(R.id.rightimagebutton);


            Glide.with(PollCommentsActivity.this).load(pollQuestion.optString("left_image_url")).into(leftImage);
            Glide.with(PollCommentsActivity.this).load(pollQuestion.optString("right_image_url")).into(rightImage);

            questionText.setVisibility(View.GONE);
        }


        ((GlobalState) getApplication()).shouldReloadComments = true;

        firstStart = true;

    }

    /**
     * Switches to recent order (2) and reloads from page one.
     */
    public void sortMostRecent() {
        sorttype =2;

        clearAndFetchComments();
        updateFilterButtons();
        hideQuestionLayout();
    }

    public void hideQuestionLayout() {
        final LinearLayout questionLayout = (LinearLayout) findViewById(R.id.questionLayout);
        questionLayout.setVisibility(View.GONE);
    }


    /**
     * Both buttons are reset to the dark color first, so only the button matching sorttype ends up
     * highlighted in white.
     */
    public void updateFilterButtons() {
        Button sortRecent = (Button) findViewById(R.id.sortRecentButton);
        Button sortLike = (Button) findViewById(R.id.sortLikeButton);

        sortRecent.setTextColor(Color.parseColor("#343434"));
        sortLike.setTextColor(Color.parseColor("#343434"));

        if (sorttype == 2) {
            sortRecent.setTextColor(Color.parseColor("#FFFFFF"));
        }
        if (sorttype == 8) {
            sortLike.setTextColor(Color.parseColor("#FFFFFF"));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload resets all paging state, including isfetching, so a request still in flight
        // from before cannot block the new page-one fetch.
        if (((GlobalState) getApplication()).shouldReloadComments) {
            Log.d("PollComments", "resuming and reloading comments");
            currentPage = 1;
            lastPage = 0;
            isfetching = false;
            comments.clear();
            commentAdapter.notifyDataSetChanged();
            fetchComments();
            ((GlobalState) getApplication()).shouldReloadComments = false;
        }
        NotificationHelper.checkPendingNotifications(this);
        firstStart = false;
    }

    /**
     * Starts loading currentPage unless a request is in flight or the last applied page equals
     * currentPage. For example, page 1 with 20 comments leaves lastPage 1 and currentPage 2; an
     * empty page 2 then leaves both at 2, so later calls return at once.
     */
    public void fetchComments() {
        if (isfetching) {
            return;
        }
        if (lastPage == currentPage) {
            return;
        }

        isfetching = true;

        // Only the first page shows a blocking progress dialog; later pages load quietly.
        if (currentPage == 1) {
            dialog = ProgressDialog.show(PollCommentsActivity.this, "",
                    "Fetching Comments...", true);
        }

        // Captures the sort in force at request time, so the result can be checked against a sort
        // chosen while it loaded.
        final int sort = sorttype;
        new Thread() {
            public void run() {
                // Blocking network call on the worker thread; it must stay off the main thread.
                newComments = SohService.getPollCommentsArray(pollQuestion,
                        currentPage, sort);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPage == 1) {
                            try {
                                // The dismiss is wrapped because the dialog may already be gone,
                                // for example if the screen went away while the page loaded.
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        // A sort picked while this page loaded: the page is dropped and the
                        // comments load again in the new order.
                        if (sort != sorttype) {
                            // Cleared first because clearAndFetchComments calls fetchComments,
                            // which would otherwise return at once on the isfetching guard.
                            isfetching = false;
                            clearAndFetchComments();
                            return;
                        }

                        refreshData();
                    }
                });

            }
        }.start();
    }

    /**
     * Applies newComments on the main thread and moves the paging state forward.
     */
    public void refreshData() {
        isfetching = false;
        // isfetching is already cleared, but the page counters stay unchanged, so the next fetch
        // asks for the same page again.
        if (newComments == null) {
            return;
        }
        // The page just answered is marked done; currentPage only advances when the page had
        // comments, so an empty page leaves lastPage == currentPage and ends the paging.
        lastPage = currentPage;
        Log.d("PollComments", "new comments size is " + newComments.size());
        if (newComments.size() > 0) {
            currentPage++;
        }

        ListView commentListView =  (ListView)findViewById(R.id.commentlist);
        // The adapter was already set in onCreate, so fetched pages are appended in the else
        // branch and announced to the adapter.
        if (commentListView.getAdapter() == null) {
            // first iterator
            comments.clear();
            commentAdapter.notifyDataSetChanged();

            if (newComments.size() > 0) {
                comments.addAll(newComments);
            }

        } else {
            comments.addAll(newComments);
            commentAdapter.notifyDataSetChanged();
        }
        if (scrollId > 0) { // this is for when a notification opens
            boolean foundRef = false;
            // getAdapter includes the footer view, whose item is null, so the null check skips it
            // while the ids are matched.
            for(int c = 0; c < commentListView.getAdapter().getCount();c++) {
                JSONObject comment = (JSONObject) commentListView.getAdapter().getItem(c);
                if (comment != null && comment.optLong("id") == scrollId) {
                    commentListView.setSelection(c);
                    foundRef = true;
                }
            }
            // When the target is not loaded yet and this page had comments, the next page is
            // requested and this method runs again; a match or an empty page clears scrollId, so
            // later pages never scroll the list.
            if (!foundRef && newComments.size() > 0) {
                // we haven't found the reference yet so we'll start querying the older comments
                fetchComments();
            } else {
                scrollId=0;
            }
        }

        // Resets the handoff list so an older page is never applied twice.
        newComments = new ArrayList<JSONObject>();
    }


    /**
     * Builds the dialogs requested through showDialog by id; an unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = null;

        switch (id) {
            case DIALOG_NEED_SCREENNAME_ID:
                builder.setMessage("You'll need to enter a screen name in your profile before posting comments")
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                });
                alert = builder.create();
                break;
            case DIALOG_COMMENT_POSTED_ID:
                builder.setMessage("Your comment was posted.  Thanks!")
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // fetchComments keeps its guards here, so it loads only if
                                        // no request is running and the thread is not exhausted.
                                        fetchComments();

                                    }
                                });
                alert = builder.create();
                break;
            default:
                alert = null;
        }

        return alert;
    }

    /**
     * Empties the list and restarts at page one. isfetching is left as is, so during an in-flight
     * request this fetch returns early, and that request's sort check calls this again when the
     * sort differs.
     */
    public void clearAndFetchComments() {
        ListView commentListView = (ListView) findViewById(R.id.commentlist);
        comments.clear();
        commentAdapter.notifyDataSetChanged();
        currentPage = 1;
        lastPage = 0;
        fetchComments();
    }
}
