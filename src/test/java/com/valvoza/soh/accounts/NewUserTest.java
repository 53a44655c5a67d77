/*
 * Follows a new user from the launcher through zip entry and the finish screen on phone and
 * tablet, checking the server's Accounts records against the app's stored profile and token. An
 * unrecognized zip shows a message and goes no further; a known one passes its state code to the
 * finish screen. The finish screen creates a named account, or a guest when both fields are left
 * empty, and a name already taken signs in only with that account's own password. Once signed in,
 * the launcher routes to the poll list on phone and to TabletActivity on tablet; TabletActivity
 * creates a guest when no token is saved, but without a network it only shows a message.
 */
package com.valvoza.soh.accounts;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.FinishNewUserActivity;
import com.valvoza.soh.activity.profile.SetupNewProfileActivity;
import com.valvoza.soh.activity.profile.SetupNewUserActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.profile.FinishNewUserTabletActivity;
import com.valvoza.soh.activity.tablet.profile.SetupNewProfileTabletActivity;
import com.valvoza.soh.activity.tablet.profile.SetupNewUserTabletActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: a new user from the launcher through the zip and screen-name steps, phone and tablet. */
@RunWith(RobolectricTestRunner.class)
public class NewUserTest extends ServerTestBase {

    /**
     * Built with the MAIN action as the system would start it; tests look at where it forwards.
     */
    private ShowOfHands launch() {
        return Robolectric.buildActivity(ShowOfHands.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** The stored profile, the saved token and the server's account all name the same user. */
    private void assertSignedIn(Accounts.User u) {
        // Used for guests too, so guest creation must also leave hasPassword true in the stored
        // profile.
        UserProfile up = stored();
        assertEquals(u.screenName, up.screenName);
        assertEquals(u.uid, up.uid);
        assertEquals(u.guest, up.guest);
        assertTrue(up.hasPassword);
        // The token in preferences must equal SettingsHelper's static copy, and the server must
        // map it to this very User object.
        assertEquals(SettingsHelper.accessToken, savedToken());
        assertSame(u, server.accounts.byToken(savedToken()));
    }

    @Test
    public void phoneNewUserSignsUpFromLauncher() {
        SetupNewProfileActivity start = next(launch(), SetupNewProfileActivity.class);
        tap(start, R.id.new_button);
        SetupNewUserActivity zip = next(start, SetupNewUserActivity.class);
        type(zip, R.id.zipCodeEdit, "00123");
        tap(zip, R.id.right_button);
        // 00123 has five digits yet is rejected, so length alone does not make a zip valid.
        assertEquals("Zip code entered not recognized", shownMessage());
        assertNull(shadowOf(zip).getNextStartedActivity());

        type(zip, R.id.zipCodeEdit, "10001");
        tap(zip, R.id.right_button);
        // The zip screen passes the state code as the statecode extra, NY for 10001; its intent
        // builds the finish screen so those extras arrive.
        Intent toFinish = started(zip, FinishNewUserActivity.class);
        assertEquals("NY", toFinish.getStringExtra("statecode"));
        FinishNewUserActivity finish = Robolectric.buildActivity(FinishNewUserActivity.class, toFinish).setup().get();
        enter(finish, "carol", "secret1");

        Intent home = started(finish, ShowOfHands.class);
        // CLEAR_TOP means the setup screens above an existing launcher are cleared on the way
        // back.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Accounts.User carol = server.accounts.byName("carol");
        assertEquals("secret1", carol.password);
        // The account holds the zip and the state's full name, while the stored profile keeps the
        // two-letter code.
        assertEquals("10001", carol.text("zipcode"));
        assertEquals("New York", carol.text("state"));
        assertSignedIn(carol);
        assertEquals("NY", stored().stateCode);
        // With a token now saved, the launcher goes to the poll list rather than setup.
        started(launch(), PollListActivity.class);
    }

    @Test
    public void phoneEmptyNameMakesGuest() {
        // The new account is expected at this index, so new users are appended to the end of
        // users.
        int before = server.accounts.users.size();
        FinishNewUserActivity finish = Robolectric.buildActivity(FinishNewUserActivity.class,
                new Intent().putExtra("zip", "60601").putExtra("statecode", "IL")).setup().get();
        // Tapping with both fields empty creates a guest instead of showing a validation message.
        tap(finish, R.id.right_button);

        started(finish, ShowOfHands.class);
        Accounts.User guest = server.accounts.users.get(before);
        assertTrue(guest.guest);
        // The statecode extra reaches the guest's server record as state_code.
        assertEquals("IL", guest.text("state_code"));
        assertSignedIn(guest);
        assertTrue(finish.isFinishing());
    }

    @Test
    public void phoneFinishChecksPasswordNameAndTakenName() {
        server.accounts.create("erin", "secret5", false);
        FinishNewUserActivity finish = Robolectric.buildActivity(FinishNewUserActivity.class,
                new Intent().putExtra("zip", "60601").putExtra("statecode", "IL")).setup().get();
        enter(finish, "dave", "abc");
        assertEquals("Password entered is not valid", shownMessage());
        // secret4 passes, so the two-character name is what fails.
        enter(finish, "da", "secret4");
        assertEquals("Screen name entered needs to be between 3 and 15 alpha numeric characters", shownMessage());
        type(finish, R.id.screenNameEdit, "erin");
        tap(finish, R.id.right_button);
        // A taken name with another password is refused; the password field still holds secret4.
        assertEquals("Screen name entered is already taken", shownMessage());
        // The rejected short name was never created on the server.
        assertNull(server.accounts.byName("da"));
        assertNull(shadowOf(finish).getNextStartedActivity());

        // the taken name with its own password signs in to that account
        type(finish, R.id.passwordEdit, "secret5");
        tap(finish, R.id.right_button);
        started(finish, ShowOfHands.class);
        assertSignedIn(server.accounts.byName("erin"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletNewUserSignsUpFromLauncher() {
        SetupNewProfileTabletActivity start = next(launch(), SetupNewProfileTabletActivity.class);
        tap(start, R.id.new_button);
        SetupNewUserTabletActivity zip = next(start, SetupNewUserTabletActivity.class);
        // A four-digit zip gets the same message as an unknown five-digit one.
        type(zip, R.id.zipCodeEdit, "9410");
        tap(zip, R.id.right_button);
        assertEquals("Zip code entered not recognized", shownMessage());

        type(zip, R.id.zipCodeEdit, "94105");
        tap(zip, R.id.right_button);
        FinishNewUserTabletActivity finish = next(zip, FinishNewUserTabletActivity.class);
        // The 13-character password is rejected here while the 7-character secret6 passes; the
        // name is kept for the retry.
        enter(finish, "frank7", "secret6789012");
        assertEquals("Password entered is not valid", shownMessage());
        type(finish, R.id.passwordEdit, "secret6");
        tap(finish, R.id.right_button);

        started(finish, ShowOfHands.class);
        Accounts.User frank = server.accounts.byName("frank7");
        // 94105 gives state code CA.
        assertEquals("CA", frank.text("state_code"));
        assertSignedIn(frank);
        started(launch(), TabletActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletEmptyNameMakesGuest() {
        int before = server.accounts.users.size();
        FinishNewUserTabletActivity finish = Robolectric.buildActivity(FinishNewUserTabletActivity.class,
                new Intent().putExtra("zip", "02134").putExtra("statecode", "MA")).setup().get();
        tap(finish, R.id.right_button);
        started(finish, ShowOfHands.class);
        Accounts.User guest = server.accounts.users.get(before);
        assertEquals("02134", guest.text("zipcode"));
        assertSignedIn(guest);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletActivityMakesGuestWhenNoToken() {
        int before = server.accounts.users.size();
        TabletActivity tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        // With no saved token, TabletActivity creates a guest, starts the launcher and finishes,
        // not at once, hence awaitStarted.
        awaitStarted(tablet, ShowOfHands.class);
        assertTrue(tablet.isFinishing());
        Accounts.User guest = server.accounts.users.get(before);
        assertTrue(guest.guest);
        // No zip was entered on this path, so the guest's zipcode is empty.
        assertEquals("", guest.text("zipcode"));
        assertSignedIn(guest);
        started(launch(), TabletActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletActivityWithoutNetworkSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = server.accounts.users.size();
        TabletActivity tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        assertEquals("You're device appears to not have internet access.  Press OK when it does.", shownMessage());
        // No account is created and the activity stays open behind the message.
        assertEquals(before, server.accounts.users.size());
        assertFalse(tablet.isFinishing());
    }
}
