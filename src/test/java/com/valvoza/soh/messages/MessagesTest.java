/*
 * Phone tests for messaging across MessagesListActivity, MessageDetailActivity,
 * SendMessageActivity and the help screen. Each test seeds messages and follows on the test
 * server, opens screens through the Ui helpers (drawer, open, next, started, row, pick, confirm),
 * then checks what is on screen and what the server recorded. last reads the newest stored
 * message, which MessagesTabletTest also uses. Rows from someone the user does not follow open a
 * menu of options, while rows from a followed sender open the thread directly.
 */
package com.valvoza.soh.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.messages.MessageDetailActivity;
import com.valvoza.soh.activity.messages.MessagesListActivity;
import com.valvoza.soh.activity.messages.MessagingHelpActivity;
import com.valvoza.soh.activity.messages.SendMessageActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static com.valvoza.soh.messages.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages on the phone: conversations, a thread with reply and delete, rows from people not followed, a new message. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ServerTestBase {

    static Messages.Message last() {
        // Messages are appended, so this is the newest one. It throws IndexOutOfBoundsException
        // when none exist.
        return server.messages.messages.get(server.messages.messages.size() - 1);
    }

    @Test
    public void conversationThreadReplyDeleteAndHelp() throws Exception {
        Accounts.User me = signIn("mia", "secret1");
        Accounts.User bob = server.accounts.create("bob", "pw", false);
        server.people.follow(me, bob);
        Messages.Message root = server.messages.send(bob, me, "Hello mia", null);

        // Drawer entry 4 yields the intent it started, and is null for a guest (see
        // guestsCannotOpenMessages).
        Intent next = drawer(4);
        MessagesListActivity list = open(MessagesListActivity.class, next);
        assertEquals(MessagesListActivity.class.getName(), next.getComponent().getClassName());
        waitFor(() -> list.getListAdapter().getCount() == 1);
        assertEquals("bob", text(row(list.getListView(), 0), R.id.screenName));
        assertEquals("Hello mia", text(row(list.getListView(), 0), R.id.message_summary));

        // The right-hand button opens the help screen.
        list.findViewById(R.id.right_button).performClick();
        assertEquals("INSTRUCTIONS", text(next(list, MessagingHelpActivity.class), R.id.page_title));

        // A followed sender's row opens the thread without a menu.
        tapBoundRow(list.getListView(), 0);
        MessageDetailActivity thread = next(list, MessageDetailActivity.class);
        assertEquals("bob", text(thread, R.id.page_title));
        waitFor(() -> thread.getListAdapter().getCount() == 1);
        ((EditText) thread.findViewById(R.id.message_text)).setText("Hi bob");
        thread.findViewById(R.id.send_button).performClick();
        waitFor(() -> thread.getListAdapter().getCount() == 2);
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
        // The text field is cleared after a successful send.
        assertEquals("", text(thread, R.id.message_text));
        // The user's own message uses the right-aligned row layout.
        assertEquals(R.id.right_messageitem, row(thread.getListView(), 1).getId());
        assertEquals(bob, last().recipient);
        // A reply in the thread is parented to the message that started it.
        assertEquals(root.id, last().parentId);

        thread.findViewById(R.id.right_button).performClick();
        confirm();
        waitFor(thread::isFinishing);
        assertEquals("Message Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(root.visibleTo(me));
        // Deleting hides the message only for the user who deleted it; the sender still sees it.
        assertTrue(root.visibleTo(bob));
    }

    @Test
    public void rowFromSomeoneNotFollowedOffersFollowProfileAndDelete() throws Exception {
        Accounts.User me = signIn("nora", "secret1");
        Accounts.User carl = server.accounts.create("carl", "pw", false);
        Accounts.User dana = server.accounts.create("dana", "pw", false);
        server.messages.send(carl, me, "Hi from carl", null);
        Messages.Message fromDana = server.messages.send(dana, me, "Hi from dana", null);

        MessagesListActivity list = open(MessagesListActivity.class, new Intent());
        waitFor(() -> list.getListAdapter().getCount() == 2);
        // The later message is listed first.
        assertEquals("dana", text(row(list.getListView(), 0), R.id.screenName));

        tapBoundRow(list.getListView(), 1);
        // On a row from an unfollowed sender, option 1 opens the sender's profile by screen name.
        pick(1);
        assertEquals("carl", started(list, ProfileDetailActivity.class).getStringExtra("screen_name"));

        tapBoundRow(list.getListView(), 1);
        // Option 0 opens the thread, passing the message as JSON text, and also follows the
        // sender.
        pick(0);
        assertTrue(started(list, MessageDetailActivity.class).getStringExtra("message").contains("Hi from carl"));
        waitFor(() -> server.people.follows(me, carl));

        tapBoundRow(list.getListView(), 0);
        // Option 2 deletes the message.
        pick(2);
        waitFor(() -> "Message Deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(fromDana.visibleTo(me));
    }

    @Test
    public void aRowReboundWhileItsAvatarLoadsShowsTheNextSendersDefault() throws Exception {
        Accounts.User me = signIn("ava", "secret1");
        Accounts.User bob = server.accounts.create("avbob", "pw", false);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40×40 JPEG is stored so the avatar request has an image to fetch.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.submissions.photos.put("avbob.jpg", jpeg.toByteArray());
        bob.fields.put("avatar_url", server.baseUrl() + "/api/v2/photos/avbob.jpg");
        server.messages.send(bob, me, "Hi from bob", null);
        server.messages.send(server.accounts.create("avcarl", "pw", false), me, "Hi from carl", null);
        MessagesListActivity list = open(MessagesListActivity.class, new Intent());
        waitFor(() -> list.getListAdapter().getCount() == 2);
        // Scrolling hands bob's row, its avatar still loading, to carl, who has none.
        View carl = list.getListAdapter().getView(0, row(list.getListView(), 1), list.getListView());
        assertEquals("avcarl", text(carl, R.id.screenName));
        ImageView avatar = carl.findViewById(R.id.avatarImage);
        // Glide stores its pending request on the view under this tag, and the wait lets any such
        // request finish first.
        Object load = avatar.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        waitFor(() -> load == null || !((Request) load).isRunning());
        // The rebound row shows the default avatar, so the earlier sender's image never lands on
        // it.
        assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void returningBeforeTheListLoadsListsItOnce() throws Exception {
        Accounts.User me = signIn("lena", "secret1");
        server.messages.send(server.accounts.create("ivan", "pw", false), me, "Hi lena", null);
        ActivityController<MessagesListActivity> c;
        // Setup and the pause/resume cycle both happen while this thread holds the server object's
        // monitor. Any server code that synchronises on it has to wait until the screen has
        // already been resumed.
        synchronized (server) {
            c = Robolectric.buildActivity(MessagesListActivity.class).setup();
            c.pause().resume();
        }
        // Once the pending work finishes, a single conversation shows that the second load did not
        // add a duplicate row.
        finishTasks();
        assertEquals(1, c.get().getListAdapter().getCount());
    }

    @Test
    public void guestsCannotOpenMessages() throws Exception {
        signIn(null, null);
        assertNull(drawer(4));
        // The guest's drawer tap only shows the login message.
        assertEquals("You must be logged in to use this feature", latestMessage());
    }

    @Test
    public void newMessageFromAPublicProfileReachesTheRecipient() throws Exception {
        Accounts.User pete = server.accounts.create("pete", "pw", false);
        pete.fields.put("stats_visible", 1);
        Accounts.User me = signIn("olga", "secret1");
        // The recipient already follows the sender here.
        server.people.follow(pete, me);

        ProfileDetailActivity profile = open(ProfileDetailActivity.class, new Intent().putExtra("screen_name", "pete"));
        waitFor(() -> profile.findViewById(R.id.send_message_area).isClickable());
        profile.findViewById(R.id.send_message_area).performClick();
        SendMessageActivity send = next(profile, SendMessageActivity.class);
        assertEquals("pete", text(send, R.id.screen_name_label));
        // The wait lets the following label settle before typing, so the send isn't raced by that
        // load.
        waitFor(() -> send.findViewById(R.id.following_label).getVisibility() != android.view.View.VISIBLE);
        ((EditText) send.findViewById(R.id.message_text)).setText("Hi pete");
        send.findViewById(R.id.send_button).performClick();
        waitFor(send::isFinishing);
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
        assertEquals(pete, last().recipient);
        // A new message, not a reply, has parent id 0.
        assertEquals(0, last().parentId);

        // Switching to the recipient's account shows the new message as a conversation from the
        // sender.
        useAccount(pete);
        MessagesListActivity list = open(MessagesListActivity.class, new Intent());
        waitFor(() -> list.getListAdapter().getCount() == 1);
        assertEquals("olga", text(row(list.getListView(), 0), R.id.screenName));
        assertEquals("Hi pete", text(row(list.getListView(), 0), R.id.message_summary));
    }
}
