/*
 * Runs the tablet layout, selected by the sw600dp qualifier, where the profile editor is a
 * fragment inside TabletActivity with every field, picker and checkbox on one form and a single
 * save button. openProfile signs in and waits until the detail pane holds an
 * EditProfileTabletFragment with a view, so each test starts on the form. pick and saveExpecting
 * wrap the picker dialogs and the refused saves. The colleges test also leaves the screen while a
 * save is still running and checks that the save still reaches the server.
 */
package com.valvoza.soh.profile;

import android.widget.CheckBox;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.profile.EditProfileTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileCollegesTabletFragment;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: the tablet's profile editor (fields, pickers, validation dialogs, save) and its colleges screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletProfileTest extends ServerTestBase {

    Accounts.User user;
    TabletActivity tablet;

    @Before
    public void openProfile() throws Exception {
        user = signIn("gina", "secret1");
        tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        tap(tablet, R.id.profile_button);
        // The fragment is swapped in later than the tap, and its view must exist before any field
        // can be typed into.
        waitFor(() -> detail(tablet) instanceof EditProfileTabletFragment && detail(tablet).getView() != null);
    }

    /** Taps a picker row and chooses the item at that position in its dialog. */
    private void pick(int row, int item) {
        tap(tablet, row);
        // The one-argument pick is a separate helper, chosen by overload, that selects the item in
        // the dialog the tap opened.
        pick(item);
    }

    /** Types the value into the field, saves and checks the dialog that refuses it. */
    private void saveExpecting(int field, String value, String dialogText) {
        type(tablet, field, value);
        tap(tablet, R.id.profilesave);
        assertEquals(dialogText, awaitDialog());
    }

    @Test
    public void editorSavesFieldsPickersAndCheckboxes() {
        // Zip 78701 is the only source of the TX state_code checked below; no state is typed.
        type(tablet, R.id.zipCodeEdit, "78701");
        type(tablet, R.id.screenNameEdit, "ginny");
        type(tablet, R.id.locationEdit, "Austin");
        type(tablet, R.id.aboutUrlEdit, "https://ginny.example.org");
        type(tablet, R.id.yearOfBirthEdit, "1975");
        type(tablet, R.id.emailEdit, "ginny@example.org");
        ((CheckBox) tablet.findViewById(R.id.statsVisibleEdit)).setChecked(true);
        ((CheckBox) tablet.findViewById(R.id.commentingEdit)).setChecked(false);
        // On the tablet the gender dialog puts Female at index 1 and the education dialog puts
        // Bachelor's Degree at index 4, one lower than the phone spinner positions.
        pick(R.id.gender_edit, 1);
        assertEquals("Female", text(tablet, R.id.gender_text));
        pick(R.id.education_edit, 4);
        assertEquals("Bachelor's Degree", text(tablet, R.id.education_text));
        tap(tablet, R.id.profilesave);
        // Success shows only as the toast, so the test waits for its text rather than for a screen
        // to close.
        waitFor(() -> "Profile Changes Saved".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("ginny", user.screenName);
        assertEquals("TX", user.text("state_code"));
        assertEquals("Austin", user.text("user_location"));
        assertEquals("https://ginny.example.org", user.text("about_url"));
        assertEquals("1975", user.text("yob"));
        assertEquals("ginny@example.org", user.text("email"));
        assertTrue(user.flag("stats_visible"));
        assertFalse(user.flag("commenting"));
        assertEquals("Female", user.text("gender"));
        assertEquals("Bachelor's Degree", user.text("education_level"));
        // The stored profile is updated as well as the server.
        assertFalse(stored().commenting);
    }

    @Test
    public void editorRefusesBadValuesAndClearsNoChoice() {
        server.accounts.create("hazel", "secret2", false);
        // Each refused value is replaced by a valid value or cleared before the next field is
        // tried, so each dialog checked comes from the field just typed; the zip is left at 10001,
        // which the final save keeps.
        saveExpecting(R.id.zipCodeEdit, "00123", "Zip code entered not recognized");
        type(tablet, R.id.zipCodeEdit, "10001");
        saveExpecting(R.id.screenNameEdit, "g!", "Screen name must be between 3 and 15 alpha numeric characters");
        saveExpecting(R.id.screenNameEdit, "hazel", "Screen Name already taken.  Please choose another.");
        type(tablet, R.id.screenNameEdit, "gina");
        // The tablet's messages for location and About URL are worded differently from the
        // phone's.
        saveExpecting(R.id.locationEdit, "A place far too long to be shown", "Location must be less than 25 characters");
        type(tablet, R.id.locationEdit, "");
        saveExpecting(R.id.aboutUrlEdit, "not a url", "About URL needs to be a valid URL");
        type(tablet, R.id.aboutUrlEdit, "");
        saveExpecting(R.id.yearOfBirthEdit, "2002", "Year of Birth entered needs to be between 1900 and 2000");
        type(tablet, R.id.yearOfBirthEdit, "");
        saveExpecting(R.id.emailEdit, "gina at example", "Email must be less than 50 alpha numeric characters");
        // None of the refused values reached the server.
        assertEquals("", user.text("zipcode") + user.text("yob") + user.text("email"));

        type(tablet, R.id.emailEdit, "");
        // Party item 0 is Democrat, and item 5 clears the choice, so the label goes empty and the
        // saved party is the empty string.
        pick(R.id.party_edit, 0);
        assertEquals("Democrat", text(tablet, R.id.pp_text));
        pick(R.id.party_edit, 5);
        assertEquals("", text(tablet, R.id.pp_text));
        tap(tablet, R.id.profilesave);
        waitFor(() -> "Profile Changes Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", user.text("party"));
        assertEquals("10001", user.text("zipcode"));
    }

    @Test
    public void collegesScreenSavesTheChosenOnes() throws Exception {
        // The colleges screen replaces the detail pane; like the editor it is awaited until its
        // view exists, and its 12-entry list loads separately.
        tap(tablet, R.id.profile_colleges_button);
        waitFor(() -> detail(tablet) instanceof ProfileCollegesTabletFragment && detail(tablet).getView() != null);
        ListView list = tablet.findViewById(R.id.colleges_list);
        waitFor(() -> list.getAdapter().getCount() == 12);
        // Searching "duke" leaves Duke University at row 0.
        type(tablet, R.id.search_text, "duke");
        tapRow(list, 0);
        tap(tablet, R.id.save_button);
        waitFor(() -> "Colleges Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Set.of("Duke University"), server.profiles.colleges.get(user.id));

        // leaving before the save ends
        tap(tablet, R.id.profile_colleges_button);
        waitFor(() -> detail(tablet) instanceof ProfileCollegesTabletFragment && detail(tablet).getView() != null);
        ListView again = tablet.findViewById(R.id.colleges_list);
        waitFor(() -> again.getAdapter().getCount() == 12);
        // Row 0 of the unfiltered list is Arizona State University, and the saved set still holds
        // Duke from the first save.
        tapRow(again, 0);
        tap(tablet, R.id.save_button);
        // Back is pressed right after save; finishTasks then lets the pending save complete, and
        // the pane must be back on the editor while the save still reaches the server.
        tablet.onBackPressed();
        finishTasks();
        assertTrue(detail(tablet) instanceof EditProfileTabletFragment);
        assertEquals(Set.of("Arizona State University", "Duke University"), server.profiles.colleges.get(user.id));
    }
}
