/*
 * Checks the list of polls one user published in three places: the phone list, the tablet pane,
 * and the tablet screen started by its Intent. Setup signs in a viewer and seeds polls for two
 * users unless a poll with id 1 already exists. Each list is read only after waiting for its rows,
 * and shows the newest poll first.
 */
package com.valvoza.soh.submit;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PublishedPollsActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.poll.PublishedPollsTabletActivity;
import com.valvoza.soh.activity.tablet.poll.PublishedPollsTabletFragment;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The polls one user published: phone list, tablet pane and the tablet screen started by its Intent. */
@RunWith(RobolectricTestRunner.class)
public class PublishedPollsTest extends SubmitTestBase {

    private Polls.Poll first;

    @Before
    public void polls() throws Exception {
        ((GlobalState) RuntimeEnvironment.getApplication()).pollListType = 0;
        signIn("viewer", "secret1");
        first = server.polls.byId(1);
        // When poll 1 already exists, the seed is not created again and first is that existing
        // poll.
        if (first != null) return;
        Accounts.User ann = server.accounts.create("ann", "pw", false);
        Accounts.User bob = server.accounts.create("bob", "pw", false);
        // ann has two polls and bob has one, so ann's lists must hold exactly two.
        first = server.polls.add("Standard", "Cats or dogs?", "Cats", "Dogs", null, ann);
        server.polls.add("Standard", "Rain or sun?", "Rain", "Sun", null, bob);
        server.polls.add("Standard", "Tea or coffee?", "Tea", "Coffee", null, ann);
    }

    @Test
    public void phoneListShowsTheUsersPolls() {
        Intent start = new Intent().putExtra("screen_name", "ann");
        PublishedPollsActivity list = Robolectric.buildActivity(PublishedPollsActivity.class, start).setup().get();
        assertEquals("ann POLLS", text(list, R.id.polls_title));
        ListView rows = list.getListView();
        waitFor(() -> questions(rows).size() == 2);
        // Tea was added after Cats and appears first: the list shows the newest poll first.
        assertEquals(List.of("Tea or coffee?", "Cats or dogs?"), questions(rows));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletPaneShowsThePollsAndTheirResults() {
        TabletActivity tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        tablet.showPublishedPolls("ann");
        // The rows are read only after the pane's results view has appeared.
        waitFor(() -> tablet.findViewById(R.id.resultsview) != null);
        ListView rows = tablet.findViewById(R.id.polllist);
        waitFor(() -> questions(rows).size() == 2);
        assertEquals(List.of("Tea or coffee?", "Cats or dogs?"), questions(rows));
        rowShowing(rows, R.id.question_label, "Cats or dogs?").findViewById(R.id.results_button).performClick();
        // The results button loads the poll's results page, with an empty state parameter, into
        // the pane's static resultsView.
        assertEquals(server.baseUrl() + "/polls/" + first.id + "/results?state=",
                shadowOf(PublishedPollsTabletFragment.resultsView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletScreenFromItsIntentOpensAnnouncementLinks() {
        Accounts.User cal = server.accounts.create("cal", "pw", false);
        server.polls.add("Standard", "Cats or dogs?", "Cats", "Dogs", null, cal);
        // The announcement's link is taken from its text and stops before the word that follows
        // it.
        server.polls.add("Announcement", "New rules: https://example.com/rules today", "", "", null, cal);
        Intent start = new Intent().putExtra("screen_name", "cal");
        PublishedPollsTabletActivity screen = Robolectric.buildActivity(PublishedPollsTabletActivity.class, start).setup().get();
        ListView rows = screen.findViewById(R.id.polllist);
        waitFor(() -> questions(rows).size() == 2);
        // Cats is at index 1, so the announcement, added later, is row 0.
        assertEquals("Cats or dogs?", questions(rows).get(1));
        // The rows must be shown on screen before one can be tapped.
        waitFor(() -> !rowTexts(rows, R.id.question_label).isEmpty());
        tapShownRow(rows, 0);
        WebView results = screen.findViewById(R.id.pollresultswebview);
        assertEquals("https://example.com/rules", shadowOf(results).getLastLoadedUrl());
    }
}
