/*
 * Checks the phone people screen, ProfileListActivity, against the test server: its three filters,
 * search by typed text, and follow or unfollow from a row. names() turns the list adapter into
 * screen names, so each assertion compares whole lists, and search() types a query and presses
 * Enter. The static NetworkingProfiles lists are cleared first because they persist between
 * activities and tests. A guest is refused at the drawer, and a bad access token makes the load
 * fail with a toast.
 */
package com.valvoza.soh.people;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.ProfileListActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.NetworkingProfiles;
import com.valvoza.soh.server.Accounts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** People, phone: the drawer's PEOPLE, the filters, search, and follow/unfollow from a row. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends ServerTestBase {

    @Before
    public void clearLists() {
        NetworkingProfiles.following.clear();
        NetworkingProfiles.followers.clear();
        NetworkingProfiles.featured.clear();
        NetworkingProfiles.results.clear();
    }

    static List<String> names(ListAdapter a) {
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list, so waits can poll before the first load without
        // throwing.
        for (int i = 0; a != null && i < a.getCount(); i++) names.add(((JSONObject) a.getItem(i)).optString("screen_name"));
        return names;
    }

    static void search(Activity a, String text) {
        EditText search = a.findViewById(R.id.search_users);
        search.setText(text);
        // Only the key-down event is sent, and that is enough to start the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void filtersSearchAndFollowFromRows() throws Exception {
        Accounts.User me = signIn("pam", "secret1");
        Accounts.User bob = server.accounts.create("bobby", "pw", false);
        Accounts.User carol = server.accounts.create("carol", "pw", false);
        Accounts.User dave = server.accounts.create("davey", "pw", false);
        server.people.follow(me, bob);
        server.people.follow(carol, me);

        // Drawer item 2 gives the intent for the people screen.
        Intent next = drawer(2);
        assertEquals(ProfileListActivity.class.getName(), next.getComponent().getClassName());
        // A filter picked before the first load is done stays shown once it is done.
        CountDownLatch held = holdTasks();
        // Tasks are held while the activity is built, so the filter tap below lands before the
        // first load is done.
        ProfileListActivity people = Robolectric.buildActivity(ProfileListActivity.class, next).setup().get();
        people.findViewById(R.id.follow_me_filter).performClick();
        held.countDown();
        // Once the tasks are released, the followers filter shows only carol.
        waitFor(() -> names(people.getListAdapter()).equals(List.of("carol")));
        people.findViewById(R.id.suggested_users_filter).performClick();
        // Suggested people leave out bobby, who is already followed, but keep carol, who follows
        // the member.
        waitFor(() -> names(people.getListAdapter()).contains("davey"));
        assertTrue(names(people.getListAdapter()).contains("carol"));
        assertFalse(names(people.getListAdapter()).contains("bobby"));

        people.findViewById(R.id.follow_me_filter).performClick();
        // Switching between filters that are already loaded needs no wait.
        assertEquals(List.of("carol"), names(people.getListAdapter()));
        people.findViewById(R.id.i_follow_filter).performClick();
        assertEquals(List.of("bobby"), names(people.getListAdapter()));
        assertEquals(View.VISIBLE, people.findViewById(R.id.profile_filter_and_search_row_search).getVisibility());

        search(people, "avey");
        // Searching for a fragment of a name matches davey alone.
        waitFor(() -> names(people.getListAdapter()).equals(List.of("davey")));
        View row = people.getListAdapter().getView(0, null, people.getListView());
        row.findViewById(R.id.follow_or_unfollow).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Following davey"));
        waitFor(() -> server.people.follows(me, dave));
        // The list shown after the follow still includes carol.
        assertTrue(names(people.getListAdapter()).contains("carol"));

        people.findViewById(R.id.i_follow_filter).performClick();
        // The i-follow filter now lists davey after bobby.
        assertEquals(List.of("bobby", "davey"), names(people.getListAdapter()));
        row = people.getListAdapter().getView(0, null, people.getListView());
        row.findViewById(R.id.follow_or_unfollow).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not Following bobby"));
        // Unfollowing removes the row at once, before the server's change is awaited.
        assertEquals(List.of("davey"), names(people.getListAdapter()));
        waitFor(() -> !server.people.follows(me, bob));
    }

    @Test
    public void searchNeedsThreeCharactersAndSaysWhenNoneFound() throws Exception {
        signIn("quinn", "secret1");
        ProfileListActivity people = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        search(people, "zz");
        // A two-character query is refused with a toast.
        assertEquals("Please enter 3 characters for searches", ShadowToast.getTextOfLatestToast());
        search(people, "nobody-by-this-name");
        // A search with no match says so once the server answers.
        waitFor(() -> "No Results Found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guestsAreRefusedAndFailedLoadsSaySo() throws Exception {
        signIn(null, null);
        // A guest gets no intent from drawer item 2.
        assertNull(drawer(2));
        assertEquals("You must be logged in to use this feature", latestMessage());

        // An access token that the server rejects makes the people load fail.
        SettingsHelper.accessToken = "not-a-token";
        Robolectric.buildActivity(ProfileListActivity.class).setup();
        waitFor(() -> "Unable to fetch people profiles!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
