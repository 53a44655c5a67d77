/*
 * Checks the poll results screens: the phone row's results button, a results activity built
 * straight from a poll JSON extra, and the tablet's results pane. votes seeds three votes and a
 * comment count on the standard poll. assertResults then fetches the loaded page from the server
 * to check the counts those votes give.
 */
package com.valvoza.soh.polls;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.polls.PollPivotActivity;
import com.valvoza.soh.activity.polls.PollResultsActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends PollsTestBase {

    /**
     * Bob and the signed-in user pick index 0 (Yes) and carol picks index 1. The user and carol
     * are from TX, so the TX heading counts two voters.
     */
    void votes() throws Exception {
        signInMe("alice");
        Accounts.User carol = server.accounts.create("carol", "pw1234", false);
        carol.fields.put("state_code", "TX");
        standard.votes.put(bob.id, 0);
        standard.votes.put(carol.id, 1);
        standard.votes.put(me.id, 0);
        standard.commentCount = 3;
    }

    /** The results WebView shows the standard poll's page, whose counts come from the votes. */
    void assertResults(WebView w) throws Exception {
        String url = shadowOf(w).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/polls/" + standard.id + "/results?state=tx", url);
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Two of the three votes are Yes, shown as 66%.
            assertTrue(page, page.contains("All voters (3)</h2><table><tr><td>Yes</td><td>2</td><td>66%"));
            // In TX, Yes has one of two votes: 50%.
            assertTrue(page, page.contains("Voters in TX (2)</h2><table><tr><td>Yes</td><td>1</td><td>50%"));
        }
    }

    @Test
    public void phoneResultsFromTheRow() throws Exception {
        votes();
        PollListActivity list = open(PollListActivity.class, R.id.poll_list);
        ListView lv = list.findViewById(R.id.poll_list);
        // The results button only starts an activity, so the started intent is handed by hand to a
        // new PollResultsActivity.
        row(lv, standard.question).findViewById(R.id.results_button).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        PollResultsActivity a = Robolectric.buildActivity(PollResultsActivity.class, next).setup().get();
        assertEquals("3", text(a, R.id.comment_count_label));
        assertResults(a.findViewById(R.id.pollresultswebview));
        a.findViewById(R.id.more_button).performClick();
        assertEquals(PollPivotActivity.class.getName(), started(a));

        row(lv, showdown.question).findViewById(R.id.results_button).performClick();
        // A Showdown poll's results hide the more button.
        a = Robolectric.buildActivity(PollResultsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(View.INVISIBLE, shown(a, R.id.more_button));
    }

    @Test
    public void olderResultsScreenByItsIntent() throws Exception {
        votes();
        // This screen is built from the poll JSON in its "poll" extra rather than from a list row.
        Intent i = new Intent().putExtra("poll", server.polls.json(standard, me).toString());
        com.valvoza.soh.activity.PollResultsActivity a =
                Robolectric.buildActivity(com.valvoza.soh.activity.PollResultsActivity.class, i).setup().get();
        assertEquals("3", text(a, R.id.comment_count_label));
        assertResults(a.findViewById(R.id.pollresultswebview));
        a.findViewById(R.id.more_button).performClick();
        assertEquals(PollPivotActivity.class.getName(), started(a));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletResultsPane() throws Exception {
        votes();
        TabletActivity a = open(TabletActivity.class, R.id.polllist);
        ListView lv = a.findViewById(R.id.polllist);
        WebView results = a.findViewById(R.id.resultsview);
        row(lv, standard.question).findViewById(R.id.results_button).performClick();
        assertResults(results);
        assertEquals(View.VISIBLE, shown(a, R.id.more_button));

        // Voting on the photo poll reloads the same pane with that poll's results. The replaceAll
        // keeps only the part after "/polls/".
        row(lv, photo.question).findViewById(R.id.right_vote_button).performClick();
        waitFor(() -> photo.votes.containsKey(me.id));
        assertEquals(photo.id + "/results?state=tx", shadowOf(results).getLastLoadedUrl().replaceAll(".*/polls/", ""));
        row(lv, showdown.question).findViewById(R.id.results_button).performClick();
        assertEquals(View.INVISIBLE, shown(a, R.id.more_button));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void voteInPublishedPollsShowsResults() throws Exception {
        votes();
        // With the user's vote removed, the standard row offers voting again. The left vote puts
        // back index 0, so assertResults sees the same counts.
        standard.votes.remove(me.id);
        TabletActivity a = open(TabletActivity.class, R.id.polllist);
        // showPublishedPolls lists bob's polls, the standard and photo polls, hence the count of
        // two.
        a.showPublishedPolls(bob.screenName);
        idle();
        ListView lv = a.findViewById(R.id.polllist);
        waitFor(() -> questions(lv).size() == 2);
        row(lv, standard.question).findViewById(R.id.left_vote_button).performClick();
        waitFor(() -> standard.votes.containsKey(me.id));
        assertResults(a.findViewById(R.id.resultsview));
    }
}
