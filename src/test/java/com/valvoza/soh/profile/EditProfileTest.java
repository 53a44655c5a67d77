/*
 * Drives the phone profile list through each kind of editor and checks both the server-side
 * account record and the locally stored profile afterwards. Every test starts from the list that
 * openList opens after signing in. open taps a row and waits for the editor it launches, and save
 * taps the right-hand button and waits for that editor to finish, so a test can run editors one
 * after another on the same list. The older list, in its own package, is checked to launch editors
 * with a "type" extra.
 */
package com.valvoza.soh.profile;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.profile.EditBooleanProfileActivity;
import com.valvoza.soh.activity.profile.EditCollegesProfileActivity;
import com.valvoza.soh.activity.profile.EditNotificationsProfileActivity;
import com.valvoza.soh.activity.profile.EditPickerProfileActivity;
import com.valvoza.soh.activity.profile.EditTextProfileActivity;
import com.valvoza.soh.activity.profile.ProfileActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the phone's profile list and its editors, each saving locally and on the server; the older list. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends ServerTestBase {

    // Rows of activity.profile.ProfileActivity for a member.
    static final int SCREEN_NAME = 1, ZIP = 2, LOCATION = 3, ABOUT_URL = 4, YOB = 9, EMAIL = 13, COMMENTING = 14,
            PUBLIC = 15, COLLEGES = 16, NOTIFICATIONS = 17;

    /**
     * Server-side record of the signed-in member; assertions read saved values from its
     * screenName, text, flag and fields.
     */
    Accounts.User user;
    /**
     * Newer profile list that every helper taps; it stays open while editors come and go.
     */
    ProfileActivity list;

    @Before
    public void openList() throws Exception {
        user = signIn("frank", "secret1");
        list = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    /**
     * The caller must pass the class that the row actually opens, or awaitNext will not yield the
     * expected editor.
     */
    private <T extends Activity> T open(int row, Class<T> editor) {
        tapRow(list.getListView(), row);
        return awaitNext(list, editor);
    }

    /**
     * A finishing editor marks a save as accepted; a refused value leaves the editor open, which
     * is how the refusal test tells the two apart.
     */
    private void save(Activity editor) {
        tap(editor, R.id.right_button);
        waitFor(editor::isFinishing);
    }

    private void saveText(int row, String value) {
        EditTextProfileActivity editor = open(row, EditTextProfileActivity.class);
        type(editor, R.id.editTextField, value);
        save(editor);
    }

    /**
     * Builds a fresh row view from the adapter, so the label reflects what the adapter holds after
     * the save.
     */
    private String rowLabel(int row) {
        return text(list.getListAdapter().getView(row, null, list.getListView()), R.id.profileRowLabel);
    }

    @Test
    public void textEditorsSaveLocallyAndOnServer() {
        saveText(SCREEN_NAME, "frankie");
        saveText(ZIP, "10001");
        saveText(LOCATION, "Boston, MA");
        saveText(ABOUT_URL, "example.org/frank");
        saveText(YOB, "1980");
        saveText(EMAIL, "frank@example.org");

        // The server fills state_code from the zip: 10001 gives NY here, while the stored profile
        // keeps the full name New York.
        assertEquals("frankie", user.screenName);
        assertEquals("10001", user.text("zipcode"));
        assertEquals("NY", user.text("state_code"));
        assertEquals("Boston, MA", user.text("user_location"));
        assertEquals("example.org/frank", user.text("about_url"));
        assertEquals("1980", user.text("yob"));
        assertEquals("frank@example.org", user.text("email"));
        assertEquals("New York", stored().state);
        // The location row label must already show the new value when the test reads it after the
        // editor finishes.
        assertEquals("Boston, MA", rowLabel(LOCATION));
    }

    @Test
    public void pickerAndYesNoEditorsSave() {
        // Row 5 is gender and row 12 is education level; spinner positions 2 and 5 give Female and
        // Bachelor's Degree, as the assertions below expect.
        EditPickerProfileActivity gender = open(5, EditPickerProfileActivity.class);
        ((Spinner) gender.findViewById(R.id.editSpinnerField)).setSelection(2);
        save(gender);
        EditPickerProfileActivity education = open(12, EditPickerProfileActivity.class);
        ((Spinner) education.findViewById(R.id.editSpinnerField)).setSelection(5);
        save(education);
        assertEquals("Female", user.text("gender"));
        assertEquals("Bachelor's Degree", user.text("education_level"));
        assertEquals("Female", rowLabel(5));

        EditBooleanProfileActivity commenting = open(COMMENTING, EditBooleanProfileActivity.class);
        ((CheckBox) commenting.findViewById(R.id.editBooleanField)).setChecked(false);
        save(commenting);
        EditBooleanProfileActivity visible = open(PUBLIC, EditBooleanProfileActivity.class);
        ((CheckBox) visible.findViewById(R.id.editBooleanField)).setChecked(true);
        save(visible);
        assertFalse(user.flag("commenting"));
        // stats_visible is kept on the server as the integer 1, so it is read from fields rather
        // than through flag.
        assertEquals(1, user.fields.get("stats_visible"));
        assertEquals("Commenting: NO", rowLabel(COMMENTING));
        assertEquals("Public Profile: YES", rowLabel(PUBLIC));
    }

    @Test
    public void notificationsAndCollegesSave() {
        // Each of the 14 notification checkboxes is clicked once, and the sum of the server's
        // notify_ values must then reach 14.
        EditNotificationsProfileActivity notifications = open(NOTIFICATIONS, EditNotificationsProfileActivity.class);
        ListAdapter rows = notifications.getListAdapter();
        assertEquals(14, rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            rows.getView(i, null, notifications.getListView()).findViewById(R.id.profile_notification_checkbox).performClick();
        }
        save(notifications);
        assertEquals("Notification preferences Updated", ShadowToast.getTextOfLatestToast());
        // Counts enabled notifications by adding the integer value of every server field whose key
        // starts with notify_.
        int on = 0;
        for (String key : user.fields.keySet()) {
            if (key.startsWith("notify_")) on += (Integer) user.fields.get(key);
        }
        assertEquals(14, on);

        EditCollegesProfileActivity colleges = open(COLLEGES, EditCollegesProfileActivity.class);
        ListView collegeList = colleges.findViewById(R.id.colleges_list);
        // The college list loads in the background, so the test waits until all 12 entries are
        // present before filtering.
        waitFor(() -> collegeList.getAdapter().getCount() == 12);
        type(colleges, R.id.search_text, "state");
        // Filtering on "state" leaves 3 matches; row 1 of that filtered list is chosen, then the
        // filter is cleared and row 7 of the full list of 12 is chosen, giving the two colleges
        // asserted below.
        assertEquals(3, collegeList.getAdapter().getCount());
        tapRow(collegeList, 1);
        type(colleges, R.id.search_text, "");
        tapRow(collegeList, 7);
        save(colleges);
        assertEquals("Colleges Updated", ShadowToast.getTextOfLatestToast());
        // The server's set for the user is copied to a list and must come out in this order.
        assertEquals(List.of("Ohio State University", "Stanford University"),
                List.copyOf(server.profiles.colleges.get(user.id)));
    }

    @Test
    public void textEditorsRefuseValuesTheirRulesForbid() {
        server.accounts.create("grace", "secret2", false);
        // rows and cases are parallel arrays, so index i pairs a row with a refused value and its
        // dialog text; SCREEN_NAME appears twice, first for a name that is too short, then for
        // grace, whose account was just created.
        int[] rows = {SCREEN_NAME, SCREEN_NAME, ZIP, LOCATION, ABOUT_URL, YOB, EMAIL};
        String[][] cases = {{"ab", "Screen name must be between 3 and 15 alpha numeric characters"},
                {"grace", "Screen Name already taken.  Please choose another."},
                {"00123", "Zip code entered not recognized"},
                {"A place far too long to be shown", "Location must be less than 25 alpha numeric characters"},
                {"not a url", "About URL must be a valid URL"},
                {"1899", "Year of Birth entered needs to be between 1900 and 2000"},
                {"frank at example", "Email must be less than 50 alpha numeric characters"}};
        for (int i = 0; i < rows.length; i++) {
            EditTextProfileActivity editor = open(rows[i], EditTextProfileActivity.class);
            type(editor, R.id.editTextField, cases[i][0]);
            tap(editor, R.id.right_button);
            assertEquals(cases[i][1], awaitDialog());
            // A refused value keeps the editor open; the loop then opens the next editor from the
            // same list.
            assertFalse(editor.isFinishing());
        }
        // The screen name is unchanged and the five other fields joined together are empty, so
        // none of the seven refused values reached the server.
        assertEquals("frank", user.screenName);
        assertEquals("", user.text("zipcode") + user.text("user_location") + user.text("about_url") + user.text("yob")
                + user.text("email"));
    }

    @Test
    public void olderProfileListOpensTheSameEditors() {
        // The older ProfileActivity is built with an empty Intent, and its rows are shifted so
        // that screen_name sits at row 2.
        com.valvoza.soh.activity.ProfileActivity old = Robolectric.buildActivity(
                com.valvoza.soh.activity.ProfileActivity.class, new Intent()).setup().get();
        ListView rows = old.getListView();
        assertEquals(19, rows.getCount());
        String[] types = {"screen_name", "zip_code", "location", "abouturl", "gender", "party", "household_status",
                "income", "yob", "race", "religion", "education_level", "email", "commenting", "stats_visible"};
        // Each tap on row i + 2 must start an editor whose "type" extra is types[i]; the started
        // intent is read from the shadow without waiting for that activity.
        for (int i = 0; i < types.length; i++) {
            tapRow(rows, i + 2);
            assertEquals(types[i], shadowOf(old).getNextStartedActivity().getStringExtra("type"));
        }
        // Row 17 of the older list opens the notifications editor, which is checked by class
        // rather than by a type extra.
        tapRow(rows, 17);
        awaitStarted(old, EditNotificationsProfileActivity.class);
    }
}
