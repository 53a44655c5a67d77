/*
 * Exercises push notifications end to end against the stub server. A device token is registered,
 * another user's action makes the server record a push for that device, and the test replays the
 * push's fields as an intent to the GCM or FCM service. The posted status-bar notification is then
 * tapped, which opens the ShowOfHands launcher. The launcher keeps the notification type and id in
 * static fields and hands on to the poll list or the tablet screen. That screen consumes them,
 * opens the target and resets the type to an empty string.
 */
package com.valvoza.soh.messages;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valvoza.soh.GCMIntentService;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.PollCommentsActivity;
import com.valvoza.soh.activity.messages.MessageDetailActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.messages.MessagesTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileDetailTabletFragment;
import com.valvoza.soh.notify.SohMessagingService;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Comments;
import com.valvoza.soh.server.Messages;
import com.valvoza.soh.server.Polls;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static com.valvoza.soh.messages.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device registration, pushes arriving (GCM, FCM) and the routing of a pending push to its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {

    /**
     * The Robolectric application, used as the context for registering devices and for reaching
     * the notification manager.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The latest push sent to u's devices, or null. */
    static Messages.Push pushTo(Accounts.User u) {
        // Scans every stored push and keeps the last one whose device belongs to u, so later
        // pushes win. Users are matched by identity, not by name.
        Messages.Push last = null;
        for (Messages.Push p : server.messages.pushes) if (p.device.user == u) last = p;
        return last;
    }

    /** The device registered for u, or null. */
    static Messages.Device deviceOf(Accounts.User u) {
        // Returns the first device found for u.
        for (Messages.Device d : server.messages.devices) if (d.user == u) return d;
        return null;
    }

    /** The status-bar notification shown, once there is one. */
    static Notification shown() {
        // Waits until exactly one notification has been posted, so a test that leads to two would
        // time out here.
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps the notification: the launcher opens with its intent; returns the screen it hands on to. */
    static Intent tap(Notification n) {
        // The notification's content intent is read from its shadow and must target the launcher.
        // Opening the launcher with it yields the activity it starts next.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ShowOfHands.class.getName(), open.getComponent().getClassName());
        return shadowOf(open(ShowOfHands.class, open)).getNextStartedActivity();
    }

    /** A push's extras reach the launcher the way a tapped notification delivers them. */
    static Intent launch(Messages.Push push) {
        // Only ntype and nid are passed, as a tapped notification would deliver them; the message
        // text is left out.
        Intent open = new Intent(context(), ShowOfHands.class).putExtra("ntype", push.ntype).putExtra("nid", push.nid);
        return shadowOf(open(ShowOfHands.class, open)).getNextStartedActivity();
    }

    @Test
    public void gcmPushOpensTheMessageOnThePhone() throws Exception {
        Accounts.User bob = server.accounts.create("bob", "pw", false);
        Accounts.User me = signIn("gia", "secret1");
        // The token is registered for the signed-in user before any push can be addressed to her.
        SohService.register_for_push_notifications(context(), "gcm-device-1", null);
        as(server, bob, () -> SohService.sendMessage("gia", null, "First"));
        // notify_message starts off, so the first message records no push. Setting the field to 1
        // on the server's user enables it for the second.
        assertNull("no push while notify_message is off", pushTo(me));
        me.fields.put("notify_message", 1);
        as(server, bob, () -> SohService.sendMessage("gia", null, "Hello gia"));
        Messages.Push push = pushTo(me);
        assertEquals("NM", push.ntype);
        assertEquals("gcm-device-1", push.device.token);

        // The push is replayed as a GCM intent carrying the message text and the routing fields as
        // extras; the service must turn it into one status-bar notification.
        Intent in = new Intent().putExtra("message", push.message).putExtra("ntype", push.ntype).putExtra("nid", push.nid);
        Robolectric.buildService(GCMIntentService.class, in).create().startCommand(0, 1);
        Notification n = shown();
        assertEquals("bob sent you a message", shadowOf(n).getContentText().toString());

        Intent next = tap(n);
        // Tapping leaves "NM" pending in the launcher's static field. Opening the poll list
        // consumes it, starts the message detail for the new message and clears the type to an
        // empty string.
        assertEquals("NM", ShowOfHands.lastNotificationType);
        PollListActivity polls = open(PollListActivity.class, next);
        assertTrue(awaitStarted(polls, MessageDetailActivity.class).getStringExtra("message").contains("Hello gia"));
        assertEquals("", ShowOfHands.lastNotificationType);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void fcmPushOpensTheNewFollowersProfileOnTheTablet() throws Exception {
        Accounts.User bob = server.accounts.create("bobby", "pw", false);
        Accounts.User me = signIn("fay", "secret1");
        // notify_follower is set before the follow, so the follow produces an NF push.
        me.fields.put("notify_follower", 1);
        SohService.register_for_push_notifications(context(), "fcm-device-1", null);
        as(server, bob, () -> SohService.followUser("fay"));
        Messages.Push push = pushTo(me);
        assertEquals("NF", push.ntype);

        // A notification-style FCM intent carries a title and a body; the status-bar notification
        // must show them as its title and its text.
        Intent in = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "New follower")
                .putExtra("body", push.message).putExtra("ntype", push.ntype).putExtra("nid", push.nid);
        Robolectric.buildService(SohMessagingService.class, in).create().startCommand(0, 1);
        Notification n = shown();
        assertEquals("New follower", shadowOf(n).getContentTitle().toString());
        assertEquals("bobby is now following you", shadowOf(n).getContentText().toString());

        // On the tablet the tap leads to TabletActivity, which shows the follower's profile in its
        // detail pane rather than starting a screen.
        TabletActivity t = open(TabletActivity.class, tap(n));
        waitFor(() -> detail(t) instanceof ProfileDetailTabletFragment);
        assertEquals("bobby", detail(t).getArguments().getString("screen_name"));
        assertEquals("", ShowOfHands.lastNotificationType);

        // The pending type and id are set by hand to cover a detail lookup that finishes while the
        // tablet screen is stopped. Tasks are held while the screen is created, paused and
        // stopped, and only then released. The type is cleared in the background, and on resume
        // the profile pane must still appear.
        ShowOfHands.lastNotificationType = push.ntype;
        ShowOfHands.lastNotificationId = push.nid;
        CountDownLatch slow = holdTasks(); // the detail arrives once the app is in the background
        ActivityController<TabletActivity> c = Robolectric.buildActivity(TabletActivity.class).setup().pause().stop();
        slow.countDown();
        waitFor(() -> "".equals(ShowOfHands.lastNotificationType));
        TabletActivity back = c.start().resume().get();
        waitFor(() -> detail(back) instanceof ProfileDetailTabletFragment);
    }

    @Test
    public void aDataOnlyFcmPushIsShownAsAGcmPushIs() throws Exception {
        // A data-only FCM message carries "message" instead of a title and body, and must be shown
        // as text just as the GCM path shows it. No server state or sign-in is needed.
        Intent in = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "bob sent you a message")
                .putExtra("ntype", "NM").putExtra("nid", "7");
        Robolectric.buildService(SohMessagingService.class, in).create().startCommand(0, 1);
        assertEquals("bob sent you a message", shadowOf(shown()).getContentText().toString());
    }

    @Test
    public void commentAndNewPollPushesOpenTheirScreensOnThePhone() throws Exception {
        Accounts.User bob = server.accounts.create("bo", "pw", false);
        Accounts.User me = signIn("pia", "secret1");
        // Both reply and new-poll pushes are enabled, and pia follows bo before he publishes.
        me.fields.put("notify_reply", 1);
        me.fields.put("notify_newuserpoll", 1);
        server.people.follow(me, bob);
        SohService.register_for_push_notifications(context(), "gcm-device-2", null);
        Polls.Poll poll = server.polls.add("Standard", "Tea or coffee?", "Tea", "Coffee", "General", null);
        Comments.Comment mine = server.comments.add(poll, me, "Tea", 0);
        // A reply to pia's comment yields a push of type POLL.
        as(server, bob, () -> SohService.postReply(new JSONObject(Map.of("id", poll.id)), "Coffee", mine.id));
        assertEquals("POLL", pushTo(me).ntype);

        // launch() feeds that push to the launcher. The poll list then opens the poll's comments
        // with "scroll" at the reply, which the assertion expects to take the id right after mine.
        PollListActivity polls = open(PollListActivity.class, launch(pushTo(me)));
        Intent comments = awaitStarted(polls, PollCommentsActivity.class);
        assertEquals(poll.id, new JSONObject(comments.getStringExtra("poll")).getInt("id"));
        assertEquals(mine.id + 1, comments.getLongExtra("scroll", 0));

        int count = server.polls.polls.size();
        as(server, bob, () -> {
            SohService.submitPollQuestion(new android.os.Handler(android.os.Looper.getMainLooper()), new JSONObject(Map.of(
                    "question", "Cats or dogs?", "left_answer", "Cats", "right_answer", "Dogs", "type", "Standard")));
            waitFor(() -> server.polls.polls.size() == count + 1);
        });
        Messages.Push np = pushTo(me);
        assertEquals("NP", np.ntype);
        // The new poll is stored after the count polls already there, so its id is read at index
        // count and must equal the push's nid.
        String cats = String.valueOf(server.polls.polls.get(count).id);
        assertEquals(cats, np.nid);
        // On the phone an NP push restarts the poll list with "startList" set to "all", and leaves
        // the list type and search value in global state for it.
        polls = open(PollListActivity.class, launch(np));
        Intent list = started(polls, PollListActivity.class);
        assertEquals("all", list.getStringExtra("startList"));
        assertEquals("", ShowOfHands.lastNotificationType);
        GlobalState g = (GlobalState) polls.getApplication();
        assertEquals(11, g.pollListType);
        assertEquals(cats, g.pollSearchValue);

        // The test switches to the tablet qualifiers and resets both global fields first, which
        // shows that the tablet path sets them again by itself.
        RuntimeEnvironment.setQualifiers("sw600dp");
        g.pollListType = 0;
        g.pollSearchValue = "";
        open(TabletActivity.class, launch(np));
        assertEquals(11, g.pollListType);
        assertEquals(cats, g.pollSearchValue);
    }

    @Test
    public void aMessagePushForADeletedConversationOpensNothing() throws Exception {
        Accounts.User bob = server.accounts.create("rob", "pw", false);
        signIn("zoe", "secret1");
        // The message is stored directly on the server and then deleted through the app, so its
        // notice remains while the conversation is gone; nid is the newest notice's id.
        Messages.Message m = server.messages.send(bob, server.accounts.byName("zoe"), "Hello zoe", null);
        SohService.deleteMessage(m.id);
        String nid = String.valueOf(server.messages.notices.get(server.messages.notices.size() - 1).id);

        ShowOfHands.lastNotificationType = "NM";
        ShowOfHands.lastNotificationId = nid;
        // An empty intent is enough because the pending type and id are already in the static
        // fields. Once they are consumed, every started activity is drained and none may be the
        // message detail.
        PollListActivity polls = open(PollListActivity.class, new Intent());
        waitFor(() -> "".equals(ShowOfHands.lastNotificationType));
        for (Intent i; (i = shadowOf(polls).getNextStartedActivity()) != null; ) {
            assertFalse(MessageDetailActivity.class.getName().equals(i.getComponent().getClassName()));
        }

        RuntimeEnvironment.setQualifiers("sw600dp");
        ShowOfHands.lastNotificationType = "NM";
        ShowOfHands.lastNotificationId = nid;
        // The tablet path must likewise consume the type without putting a messages pane in the
        // detail area.
        TabletActivity t = open(TabletActivity.class, new Intent());
        waitFor(() -> "".equals(ShowOfHands.lastNotificationType));
        assertFalse(detail(t) instanceof MessagesTabletFragment);
    }

    @Test
    public void olderPollListRegistersThisDeviceWithGcmAndTheServer() throws Exception {
        Accounts.User me = signIn("reg", "secret1");
        // This is the PollListActivity in the activity package, not the one in activity.polls.
        // Opening it starts the GCM service, and running that service registers the device with
        // the server.
        Activity a = open(com.valvoza.soh.activity.PollListActivity.class, new Intent());
        Intent registration = shadowOf(a).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        waitFor(() -> deviceOf(me) != null);
        Messages.Device d = deviceOf(me);
        assertEquals("gcm", d.pushType);
        // The stored token must be the id the GCM registrar holds for this app.
        assertEquals(com.google.android.gcm.GCMRegistrar.getRegistrationId(a), d.token);
    }

    @Test
    public void aTokenGivenBeforeSignInIsRegisteredWhenTheAppHandsOn() throws Exception {
        // A token delivered by FCM before anyone signs in must still be registered, with push type
        // fcm, once the user signs in and the launcher opens.
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-9");
        Robolectric.buildService(SohMessagingService.class, token).create().startCommand(0, 1);
        Accounts.User me = signIn("tok", "secret1");
        open(ShowOfHands.class, new Intent());
        waitFor(() -> deviceOf(me) != null);
        assertEquals("fcm-token-9", deviceOf(me).token);
        assertEquals("fcm", deviceOf(me).pushType);
    }
}
