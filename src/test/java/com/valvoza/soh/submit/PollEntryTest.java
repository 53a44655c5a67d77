/*
 * Drives the phone poll entry screen under Robolectric against the test server. Each test signs in
 * a fresh user, reaches the entry screen from the poll list with openEntry, fills the form with
 * choose and type, and taps right_button. It then checks both the screen that follows and what the
 * server stored. Photo picks are fed back through the activity's shadow as gallery results. Stored
 * polls are read back with lastPoll, so every check assumes the newest stored poll is the one just
 * sent.
 */
package com.valvoza.soh.submit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollEntryActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a poll on a phone: the entry screen from the poll list, its checks, photos and the upload. */
@RunWith(RobolectricTestRunner.class)
public class PollEntryTest extends SubmitTestBase {

    /** Signs in, opens the poll list and taps its submit button; the entry screen with its categories loaded. */
    private PollEntryActivity openEntry(String name) throws Exception {
        signIn(name, "secret1");
        PollListActivity list = Robolectric.buildActivity(PollListActivity.class).setup().get();
        list.findViewById(R.id.goto_submit_poll).performClick();
        PollEntryActivity entry = awaitNext(list, PollEntryActivity.class);
        Spinner spinner = entry.findViewById(R.id.category_spinner);
        // The spinner has no adapter until the screen has its categories; returning earlier would
        // make choose and the category checks fail on a null adapter.
        waitFor(() -> spinner.getAdapter() != null);
        return entry;
    }

    /**
     * Selects every adapter item equal to the name in turn, so with duplicates the last one stays
     * selected; a name that is not listed leaves the selection unchanged.
     */
    private void choose(PollEntryActivity entry, String category) {
        Spinner spinner = entry.findViewById(R.id.category_spinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (category.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
        }
    }

    @Test
    public void standardPollIsSentAndShownInTheList() throws Exception {
        PollEntryActivity entry = openEntry("asker");
        Accounts.User me = server.accounts.byName("asker");
        Spinner spinner = entry.findViewById(R.id.category_spinner);
        // Together with the count check, this pins both the order of the four categories and that
        // there is no fifth one.
        assertEquals(List.of("Politics", "Entertainment", "Sports", "Technology"),
                List.of(spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1),
                        spinner.getAdapter().getItem(2), spinner.getAdapter().getItem(3)));
        assertEquals(4, spinner.getAdapter().getCount());
        choose(entry, "Sports");
        type(entry, R.id.pollQuestionContent, "Will the home team win?");
        // The question is 23 characters long, so the counter reads 227, shown with a leading
        // space.
        assertEquals(" 227", text(entry, R.id.pollQuestionNumberOfRemainingCharacters));
        // A non-ASCII answer must reach the server unchanged, as the check on p.left() below
        // shows.
        type(entry, R.id.pollQuestionLeftAnswer, "Sí");
        type(entry, R.id.pollQuestionRightAnswer, "No");
        type(entry, R.id.poll_question_url, "example.com/game");
        entry.findViewById(R.id.right_button).performClick();

        Intent back = awaitStarted(entry, PollListActivity.class);
        // The return to the list clears the screens above it, so pressing back cannot reach the
        // entry screen again.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Polls.Poll p = lastPoll();
        assertEquals("Will the home team win?", p.question);
        assertEquals("Standard", p.type);
        assertEquals("Sí", p.left());
        assertEquals("Sports", p.category);
        assertEquals("example.com/game", p.sourceUrl);
        assertEquals(me, p.submitter);
        // A poll sent with no audience target is stored with the census value None.
        assertEquals("None", server.submissions.census.get(p.id));

        // Opening the list with the returned Intent and waiting on its rows shows that the new
        // poll comes back from the server into the list.
        PollListActivity list = Robolectric.buildActivity(PollListActivity.class, back).setup().get();
        ListView rows = list.findViewById(R.id.poll_list);
        waitFor(() -> questions(rows).contains("Will the home team win?"));
    }

    @Test
    public void questionValidatorRefusesShortQuestionsAndEqualAnswers() throws Exception {
        PollEntryActivity entry = openEntry("checker");
        choose(entry, "Politics");
        type(entry, R.id.pollQuestionContent, "Why");
        type(entry, R.id.pollQuestionLeftAnswer, "Yes");
        // Answers that differ only in case count as the same, so YES is refused against Yes.
        type(entry, R.id.pollQuestionRightAnswer, "YES");
        type(entry, R.id.poll_question_url, "");
        int before = server.polls.polls.size();
        // A single tap reports both validation errors at once, each on its own field.
        entry.findViewById(R.id.right_button).performClick();

        assertEquals(entry.getString(R.string.com_valvoza_invalid_question_text_too_short),
                ((EditText) entry.findViewById(R.id.pollQuestionContent)).getError().toString());
        assertEquals(entry.getString(R.string.com_valvoza_invalid_question_answers_same),
                ((EditText) entry.findViewById(R.id.pollQuestionRightAnswer)).getError().toString());
        // When validation fails, nothing is started and nothing is stored on the server.
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertEquals(before, server.polls.polls.size());
    }

