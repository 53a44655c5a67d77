/*
 * Walks the tablet's navigation column, checking after each tap which fragment settles in the
 * detail pane and which button is drawn selected. tap() clicks a button, then marked() scans all
 * eight button backgrounds for white and asserts that no more than one is white. Rate, info and
 * rules start other activities and leave the pane on polls. People, messages and notifications are
 * refused to a guest with an alert.
 */
package com.valvoza.soh.nav;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.EmbeddedBrowserActivity;
import com.valvoza.soh.activity.tablet.NotificationsTabletFragment;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.messages.MessagesTabletFragment;
import com.valvoza.soh.activity.tablet.poll.PollsTabletFragment;
import com.valvoza.soh.activity.tablet.profile.EditProfileTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileListTabletFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet navigation column: each button's screen in the detail pane (or page), and the guest gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletNavTest extends NavTestBase {

    /**
     * These are the buttons marked() scans; a button left out of this list is never reported as
     * selected.
     */
    static final int[] BUTTONS = {R.id.profile_button, R.id.polls_button, R.id.people_button, R.id.rateus_button,
            R.id.messages_button, R.id.info_button, R.id.rules_button, R.id.notifications_button};

    /** Taps the button and returns the one button then drawn selected (white). */
    static int tap(TabletActivity a, int button) {
        a.findViewById(button).performClick();
        return marked(a);
    }

    static int marked(TabletActivity a) {
        // idle() runs first so the colors are read only after the click's queued work.
        idle();
        int marked = 0;
        for (int b : BUTTONS) {
            // Each background is cast to ColorDrawable, so a button drawn with any other drawable
            // type would throw here.
            if (((ColorDrawable) a.findViewById(b).getBackground()).getColor() == Color.WHITE) {
                assertEquals("two buttons marked", 0, marked);
                marked = b;
            }
        }
        // Returns 0 when no button is white.
        return marked;
    }

    @Test
    public void eachButtonDoesItsJob() throws Exception {
        user("tara", "secret1", "78701");
        TabletActivity a = Robolectric.buildActivity(TabletActivity.class).setup().get();
        // Polls is the pane shown at start, matching the selected value that is reset before each
        // test.
        assertTrue(settledDetail(a) instanceof PollsTabletFragment);

        assertEquals(R.id.people_button, tap(a, R.id.people_button));
        assertTrue(settledDetail(a) instanceof ProfileListTabletFragment);
        assertEquals(R.id.messages_button, tap(a, R.id.messages_button));
        assertTrue(settledDetail(a) instanceof MessagesTabletFragment);
        assertEquals(R.id.notifications_button, tap(a, R.id.notifications_button));
        assertTrue(settledDetail(a) instanceof NotificationsTabletFragment);
        tap(a, R.id.profile_button);
        // The edit-profile pane settles later than the others, so it is awaited before the marking
        // is checked.
        waitFor(() -> settledDetail(a) instanceof EditProfileTabletFragment);
        assertEquals(R.id.profile_button, marked(a));
        assertEquals(R.id.polls_button, tap(a, R.id.polls_button));
        assertTrue(settledDetail(a) instanceof PollsTabletFragment);

        assertEquals(R.id.rateus_button, tap(a, R.id.rateus_button));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.valvoza.soh&hl=en", store.getDataString());
        // The rate button reports the same y feedback to the server as Yes does in the rate
        // prompt.
        waitFor(() -> server.profiles.feedback.contains("tara: y"));

        assertEquals(R.id.info_button, tap(a, R.id.info_button));
        Intent info = awaitStarted(a, EmbeddedBrowserActivity.class);
        assertEquals(server.baseUrl() + "/info.html", info.getStringExtra("url"));
        // Info opens without the isroot extra.
        assertFalse(info.hasExtra("isroot"));
        assertEquals(R.id.rules_button, tap(a, R.id.rules_button));
        assertEquals(server.baseUrl() + "/rules.html", awaitStarted(a, EmbeddedBrowserActivity.class).getStringExtra("url"));
        // Info and rules open separate browser activities, so the pane still holds polls.
        assertTrue(settledDetail(a) instanceof PollsTabletFragment);
    }

    @Test
    public void guestGateBlocksPeopleMessagesAndNotifications() throws Exception {
        // A null password signs in a guest.
        user("", null, "78701");
        TabletActivity a = Robolectric.buildActivity(TabletActivity.class).setup().get();
        for (int b : new int[]{R.id.people_button, R.id.messages_button, R.id.notifications_button}) {
            // For each of the three buttons, a refused tap keeps polls marked, shows the alert,
            // leaves the pane unchanged and starts nothing.
            assertEquals(R.id.polls_button, tap(a, b));
            assertEquals("You must be logged in to use this feature", awaitAlert());
            assertTrue(settledDetail(a) instanceof PollsTabletFragment);
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }
}
