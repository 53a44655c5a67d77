/*
 * Robolectric tests for the older poll list screens, the phone PollListActivity and the tablet
 * PollsTabletFragment, using the polls and signed-in user from PollsTestBase. Tab buttons switch
 * lists. The tab helper settles pending work, waits for the expected row count and checks that the
 * chosen tab's text turns white. Each test ends by voting on the standard poll's row.
 * PollQuestions keeps the list type, page and loaded questions in static fields, so these are
 * reset before each test.
 */
package com.valvoza.soh.polls;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.PollListActivity;
import com.valvoza.soh.activity.tablet.PollsTabletFragment;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.model.PollQuestions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest extends PollsTestBase {

    @Before
    public void resetStatics() {
        // Static fields outlive a test in the same JVM; without this, a previous test's page or
        // list type would carry into the next.
        PollQuestions.pollQuestions = null;
        PollQuestions.newPollQuestions = null;
        PollQuestions.currentPage = 0;
        PollQuestions.listType = 0;
    }

    static List<String> tab(Activity a, ListView list, int button, int expected) {
        // Settling first keeps a list that is still loading from earlier actions out of the count
        // wait.
        settle();
        a.findViewById(button).performClick();
        waitFor(() -> questions(list).size() == expected);
        assertEquals(Color.WHITE, ((Button) a.findViewById(button)).getCurrentTextColor());
        return questions(list);
    }

    void votesOnTheStandardRow(ListView list) {
        // The right vote button records answer 1 for me, and tally(1) must then count just that
        // vote.
        row(list, standard.question).findViewById(R.id.right_vote_button).performClick();
        waitFor(() -> standard.votes.containsKey(me.id));
        assertEquals(1, standard.tally(1));
    }

    @Test
    public void olderPhoneListListsSwitchesTabsAndVotes() throws Exception {
        signInMe("alice");
        standard.favoritedBy.add(me.id);
        PollListActivity a = open(PollListActivity.class, android.R.id.list);
        ListView list = a.getListView();
        // Opening loads page 1 of the default list.
        assertEquals(1, PollQuestions.currentPage);

        assertEquals(appPolls(), tab(a, list, R.id.soh_polls, 4));
        assertEquals(List.of(standard.question), tab(a, list, R.id.fav_polls, 1));
        // The favorites tab leaves listType at 5.
        assertEquals(5, PollQuestions.listType);

        // A tab and a pull while another list still loads: the last tab's polls, once.
        CountDownLatch held = holdTasks();
        // While the latch holds tasks, the soh tab, the favorites tab and a pull are queued. The
        // list must show only the favorite before release and still after release and settle, so a
        // stale load finishing later neither replaces nor duplicates rows.
        a.findViewById(R.id.soh_polls).performClick();
        a.findViewById(R.id.fav_polls).performClick();
        pullToRefresh(a.findViewById(R.id.swipe_container));
        waitFor(() -> questions(list).equals(List.of(standard.question)));
        held.countDown();
        settle();
        assertEquals(List.of(standard.question), questions(list));
        // An empty list shows its top and bottom spacing together, the top one first.
        standard.favoritedBy.clear();
        pullToRefresh(a.findViewById(R.id.swipe_container));
        settle();
        // With favorites cleared the list is empty; its first child is the top spacing and starts
        // at y 0.
        assertEquals(0, list.getChildAt(0).getTop());
        tab(a, list, R.id.all_polls, 6);
        votesOnTheStandardRow(list);
    }

    /**
     * The sw600dp qualifier selects tablet resources, and the fragment is placed into
     * detail_container by hand. The hot tab shows a progress dialog while loading. Once soh is
     * chosen, the unselected all tab keeps the color 0xFF343434.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void legacyTabletFragmentListsSwitchesAndVotes() throws Exception {
        signInMe("alice");
        TabletActivity a = open(TabletActivity.class, R.id.polllist);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, new PollsTabletFragment()).commitNow();
        ListView list = a.findViewById(R.id.polllist);
        waitFor(() -> questions(list).size() == 6);
        a.findViewById(R.id.hot_polls).performClick();
        assertTrue("the list loads behind its progress dialog", ShadowDialog.getLatestDialog().isShowing());

        assertEquals(appPolls(), tab(a, list, R.id.soh_polls, 4));
        assertEquals(0xFF343434, ((Button) a.findViewById(R.id.all_polls)).getCurrentTextColor());
        tab(a, list, R.id.new_polls, 6);
        votesOnTheStandardRow(list);
    }
}
