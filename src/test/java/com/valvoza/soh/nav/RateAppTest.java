/*
 * Checks the rate-the-app prompt that SettingsHelper.showFeedbackDialog shows on the poll list.
 * member() and setProfile() write vote totals and a join time into the stored profile, and the
 * prompt's gates read these values. answer() picks an item in the dialog, and assertNoPrompt()
 * calls the dialog again to see whether a new one appears. Yes and No each record a flag both
 * locally and on the server, while Remind Me Later stores a next-feedback time about a week ahead.
 */
package com.valvoza.soh.nav;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate-the-app prompt after a vote: its gates, and what Yes, Remind Me Later and No record. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest extends NavTestBase {

    /**
     * One day in milliseconds, 86,400,000; because this is a long, daysAgo * DAY is computed in
     * long arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    /** Signs in a member whose stored profile has the votes and joined the days ago. */
    static Accounts.User member(String name, int votes, int daysAgo) throws Exception {
        Accounts.User u = user(name, "secret1", "78701");
        setProfile(votes, daysAgo);
        return u;
    }

    static void setProfile(int votes, int daysAgo) {
        UserProfile up = stored();
        // The votes are split so that left and right always add back to the total: 199 gives 100
        // left and 99 right, and 200 gives 100 and 100.
        up.leftVotes = votes - votes / 2;
        up.rightVotes = votes / 2;
        // The join time is kept in seconds: the days in milliseconds are taken from now and the
        // result is divided by 1000, so 91 days back is 7,862,400 seconds before now.
        up.joined = (System.currentTimeMillis() - daysAgo * DAY) / 1000;
        save(up);
    }

    static PollListActivity polls() {
        return Robolectric.buildActivity(PollListActivity.class).setup().get();
    }

    /** Waits for the prompt on screen, checks its title and items, and taps the item. */
    static void answer(String item) {
        AlertDialog d = awaitAlertDialog();
        assertEquals("Please take a moment and rate this app.",
                ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView items = d.getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) texts.add(items.getAdapter().getItem(i).toString());
        assertEquals(List.of("Yes", "Remind Me Later", "No"), texts);
        // The item's index in the shown list serves as both position and id; an item missing from
        // the list would give -1.
        items.performItemClick(null, texts.indexOf(item), texts.indexOf(item));
    }

    static void assertNoPrompt(PollListActivity a) {
        // Any dialog the call shows becomes the latest one, so an unchanged latest dialog means
        // the gates kept the prompt hidden.
        Dialog before = ShadowDialog.getLatestDialog();
        SettingsHelper.showFeedbackDialog(a);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void yesAfterAVoteOpensTheStoreAndTellsTheServer() throws Exception {
        Accounts.User me = member("vera", 200, 91);
        // The poll needs an asker other than the member, and that account is created straight on
        // the server.
        Polls.Poll poll = server.polls.add("Standard", "A four-day work week?", "Yes", "No", "General",
                server.accounts.create("asker", "pw1234", false));
        PollListActivity a = polls();
        ListView list = a.findViewById(R.id.poll_list);
        // The row is found by its question text, so the poll's position in the list does not
        // matter.
        waitFor(() -> questions(list).contains(poll.question));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView q = row.findViewById(R.id.question_label);
            if (q != null && poll.question.equals(q.getText().toString())) {
                row.findViewById(R.id.left_vote_button).performClick();
                break;
            }
        }
        // The server records the left button's vote as 0 for this member, and the prompt is
        // answered only after that.
        waitFor(() -> Integer.valueOf(0).equals(poll.votes.get(me.id)));
        answer("Yes");
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.valvoza.soh&hl=en", store.getDataString());
        assertTrue(stored().rateAppYes);
        // The server keeps feedback as the name and an answer letter, with y for Yes.
        waitFor(() -> server.profiles.feedback.contains("vera: y"));
        assertTrue(me.flag("rate_app_yes"));
        // Once Yes is answered, asking again shows nothing.
        assertNoPrompt(a);
    }

    @Test
    public void laterWaitsAWeekAndNoEndsThePrompt() throws Exception {
        Accounts.User me = member("walt", 250, 120);
        PollListActivity a = polls();
        SettingsHelper.showFeedbackDialog(a);
        answer("Remind Me Later");
        long saved = a.getSharedPreferences("SOHPreferences", 0).getLong(SettingsHelper.kSettingsNextFeedbackKey, 0);
        // The reminder is saved in the preferences about seven days ahead; one minute of slack
        // covers the time between the tap and this read.
        assertTrue(Math.abs(saved - (System.currentTimeMillis() + 7 * DAY)) < 60000);
        assertNoPrompt(a);

        // Moves the in-memory reminder time into the past so that the next call is not held back
        // by Remind Me Later.
        SettingsHelper.nextFeedback = System.currentTimeMillis() - 1;
        SettingsHelper.showFeedbackDialog(a);
        answer("No");
        assertTrue(stored().rateAppNo);
        waitFor(() -> server.profiles.feedback.contains("walt: n"));
        assertTrue(me.flag("rate_app_no"));
        // No starts no activity, unlike Yes.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNoPrompt(a);
    }

    @Test
    public void fewerThan200VotesOrUnder90DaysGetNoPrompt() throws Exception {
        member("xena", 199, 120);
        PollListActivity a = polls();
        // 199 votes block the prompt even after 120 days.
        assertNoPrompt(a);
        setProfile(200, 89);
        // 200 votes with only 89 days also block it.
        assertNoPrompt(a);
        setProfile(200, 91);
        // With 200 votes and 91 days the prompt appears, and answer() fails if it does not.
        SettingsHelper.showFeedbackDialog(a);
        answer("Remind Me Later");
    }
}
