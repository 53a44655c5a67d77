/*
 * Checks the phone navigation drawer hosted by the poll list. It covers the nine labels and the
 * version row, and which screen or page each row opens and with which flags. It also covers the
 * RATE US row that records feedback on the stub server, and the alert that stops guests from
 * opening people, messages and notifications. Each tap goes through tapDrawer; the test then
 * checks what the returned host started and whether it is finishing.
 */
package com.valvoza.soh.nav;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.EmbeddedBrowserActivity;
import com.valvoza.soh.activity.NotificationActivity;
import com.valvoza.soh.activity.ProfileListActivity;
import com.valvoza.soh.activity.messages.MessagesListActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.MyProfileActivity;
import com.valvoza.soh.activity.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone drawer on a drawer screen (the poll list): its nine rows and the guest gate. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends NavTestBase {

    /**
     * Together the two flags start a screen as the only one in a new task. The tests mask the
     * flags, so other bits set on the intent do not matter.
     */
    static final int TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void eachRowDoesItsJob() throws Exception {
        // nina is a signed-in user here, unlike the guest in the second test.
        user("nina", "secret1", "78701");
        PollListActivity polls = Robolectric.buildActivity(PollListActivity.class).setup().get();
        ListView drawer = polls.findViewById(R.id.left_drawer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            labels.add(text(row(drawer, i), R.id.homeRowLabel));
        }
        assertEquals(List.of("MY PROFILE", "POLLS", "PEOPLE", "RATE US", "MESSAGES", "NOTIFICATIONS", "RULES",
                "PRIVACY", "SOH INFO"), labels);
        // The last row, SOH INFO, also carries the app's version label.
        TextView version = row(drawer, 8).findViewById(R.id.versionLabel);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals("1.0", version.getText().toString());

        // Indexed by drawer position. Position 3, RATE US, has no screen and is skipped here; it
        // is checked on its own below.
        Class<?>[] screens = {MyProfileActivity.class, PollListActivity.class, ProfileListActivity.class, null,
                MessagesListActivity.class, NotificationActivity.class};
        for (int p = 0; p < screens.length; p++) {
            if (screens[p] == null) continue;
            PollListActivity host = tapDrawer(p);
            // Each of these rows starts its screen as a new task root and finishes the drawer
            // screen, so Back cannot return to it.
            assertEquals(TASK, awaitStarted(host, screens[p]).getFlags() & TASK);
            assertTrue(host.isFinishing());
        }

        // RATE US: the store page opens over the drawer screen, and the server hears "y".
        PollListActivity host = tapDrawer(3);
        // Only this row leaves the poll list unfinished, and the stored settings must record the
        // yes answer as well as the feedback reaching the server.
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.valvoza.soh&hl=en", store.getDataString());
        assertFalse(host.isFinishing());
        assertTrue(stored().rateAppYes);
        waitFor(() -> server.profiles.feedback.contains("nina: y"));

        // RULES, PRIVACY, INFO: this server's page, in the browser as the root, with its row marked.
        String[] pages = {"rules", "privacy", "info"};
        // Row p maps to pages[p - 6], e.g. row 7 opens /privacy.html on the stub server's base
        // URL.
        for (int p = 6; p <= 8; p++) {
            host = tapDrawer(p);
            Intent page = awaitStarted(host, EmbeddedBrowserActivity.class);
            assertEquals(server.baseUrl() + "/" + pages[p - 6] + ".html", page.getStringExtra("url"));
            assertTrue(page.getBooleanExtra("isroot", false));
            assertTrue(host.isFinishing());
            // The browser is built from the started intent to check that, as root, its drawer
            // marks the row that opened it with a white background and its own label colour.
            EmbeddedBrowserActivity browser = Robolectric.buildActivity(EmbeddedBrowserActivity.class, page).setup().get();
            View marked = row(browser.findViewById(R.id.left_drawer), p);
            assertEquals(Color.WHITE, ((ColorDrawable) marked.getBackground()).getColor());
            assertEquals(Color.parseColor("#404040"), ((TextView) marked.findViewById(R.id.homeRowLabel)).getCurrentTextColor());
        }
    }

    @Test
    public void guestGateBlocksPeopleMessagesAndNotifications() throws Exception {
        // An empty name and no password give a guest.
        user("", null, "78701");
        // Rows 2, 4 and 5 are PEOPLE, MESSAGES and NOTIFICATIONS; for a guest each one shows the
        // login alert, starts nothing and keeps the poll list open.
        for (int p : new int[]{2, 4, 5}) {
            PollListActivity host = tapDrawer(p);
            assertEquals("You must be logged in to use this feature", awaitAlert());
            assertNull(shadowOf(host).getNextStartedActivity());
            assertFalse(host.isFinishing());
        }
        // A guest's MY PROFILE is the profile screen as the root.
        Intent profile = awaitStarted(tapDrawer(0), ProfileActivity.class);
        assertTrue(profile.getBooleanExtra("isroot", false));
    }
}
