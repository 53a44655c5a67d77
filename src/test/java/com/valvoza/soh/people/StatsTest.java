/*
 * Robolectric tests for StatsActivity, which loads a server-rendered groups page into a WebView
 * and can switch to a list of users the signed-in person agrees with. voters seeds three users and
 * three polls with known answers. Each test refreshes the profile through
 * store(SohService.refreshProfile()) before building the activity. The tests then check or fetch
 * the URL the WebView loaded, and drive the list rows, their follow buttons and the title bar's
 * right button.
 */
package com.valvoza.soh.people;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.request.Request;
import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.StatsActivity;
import com.valvoza.soh.activity.StatsHelpActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;
import com.valvoza.soh.service.BaseService;
import com.valvoza.soh.service.SohService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "I agree with", phone: the groups page, the users list from majority_data, and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest extends ServerTestBase {

    /** Me with wes (agrees on 3 of 3, followed), xena (2 of 3), both Democrats, and yuri (0 of 3), a Republican. */
    static Accounts.User voters(String me) throws Exception {
        // Every name is prefixed with me, so users from different calls never collide. wes is
        // followed here so his row starts as followed.
        Accounts.User u = signIn(me, "secret1");
        Accounts.User wes = server.accounts.create(me + "wes", "pw", false);
        Accounts.User xena = server.accounts.create(me + "xena", "pw", false);
        Accounts.User yuri = server.accounts.create(me + "yuri", "pw", false);
        wes.fields.put("party", "Democrat");
        xena.fields.put("party", "Democrat");
        yuri.fields.put("party", "Republican");
        server.people.follow(u, wes);
        for (int i = 0; i < 3; i++) {
            // Answers are indexes: me and wes give 0 on all three polls, xena gives 0, 0, 1 and
            // yuri gives 1 each time.
            Polls.Poll p = server.polls.add("Standard", me + " question " + i + "?", "Yes", "No", "General", null);
            p.votes.put(u.id, 0);
            p.votes.put(wes.id, 0);
            p.votes.put(xena.id, i == 2 ? 1 : 0);
            p.votes.put(yuri.id, 1);
        }
        return u;
    }

    static String fetch(String url) throws Exception {
        // The WebView is only asked for its last loaded URL, so the HTML is read by opening that
        // URL and decoding the whole body as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void groupsUsersAndHelp() throws Exception {
        Accounts.User me = voters("nia");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40 by 40 JPEG is served as wes's avatar, so his row starts a Glide image load.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.submissions.photos.put("niawes.jpg", jpeg.toByteArray());
        server.accounts.byName("niawes").fields.put("avatar_url", server.baseUrl() + "/api/v2/photos/niawes.jpg");
        store(SohService.refreshProfile());
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class, new Intent()).setup().get();

        String url = shadowOf((WebView) a.findViewById(R.id.browser)).getLastLoadedUrl();
        // The page address is the base address plus /profiles/stats, with the session's access
        // token as a query parameter.
        assertEquals(BaseService.kServerBaseAddress + "/profiles/stats?access_token=" + SettingsHelper.accessToken, url);
        String page = fetch(url);
        assertTrue(page, page.contains("<td>Democrat</td><td>100%</td>"));
        // yuri, the only Republican, answers opposite to me on every poll, so his group shows 0%.
        assertTrue(page, page.contains("<td>Republican</td><td>0%</td>"));

        a.findViewById(R.id.users_button).performClick();
        ListView list = a.findViewById(R.id.agree_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only wes and xena are listed, and yuri, at 0 of 3, is left out. wes, at 3 of 3, is the
        // first row.
        assertEquals(2, list.getAdapter().getCount());
        View wesRow = row(list, 0);
        View xenaRow = row(list, 1);
        assertEquals("niawes", text(wesRow, R.id.screen_name));
        // Scrolling hands wes's row, its avatar still loading, to xena, who has none.
        ImageView avatar = list.getAdapter().getView(1, row(list, 0), list).findViewById(R.id.avatarImage);
        // The Glide request kept in the view's tag is awaited until it stops. Only after that is
        // the recycled view checked for the default avatar, so wes's photo must not land on xena's
        // row.
        Object load = avatar.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        waitFor(() -> load == null || !((Request) load).isRunning());
        assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        Button follow = xenaRow.findViewById(R.id.follow_or_unfollow);
        // xena starts unfollowed. The toast and the label change at once, and the server follow is
        // awaited afterwards.
        assertEquals("FOLLOW", follow.getText().toString());
        follow.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Following niaxena"));
        assertEquals("UNFOLLOW", follow.getText().toString());
        waitFor(() -> server.people.follows(me, server.accounts.byName("niaxena")));
        ((Button) wesRow.findViewById(R.id.follow_or_unfollow)).performClick();
        waitFor(() -> !server.people.follows(me, server.accounts.byName("niawes")));

        // A tap on the row itself, not its button, opens that user's profile.
        shadowOf(list).performItemClick(0);
        assertEquals("niawes", started(a, ProfileDetailActivity.class).getStringExtra("screen_name"));

        a.findViewById(R.id.right_button).performClick();
        assertEquals("HOW'S THIS WORK?", text(next(a, StatsHelpActivity.class), R.id.page_title));
    }

    /**
     * olga has no one else voting. The no-agreement message stays hidden on the groups page and
     * appears only after switching to users, while the page itself asks for more votes.
     */
    @Test
    public void noOneToAgreeWithYet() throws Exception {
        signIn("olga", "secret1");
        store(SohService.refreshProfile());
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class, new Intent()).setup().get();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.no_agree_message).getVisibility());
        a.findViewById(R.id.users_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_agree_message).getVisibility());
        assertTrue(fetch(shadowOf((WebView) a.findViewById(R.id.browser)).getLastLoadedUrl())
                .contains("Vote on more polls to see how you compare."));
    }
}
