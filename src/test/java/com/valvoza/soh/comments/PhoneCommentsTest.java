/*
 * Robolectric tests of the phone comment screens, run against the shared test server that
 * ServerTestBase exposes as server. Each test seeds polls, accounts and comments straight into the
 * server's objects, opens PollCommentsActivity with the poll as JSON, then drives taps and checks
 * both the rows on screen and the server state. The static helpers bind list rows and walk the
 * author menu, and TabletCommentsTest reuses them. Binding rows has a side effect: the list loads
 * further pages, so polling texts inside waitFor is what pulls later pages in. The like sort is
 * kept in the static PollCommentsActivity.sorttype, so it outlives a single activity.
 */
package com.valvoza.soh.comments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.AddCommentActivity;
import com.valvoza.soh.activity.PollCommentsActivity;
import com.valvoza.soh.activity.polls.PollResultsActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Comments;
import com.valvoza.soh.server.Polls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comments on a phone: reading, sorting, paging, posting, replying, likes and the author menu. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCommentsTest extends ServerTestBase {

    /** Binds every comment row as the list does when they scroll in (the last ones ask for the next page). */
    static List<View> rows(ListView list) {
        // Each call inflates a fresh view per position, with a null convertView, so every row is
        // bound again and no recycled views are reused. Null items are skipped, so the result can
        // be shorter than the adapter's count.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null) rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /**
     * Goes through rows, so reading the texts also binds the last rows and can ask for the next
     * page. That is why waits call this repeatedly instead of reading the adapter once.
     */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) texts.add(text(row, R.id.comment_text));
        return texts;
    }

    /**
     * The first row whose comment text matches exactly wins, so a duplicate text always resolves
     * to the earlier row. A missing text fails the test with an AssertionError naming the text,
     * not a null view.
     */
    static View row(ListView list, String commentText) {
        for (View row : rows(list)) {
            if (text(row, R.id.comment_text).equals(commentText)) return row;
        }
        throw new AssertionError("no row " + commentText);
    }

    /**
     * Adds n top-level comments (parent id 0) by one author, with texts "c1" to "cn" in order of
     * creation. The returned list keeps that order, so get(i) is "c" + (i + 1): get(24) is "c25"
     * and get(2) is "c3". With n of 0 it returns an empty list.
     */
    static List<Comments.Comment> addComments(Polls.Poll poll, Accounts.User author, int n) {
        List<Comments.Comment> added = new ArrayList<>();
        for (int i = 1; i <= n; i++) added.add(server.comments.add(poll, author, "c" + i, 0));
        return added;
    }

    static Polls.Poll poll() {
        return server.polls.add("Standard", "Is it on?", "Yes", "No", null, null);
    }

    /**
     * The poll travels as the JSON string the server would send to this user, and scroll is a
     * comment id (0 for none). setup() runs create, start and resume before returning.
     */
    static ActivityController<PollCommentsActivity> open(Polls.Poll poll, Accounts.User me, long scroll) throws Exception {
        Intent i = new Intent().putExtra("poll", server.polls.json(poll, me).toString()).putExtra("scroll", scroll);
        return Robolectric.buildActivity(PollCommentsActivity.class, i).setup();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one was dismissed,
        // so a message check only passes while the dialog is still up.
        return d == null || !d.isShowing() ? null : message(d);
    }

    /** Taps the author of the row, then the menu item with that label. */
    static void authorMenu(ListView list, String commentText, String item) {
        // Tapping the author's name is expected to show an AlertDialog. The cast fails if it shows
        // another dialog type, and an earlier dialog would be picked up if this one never opened.
        row(list, commentText).findViewById(R.id.comment_author).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Labels are compared with equals against the adapter's items, so the label must match
            // the menu text exactly, case included.
            if (item.equals(items.getAdapter().getItem(i))) {
                // The item is clicked by position, with the position also passed as its id and no
                // row view.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void readsSortsAndPagesFromResults() throws Exception {
        Accounts.User me = signIn("reader", "secret1");
        Accounts.User ann = server.accounts.create("ann", "pw", false);
        Polls.Poll poll = poll();
        List<Comments.Comment> c = addComments(poll, ann, 25);
        // 25 top-level comments plus one reply makes 26 rows, and the reply sits under the newest
        // comment, "c25".
        server.comments.add(poll, me, "re c25", c.get(24).id);
        // Two likes put "c3" at the top once the list is sorted by likes.
        c.get(2).likedBy.add(me.id);
        c.get(2).likedBy.add(ann.id);

        Intent start = new Intent().putExtra("poll", server.polls.json(poll, me).toString());
        PollResultsActivity results = Robolectric.buildActivity(PollResultsActivity.class, start).setup().get();
        // Goes through the results screen's comments button, then builds the comments activity
        // from the intent that button started.
        results.findViewById(R.id.goto_comments).performClick();
        PollCommentsActivity comments = Robolectric.buildActivity(PollCommentsActivity.class,
                shadowOf(results).getNextStartedActivity()).setup().get();
        ListView list = comments.findViewById(R.id.commentlist);
        // The count label includes replies, so it reads 26, not 25.
        assertEquals("26", text(comments, R.id.comment_count_label));
        // Waits for the first page to arrive before rows are bound, so the paging below starts
        // from loaded data.
        waitFor(() -> comments.comments.size() >= 10);
        // Each bind of the last rows loads one more page of 10, until an empty page.
        waitFor(() -> texts(list).size() == 26 && comments.lastPage == 4);
        List<String> shown = texts(list);
        // Newest first, but the reply follows directly after its parent instead of being placed by
        // its own time.
        assertEquals(List.of("c25", "re c25", "c24"), shown.subList(0, 3));
        // The oldest comment ends the list at index 25, the 26th row.
        assertEquals("c1", shown.get(25));
        // In the newest-first order only a reply row shows the reply arrow.
        assertEquals(View.VISIBLE, row(list, "re c25").findViewById(R.id.reply_arrow).getVisibility());
        assertEquals(View.GONE, row(list, "c24").findViewById(R.id.reply_arrow).getVisibility());

        comments.findViewById(R.id.sortLikeButton).performClick();
        // The like button sets the static sort type to 8 and marks itself selected by turning its
        // text white.
        assertEquals(8, PollCommentsActivity.sorttype);
        assertEquals(Color.WHITE, ((Button) comments.findViewById(R.id.sortLikeButton)).getCurrentTextColor());
        // Changing the sort reloads from the first page, so the paging has to run again to reach
        // all 26 rows.
        waitFor(() -> comments.lastPage == 4 && texts(list).size() == 26);
        assertEquals("c3", texts(list).get(0));
        assertEquals("2", text(row(list, "c3"), R.id.like_count_text));
        // In the like order the reply row does not show its reply arrow.
        assertEquals(View.GONE, row(list, "re c25").findViewById(R.id.reply_arrow).getVisibility());

        comments.findViewById(R.id.sortRecentButton).performClick();
        waitFor(() -> comments.lastPage == 4 && texts(list).size() == 26);
        assertEquals("c25", texts(list).get(0));
    }

    @Test
    public void scrollExtraLoadsPagesUntilTheComment() throws Exception {
        Accounts.User me = signIn("scroller", "secret1");
        Polls.Poll poll = poll();
        // get(1) is "c2", the second oldest, so it only arrives on a late page.
        Comments.Comment target = addComments(poll, me, 25).get(1);
        PollCommentsActivity comments = open(poll, me, target.id).get();
        // A scrollId back at 0 marks the scroll as done, and 24 rows means the page holding the
        // target has loaded.
        waitFor(() -> comments.scrollId == 0 && comments.comments.size() >= 24);
        ListView list = comments.findViewById(R.id.commentlist);
        // Newest first puts "ck" at index 25 − k, so "c2" is at 25 − 2 = 23.
        assertEquals(23, list.getSelectedItemPosition());
        // List items are the server's JSON objects, so the text is read from the data rather than
        // from a bound view.
        assertEquals("c2", ((JSONObject) list.getItemAtPosition(23)).getString("text"));
    }

    @Test
    public void postsACommentAndAReply() throws Exception {
        Accounts.User me = signIn("poster", "secret1");
        Accounts.User ann = server.accounts.create("annie", "pw", false);
        Polls.Poll poll = poll();
        Comments.Comment first = server.comments.add(poll, ann, "first", 0);
        ActivityController<PollCommentsActivity> controller = open(poll, me, 0);
        PollCommentsActivity comments = controller.get();
        ListView list = comments.findViewById(R.id.commentlist);
        waitFor(() -> texts(list).equals(List.of("first")));

        // The tap starts AddCommentActivity, which post picks up as the next started activity.
        comments.findViewById(R.id.goto_add_comment).performClick();
        post(comments, controller, "my take", 0);
        // New comments are appended, so the last entry in the server list is the one just posted.
        Comments.Comment mine = server.comments.comments.get(server.comments.comments.size() - 1);
        assertEquals("my take", mine.text);
        assertEquals(me, mine.author);
        // The count covers the seeded comment plus the new one.
        assertEquals(2, poll.commentCount);
        // Coming back to the resumed screen reloads the list, with the new comment first.
        waitFor(() -> texts(list).equals(List.of("my take", "first")));

        // The reply button carries the parent's id into the add screen, and post checks it as
        // parent_id.
        row(list, "first").findViewById(R.id.reply_button).performClick();
        post(comments, controller, "agreed", first.id);
        Comments.Comment reply = server.comments.comments.get(server.comments.comments.size() - 1);
        assertEquals("agreed", reply.text);
        // The server stores the reply under the comment that was replied to.
        assertEquals(first.id, reply.parentId);
        // The reply is listed right after its parent, not at the top.
        waitFor(() -> texts(list).equals(List.of("my take", "first", "agreed")));
    }

    /** On the add-comment screen the comments screen started: type, post, come back. */
    static void post(PollCommentsActivity comments, ActivityController<PollCommentsActivity> controller,
            String text, int parentId) {
        // Reads the intent the comments screen started. Its parent_id extra must be 0 for a
        // top-level comment, or the parent's id for a reply.
        Intent next = started(comments, AddCommentActivity.class);
        assertEquals(parentId, next.getIntExtra("parent_id", 0));
        // Pausing and stopping the comments screen mirrors the system covering it with the add
        // screen, so the later restart triggers a reload.
        controller.pause().stop();
        AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, next).setup().get();
        ((EditText) add.findViewById(R.id.addCommentEdit)).setText(text);
        add.findViewById(R.id.post_button).performClick();
        // The add screen finishing is taken as the sign that the post went through.
        waitFor(add::isFinishing);
        // Restart, start and resume bring the comments screen back to the foreground, and the list
        // then loads again.
        controller.restart().start().resume();
    }

    @Test
    public void postingIsRefusedToGuestsClosedPollsAndNamelessUsers() throws Exception {
        Polls.Poll poll = poll();
        server.comments.add(poll, server.accounts.create("someone", "pw", false), "hello", 0);
        // With this sign-in the screen treats the user as not logged in, so both adding a comment
        // and the menu's Follow are refused with the login message.
        Accounts.User guest = signIn("", null);
        PollCommentsActivity comments = open(poll, guest, 0).get();
        ListView list = comments.findViewById(R.id.commentlist);
        waitFor(() -> texts(list).size() == 1);
        comments.findViewById(R.id.goto_add_comment).performClick();
        assertEquals("You must be logged in to use this feature", dialogText());
        authorMenu(list, "hello", "Follow");
        assertEquals("You must be logged in to use this feature", dialogText());

        Accounts.User nameless = signIn("", "secret1");
        // Clearing the stored screen name gives a signed-in user with no name, which the add
        // button refuses with its own message.
        UserProfile unnamed = stored();
        unnamed.screenName = null;
        save(unnamed);
        comments = open(poll, nameless, 0).get();
        ListView named = comments.findViewById(R.id.commentlist);
        waitFor(() -> texts(named).equals(List.of("hello")));
        comments.findViewById(R.id.goto_add_comment).performClick();
        assertEquals("You'll need to enter a screen name in your profile before posting comments", dialogText());

        Accounts.User me = signIn("closer", "secret1");
        // The flag is set on the poll object before open serialises it, so the screen sees a poll
        // that is closed to new comments.
        poll.commenting = false;
        comments = open(poll, me, 0).get();
        comments.findViewById(R.id.goto_add_comment).performClick();
        assertEquals("New comments are disabled for this poll", dialogText());
        // The refusal only shows a dialog, so no activity is started.
        assertNull(shadowOf(comments).getNextStartedActivity());
        // The guest's refused Follow left nothing on the server, and the seeded comment is still
        // the only one.
        assertTrue(server.people.following(guest).isEmpty());
        assertEquals(1, poll.commentCount);
    }

    @Test
    public void likesAndUnlikes() throws Exception {
        Accounts.User me = signIn("liker", "secret1");
        Polls.Poll poll = poll();
        Comments.Comment c = server.comments.add(poll, server.accounts.create("liked", "pw", false), "nice", 0);
        PollCommentsActivity comments = open(poll, me, 0).get();
        ListView list = comments.findViewById(R.id.commentlist);
        waitFor(() -> texts(list).size() == 1);
        // With no likes the count is hidden but keeps its space in the row.
        assertEquals(View.INVISIBLE, row(list, "nice").findViewById(R.id.like_count_text).getVisibility());

        row(list, "nice").findViewById(R.id.like_button).performClick();
        // The like reaches the server asynchronously, so the test waits for the user id to appear
        // in likedBy.
        waitFor(() -> c.likedBy.contains(me.id));
        // The row rebinds from local state, showing a count of 1 and making it visible.
        assertEquals("1", text(row(list, "nice"), R.id.like_count_text));
        assertEquals(View.VISIBLE, row(list, "nice").findViewById(R.id.like_count_text).getVisibility());

        // A fresh load shows it liked by me, from the server's like_id.
        PollCommentsActivity again = open(poll, me, 0).get();
        ListView list2 = again.findViewById(R.id.commentlist);
        waitFor(() -> texts(list2).size() == 1);
        ImageView like = row(list2, "nice").findViewById(R.id.like_button);
        // A comment the user already liked shows the unlike drawable, so the next tap unlikes it.
        assertEquals(R.drawable.unlike_button, shadowOf(like.getDrawable()).getCreatedFromResId());
        like.performClick();
        // Unliking removes the user's id, and with no likes left the count hides again.
        waitFor(() -> c.likedBy.isEmpty());
        assertEquals(View.INVISIBLE, row(list2, "nice").findViewById(R.id.like_count_text).getVisibility());
    }

    @Test
    public void authorMenuReachesTheServer() throws Exception {
        Accounts.User me = signIn("menu", "secret1");
        Accounts.User bo = server.accounts.create("bo", "pw", false);
        Accounts.User admin = server.accounts.create("admin", "pw", false);
        // This field marks the account as an administrator, which changes what tapping that
        // author's name does.
        admin.fields.put("administrator", 1);
        Polls.Poll poll = poll();
        Comments.Comment c = server.comments.add(poll, bo, "hot take", 0);
        server.comments.add(poll, admin, "rules", 0);
        PollCommentsActivity comments = open(poll, me, 0).get();
        ListView list = comments.findViewById(R.id.commentlist);
        waitFor(() -> texts(list).size() == 2);

        authorMenu(list, "hot take", "Profile");
        // Profile opens ProfileDetailActivity for the author, passed by screen name.
        assertEquals("bo", started(comments, ProfileDetailActivity.class).getStringExtra("screen_name"));

        authorMenu(list, "hot take", "Follow");
        // The toast is checked straight away, but the server call is awaited separately just
        // below.
        assertEquals("You are following bo", ShadowToast.getTextOfLatestToast());
        waitFor(() -> server.people.follows(me, bo));
        // The menu offers Unfollow once the user follows the author, and Unignore once the author
        // is ignored; authorMenu fails if the label is missing.
        authorMenu(list, "hot take", "Unfollow");
        waitFor(() -> !server.people.follows(me, bo));
        authorMenu(list, "hot take", "Ignore");
        assertEquals("You are ignoring bo", ShadowToast.getTextOfLatestToast());
        waitFor(() -> server.people.ignores(me, bo));
        authorMenu(list, "hot take", "Unignore");
        waitFor(() -> !server.people.ignores(me, bo));
        authorMenu(list, "hot take", "Report Abuse");
        assertEquals("The authorities have been notified!", ShadowToast.getTextOfLatestToast());
        // Report Abuse records the reporting user's id in the comment's flaggedBy.
        waitFor(() -> c.flaggedBy.contains(me.id));

        // An admin's name opens an email to the admins instead of the menu.
        row(list, "rules").findViewById(R.id.comment_author).performClick();
        // The started intent is a chooser, and the email intent itself travels in its EXTRA_INTENT
        // extra.
        Intent email = shadowOf(comments).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", email.getType());
        // The recipient list must hold exactly one address.
        assertArrayEquals(new String[] {"info@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
