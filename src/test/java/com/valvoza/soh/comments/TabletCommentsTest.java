/*
 * Tablet versions of the comment tests, with the comments list and the add-comment form shown as
 * fragments in TabletActivity's detail pane under the sw600dp qualifier. Data setup and row
 * helpers come from PhoneCommentsTest, while shown and showComments read and drive the detail pane
 * through ServerTestBase.settledDetail. Each test must assign tablet before calling these helpers.
 * The sort type is a static field on CommentsTabletFragment, so it is reset before every test.
 */
package com.valvoza.soh.comments;

import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.comments.AddCommentTabletFragment;
import com.valvoza.soh.activity.tablet.comments.CommentsTabletFragment;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Comments;
import com.valvoza.soh.server.Polls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.valvoza.soh.comments.PhoneCommentsTest.addComments;
import static com.valvoza.soh.comments.PhoneCommentsTest.dialogText;
import static com.valvoza.soh.comments.PhoneCommentsTest.poll;
import static com.valvoza.soh.comments.PhoneCommentsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Comments on a tablet: CommentsTabletFragment and AddCommentTabletFragment in TabletActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletCommentsTest extends ServerTestBase {

    /**
     * Set by each test before any helper runs; showComments and shown dereference it.
     */
    TabletActivity tablet;

    @Before
    public void reset() {
        // The like sort in the first test changes this static value, and without the reset it
        // would carry into the next test in the same run.
        CommentsTabletFragment.sorttype = 2;
    }

    Fragment shown() {
        // Callers cast the result, so a fragment of the wrong type fails the test with a
        // ClassCastException.
        return settledDetail(tablet);
    }

    CommentsTabletFragment showComments(Accounts.User me, Polls.Poll poll, long scroll) throws Exception {
        // Unlike on the phone, the poll goes in as a JSONObject. The scroll argument is a comment
        // id, or 0 for none.
        tablet.showComments(server.polls.json(poll, me), scroll);
        return (CommentsTabletFragment) shown();
    }

    /** Types into the add-comment fragment on screen and posts. */
    void post(String text) {
        // Only valid while the add-comment fragment is the detail pane.
        AddCommentTabletFragment add = (AddCommentTabletFragment) shown();
        ((EditText) add.getView().findViewById(R.id.addCommentEdit)).setText(text);
        add.getView().findViewById(R.id.post_button).performClick();
    }

    @Test
    public void readsSortsPagesAndScrolls() throws Exception {
        Accounts.User me = signIn("tabby", "secret1");
        tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        Polls.Poll poll = poll();
        List<Comments.Comment> c = addComments(poll, me, 25);
        server.comments.add(poll, me, "re c25", c.get(24).id);
        c.get(2).likedBy.add(me.id);

        CommentsTabletFragment comments = showComments(me, poll, 0);
        ListView list = comments.getView().findViewById(R.id.commentlist);
        // The tablet count label has its own id but also counts the reply, giving 26.
        assertEquals("26", text(comments.getView(), R.id.commentCount));
        // Binding rows through texts pages in the later pages, as on the phone.
        waitFor(() -> texts(list).size() == 26 && comments.lastPage == 4);
        assertEquals(List.of("c25", "re c25", "c24"), texts(list).subList(0, 3));

        comments.getView().findViewById(R.id.sortLikeButton).performClick();
        waitFor(() -> texts(list).size() == 26 && comments.lastPage == 4);
        assertEquals("c3", texts(list).get(0));
        comments.getView().findViewById(R.id.sortRecentButton).performClick();
        Thread.sleep(300); // the newest-first page is on its way when the other order is tapped
        // The later tap decides the order even though the earlier newest-first load finishes
        // afterwards: "c3" ends up first.
        comments.getView().findViewById(R.id.sortLikeButton).performClick();
        waitFor(() -> texts(list).size() == 26 && comments.lastPage == 4);
        assertEquals("c3", texts(list).get(0));
        comments.getView().findViewById(R.id.comment_close_button).performClick();
        // Closing takes the comments fragment out of the detail pane, leaving it empty or showing
        // another fragment.
        assertTrue(shown() == null || !(shown() instanceof CommentsTabletFragment));

        CommentsTabletFragment scrolled = showComments(me, poll, c.get(1).id);
        // Scrolling to "c2" has to load through page 4, after which scrollId is cleared.
        waitFor(() -> scrolled.scrollId == 0 && scrolled.currentPage == 4);
        ListView list2 = scrolled.getView().findViewById(R.id.commentlist);
        // The selected position points at the target comment's JSON.
        assertEquals("c2", ((JSONObject) list2.getItemAtPosition(list2.getSelectedItemPosition())).getString("text"));
    }

    @Test
    public void postsACommentAndAReply() throws Exception {
        Accounts.User me = signIn("tabposter", "secret1");
        tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        Polls.Poll poll = poll();
        Comments.Comment first = server.comments.add(poll, server.accounts.create("tabann", "pw", false), "first", 0);
        CommentsTabletFragment comments = showComments(me, poll, 0);
        ListView list = comments.getView().findViewById(R.id.commentlist);
        waitFor(() -> texts(list).equals(List.of("first")));

        // The add button replaces the list with the add-comment fragment in the detail pane.
        comments.getView().findViewById(R.id.addcomment_button).performClick();
        post("from a tablet");
        // After posting, the same comments fragment instance returns, and its list is reloaded
        // with the new comment first.
        waitFor(() -> shown() == comments && texts(list).equals(List.of("from a tablet", "first")));
        assertEquals(me, server.comments.comments.get(server.comments.comments.size() - 1).author);

        // The phone helper works here because both screens use the same row ids.
        PhoneCommentsTest.row(list, "first").findViewById(R.id.reply_button).performClick();
        post("tablet reply");
        waitFor(() -> shown() == comments && texts(list).equals(List.of("from a tablet", "first", "tablet reply")));
        assertEquals(first.id, server.comments.comments.get(server.comments.comments.size() - 1).parentId);
        // The seeded comment, the new comment and the reply make three.
        assertEquals(3, poll.commentCount);
    }

    @Test
    public void refusesLongCommentsAndClosedPolls() throws Exception {
        Accounts.User me = signIn("tablong", "secret1");
        tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        Polls.Poll poll = poll();
        CommentsTabletFragment comments = showComments(me, poll, 0);
        comments.getView().findViewById(R.id.addcomment_button).performClick();
        AddCommentTabletFragment add = (AddCommentTabletFragment) shown();
        // 1001 characters is one over the counter's limit, so the post is refused.
        post("x".repeat(1001));
        assertEquals("Comments need to be less than 1000 characters", dialogText());
        // The counter shows 1000 − 1001 = −1, written with a leading space.
        assertEquals(" -1", text(add.getView(), R.id.character_count));
        assertEquals(0, poll.commentCount);

        // Back leaves the add form without posting.
        tablet.onBackPressed();
        poll.commenting = false;
        CommentsTabletFragment closed = showComments(me, poll, 0);
        closed.getView().findViewById(R.id.addcomment_button).performClick();
        assertEquals("New comments are disabled for this poll", dialogText());
        // The refusal only shows a dialog, and the comments fragment stays in the pane.
        assertEquals(closed, shown());
    }
}
