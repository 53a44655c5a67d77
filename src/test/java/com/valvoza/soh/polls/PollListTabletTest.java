/*
 * Checks the tablet poll list's filter buttons, search row and paging against the server seeded by
 * PollsTestBase. filter presses one filter button and waits until the list holds an expected
 * number of rows. The single test chains filter across every filter button, then searches, then
 * checks the loading dialog.
 */
package com.valvoza.soh.polls;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class PollListTabletTest extends PollsTestBase {

    /**
     * Settles first so an earlier load cannot land after the click. Returns the questions once the
     * list holds exactly expected rows, after checking that the pressed button's text turned
     * white.
     */
    static List<String> filter(TabletActivity a, int button, int expected) {
        settle();
        a.findViewById(button).performClick();
        ListView list = a.findViewById(R.id.polllist);
        waitFor(() -> questions(list).size() == expected);
        assertEquals(Color.WHITE, ((Button) a.findViewById(button)).getCurrentTextColor());
        return questions(list);
    }

    @Test
    public void filtersSearchAndPaging() throws Exception {
        signInMe("alice");
        standard.favoritedBy.add(me.id);
        standard.upvotes.put(bob.id, 1);
        // The six seeded polls plus these twelve make 18, more than one page.
        for (int i = 1; i <= 12; i++) server.polls.add("Standard", "Question " + i + "?", "Yes", "No", "General", bob);
        TabletActivity a = open(TabletActivity.class, R.id.polllist);
        ListView list = a.findViewById(R.id.polllist);
        assertEquals(Polls.PAGE_SIZE, questions(list).size());
        // Scrolling to the last row loads the next page until all 18 show.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> questions(list).size() == 18);

        assertEquals(appPolls(), filter(a, R.id.soh_polls, 4));
        assertEquals(List.of(standard.question), filter(a, R.id.thetap_polls, 1));
        // Once another filter is chosen, the app-polls button loses the white selected text.
        assertEquals(0xFF343434, ((Button) a.findViewById(R.id.soh_polls)).getCurrentTextColor());
        assertEquals(List.of(standard.question), filter(a, R.id.fav_polls, 1));
        assertEquals(Polls.PAGE_SIZE, filter(a, R.id.new_polls, Polls.PAGE_SIZE).size());
        assertEquals(Polls.PAGE_SIZE, filter(a, R.id.all_polls, Polls.PAGE_SIZE).size());

        list.setSelection(0);
        settle();
        View searchRow = list.getChildAt(0);
        EditText text = searchRow.findViewById(R.id.search_text);
        // "be" has only two letters, so Enter raises the toast instead of searching.
        text.setText("be");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Please enter 3 characters for searches", ShadowToast.getTextOfLatestToast());
        text.setText("beach");
        searchRow.findViewById(R.id.search_button).performClick();
        // Only the photo poll's question contains "beach".
        waitFor(() -> questions(list).size() == 1);
        assertEquals(photo.question, questions(list).get(0));

        // the progress dialog stays until the list has loaded
        settle();
        // Settling before the click makes the latest dialog the one this load opens.
        a.findViewById(R.id.soh_polls).performClick();
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> questions(list).equals(appPolls()));
        assertFalse(loading.isShowing());
    }
}
