/*
 * Drives a guest through the poll list's guest gate into guest signup and the terms screen,
 * checking the server's records and the app's stored state. A valid new name and password update
 * the guest's own server record, set shouldReloadPolls on the application, and leave the rules
 * unaccepted until the terms screen's accept button. A name already taken needs that account's
 * password: a wrong one keeps the guest's token, a right one moves the saved token to the taken
 * account and finishes the screen, leaving the guest record a guest.
 */
package com.valvoza.soh.accounts;

import android.app.Dialog;
import android.content.Context;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.GuestSignupActivity;
import com.valvoza.soh.activity.profile.TermsConditionsActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a guest meets the guest gate, signs up (then accepts the rules) or logs in to a taken name. */
@RunWith(RobolectricTestRunner.class)
public class GuestSignupTest extends ServerTestBase {

    /**
     * The running application cast to GlobalState, whose shouldReloadPolls flag the tests read.
     */
    private GlobalState app() {
        return (GlobalState) RuntimeEnvironment.getApplication();
    }

    @Test
    public void guestSignsUpThroughTheGateAndAcceptsTheRules() throws Exception {
        Accounts.User guest = signIn("", null);
        PollListActivity polls = Robolectric.buildActivity(PollListActivity.class).setup().get();
        tap(polls, R.id.goto_submit_poll);
        // Submitting a poll is gated for guests; button1 is the dialog's positive button.
        Dialog gate = shownDialog();
        assertEquals("You must be logged in to use this feature", shownMessage());
        gate.findViewById(android.R.id.button1).performClick();
        // The signup screen starts after the dialog click and not at once, hence awaitNext.
        GuestSignupActivity signup = awaitNext(polls, GuestSignupActivity.class);

        // The five-character password short is rejected; the name field keeps lena for the retry.
        enter(signup, "lena", "short");
        assertEquals("Password entered is not valid", shownMessage());
        type(signup, R.id.passwordEdit, "secret10abc");
        tap(signup, R.id.right_button);
        // The save runs asynchronously; an activity being started marks that it has finished.
        waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null);
        assertEquals("Account Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(app().shouldReloadPolls);
        assertEquals("lena", guest.screenName);
        assertEquals("secret10abc", guest.password);
        assertFalse(guest.guest);
        UserProfile up = stored();
        assertEquals("lena", up.screenName);
        assertFalse(up.guest);
        // Signup leaves acceptedRules false, so the terms screen follows before the app.
        assertFalse(up.acceptedRules);

        TermsConditionsActivity terms = next(signup, TermsConditionsActivity.class);
        tap(terms, R.id.accept_button);
        awaitStarted(terms, ShowOfHands.class);
        // Acceptance is recorded in four places: the server field set to 1, SettingsHelper's
        // static acceptedTC, the SOHPreferences shared preference and the stored profile.
        assertEquals(1, guest.fields.get("accepted_rules"));
        assertEquals(1, SettingsHelper.acceptedTC);
        assertEquals(1, terms.getSharedPreferences("SOHPreferences", Context.MODE_PRIVATE)
                .getInt(SettingsHelper.kSettingsAcceptedTCKey, 0));
        assertTrue(stored().acceptedRules);
    }

    @Test
    public void guestWithTakenNameLogsInWithItsPassword() throws Exception {
        Accounts.User mona = server.accounts.create("mona", "secret11", false);
        Accounts.User guest = signIn("", null);
        GuestSignupActivity signup = Robolectric.buildActivity(GuestSignupActivity.class).setup().get();
        enter(signup, "mo", "secret11");
        // mo has two characters, one below the minimum of 3.
        assertEquals("Screen name entered needs to be between 3 and 15 alpha numeric characters", shownMessage());

        enter(signup, "mona", "secret12");
        // The password check on the taken name is asynchronous, so the test waits for its dialog.
        waitFor(() -> shownDialog() != null);
        assertEquals("Incorrect password - please verify/change your password at www.pollapp.example"
                + " or choose a different screen name", shownMessage());
        // A wrong password leaves the guest's saved token unchanged.
        assertSame(guest, server.accounts.byToken(savedToken()));

        type(signup, R.id.passwordEdit, "secret11");
        tap(signup, R.id.right_button);
        // Logging in to the taken account finishes the signup screen instead of opening the terms
        // screen.
        waitFor(signup::isFinishing);
        assertEquals("Account Updated", ShadowToast.getTextOfLatestToast());
        assertSame(mona, server.accounts.byToken(savedToken()));
        assertEquals("mona", stored().screenName);
        assertFalse(stored().guest);
        // The guest's own record stays a guest; only the saved token moved to the other account.
        assertTrue(guest.guest);
        assertTrue(app().shouldReloadPolls);
    }
}
