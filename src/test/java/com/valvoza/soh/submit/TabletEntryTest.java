/*
 * Drives the tablet poll entry pane against the test server in one long test. It picks an audience
 * from the follower counts, fills in a photo poll from the gallery and posts it, then tries an
 * empty new entry. Gallery picks go through the activity's shadow, as on the phone. The stored
 * poll, its census value and its uploaded photos are checked on the server.
 */
package com.valvoza.soh.submit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.poll.PollEntryTabletFragment;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a poll on a tablet: the entry pane, its audience popup from the followers' counts, photos and the upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletEntryTest extends SubmitTestBase {

    /**
     * Like the phone helper, but with a fixed 640 by 480 photo, and without taking the pick off
     * the plain started list.
     */
    private void pickFromGallery(TabletActivity tablet, int slot, String name) throws Exception {
        tablet.findViewById(slot).performClick();
        pick("Select from Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(tablet).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(tablet).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(photo(tablet.getCacheDir(), name, 640, 480)));
        processed();
    }

    /**
     * Native graphics mode lets the picked JPEGs decode into real bitmaps, which the check on the
     * left photo relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoPollForTheChosenAudience() throws Exception {
        // pollType is static, so it is reset to Standard so the pane starts the same way whatever
        // ran before.
        PollEntryTabletFragment.pollType = "Standard";
        // External storage is mounted and a camera is set as present, both before the pane opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Three followers, two of them female, so the button reads All 3 at first and Female 2
        // after Women is picked.
        Accounts.User me = signInFollowed("tabby", "Female", "Female", "Male");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        TabletActivity tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        tablet.findViewById(R.id.create_poll_button).performClick();
        waitFor(() -> tablet.findViewById(R.id.audience_button) != null
                && tablet.findViewById(R.id.audience_button).isEnabled());
        Button audience = tablet.findViewById(R.id.audience_button);
        assertEquals("Audience: All 3 Followers", audience.getText().toString());
        audience.performClick();
        pick("Women");
        assertEquals("Audience: Female 2 Followers", audience.getText().toString());

        // The camera button switches the pane to photo entry.
        tablet.findViewById(R.id.camera_button).performClick();
        // a photo that can't be read leaves its side as it was
        tablet.findViewById(R.id.left_photo).performClick();
        pick("Select from Gallery");
        // createTempFile makes an empty file, which cannot be decoded as a JPEG.
        shadowOf(tablet).receiveResult(shadowOf(tablet).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(File.createTempFile("unreadable", ".jpg", tablet.getCacheDir()))));
        processed();
        // After the failed pick, the left slot still holds a bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) tablet.findViewById(R.id.left_photo)).getDrawable()).getBitmap());
        pickFromGallery(tablet, R.id.left_photo, "l.jpg");
        pickFromGallery(tablet, R.id.right_photo, "r.jpg");
        ((EditText) tablet.findViewById(R.id.pollQuestionContent)).setText("Which room looks better?");
        tablet.findViewById(R.id.post_button).performClick();
        assertEquals("Poll Posted!", awaitAlert());

        Polls.Poll p = lastPoll();
        assertEquals("Which room looks better?", p.question);
        assertEquals("Photo", p.type);
        assertEquals(me, p.submitter);
        // The tablet pane chooses no category, and the poll is stored as General.
        assertEquals("General", p.category);
        // Choosing Women is stored as the census value Female.
        assertEquals("Female", server.submissions.census.get(p.id));
        // Each image URL's last segment must name a photo the server stored.
        for (String url : new String[] {p.leftImageUrl, p.rightImageUrl}) {
            assertTrue(url, server.submissions.photos.containsKey(url.substring(url.lastIndexOf('/') + 1)));
        }

        // a new entry starts as a standard poll; one the server refuses keeps the user on it
        int polls = server.polls.polls.size();
        // After a new entry, one tap on the camera button shows photo entry, so the entry must
        // have started as standard.
        tablet.findViewById(R.id.create_poll_button).performClick();
        waitFor(() -> tablet.findViewById(R.id.audience_button) != null);
        tablet.findViewById(R.id.camera_button).performClick();
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.photoEntry).getVisibility());
        // Posting with nothing filled in brings up the error alert and stores no poll.
        tablet.findViewById(R.id.post_button).performClick();
        assertEquals("Error submitting poll information.  Please try again", awaitAlert());
        assertEquals(polls, server.polls.polls.size());
        // Finding post_button again shows the entry pane is still on screen.
        assertNotNull(tablet.findViewById(R.id.post_button));
    }
}
