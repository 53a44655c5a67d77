/*
 * Checks three category features on top of SubmitTestBase. Tapping a poll's category label opens
 * CategoryPollsActivity, which lists only that category's polls and has a follow button that
 * updates the server's followed set. A refresh that lands while the next page is still loading
 * must show the first page. The category toggles reached from the profile list are saved when
 * their screen pauses. Category ids come from the polls' categoryId fields and are held as Long in
 * the server's followed sets.
 */
package com.valvoza.soh.submit;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.CategoryPollsActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.ProfileActivity;
import com.valvoza.soh.activity.tablet.CategoriesTabletActivity;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Poll categories: one category's polls and its follow button, and the on/off list from the profile. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends SubmitTestBase {

    /**
     * pollListType lives on the application object, so it is reset to 0 before each test.
     */
    @Before
    public void defaultList() {
        ((GlobalState) RuntimeEnvironment.getApplication()).pollListType = 0;
    }

    /**
     * Returns the resource id that the view's drawable was created from, which is how each follow
     * or toggle state is read.
     */
    private static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void categoryLabelListsItsPollsAndFollowsIt() throws Exception {
        Accounts.User me = signIn("fan", "secret1");
        Accounts.User ann = server.accounts.create("ann", "pw", false);
        // me follows ann, whose two polls carry category ids 2 and 4.
        server.people.follow(me, ann);
        Polls.Poll politics = server.polls.add("Standard", "Vote by mail?", "Yes", "No", "Politics", ann);
        politics.categoryId = 2;
        Polls.Poll sports = server.polls.add("Standard", "Longer season?", "Yes", "No", "Sports", ann);
        sports.categoryId = 4;

        PollListActivity list = Robolectric.buildActivity(PollListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.poll_list);
        waitFor(() -> rowTexts(rows, R.id.category_label).contains("Sports"));
        rowShowing(rows, R.id.category_label, "Sports").findViewById(R.id.category_label).performClick();
        CategoryPollsActivity category = awaitNext(list, CategoryPollsActivity.class);
        assertEquals("Sports", text(category, R.id.category_label));
        ListView polls = category.findViewById(R.id.poll_list);
        waitFor(() -> questions(polls).contains("Longer season?"));
        assertFalse(questions(polls).contains("Vote by mail?"));

        ImageView follow = category.findViewById(R.id.follow_button);
        // The button starts on en_unfollow_button; one click switches it to en_follow_button,
        // after which the server set lacks 4 but still has 2, and a second click adds 4 back.
        waitFor(() -> image(follow) == R.drawable.en_unfollow_button);
        follow.performClick();
        waitFor(() -> image(follow) == R.drawable.en_follow_button);
        assertFalse(server.submissions.followed.get(me.id).contains(4L));
        assertTrue(server.submissions.followed.get(me.id).contains(2L));
        follow.performClick();
        waitFor(() -> server.submissions.followed.get(me.id).contains(4L));
    }

    @Test
    public void refreshWhileTheNextPageLoadsListsTheFirstPage() throws Exception {
        signIn("reader", "secret1");
        // Twelve polls are put in category 4, and scrolling to the last row starts a background
        // load that shows up as doingbackground.
        for (int i = 1; i <= 12; i++) server.polls.add("Standard", "Match " + i + "?", "Yes", "No", "Sports", null).categoryId = 4;
        CategoryPollsActivity category = open(CategoryPollsActivity.class, new Intent().putExtra("category_id", 4));
        ListView polls = category.findViewById(R.id.poll_list);
        SwipeRefreshLayout swipe = category.findViewById(R.id.swipe_container);
        waitFor(() -> image(category.findViewById(R.id.follow_button)) == R.drawable.en_unfollow_button);
        // The scroll and the pull to refresh happen while the test holds the server's lock, so the
        // page request cannot be served before the refresh starts; the list must then show the
        // first page, which begins with Match 12?, the last poll added.
        synchronized (server) {
            polls.setSelection(polls.getCount() - 1);
            waitFor(() -> category.doingbackground);
            pullToRefresh(swipe);
        }
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("Match 12?", questions(polls).get(0));
    }

    @Test
    public void profileCategoriesRowSavesTheToggles() throws Exception {
        Accounts.User me = signIn("chooser", "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ListView rows = profile.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The categories row is found by its adapter item rather than by a fixed position; its
            // tap starts CategoriesTabletActivity, which is then built from that same intent.
            if ("categories".equals(rows.getAdapter().getItem(i))) tapShownRow(rows, i);
        }
        ActivityController<CategoriesTabletActivity> screen = Robolectric.buildActivity(CategoriesTabletActivity.class,
                awaitStarted(profile, CategoriesTabletActivity.class)).setup();
        ListView categories = screen.get().getListView();
        assertEquals(List.of("General", "Politics"), rowTexts(categories, R.id.category_name).subList(0, 2));
        // Rows 1 and 3 are switched off; the assertion above shows that row 1 is Politics, which
        // is category id 2 in these tests.
        tapShownRow(categories, 1);
        tapShownRow(categories, 3);
        assertEquals(R.drawable.cat_off, image(categories.getChildAt(1).findViewById(R.id.checkedimage)));
        // Pausing the screen sends the toggles, and the saved set lacks 2 and 4, matching the two
        // rows turned off.
        screen.pause();
        waitFor(() -> server.submissions.followed.containsKey(me.id));
        assertEquals(Set.of(1L, 3L, 5L, 6L, 7L), server.submissions.followed.get(me.id));

        // A new screen reads the saved choices back: row 1 stays off and row 2 stays on.
        ListView again = Robolectric.buildActivity(CategoriesTabletActivity.class).setup().get().getListView();
        assertEquals(R.drawable.cat_off, image(again.getChildAt(1).findViewById(R.id.checkedimage)));
        assertEquals(R.drawable.cat_on, image(again.getChildAt(2).findViewById(R.id.checkedimage)));
    }
}
