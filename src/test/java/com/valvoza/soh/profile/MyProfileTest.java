/*
 * Builds a small set of server data for dana (her own poll with one upvote, votes on three polls,
 * a follower and a comment), then opens her dashboard from the poll list's drawer and checks each
 * statistic it shows. The test then flips the public switch and checks the drawable, the server
 * flag and the stored profile. Finally it taps the published polls area to confirm the next screen
 * receives her screen name.
 */
package com.valvoza.soh.profile;

import android.widget.ImageView;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.polls.PublishedPollsActivity;
import com.valvoza.soh.activity.profile.MyProfileActivity;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the own-profile dashboard from the drawer, its public/private switch and published polls. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest extends ServerTestBase {

    @Test
    public void drawerMyProfileShowsStatsAndSavesTheSwitch() throws Exception {
        Accounts.User dana = signIn("dana", "secret1");
        Accounts.User eve = server.accounts.create("eve", "secret2", false);
        Polls.Poll mine = server.polls.add("Standard", "Tea?", "Yes", "No", "Food", dana);
        // Eve's upvote is the only rating on dana's poll, which gives the 100% rated value below.
        mine.upvotes.put(eve.id, 1);
        Polls.Poll other = server.polls.add("Standard", "Coffee?", "Yes", "No", "Food", eve);
        Polls.Poll third = server.polls.add("Standard", "Cake?", "Yes", "No", "Food", eve);
        // Dana answers 0 on eve's two polls and 1 on her own, three votes in all; the expected 66%
        // is two of those three, shown without rounding up to 67.
        other.votes.put(dana.id, 0);
        third.votes.put(dana.id, 0);
        mine.votes.put(dana.id, 1);
        // follow(eve, dana) makes eve a follower of dana, which gives "1 Followers" and "Following
        // 0" below.
        server.people.follow(eve, dana);
        server.comments.add(other, dana, "Always", 0);
        dana.fields.put("power", 1);
        dana.fields.put("user_location", "Boston");

        PollListActivity home = Robolectric.buildActivity(PollListActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Row 0 of the drawer opens MyProfileActivity.
        tapRow(drawer, 0);
        MyProfileActivity profile = awaitNext(home, MyProfileActivity.class);

        assertEquals("dana", text(profile, R.id.page_title));
        assertEquals("Boston", text(profile, R.id.profile_location));
        assertEquals("66%", text(profile, R.id.votes_blue_value));
        assertEquals("100%", text(profile, R.id.polls_rated_value));
        assertEquals("1 PUBLISHED POLLS", text(profile, R.id.published_polls_label));
        assertEquals("Power user", text(profile, R.id.profile_type_label));
        assertEquals("1 Followers", text(profile, R.id.followers_count_label));
        assertEquals("Following 0", text(profile, R.id.following_count_label));
        assertEquals("3 votes", text(profile, R.id.vote_count_label));
        assertEquals("1 comments", text(profile, R.id.comment_count_label));
        assertTrue(text(profile, R.id.joined_label).startsWith("Joined "));
        assertEquals("NOT VERIFIED", text(profile, R.id.verified_label));

        ImageView publicSwitch = profile.findViewById(R.id.public_switch);
        // The switch starts on the private drawable and must change image as soon as it is
        // clicked, before the server update that waitFor then awaits.
        assertEquals(R.drawable.private_switch, shadowOf(publicSwitch.getDrawable()).getCreatedFromResId());
        publicSwitch.performClick();
        assertEquals(R.drawable.public_switch, shadowOf(publicSwitch.getDrawable()).getCreatedFromResId());
        waitFor(() -> dana.flag("stats_visible"));
        assertTrue(stored().statsVisible);

        // The published polls area passes the screen name to PublishedPollsActivity under the
        // "screen_name" extra.
        tap(profile, R.id.published_polls_area);
        assertEquals("dana", awaitStarted(profile, PublishedPollsActivity.class).getStringExtra("screen_name"));
    }
}
