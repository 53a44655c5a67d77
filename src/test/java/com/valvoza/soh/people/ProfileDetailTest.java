/*
 * Robolectric tests drive ProfileDetailActivity against the test server from ServerTestBase. Each
 * test seeds users, follows and poll votes on that server, then reads the page's views or the
 * server's own state. A profile is opened either from a row of ProfileListActivity or straight
 * from an Intent carrying a screen_name extra. Server effects of a click are awaited with waitFor,
 * while label changes are asserted at once.
 */
package com.valvoza.soh.people;

import android.content.Intent;
import android.view.View;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.ProfileListActivity;
import com.valvoza.soh.activity.messages.SendMessageActivity;
import com.valvoza.soh.activity.polls.PublishedPollsActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.NetworkingProfiles;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A public profile on the phone: stats, agreement, follow, ignore, message, website, published polls. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailTest extends ServerTestBase {

    /** Three polls: a answers left, left, left; b answers left, left, right (b submitted the first). */
    static void votes(Accounts.User a, Accounts.User b) {
        // a answers 0 on every poll and b answers 0, 0, 1, so they agree on 2 of 3. The page shows
        // that as 66%, dropping the fraction. Only poll 0 names b as submitter, which gives b one
        // published poll.
        for (int i = 0; i < 3; i++) {
            Polls.Poll p = server.polls.add("Standard", "Question " + i + "?", "Yes", "No", "General", i == 0 ? b : null);
            p.votes.put(a.id, 0);
            p.votes.put(b.id, i == 2 ? 1 : 0);
        }
    }

    static ProfileDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
    }

    static void shown(ProfileDetailActivity a) {
        // The right button becoming visible is the cue used throughout for a loaded profile.
        waitFor(() -> a.findViewById(R.id.right_button).getVisibility() == View.VISIBLE);
    }

    static Intent profileOf(String name) {
        return new Intent().putExtra("screen_name", name);
    }

    /**
     * samwise has stats_visible set to 1 and one follower, tom, so his page shows the public area.
     * The static featured list is emptied before the people list opens so that an earlier test's
     * entries do not carry in.
     */
    @Test
    public void publicProfileFromAListRow() throws Exception {
        Accounts.User me = signIn("rita", "secret1");
        Accounts.User sam = server.accounts.create("samwise", "pw", false);
        sam.fields.put("stats_visible", 1);
        sam.fields.put("user_location", "Austin, TX");
        sam.fields.put("about_url", "sam.example.org");
        server.people.follow(server.accounts.create("tom", "pw", false), sam);
        votes(me, sam);

        NetworkingProfiles.featured.clear();
        ProfileListActivity people = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        waitFor(() -> PeopleTest.names(people.getListAdapter()).contains("samwise"));
        int row = PeopleTest.names(people.getListAdapter()).indexOf("samwise");
        // The click on the screen name inside an adapter-built row starts the profile; that
        // started Intent is then used to build a fresh ProfileDetailActivity.
        people.getListAdapter().getView(row, null, people.getListView()).findViewById(R.id.screen_name).performClick();
        ProfileDetailActivity a = open(shadowOf(people).getNextStartedActivity());
        waitFor(() -> "66%".equals(text(a, R.id.agrees_value)));

        assertEquals("samwise", text(a, R.id.page_title));
        assertEquals("Austin, TX", text(a, R.id.profile_location));
        assertEquals(View.GONE, a.findViewById(R.id.private_profile_area).getVisibility());
        assertEquals("1 Followers", text(a, R.id.followers_count_label));
        // One published poll because only poll 0 was submitted by samwise; three votes because he
        // answered all three polls.
        assertEquals("1 PUBLISHED POLLS", text(a, R.id.published_polls_label));
        assertEquals("3 votes", text(a, R.id.vote_count_label));
        assertEquals("66%", text(a, R.id.votes_blue_value));

        // A second profile, tom's, is opened and loaded before the follow clicks. The server
        // checks that follow still concern samwise, so the second page must not take over the
        // first page's buttons.
        shown(open(profileOf("tom")));
        a.findViewById(R.id.right_button).performClick();
        waitFor(() -> server.people.follows(me, sam));
        a.findViewById(R.id.right_button).performClick();
        waitFor(() -> !server.people.follows(me, sam));

        a.findViewById(R.id.ignore_area).performClick();
        // The ignore label flips at once, before the server records the change, so the label is
        // asserted first and the server state awaited after.
        assertEquals("UNIGNORE USER", text(a, R.id.ignore_label));
        waitFor(() -> server.people.ignores(me, sam));
        a.findViewById(R.id.ignore_area).performClick();
        assertEquals("IGNORE USER", text(a, R.id.ignore_label));
        waitFor(() -> !server.people.ignores(me, sam));

        a.findViewById(R.id.send_message_area).performClick();
        Intent next = started(a, SendMessageActivity.class);
        assertEquals("samwise", next.getStringExtra("screen_name"));
        a.findViewById(R.id.website_area).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://sam.example.org", next.getDataString());
        a.findViewById(R.id.published_polls_area).performClick();
        next = started(a, PublishedPollsActivity.class);
        assertEquals("samwise", next.getStringExtra("screen_name"));
    }

    /**
     * The access token is set directly from server.accounts.signIn instead of through the signIn
     * helper. The 66% agreement with xena must still appear.
     */
    @Test
    public void agreementShowsBeforeOwnProfileIsStored() throws Exception {
        Accounts.User me = server.accounts.create("walt", "secret1", false);
        SettingsHelper.accessToken = server.accounts.signIn(me);
        Accounts.User xena = server.accounts.create("xena", "pw", false);
        xena.fields.put("stats_visible", 1);
        votes(me, xena);
        ProfileDetailActivity a = open(profileOf("xena"));
        waitFor(() -> "66%".equals(text(a, R.id.agrees_value)));
    }

    /**
     * victor, unlike samwise, has no stats_visible field, and his page shows the private area.
     * uma's own page reaches 100% and hides the right button. An unknown name brings up the error
     * dialog.
     */
    @Test
    public void privateOwnUnknownProfilesAndGuests() throws Exception {
        Accounts.User me = signIn("uma", "secret1");
        me.fields.put("stats_visible", 1);
        Accounts.User vic = server.accounts.create("victor", "pw", false);

        ProfileDetailActivity a = open(profileOf("victor"));
        shown(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.private_profile_area).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.public_profile_area).getVisibility());

        ProfileDetailActivity own = open(profileOf("uma"));
        waitFor(() -> "100%".equals(text(own, R.id.agrees_value)));
        assertEquals(View.INVISIBLE, own.findViewById(R.id.right_button).getVisibility());

        open(profileOf("no-such-person"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unable to retrieve profile information.", latestMessage());

        Accounts.User guest = signIn(null, null);
        ProfileDetailActivity g = open(profileOf("victor"));
        shown(g);
        g.findViewById(R.id.right_button).performClick();
        // The guest's follow tap only shows the message: no follow reaches the server and victor
        // keeps an empty follower list.
        assertEquals("You must be logged in to use this feature", latestMessage());
        assertFalse(server.people.follows(guest, vic));
        assertTrue(server.people.followers(vic).isEmpty());
    }
}
