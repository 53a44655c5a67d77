/*
 * Robolectric tests for the pivot view, which shows how the voters of one poll, split by their
 * answer, voted on each of the user's favorite polls, one favorite at a time. favoritesAndVotes
 * seeds three voters and three favorites. The phone PollPivotActivity is moved with touch flings,
 * and both tablet panes with the next button. Each step is checked through the question text, the
 * percentage fields and the "Favorite n of m" instructions.
 */
package com.valvoza.soh.polls;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollPivotActivity;
import com.valvoza.soh.activity.tablet.PollsTabletFragment;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PivotTest extends PollsTestBase {

    /**
     * Extra polls made in favoritesAndVotes and kept as fields so tests can name them.
     */
    Polls.Poll second, third;

    /** Three voters on the pivot poll and two favorites; a third favorite shares no voters. */
    void favoritesAndVotes() throws Exception {
        signInMe("alice");
        second = server.polls.add("Standard", "Raise taxes?", "Yes", "No", "General", bob);
        third = server.polls.add("Photo", "Which dog?", "Rex", "Fido", "General", bob);
        // Each row holds one voter's answers to standard, photo and second: voter 0 picks 0, 0, 1;
        // voter 1 picks 0, 1, 1; voter 2 picks 1, 1, 0. third gets no votes. standard is not a
        // favorite, so its pivot walks photo, second and third.
        int[][] answers = {{0, 0, 1}, {0, 1, 1}, {1, 1, 0}};
        for (int v = 0; v < 3; v++) {
            Accounts.User u = server.accounts.create("voter" + v + standard.id, "pw1234", false);
            standard.votes.put(u.id, answers[v][0]);
            photo.votes.put(u.id, answers[v][1]);
            second.votes.put(u.id, answers[v][2]);
        }
        for (Polls.Poll p : new Polls.Poll[] {photo, second, third}) p.favoritedBy.add(me.id);
    }

    static void fling(View v, float fromX, float toX) {
        // Down, a move to the midpoint, then up, 10 ms apart along y 100. From 500 to 100 swipes
        // left to the next favorite; from 100 to 500 goes back.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void phonePivotSwipesBetweenFavorites() throws Exception {
        favoritesAndVotes();
        Intent i = new Intent().putExtra("poll", server.polls.json(standard, me).toString());
        ActivityController<PollPivotActivity> c = Robolectric.buildActivity(PollPivotActivity.class, i).setup();
        PollPivotActivity a = c.get();
        waitFor(() -> text(a, R.id.favorite_swipe_instructions_text).startsWith("Favorite 1 of 3"));
        // The page title joins the pivot poll's two answers with "vs", while question_text shows
        // the favorite.
        assertEquals("Yes vs No", text(a, R.id.page_title));
        assertEquals(photo.question, text(a, R.id.question_text));
        assertEquals(View.VISIBLE, shown(a, R.id.stats_layout));
        // Yes-voters split 1:1 on the photo poll, No-voters 0:1; all photo voters 1:2
        assertEquals("50%", text(a, R.id.left_answer_left_percent));
        assertEquals("100%", text(a, R.id.right_answer_right_percent));
        assertEquals("33%", text(a, R.id.all_voters_left_percent));

        fling(a.findViewById(R.id.pivot_layout), 500, 100);
        // On second, standard's Yes-voters (voters 0 and 1) both answered 1, giving 0% left. The
        // only No-voter, voter 2, answered 0, giving 100% in right_answer_left.
        waitFor(() -> text(a, R.id.right_answer_left_percent).equals("100%"));
        assertEquals(second.question, text(a, R.id.question_text));
        assertEquals("0%", text(a, R.id.left_answer_left_percent));

        fling(a.findViewById(R.id.pivot_layout), 500, 100);
        waitFor(() -> text(a, R.id.question_text).equals(third.question));
        // third has no voters, so the not-enough image shows.
        assertEquals(View.VISIBLE, shown(a, R.id.notenough_image));

        fling(a.findViewById(R.id.pivot_layout), 100, 500);
        // The step back is asserted right after the fling, without waitFor.
        assertEquals(second.question, text(a, R.id.question_text));

        // Pausing and resuming shows a loading dialog. Once it closes, the instructions must still
        // read favorite 2, not 1.
        c.pause().resume();
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertEquals("Favorite 2 of 3. Swipe left/right to load others.", text(a, R.id.favorite_swipe_instructions_text));
    }

    /**
     * On the tablet, results_button then more_button opens the pivot pane. Its instructions end
     * after "Favorite 1 of 3. " with no swipe hint.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletPivotPane() throws Exception {
        favoritesAndVotes();
        TabletActivity a = open(TabletActivity.class, R.id.polllist);
        ListView lv = a.findViewById(R.id.polllist);
        row(lv, standard.question).findViewById(R.id.results_button).performClick();
        a.findViewById(R.id.more_button).performClick();
        waitFor(() -> shown(a, R.id.pivot_layout) == View.VISIBLE);
        assertEquals("Favorite 1 of 3. ", text(a, R.id.favorite_swipe_instructions_text));
        assertEquals("50%", text(a, R.id.left_answer_left_percent));

        a.findViewById(R.id.next_pivot_button).performClick();
        waitFor(() -> text(a, R.id.right_answer_left_percent).equals("100%"));
        assertEquals(second.question, text(a, R.id.question_text));
        a.findViewById(R.id.next_pivot_button).performClick();
        waitFor(() -> text(a, R.id.question_text).equals(third.question));
        assertEquals(View.VISIBLE, shown(a, R.id.notenough_image));

        // another poll's pivot starts at its first favorite; with none, next stays in range
        row(lv, photo.question).findViewById(R.id.results_button).performClick();
        a.findViewById(R.id.more_button).performClick();
        // photo is itself a favorite but its pivot counts only second and third, so a poll's own
        // entry is left out: 1 of 2.
        waitFor(() -> "Favorite 1 of 2. ".equals(text(a, R.id.favorite_swipe_instructions_text)));
        // With every favorite cleared, standard's pivot has nothing to show, so the no-favorites
        // image appears.
        for (Polls.Poll p : server.polls.polls) p.favoritedBy.clear();
        row(lv, standard.question).findViewById(R.id.results_button).performClick();
        a.findViewById(R.id.more_button).performClick();
        waitFor(() -> shown(a, R.id.nofavorites_image) == View.VISIBLE);
        a.findViewById(R.id.next_pivot_button).performClick();
    }

    /** Opens the older tablet fragment's pivot pane for the poll, as its results pane's more button does. */
    static void pivot(TabletActivity a, PollsTabletFragment f, JSONObject poll) {
        // showResults is called on the fragment directly; the more button then opens the pivot
        // from that results pane.
        f.showResults(poll);
        a.findViewById(R.id.more_button).performClick();
        waitFor(() -> shown(a, R.id.pivot_layout) == View.VISIBLE);
    }

    /**
     * In the legacy fragment, next moves standard's pivot to favorite 2. Opening photo's pivot
     * afterwards restarts at its first favorite, 1 of 2. With no favorites, next leaves the
     * no-favorites image shown.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void legacyTabletPivotStartsAtTheFirstFavorite() throws Exception {
        favoritesAndVotes();
        TabletActivity a = open(TabletActivity.class, R.id.polllist);
        PollsTabletFragment f = new PollsTabletFragment();
        a.getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, f).commitNow();
        settle();
        pivot(a, f, server.polls.json(standard, me));
        a.findViewById(R.id.next_pivot_button).performClick();
        assertEquals("Favorite 2 of 3. ", text(a, R.id.favorite_swipe_instructions_text));
        pivot(a, f, server.polls.json(photo, me));
        assertEquals("Favorite 1 of 2. ", text(a, R.id.favorite_swipe_instructions_text));

        for (Polls.Poll p : server.polls.polls) p.favoritedBy.clear();
        pivot(a, f, server.polls.json(standard, me));
        a.findViewById(R.id.next_pivot_button).performClick();
        assertEquals(View.VISIBLE, shown(a, R.id.nofavorites_image));
    }
}
