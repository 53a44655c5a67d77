/*
 * Votes through the phone poll list and checks how each row type repaints afterwards. A vote click
 * sends the choice to the server, and the test waits until the poll's votes map holds the user. It
 * then binds the row again with row, because a view from before the vote keeps its old state. open
 * signs in first, and color reads a view's ColorDrawable background.
 */
package com.valvoza.soh.polls;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class VoteTest extends PollsTestBase {

    PollListActivity open() throws Exception {
        signInMe("alice");
        return open(PollListActivity.class, R.id.poll_list);
    }

    static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void votesOnStandardPhotoAndShowdownRows() throws Exception {
        // Bob picked No and carol Yes before the user votes.
        standard.votes.put(bob.id, 1);
        standard.votes.put(server.accounts.create("carol", "pw1234", false).id, 0);
        server.polls.addMany("Showdown", "Best trip?", "General", null, "Sun, sea and sand", "Snow");
        PollListActivity a = open();
        ListView list = a.findViewById(R.id.poll_list);
        // answer throws AssertionError unless one visible button shows the full text, commas
        // included.
        answer(row(list, "Best trip?"), "Sun, sea and sand");

        View row = row(list, standard.question);
        assertEquals(View.GONE, shown(row, R.id.result_view));
        row.findViewById(R.id.left_vote_button).performClick();
        waitFor(() -> standard.votes.get(me.id) != null);
        // The user's left vote is index 0, so Yes now has carol's vote and the user's: 2.
        assertEquals(2, standard.tally(0));
        row = row(list, standard.question);
        assertEquals(0xFF3266B4, color(row.findViewById(R.id.left_vote_button)));
        assertEquals(View.VISIBLE, shown(row, R.id.result_view));
        assertEquals(View.VISIBLE, shown(row, R.id.inline_result_view));
        assertEquals("50%", text(row, R.id.inlineLeftPercentLabel));

        View photoRow = row(list, photo.question);
        photoRow.findViewById(R.id.left_vote_button).performClick();
        waitFor(() -> photo.votes.get(me.id) != null);
        assertEquals(1, photo.tally(0));
        // Voting on a photo row does not open the enlarged image.
        assertFalse(shown(a, R.id.expandedimagebutton) == View.VISIBLE);
        photoRow = row(list, photo.question);
        assertEquals(View.VISIBLE, shown(photoRow, R.id.left_picked_view));

        answer(row(list, showdown.question), "Summer").performClick();
        waitFor(() -> showdown.votes.get(me.id) != null);
        assertEquals(1, showdown.tally(2));
        View showdownRow = row(list, showdown.question);
        assertEquals(0xFF0A0A0A, color(answer(showdownRow, "Summer")));
        assertEquals(View.VISIBLE, shown(showdownRow, R.id.result_view));
    }

    @Test
    public void quickVotesEachPaintTheirResultBar() throws Exception {
        Polls.Poll second = server.polls.add("Standard", "Longer summers?", "Yes", "No", "General", bob);
        Polls.Poll third = server.polls.add("Standard", "Shorter winters?", "Yes", "No", "General", bob);
        for (Polls.Poll p : List.of(standard, second, third)) p.votes.put(bob.id, 1);
        ListView list = open().findViewById(R.id.poll_list);
        View row = null;
        // Each vote's bar starts animating before the next vote; bob alone answered No to all three.
        for (Polls.Poll p : List.of(standard, second, third)) {
            row(list, p.question).findViewById(R.id.left_vote_button).performClick();
            row = row(list, p.question);
        }
        assertEquals(0xFFEC322A, color(row.findViewById(R.id.inlineResultBox1)));
    }

    @Test
    public void controlRowsHideThemselvesAndSwitchTheList() throws Exception {
        PollListActivity a = open();
        ListView list = a.findViewById(R.id.poll_list);

        View row = row(list, control.question);
        // The control row shows these labels instead of its answer texts. After the right button
        // is clicked, the left button reads "Hide Me!".
        assertEquals("Take Me!", text(row, R.id.right_vote_button));
        row.findViewById(R.id.right_vote_button).performClick();
        assertEquals("Hide Me!", text(row, R.id.left_vote_button));
        row.findViewById(R.id.left_vote_button).performClick();
        // Hide Me! records index 0 and drops the row from the list.
        waitFor(() -> control.votes.get(me.id) != null);
        assertEquals(0, (int) control.votes.get(me.id));
        assertFalse(questions(list).contains(control.question));

        row = row(list, multi.question);
        answer(row, "Hot List");
        // The MultiControl answers show as list names. SOH List sets the list type to 1 and
        // reloads the app's polls, with no vote recorded on the poll.
        answer(row, "SOH List").performClick();
        waitFor(() -> questions(list).size() == 4);
        assertEquals(1, ((GlobalState) a.getApplication()).pollListType);
        assertEquals(0, multi.votes.size());
    }

    @Test
    public void announcementsAndClosedPollsTakeNoVote() throws Exception {
        standard.closed = true;
        standard.votes.put(bob.id, 0);
        PollListActivity a = open();
        ListView list = a.findViewById(R.id.poll_list);

        View row = row(list, announcement.question);
        // An announcement row has neither two-button nor multi-answer vote controls.
        assertNull(row.findViewById(R.id.left_vote_button));
        assertNull(row.findViewById(R.id.answer0_button));

        row = row(list, standard.question);
        assertEquals(View.GONE, shown(row, R.id.vote_view));
        assertEquals(View.VISIBLE, shown(row, R.id.result_view));
        // A closed poll's row shows only results, and bob's single Yes vote gives 100%.
        assertEquals("100%", text(row, R.id.inlineLeftPercentLabel));
    }
}
