/*
 * Drives the per-row actions of the phone poll list: upvoting, the source link and its preview,
 * the options menu and the share menu. Each step clicks a button on a freshly bound row and reads
 * the AlertDialog it opens through dialog. It then waits for the server's poll fields to change.
 * choose chains an options-menu item to the follow-up dialog that item opens.
 */
package com.valvoza.soh.polls;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RowActionsTest extends PollsTestBase {

    /**
     * Signs in only when no user is set yet. A test that signed in itself, or that opens the list
     * twice, keeps that session.
     */
    PollListActivity open() throws Exception {
        if (me == null) signInMe("alice");
        return open(PollListActivity.class, R.id.poll_list);
    }

    static AlertDialog dialog() {
        // idle runs queued main-thread work so the dialog from the last click exists before it is
        // read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static List<String> items(AlertDialog d) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < d.getListView().getCount(); i++) out.add(d.getListView().getItemAtPosition(i).toString());
        return out;
    }

    /** Opens the row's options menu, picks the item and returns the dialog it leads to. */
    static AlertDialog choose(ListView list, String question, String item) {
        row(list, question).findViewById(R.id.options_button).performClick();
        // The item is looked up by its label rather than a fixed position. The dialog returned is
        // the one the item opened.
        dialog().getListView().performItemClick(null, items(dialog()).indexOf(item), 0);
        return dialog();
    }

    static String likes(ListView list) {
        // Always reads the standard poll's row, found by its question text.
        return text(row(list, "Should the speed limit rise?"), R.id.like_count_text);
    }

    @Test
    public void upvotesAndUnvotes() throws Exception {
        // Bob's upvote starts the like count at 1. The user's upvote makes it 2, and taking it
        // back returns it to 1.
        standard.upvotes.put(bob.id, 1);
        ListView list = open().findViewById(R.id.poll_list);
        row(list, standard.question).findViewById(R.id.rate_up_button).performClick();
        waitFor(() -> standard.upvotes.containsKey(me.id));
        assertEquals("2", likes(list));
        row(list, standard.question).findViewById(R.id.rate_up_button).performClick();
        waitFor(() -> !standard.upvotes.containsKey(me.id));
        assertEquals("1", likes(list));
    }

    @Test
    public void opensTheSourceLinkWithItsPreview() throws Exception {
        signInMe("alice");
        standard.sourceUrl = server.polls.addPage("speed", "Speed limits rise", "States weigh faster highways");
        PollListActivity a = open();
        ListView list = a.findViewById(R.id.poll_list);
        View row = row(list, standard.question);
        // The preview fills in after the row is bound, so the test waits for it to become visible.
        waitFor(() -> shown(row, R.id.preview_layout) == View.VISIBLE);
        assertEquals("Speed limits rise", text(row, R.id.preview_description));
        // The preview shows only the link's host, and the server's pages are on localhost.
        assertEquals("localhost", text(row, R.id.preview_url));

        row.findViewById(R.id.link_button).performClick();
        assertTrue(text(dialog(), android.R.id.message).endsWith(standard.sourceUrl));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles once more so the activity started by the positive button is recorded.
        dialog();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(standard.sourceUrl, view.getDataString());
    }

    @Test
    public void optionsMenuOnSomeoneElsesPoll() throws Exception {
        ListView list = open().findViewById(R.id.poll_list);
        row(list, standard.question).findViewById(R.id.options_button).performClick();
        // A poll submitted by someone else offers these four items, with no Close or commenting
        // item.
        assertEquals(List.of("Share With Followers", "Mark as read", "Favorite", "Report as Inappropriate"), items(dialog()));
        dialog().dismiss();

        assertEquals("Question Shared With Followers", text(choose(list, standard.question, "Share With Followers"),
                androidx.appcompat.R.id.alertTitle));
        waitFor(() -> standard.reaskedBy.contains(me.id));
        choose(list, standard.question, "Favorite");
        choose(list, standard.question, "Mark as read");
        choose(list, standard.question, "Report as Inappropriate");
        // Mark as read is recorded in ignoredBy, and the report in flaggedBy.
        waitFor(() -> standard.favoritedBy.contains(me.id) && standard.ignoredBy.contains(me.id)
                && standard.flaggedBy.contains(me.id));

        // Reopening the list loads the new state. The menu now offers Stop Sharing and Unfavorite
        // in place of Share and Favorite.
        list = open().findViewById(R.id.poll_list);
        choose(list, standard.question, "Stop Sharing");
        choose(list, standard.question, "Unfavorite");
        waitFor(() -> !standard.reaskedBy.contains(me.id) && !standard.favoritedBy.contains(me.id));
        // None of these actions closes the poll.
        assertFalse(standard.closed);
    }

    @Test
    public void submitterClosesAndTurnsOffCommenting() throws Exception {
        signInMe("alice");
        Polls.Poll mine = server.polls.add("Standard", "Is my poll good?", "Yes", "No", "General", me);
        ListView list = open().findViewById(R.id.poll_list);
        // Turn Off Commenting asks first, and its confirm button leads to the titled notice.
        choose(list, mine.question, "Turn Off Commenting").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Commenting turned off", text(dialog(), androidx.appcompat.R.id.alertTitle));
        waitFor(() -> !mine.commenting);
        AlertDialog confirm = choose(list, mine.question, "Close");
        assertEquals("Are you sure you want to close this question?", text(confirm, android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Question Closed", text(dialog(), androidx.appcompat.R.id.alertTitle));
        waitFor(() -> mine.closed);
    }

    @Test
    public void sharesTheShortLink() throws Exception {
        PollListActivity a = open();
        ListView list = a.findViewById(R.id.poll_list);
        row(list, standard.question).findViewById(R.id.share_button).performClick();
        // The first item opens the short link /p/<id> as a view intent. The second sends the link
        // as text with ACTION_SEND.
        assertEquals(List.of("Open in Chrome", "Other"), items(dialog()));
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(server.baseUrl() + "/p/" + standard.id, shadowOf(a).getNextStartedActivity().getDataString());
        row(list, standard.question).findViewById(R.id.share_button).performClick();
        dialog().getListView().performItemClick(null, 1, 0);
        Intent other = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p/" + standard.id));
    }
}
