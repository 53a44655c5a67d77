/*
 * Walks a poll through the phone audience, preview and done screens against the test server.
 * openTarget skips the entry screen: it calls presubmitQuestion itself and starts the audience
 * screen with the poll and the returned target data as extras. From there, tests move forward by
 * tapping right_button and awaiting the next activity. They end by checking the stored poll and
 * its census value. The done-screen test starts from a poll made directly on the server and
 * inspects the Intent that each share button launches.
 */
package com.valvoza.soh.submit;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.view.ViewGroup;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.ShareOnFacebookActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.polls.PollSubmissionDoneActivity;
import com.valvoza.soh.activity.polls.PollSubmitActivity;
import com.valvoza.soh.activity.polls.PollTargetActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the audience, previewing and publishing a poll on a phone, then sharing it. */
@RunWith(RobolectricTestRunner.class)
public class PollTargetTest extends SubmitTestBase {

    /** The audience screen as its Intent starts it: the question, and the follower counts from presubmitQuestion. */
    private PollTargetActivity openTarget(String question) throws Exception {
        // The poll JSON as sent for presubmission; with cat "2", the published poll's category
        // later reads Politics.
        JSONObject poll = new JSONObject().put("id", "0").put("question", question).put("left_answer", "Yes")
                .put("right_answer", "No").put("type", "Standard").put("source_url", "").put("cat", "2");
        // If the response carries no target object, optJSONObject returns null and the test stops
        // at toString below.
        JSONObject target = SohService.presubmitQuestion(poll).optJSONObject("target");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PollTargetActivity.class)
                .putExtra("possiblePollQuestion", poll.toString()).putExtra("targetdata", target.toString());
        return Robolectric.buildActivity(PollTargetActivity.class, start).setup().get();
    }

    /**
     * Publishing from the preview leads to the done screen, which is returned so callers can check
     * its text.
     */
    private PollSubmissionDoneActivity publish(PollSubmitActivity preview) {
        preview.findViewById(R.id.right_button).performClick();
        return awaitNext(preview, PollSubmissionDoneActivity.class);
    }

    @Test
    public void unpaidUserPublishesToFollowers() throws Exception {
        // Two followers, so the audience size reads 2 and the done screen speaks of 2 followers.
        Accounts.User me = signInFollowed("speaker", "Female", "Male");
        PollTargetActivity target = openTarget("Should meetings move to Fridays?");
        assertEquals("2", text(target, R.id.audience_size));
        // Without power set, the targeted segment only brings up an upgrade alert, and switching
        // back to followers leaves the target options hidden.
        target.findViewById(R.id.targeted_segment).performClick();
        assertEquals("You'll need to upgrade to a paid plan before being able to target questions", awaitAlert());
        target.findViewById(R.id.follower_segment).performClick();
        assertEquals(View.INVISIBLE, target.findViewById(R.id.target_options).getVisibility());

        target.findViewById(R.id.right_button).performClick();
        PollSubmitActivity preview = awaitNext(target, PollSubmitActivity.class);
        ListView row = preview.findViewById(R.id.preview_list);
        // The preview list fills in asynchronously, hence the wait for the question row.
        waitFor(() -> rowTexts(row, R.id.question_label).contains("Should meetings move to Fridays?"));
        // A poll sent to followers only has no target row on the preview.
        assertEquals(View.GONE, preview.findViewById(R.id.targetLayout).getVisibility());

        PollSubmissionDoneActivity done = publish(preview);
        assertEquals("Your 2 followers will now see your question in their poll list.",
                text(done, R.id.submitPollQuestionPublishedNextSteps));
        Polls.Poll p = lastPoll();
        assertEquals("Should meetings move to Fridays?", p.question);
        assertEquals(me, p.submitter);
        assertEquals("Politics", p.category);
        // Publishing to all followers stores the census value None.
        assertEquals("None", server.submissions.census.get(p.id));
    }

    @Test
    public void paidUserTargetsParentsOnly() throws Exception {
        // Three followers, only the first of them a parent per signInFollowed, so the parents-only
        // audience counts 1.
        Accounts.User me = signInFollowed("planner", "Female", "Male", "Male");
        // Setting power to 1 is what lets the targeted segment open its options here, unlike in
        // the unpaid test.
        me.fields.put("power", 1);
        // Storing again puts the changed profile on the device before the audience screen opens.
        store(me);
        PollTargetActivity target = openTarget("Is the school day too long?");
        target.findViewById(R.id.targeted_segment).performClick();
        assertEquals(View.VISIBLE, target.findViewById(R.id.target_options).getVisibility());
        CheckBox parents = target.findViewById(R.id.parents_only);
        parents.performClick();
        // Tapping the targeted segment a second time must keep the parents box checked.
        target.findViewById(R.id.targeted_segment).performClick();
        assertTrue(parents.isChecked());
        assertEquals("1", text(target, R.id.audience_size));

        target.findViewById(R.id.right_button).performClick();
        PollSubmitActivity preview = awaitNext(target, PollSubmitActivity.class);
        // The preview names the chosen audience, and the same name is stored as the census value.
        assertEquals("Parents", text(preview, R.id.targetName));
        publish(preview);
        assertEquals("Parents", server.submissions.census.get(lastPoll().id));
    }

    @Test
    public void failedPublishIsShown() throws Exception {
        signInFollowed("latecomer", "Female");
        PollTargetActivity target = openTarget("Should lunch start later?");
        target.findViewById(R.id.right_button).performClick();
        PollSubmitActivity preview = awaitNext(target, PollSubmitActivity.class);
        // The token expires only after the preview has opened, so the audience step succeeds and
        // only the publish itself fails.
        SettingsHelper.accessToken = "expired";
        preview.findViewById(R.id.right_button).performClick();
        assertEquals("Error submitting poll information.  Please try again", awaitAlert());
    }

    /**
     * Returns the Intent the button started, or null if it started none; the following checks
     * would then fail with a NullPointerException.
     */
    private Intent tap(PollSubmissionDoneActivity done, int button) {
        done.findViewById(button).performClick();
        return shadowOf(done).getNextStartedActivity();
    }

    @Test
    public void doneScreenSharesThePollAndReturnsToTheList() throws Exception {
        Accounts.User me = signInFollowed("sharer", "Female");
        // The poll is created on the server and handed to the done screen as newPollQuestion JSON.
        Polls.Poll p = server.polls.add("Standard", "Tea or coffee?", "Tea", "Coffee", null, me);
        JSONObject poll = server.polls.json(p, me);
        // Every share must carry this short link taken from the poll's JSON.
        String link = poll.getString("short_url");
        Intent start = new Intent().putExtra("newPollQuestion", poll.toString());
        PollSubmissionDoneActivity done = Robolectric.buildActivity(PollSubmissionDoneActivity.class, start).setup().get();

        Intent tweet = tap(done, R.id.twitter_share_button);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet text is the question, a space and the link, for example "Tea or coffee? "
        // followed by the link.
        assertEquals("Tea or coffee? " + link, tweet.getData().getQueryParameter("text"));
        Intent mail = tap(done, R.id.mail_share_button);
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("Tea or coffee?", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent sms = tap(done, R.id.mobile_share_button);
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").endsWith(link));
        assertEquals(Uri.parse(link), tap(done, R.id.globe_share_button).getData());

        Intent facebook = tap(done, R.id.facebook_share_button);
        assertEquals(ShareOnFacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The Facebook share runs as its own activity, built from the Intent the button produced.
        ShareOnFacebookActivity share = Robolectric.buildActivity(ShareOnFacebookActivity.class, facebook).setup().get();
        findButton(content(share), "Share").performClick();
        assertNull(ShadowToast.getTextOfLatestToast()); // the post runs in the background, its outcome comes after
        waitFor(() -> "Message posted to your facebook wall!".equals(ShadowToast.getTextOfLatestToast()));
        // After posting, the share screen finishes and keeps a Facebook access token in its
        // preferences.
        assertTrue(share.isFinishing());
        assertTrue(share.getSharedPreferences("facebook-credentials", 0).getString("access_token", null) != null);

        // Returning to the list clears the screens above it.
        Intent back = tap(done, R.id.right_button);
        assertEquals(PollListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** The button showing the text (the Facebook screen's buttons have no ids). */
    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            Button found = v instanceof ViewGroup ? findButton((ViewGroup) v, text) : null;
            if (found != null) return found;
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        }
        return null;
    }
}