    @Test
    public void refusedUploadKeepsTheUserOnTheEntryScreen() throws Exception {
        PollEntryActivity entry = openEntry("refused");
        choose(entry, "Politics");
        type(entry, R.id.pollQuestionContent, "Is this stored?");
        type(entry, R.id.pollQuestionLeftAnswer, "Yes");
        type(entry, R.id.pollQuestionRightAnswer, "No");
        // The server refuses this token, so the upload fails even though the fields pass every
        // check.
        SettingsHelper.accessToken = "expired";
        int before = server.polls.polls.size();
        entry.findViewById(R.id.right_button).performClick();

        assertEquals("Error submitting poll information.  Please try again", awaitAlert());
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertEquals(before, server.polls.polls.size());
    }

    /** Picks a photo from the gallery for the slot the view opens. */
    private void pickFromGallery(PollEntryActivity entry, int slot, String name, int w, int h) throws Exception {
        // The slot opens a photo-source popup, and its gallery item must start an ACTION_PICK for
        // result.
        entry.findViewById(slot).performClick();
        pick("Select from Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Robolectric also records a start-for-result in the plain started list; taking it off
        // here keeps a later check of the next started screen from finding this pick.
        shadowOf(entry).getNextStartedActivity();
        // The picked photo is a real JPEG of the given size in the cache directory, handed back as
        // if the gallery had chosen it.
        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(photo(entry.getCacheDir(), name, w, h)));
        // The photo is processed behind a progress dialog; waiting for it to close makes sure the
        // saved file exists before the next step.
        processed();
    }

    @Test
    public void photoPollSendsGalleryPhotosAndTheNextPollNone() throws Exception {
        // The camera feature and the storage permission are set before the entry screen is built,
        // so it sees them from the start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PollEntryActivity entry = openEntry("photographer");
        entry.findViewById(R.id.photo_segment).performClick();
        assertEquals(android.view.View.VISIBLE, entry.findViewById(R.id.photoEntry).getVisibility());
        choose(entry, "Entertainment");
        type(entry, R.id.pollQuestionContent, "Which poster is better?");
        pickFromGallery(entry, R.id.left_photo, "a.jpg", 800, 600);
        pickFromGallery(entry, R.id.right_photo, "b.jpg", 400, 300);
        pickFromGallery(entry, R.id.poll_image_layout, "c.jpg", 200, 200);
        // Each slot's photo is saved as its own PNG under files/photos: leftphoto, rightphoto and
        // pollphoto.
        File photos = new File(entry.getFilesDir(), "photos");
        assertTrue(new File(photos, "leftphoto.png").exists());
        assertTrue(new File(photos, "rightphoto.png").exists());
        assertTrue(new File(photos, "pollphoto.png").exists());
        entry.findViewById(R.id.right_button).performClick();
        awaitStarted(entry, PollListActivity.class);

        Polls.Poll p = lastPoll();
        assertEquals("Photo", p.type);
        // In a photo poll, the left answer is LeftPhoto rather than typed text.
        assertEquals("LeftPhoto", p.left());
        // Each image URL ends with the name the server stored the photo under, and every one of
        // them must hold a non-empty upload.
        for (String url : new String[] {p.leftImageUrl, p.rightImageUrl, p.imageUrl}) {
            byte[] photo = server.submissions.photos.get(url.substring(url.lastIndexOf('/') + 1));
            assertTrue(url, photo != null && photo.length > 0);
        }

        // The next poll, with no photo picked, uploads none of the earlier ones.
        PollEntryActivity again = Robolectric.buildActivity(PollEntryActivity.class).setup().get();
        // This screen is built directly rather than from the list, relying on the earlier sign-in;
        // the wait for categories is the same as in openEntry.
        waitFor(() -> ((Spinner) again.findViewById(R.id.category_spinner)).getAdapter() != null);
        choose(again, "Sports");
        type(again, R.id.pollQuestionContent, "Plain question again?");
        type(again, R.id.pollQuestionLeftAnswer, "Yes");
        type(again, R.id.pollQuestionRightAnswer, "No");
        again.findViewById(R.id.right_button).performClick();
        awaitStarted(again, PollListActivity.class);
        assertEquals("Plain question again?", lastPoll().question);
        assertEquals("", lastPoll().imageUrl);
    }
}
