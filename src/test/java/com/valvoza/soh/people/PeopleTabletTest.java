/*
 * Drives people, public profiles and agreement through TabletActivity's detail column against the
 * test server. Each test signs in and seeds accounts, follows and votes on the server. It then
 * opens a screen by tapping a column button, calling showPublicProfile or starting the agreement
 * task, and reads the fragment that settles in the detail pane. The static NetworkingProfiles
 * lists and the selected tab are cleared before each test because the screens read and fill them
 * across activities. Two cases let a search or a profile load finish after its screen has gone,
 * and the test checks that the tablet keeps working.
 */
package com.valvoza.soh.people;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.tablet.AgreementTabletFragment;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.messages.ComposeMessageTabletFragment;
import com.valvoza.soh.activity.tablet.poll.PollsTabletFragment;
import com.valvoza.soh.activity.tablet.poll.PublishedPollsTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileDetailTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileListTabletFragment;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.NetworkingProfiles;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.service.BaseService;
import com.valvoza.soh.service.SohService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** People, public profiles and agreement on the tablet, through TabletActivity's detail column. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class PeopleTabletTest extends ServerTestBase {

    @Before
    public void resetStatics() {
        // Starting every test on polls gives each tablet the same first pane.
        TabletActivity.selected = "POLLS";
        // These lists outlive any one activity, so entries left by an earlier test would otherwise
        // show in this test's people list.
        NetworkingProfiles.following.clear();
        NetworkingProfiles.featured.clear();
        NetworkingProfiles.results.clear();
    }

    static TabletActivity tablet() {
        return Robolectric.buildActivity(TabletActivity.class).setup().get();
    }

    @Test
    public void peopleColumnListsSearchesAndOpensProfiles() throws Exception {
        Accounts.User me = signIn("tara", "secret1");
        // One account the member follows and one that follows the member; these are what the
        // filter labels count.
        server.people.follow(me, server.accounts.create("tbob", "pw", false));
        server.people.follow(server.accounts.create("tcarol", "pw", false), me);
        // Two names that share the prefix searched for below.
        server.accounts.create("tdave", "pw", false);
        server.accounts.create("tdavid", "pw", false);
        // Refreshes and stores the member's profile before the tablet is built, so the filter
        // counts below read one follow in each direction.
        store(SohService.refreshProfile());

        TabletActivity a = tablet();
        a.findViewById(R.id.people_button).performClick();
        assertTrue(settledDetail(a) instanceof ProfileListTabletFragment);
        assertEquals("following 1", text(a, R.id.i_follow_filter));
        assertEquals("1 followers", text(a, R.id.follow_me_filter));
        ListView list = a.findViewById(R.id.profilelist);
        // The list loads from the server after the fragment settles, so it is awaited.
        waitFor(() -> PeopleTest.names(list.getAdapter()).contains("tdave"));
        assertTrue(PeopleTest.names(list.getAdapter()).contains("tcarol"));

        ((EditText) a.findViewById(R.id.search_users)).setText("tdav");
        a.findViewById(R.id.search_button).performClick();
        // Searching for tdav replaces the list with exactly the two matching names, in that order.
        waitFor(() -> PeopleTest.names(list.getAdapter()).equals(List.of("tdave", "tdavid")));

        // Row 1 is tdavid, and the profile pane receives that name in its screen_name argument.
        shadowOf(list).performItemClick(1);
        Fragment profile = settledDetail(a);
        assertTrue(profile instanceof ProfileDetailTabletFragment);
        assertEquals("tdavid", profile.getArguments().getString("screen_name"));

        // a search still running when the user leaves the people screen
        a.findViewById(R.id.people_button).performClick();
        settledDetail(a);
        ((EditText) a.findViewById(R.id.search_users)).setText("tdav");
        a.findViewById(R.id.search_button).performClick();
        // Polls is tapped straight after the search, before the search can finish.
        a.findViewById(R.id.polls_button).performClick();
        // Runs the fragment swap now, so the people pane is already gone when finishTasks() lets
        // the search complete.
        a.getSupportFragmentManager().executePendingTransactions();
        finishTasks();
        // detail() reads the pane as it stands, and the late search result has not replaced polls.
        assertTrue(detail(a) instanceof PollsTabletFragment);
    }

    @Test
    public void guestsAreRefusedAtThePeopleButton() throws Exception {
        signIn(null, null);
        TabletActivity a = tablet();
        a.findViewById(R.id.people_button).performClick();
        // The guest stays on polls and sees the login message.
        assertTrue(settledDetail(a) instanceof PollsTabletFragment);
        assertEquals("You must be logged in to use this feature", latestMessage());
    }

    @Test
    public void agreementShowsWithNoOwnScreenNameStored() throws Exception {
        Accounts.User me = signIn("wanda", "secret1");
        Accounts.User xia = server.accounts.create("xia", "pw", false);
        xia.fields.put("stats_visible", 1);
        ProfileDetailTest.votes(me, xia);
        UserProfile up = stored();
        // With no screen name of its own stored, the profile must still reach the agreement
        // figure.
        up.screenName = null;
        save(up);
        TabletActivity a = tablet();
        a.showPublicProfile("xia");
        // The agreement figure comes from the votes seeded above for both accounts.
        waitFor(() -> "66%".equals(text(a, R.id.agrees_value)));
    }

    @Test
    public void publicProfileFollowsComposesAndShowsPolls() throws Exception {
        Accounts.User me = signIn("ursa", "secret1");
        Accounts.User sam = server.accounts.create("usam", "pw", false);
        // Only this account sets stats_visible; uvic does not.
        sam.fields.put("stats_visible", 1);
        server.accounts.create("uvic", "pw", false);
        ProfileDetailTest.votes(me, sam);

        TabletActivity a = tablet();
        a.showPublicProfile("uvic");
        settledDetail(a);
        // For uvic the follow button appears, but the public profile area stays invisible.
        waitFor(() -> a.findViewById(R.id.follow_button).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.public_profile_area).getVisibility());

        // closed before its agreement arrives
        a.showPublicProfile("usam");
        settledDetail(a);
        // The profile is closed while the latch is up and the latch is released afterwards, so any
        // held work finishes after the profile is gone and the tablet must cope with that.
        CountDownLatch hold = holdTasks();
        waitFor(() -> "1 POLLS".equals(text(a, R.id.published_polls_label)));
        a.findViewById(R.id.close_button).performClick();
        hold.countDown();
        finishTasks();

        // Opening the same profile again loads it in full.
        a.showPublicProfile("usam");
        settledDetail(a);
        waitFor(() -> "66%".equals(text(a, R.id.agrees_value)));
        assertEquals("usam", text(a, R.id.screen_name_text));
        assertEquals("1 POLLS", text(a, R.id.published_polls_label));
        assertEquals("Follow", text(a, R.id.follow_button));
        a.findViewById(R.id.follow_button).performClick();
        // The label flips at once while the server catches up later, which is why the follow state
        // there is awaited.
        assertEquals("Unfollow", text(a, R.id.follow_button));
        waitFor(() -> server.people.follows(me, sam));
        a.findViewById(R.id.follow_button).performClick();
        waitFor(() -> !server.people.follows(me, sam));

        a.findViewById(R.id.send_message_area).performClick();
        Fragment compose = settledDetail(a);
        assertTrue(compose instanceof ComposeMessageTabletFragment);
        assertEquals("usam", compose.getArguments().getString("screen_name"));
        // Back returns from compose to the profile, whose agreement then loads again.
        a.onBackPressed();
        settledDetail(a);
        waitFor(() -> "66%".equals(text(a, R.id.agrees_value)));
        a.findViewById(R.id.published_polls_area).performClick();
        Fragment polls = settledDetail(a);
        assertTrue(polls instanceof PublishedPollsTabletFragment);
        // The polls pane receives the profile's name as its screen_name argument.
        assertEquals("usam", polls.getArguments().getString("screen_name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void agreementOpenedByRefreshAgreeTask() throws Exception {
        // StatsTest.voters seeds the member and the accounts that appear in the agreement list.
        Accounts.User me = StatsTest.voters("pia");
        TabletActivity a = tablet();
        // RefreshAgreeTask is a nested class of TabletActivity reached through reflection; its
        // constructor takes the activity as the enclosing instance, and setAccessible lets the
        // test call it from outside.
        Constructor<?> task = Class.forName(TabletActivity.class.getName() + "$RefreshAgreeTask")
                .getDeclaredConstructor(TabletActivity.class);
        task.setAccessible(true);
        ((AsyncTask<String, Integer, Boolean>) task.newInstance(a)).execute();
        // The task ends by showing the agreement pane.
        waitFor(() -> settledDetail(a) instanceof AgreementTabletFragment);

        // The group view loads the stats page into its web view with the current access token.
        assertEquals(BaseService.kServerBaseAddress + "/profiles/stats?access_token=" + SettingsHelper.accessToken,
                shadowOf((WebView) a.findViewById(R.id.browser)).getLastLoadedUrl());
        // The group view starts selected, drawn with a black background and white text.
        assertEquals(Color.BLACK, ((ColorDrawable) a.findViewById(R.id.group_button_bg).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.group_button_text)).getCurrentTextColor());

        a.findViewById(R.id.individual_button).performClick();
        assertEquals(Color.BLACK, ((ColorDrawable) a.findViewById(R.id.individual_button_bg).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.individual_text)).getCurrentTextColor());
        ListView list = a.findViewById(R.id.agree_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // The single row pairs two accounts, one on the left and one on the right.
        View row = row(list, 0);
        assertEquals("piawes", text(row, R.id.left_screen_name));
        // The left account is one the member already follows, so its button offers UNFOLLOW.
        assertEquals("UNFOLLOW", text(row, R.id.left_follow_or_unfollow));
        assertEquals("piaxena", text(row, R.id.right_screen_name));
        assertEquals("2", text(row, R.id.right_position_text));
        row.findViewById(R.id.right_follow_or_unfollow).performClick();
        // Following the right account from the row reaches the server.
        waitFor(() -> server.people.follows(me, server.accounts.byName("piaxena")));

        a.findViewById(R.id.group_button).performClick();
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.group_button_text)).getCurrentTextColor());
        // Switching back to group shows the web view again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.browser).getVisibility());
    }
}
