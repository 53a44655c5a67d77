/*
 * Covers the embedded browser screen, built from an intent carrying the page URL and, for the root
 * case, the isroot flag. As a plain screen it loads the URL with no drawer, and Back walks the
 * WebView history before closing. As root it carries the nine-row drawer, and Back starts the poll
 * list as a new task.
 */
package com.valvoza.soh.nav;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.EmbeddedBrowserActivity;
import com.valvoza.soh.activity.polls.PollListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The embedded browser: the "url" page, Back through the pages, and as the root ("isroot") Back to the polls. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedBrowserTest extends NavTestBase {

    /**
     * isroot is put only when root is true, so in the plain case the extra is absent rather than
     * false.
     */
    static EmbeddedBrowserActivity open(String url, boolean root) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EmbeddedBrowserActivity.class).putExtra("url", url);
        if (root) i.putExtra("isroot", true);
        return Robolectric.buildActivity(EmbeddedBrowserActivity.class, i).setup().get();
    }

    @Test
    public void showsTheUrlPageAndGoesBackThroughIt() throws Exception {
        String url = server.baseUrl() + "/privacy.html";
        EmbeddedBrowserActivity a = open(url, false);
        WebView web = a.findViewById(R.id.webview);
        // The WebView's last loaded URL must be the given one, and a plain browser has no drawer.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNull(a.findViewById(R.id.left_drawer));
        // The page is also fetched over HTTPS from the stub server to confirm that it serves HTML
        // with the expected heading.
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Privacy</h1>"));
        }

        // A link followed inside the page: Back returns to the page, then closes the screen.
        shadowOf(web).pushEntryToHistory(url);
        // With two history entries, the first Back goes back once and keeps the screen. The second
        // closes it without starting anything.
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "/rules.html");
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void asTheRootCarriesTheDrawerAndBackGoesToThePolls() throws Exception {
        user("rob", "secret1", "78701");
        EmbeddedBrowserActivity a = open(server.baseUrl() + "/info.html", true);
        ListView drawer = a.findViewById(R.id.left_drawer);
        assertEquals(9, drawer.getAdapter().getCount());
        // Back on a root browser starts the poll list as the root of a new task and finishes the
        // browser.
        a.onBackPressed();
        Intent polls = awaitStarted(a, PollListActivity.class);
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, polls.getFlags() & task);
        assertTrue(a.isFinishing());
    }
}
