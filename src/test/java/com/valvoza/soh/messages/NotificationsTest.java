/*
 * Drives the notification screens against the stub server. Another user's actions, run under that
 * user's token through as(), create notifications that the phone list and the tablet pane must
 * show and route. The phone test acts as bob five ways. It then checks the five rows newest first,
 * the screen each tapped row starts, and that pull-to-refresh picks up a sixth. The tablet test
 * opens a message from the pane and saves notification preferences, then reads the saved flags
 * from the server's copy of the signed-in user.
 */
package com.valvoza.soh.messages;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.NotificationActivity;
import com.valvoza.soh.activity.PollCommentsActivity;
import com.valvoza.soh.activity.messages.MessageDetailActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.messages.MessagesTabletFragment;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Comments;
import com.valvoza.soh.server.Polls;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;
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

/** Notifications made by what others do, the phone list and its routes, the tablet list and preferences. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends ServerTestBase {

    @Test
    public void phoneListRefreshesAndRowsOpenTheirTargets() throws Exception {
        Accounts.User bob = server.accounts.create("bob", "pw", false);
        Accounts.User me = signIn("mia", "secret1");
        server.people.follow(me, bob);
        Polls.Poll poll = server.polls.add("Standard", "Tea or coffee?", "Tea", "Coffee", "General", null);
        // mine is the comment bob later replies to and likes, so its id ties both of his actions
        // to mia's comment.
        Comments.Comment mine = server.comments.add(poll, me, "Tea, always", 0);
        JSONObject pollJson = new JSONObject().put("id", poll.id);
        // polls is the count before bob publishes; it is used both to wait for his poll and to
        // derive the id it is expected to get.
        int polls = server.polls.polls.size();
        as(server, bob, () -> {
            SohService.followUser("mia");
            SohService.postReply(pollJson, "Coffee!", mine.id);
            SohService.likeComment(new JSONObject(java.util.Map.of("id", mine.id)));
            SohService.sendMessage("mia", null, "Hello mia");
            SohService.submitPollQuestion(new Handler(Looper.getMainLooper()), new JSONObject(java.util.Map.of(
                    "question", "Cats or dogs?", "left_answer", "Cats", "right_answer", "Dogs", "type", "Standard")));
            // submitPollQuestion is handed a main-looper Handler, and the test waits for the
            // stored poll count to grow. Waiting inside the block keeps bob's token set until his
            // poll has reached the server, because as() restores mia's token as soon as the block
            // returns.
            waitFor(() -> server.polls.polls.size() == polls + 1);
        });

        // Drawer position 5 is NOTIFICATIONS, in the row order DrawerTest checks.
        Intent next = drawer(5);
        NotificationActivity list = open(NotificationActivity.class, next);
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("NOTIFICATIONS", text(list, R.id.page_title));
        // The rows arrive asynchronously, so the test waits for all five. They are listed newest
        // first: bob's last action, the poll, is row 0, and his first, the follow, is row 4.
        waitFor(() -> list.getListAdapter().getCount() == 5);
        ListView rows = list.getListView();
        assertEquals("bob published a new poll: Cats or dogs?", text(row(rows, 0), R.id.notification));
        assertEquals("bob sent you a message", text(row(rows, 1), R.id.notification));
        assertEquals("bob liked your comment: Tea, always", text(row(rows, 2), R.id.notification));
        assertEquals("bob replied to your comment: Coffee!", text(row(rows, 3), R.id.notification));
        assertEquals("bob is now following you", text(row(rows, 4), R.id.notification));

        // The poll row routes through global state rather than extras: the poll list is started
        // and the application holds a list type and the new poll's id as the search value. That id
        // is expected to equal the new count, e.g. with 2 polls before bob's the value is "3".
        tapBoundRow(rows, 0);
        started(list, PollListActivity.class);
        assertEquals(11, ((GlobalState) list.getApplication()).pollListType);
        assertEquals(String.valueOf(polls + 1), ((GlobalState) list.getApplication()).pollSearchValue);
        // The message row's detail screen gets the message as a string extra, which must contain
        // the text bob sent.
        tapBoundRow(rows, 1);
        assertTrue(awaitStarted(list, MessageDetailActivity.class).getStringExtra("message").contains("Hello mia"));
        // The reply row opens the poll's comments with "scroll" set to the newest stored comment,
        // which is bob's reply; row 2, the like, is not tapped.
        tapBoundRow(rows, 3);
        Intent comments = awaitStarted(list, PollCommentsActivity.class);
        assertEquals(poll.id, new JSONObject(comments.getStringExtra("poll")).getInt("id"));
        assertEquals(server.comments.comments.get(server.comments.comments.size() - 1).id, comments.getLongExtra("scroll", 0));
        tapBoundRow(rows, 4);
        assertEquals("bob", awaitStarted(list, ProfileDetailActivity.class).getStringExtra("screen_name"));

        // A message sent after the list is shown appears only after a pull-to-refresh, and it
        // lands on top as the sixth row.
        as(server, bob, () -> SohService.sendMessage("mia", null, "Are you there?"));
        pullToRefresh(list.findViewById(R.id.swipe_container));
        waitFor(() -> list.getListAdapter().getCount() == 6);
        assertEquals("bob sent you a message", text(row(rows, 0), R.id.notification));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletListOpensAMessageAndSavesPreferences() throws Exception {
        // bobby sends a message and then follows, leaving tess two notifications.
        Accounts.User bob = server.accounts.create("bobby", "pw", false);
        Accounts.User me = signIn("tess", "secret1");
        as(server, bob, () -> {
            SohService.sendMessage("tess", null, "Hello tess");
            SohService.followUser("tess");
        });

        // The sw600dp qualifier selects the tablet layout, where the notification list and its
        // preferences appear inside TabletActivity.
        TabletActivity t = Robolectric.buildActivity(TabletActivity.class).setup().get();
        t.findViewById(R.id.notifications_button).performClick();
        // The list view exists only once the notifications pane has loaded, so it is null-checked
        // before its adapter is read.
        waitFor(() -> t.findViewById(R.id.notifications_list) != null
                && ((ListView) t.findViewById(R.id.notifications_list)).getAdapter().getCount() == 2);
        // Both rows are tapped, and the wait requires the detail pane to end up as the messages
        // pane holding bobby's one-message conversation.
        tapBoundRow(t.findViewById(R.id.notifications_list), 1);
        tapBoundRow(t.findViewById(R.id.notifications_list), 0);
        waitFor(() -> detail(t) instanceof MessagesTabletFragment
                && MessagesTabletTest.count(t.findViewById(R.id.messages_list)) == 1);
        assertEquals("bobby", text(t, R.id.screen_name_label));

        // A second tap on the notifications button shows the preference checkboxes; message
        // notifications start unchecked.
        t.findViewById(R.id.notifications_button).performClick();
        waitFor(() -> t.findViewById(R.id.notifyNewMessageEdit) != null);
        assertFalse(((CheckBox) t.findViewById(R.id.notifyNewMessageEdit)).isChecked());
        // Message and comment-reply notifications are switched on and saved. Once the toast shows
        // the save is done, the server's tess holds both flags and the like flag stays off.
        t.findViewById(R.id.notifyNewMessageEdit).performClick();
        t.findViewById(R.id.notifyCommentRepliesEdit).performClick();
        t.findViewById(R.id.save_button).performClick();
        waitFor(() -> "Notification Preferences Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(me.flag("notify_message"));
        assertTrue(me.flag("notify_reply"));
        assertFalse(me.flag("notify_like"));

        // No toast is awaited this time; the agree flag is checked only after the messages pane
        // has loaded its one conversation.
        t.findViewById(R.id.notifyAgreeEdit).performClick();
        t.findViewById(R.id.save_button).performClick();
        t.findViewById(R.id.messages_button).performClick();
        waitFor(() -> MessagesTabletTest.count(t.findViewById(R.id.conversations_list)) == 1);
        assertTrue(me.flag("notify_agree"));
    }
}
