/*
 * Tablet tests for messaging, where the conversations list, the thread list and the compose form
 * all appear inside TabletActivity. Messages and follows are seeded on the test server, the UI is
 * driven with the Ui helpers (tapBoundRow, pick, confirm, row, detail), and both pane contents and
 * server records are checked. Every step that loads data is awaited with waitFor, usually on an
 * adapter count read through count.
 */
package com.valvoza.soh.messages;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.messages.ComposeMessageTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileDetailTabletFragment;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.valvoza.soh.messages.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Messages on the tablet: the conversations and thread panes, and compose from a public profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class MessagesTabletTest extends ServerTestBase {

    static int count(ListView list) {
        // Returns −1 while no adapter is attached, so a wait for 0 conversations cannot pass
        // before the list has loaded.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void threadPaneSendDeleteAndFollow() throws Exception {
        Accounts.User me = signIn("tia", "secret1");
        Accounts.User bob = server.accounts.create("bob", "pw", false);
        Accounts.User carl = server.accounts.create("carl", "pw", false);
        // Only the first sender is followed. The second sender's row therefore behaves differently
        // when tapped.
        server.people.follow(me, bob);
        Messages.Message fromBob = server.messages.send(bob, me, "Hello tia", null);
        server.messages.send(carl, me, "Hi from carl", null);

        TabletActivity t = Robolectric.buildActivity(TabletActivity.class).setup().get();
        t.findViewById(R.id.messages_button).performClick();
        // The conversations list only exists once the messages pane is shown, so its presence is
        // checked before its count.
        waitFor(() -> t.findViewById(R.id.conversations_list) != null && count(t.findViewById(R.id.conversations_list)) == 2);
        ListView conversations = t.findViewById(R.id.conversations_list);
        ListView thread = t.findViewById(R.id.messages_list);

        // Row 1 is the followed sender's conversation; the later message, from the unfollowed
        // sender, is listed first.
        tapBoundRow(conversations, 1);
        waitFor(() -> count(thread) == 1);
        assertEquals("bob", text(t, R.id.screen_name_label));
        // The send area becomes visible only once a thread is open.
        assertEquals(View.VISIBLE, t.findViewById(R.id.send_message_layout).getVisibility());
        ((EditText) t.findViewById(R.id.message_text)).setText("Hi bob");
        t.findViewById(R.id.send_button).performClick();
        waitFor(() -> count(thread) == 2);
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
        // The reply is attached to the received message as its parent.
        assertEquals(fromBob.id, MessagesTest.last().parentId);
        tapBoundRow(conversations, 0);
        // Choosing the fourth option leaves the open thread in place, since the next message still
        // goes to the followed sender.
        pick(3);
        ((EditText) t.findViewById(R.id.message_text)).setText("Still bob");
        t.findViewById(R.id.send_button).performClick();
        waitFor(() -> count(thread) == 3);
        assertEquals(bob, MessagesTest.last().recipient);

        t.findViewById(R.id.delete_button).performClick();
        confirm();
        waitFor(() -> "Conversation Deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the open conversation clears the heading and hides the send area again.
        assertEquals("", text(t, R.id.screen_name_label));
        assertEquals(View.INVISIBLE, t.findViewById(R.id.send_message_layout).getVisibility());
        // The deleted message is hidden from this user on the server.
        assertFalse(fromBob.visibleTo(me));
        waitFor(() -> count(conversations) == 1);

        tapBoundRow(conversations, 0);
        // The first option on a row from an unfollowed sender follows that sender and opens the
        // thread.
        pick(0);
        waitFor(() -> count(thread) == 1 && server.people.follows(me, carl));
        assertEquals("carl", text(t, R.id.screen_name_label));
        assertEquals("Hi from carl", text(row(thread, 0), R.id.message_summary));

        tapBoundRow(conversations, 0);
        t.findViewById(R.id.messages_button).performClick();
        waitFor(() -> count(t.findViewById(R.id.conversations_list)) == 1);
        tapBoundRow(t.findViewById(R.id.conversations_list), 0);
        waitFor(() -> count(t.findViewById(R.id.messages_list)) == 1);
        // Deleting the last conversation and reopening the pane leaves an attached but empty list,
        // so count reads 0 rather than −1.
        t.findViewById(R.id.delete_button).performClick();
        confirm();
        t.findViewById(R.id.messages_button).performClick();
        waitFor(() -> count(t.findViewById(R.id.conversations_list)) == 0);
    }

    /** The public profile has loaded, so its message button takes a tap. */
    static boolean messageable(TabletActivity t) {
        // The send area is only present once the profile fragment is attached, hence the null
        // check before isClickable.
        return t.findViewById(R.id.send_message_area) != null && t.findViewById(R.id.send_message_area).isClickable();
    }

    @Test
    public void composeFromAPublicProfile() throws Exception {
        Accounts.User vic = server.accounts.create("vic", "pw", false);
        // The recipient's profile is marked with stats_visible before the sender opens it.
        vic.fields.put("stats_visible", 1);
        signIn("uma", "secret1");

        TabletActivity t = Robolectric.buildActivity(TabletActivity.class).setup().get();
        t.showPublicProfile("vic");
        waitFor(() -> messageable(t));
        t.findViewById(R.id.send_message_area).performClick();
        // The message button replaces the profile with the compose fragment in the detail pane.
        waitFor(() -> detail(t) instanceof ComposeMessageTabletFragment);
        assertEquals("vic", text(t, R.id.screen_name_text));
        ((EditText) t.findViewById(R.id.message_text)).setText("Hello vic");
        t.findViewById(R.id.send_button).performClick();
        // A successful send swaps the profile back into the detail pane.
        waitFor(() -> detail(t) instanceof ProfileDetailTabletFragment);
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
        assertEquals(vic, MessagesTest.last().recipient);
        assertEquals("Hello vic", MessagesTest.last().text);
        // The notice is compared by identity with the recipient's account object.
        assertTrue(server.messages.notices.get(server.messages.notices.size() - 1).to == vic);

        waitFor(() -> messageable(t));
        t.findViewById(R.id.send_message_area).performClick();
        waitFor(() -> detail(t) instanceof ComposeMessageTabletFragment);
        ((EditText) t.findViewById(R.id.message_text)).setText("Bye vic");
        t.findViewById(R.id.send_button).performClick();
        // Close is tapped right after send, and the second message still reaches the server.
        t.findViewById(R.id.close_button).performClick();
        waitFor(() -> messageable(t));
        assertEquals("Bye vic", MessagesTest.last().text);
    }
}
