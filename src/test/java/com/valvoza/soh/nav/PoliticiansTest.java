/*
 * Drives the representatives screens against the test server for a member whose stored zip code
 * picks the list. The phone path opens PoliticianActivity, reads every row, taps one to get the
 * PoliticianDetailActivity intent and then builds that activity from it, so the list position is
 * what carries the choice to the detail screen. Two failure paths end in an alert or a toast. The
 * tablet path places PoliticiansTabletFragment in the detail column by hand. Each test signs in
 * first, because the screens read the zip from the stored profile.
 */
package com.valvoza.soh.nav;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.EmbeddedBrowserActivity;
import com.valvoza.soh.activity.PoliticianActivity;
import com.valvoza.soh.activity.PoliticianDetailActivity;
import com.valvoza.soh.activity.tablet.PoliticiansTabletFragment;
import com.valvoza.soh.activity.tablet.TabletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Representatives for the stored zip code: the phone list and detail, the tablet list. */
@RunWith(RobolectricTestRunner.class)
public class PoliticiansTest extends NavTestBase {

    /**
     * setup() creates, starts and resumes the activity from an explicit intent, so it reads the
     * zip that user() stored beforehand.
     */
    static PoliticianActivity open() {
        return Robolectric.buildActivity(PoliticianActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PoliticianActivity.class)).setup().get();
    }

    @Test
    public void phoneListsTheZipsPoliticiansAndShowsOne() throws Exception {
        user("lee", "secret1", "78701");
        PoliticianActivity a = open();
        assertEquals("POLITICIANS", text(a.getWindow().getDecorView(), R.id.page_title));
        // The list comes from the server after setup, so the adapter is awaited before any row is
        // read.
        waitFor(() -> a.getListAdapter() != null);
        ListAdapter rows = a.getListAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, a.getListView());
            // Name, party and position are joined per row so that one assertion checks both the
            // content and the server's order, with senators first here.
            shown.add(text(row, R.id.PoliticianName) + ", " + text(row, R.id.PoliticianParty) + ", "
                    + text(row, R.id.PoliticianPosition));
        }
        assertEquals(List.of("Hank Colter, Republican, Senator", "Lydia Garza, Republican, Senator",
                "Ben Ortega, Democrat, Representative", "June Barlow, Other, Representative"), shown);

        // Position 2 is the third row, Ben Ortega, and the detail intent carries that same
        // position as its extra.
        a.getListView().performItemClick(null, 2, 2);
        Intent detail = awaitStarted(a, PoliticianDetailActivity.class);
        assertEquals(2, detail.getIntExtra("politician", -1));
        PoliticianDetailActivity d = Robolectric.buildActivity(PoliticianDetailActivity.class, detail).setup().get();
        View v = d.getWindow().getDecorView();
        assertEquals("CONTACT INFO", text(v, R.id.page_title));
        // The detail fields fill in after the screen's own load, so the name is awaited before the
        // other fields are read.
        waitFor(() -> !text(v, R.id.PoliticianName).isEmpty());
        assertEquals("Ben Ortega", text(v, R.id.PoliticianName));
        assertEquals("Democrat", text(v, R.id.PoliticianParty));
        assertEquals("Representative", text(v, R.id.PoliticianPosition));
        assertEquals("202-555-0126", text(v, R.id.phonetext));
        assertEquals("202-555-0626", text(v, R.id.faxtext));
        d.findViewById(R.id.websiteButton).performClick();
        // The website and video buttons start a VIEW intent rather than the in-app browser, so the
        // started intent's data is what gets compared.
        Intent site = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://house.example/ben-ortega", site.getDataString());
        d.findViewById(R.id.youtubeButton).performClick();
        assertEquals("https://video.example/reportega", shadowOf(d).getNextStartedActivity().getDataString());

        // June Barlow has no website: nothing opens it (as on a device), and her screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.getListView().performItemClick(null, 3, 3);
        PoliticianDetailActivity june = Robolectric.buildActivity(PoliticianDetailActivity.class, awaitStarted(a, PoliticianDetailActivity.class)).setup().get();
        waitFor(() -> "June Barlow".equals(text(june, R.id.PoliticianName)));
        // With activity checking switched on above, starting an intent that no activity handles
        // would throw; the click returns and the screen stays.
        june.findViewById(R.id.websiteButton).performClick();
        assertFalse(june.isFinishing());
    }

    @Test
    public void noPoliticiansForTheZipClosesTheList() throws Exception {
        // A zip too short: the location alert, and the screen stays for the user to read it.
        user("moe", "secret1", "123");
        PoliticianActivity a = open();
        // The alert appears and no toast is shown, which separates this case from the unknown-zip
        // case below.
        assertEquals("Before continuing, please specify your location so we can show your politician information.", awaitAlert());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // A well-formed zip in no state the server knows.
        ShadowToast.reset();
        // Toasts were reset first, so the wait below can only match a toast raised by this second
        // screen.
        user("ned", "secret1", "00123");
        a = open();
        waitFor(() -> "No politicians to load for your zip code... sorry".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike the short zip, an unknown zip closes the list after its toast.
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletListsThemInTheDetailPane() throws Exception {
        user("kim", "secret1", "78701");
        TabletActivity a = Robolectric.buildActivity(TabletActivity.class).setup().get();
        // The fragment goes into the detail column directly instead of through a navigation
        // button, and idle() lets the commit run before the list is looked up.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, new PoliticiansTabletFragment()).commit();
        idle();
        ListView list = a.findViewById(R.id.politicianlist);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The tablet row is formatted differently from the phone row: position, name and party
        // initial share one line, and phone, fax and handle each have their own field.
        assertEquals("Senator Hank Colter (R)", text(row, R.id.politician_name));
        assertEquals("202-555-0124", text(row, R.id.politician_phone));
        assertEquals("202-555-0624", text(row, R.id.politician_fax));
        assertEquals("SenHColter", text(row, R.id.politician_twitter));
        row.findViewById(R.id.politician_website).performClick();
        // Both the website and the handle open EmbeddedBrowserActivity with a url extra; the
        // handle is appended to a fixed social-site address.
        assertEquals("https://senate.example/hank-colter", awaitStarted(a, EmbeddedBrowserActivity.class).getStringExtra("url"));
        row.findViewById(R.id.politician_twitter).performClick();
        assertEquals("https://www.twitter.com/SenHColter", awaitStarted(a, EmbeddedBrowserActivity.class).getStringExtra("url"));
        // Opening the browser leaves the tablet activity running.
        assertFalse(a.isFinishing());
    }
}
