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

import org.junit.Before;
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

    @Before
    public void reset() {
        Ui.reset();
    }

    private GlobalState app() {
        return (GlobalState) RuntimeEnvironment.getApplication();
    }

    @Test
    public void guestSignsUpThroughTheGateAndAcceptsTheRules() throws Exception {
        Accounts.User guest = signIn("", null);
        PollListActivity polls = Robolectric.buildActivity(PollListActivity.class).setup().get();
        Ui.tap(polls, R.id.goto_submit_poll);
        Dialog gate = Ui.alert();
        assertEquals("You must be logged in to use this feature", Ui.dialog());
        gate.findViewById(android.R.id.button1).performClick();
        waitFor(() -> shadowOf(polls).peekNextStartedActivity() != null);
        GuestSignupActivity signup = Ui.next(polls, GuestSignupActivity.class);

        Ui.type(signup, R.id.screenNameEdit, "lena");
        Ui.type(signup, R.id.passwordEdit, "short");
        Ui.tap(signup, R.id.right_button);
        assertEquals("Password entered is not valid", Ui.dialog());
        Ui.type(signup, R.id.passwordEdit, "secret10abc");
        Ui.tap(signup, R.id.right_button);
        waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null);
        assertEquals("Account Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(app().shouldReloadPolls);
        assertEquals("lena", guest.screenName);
        assertEquals("secret10abc", guest.password);
        assertFalse(guest.guest);
        UserProfile up = Ui.stored();
        assertEquals("lena", up.screenName);
        assertFalse(up.guest);
        assertFalse(up.acceptedRules);

        TermsConditionsActivity terms = Ui.next(signup, TermsConditionsActivity.class);
        Ui.tap(terms, R.id.accept_button);
        waitFor(() -> shadowOf(terms).peekNextStartedActivity() != null);
        Ui.nextIntent(terms, ShowOfHands.class);
        assertEquals(1, guest.fields.get("accepted_rules"));
        assertEquals(1, SettingsHelper.acceptedTC);
        assertEquals(1, terms.getSharedPreferences("SOHPreferences", Context.MODE_PRIVATE)
                .getInt(SettingsHelper.kSettingsAcceptedTCKey, 0));
        assertTrue(Ui.stored().acceptedRules);
    }

    @Test
    public void guestWithTakenNameLogsInWithItsPassword() throws Exception {
        Accounts.User mona = server.accounts.create("mona", "secret11", false);
        Accounts.User guest = signIn("", null);
        GuestSignupActivity signup = Robolectric.buildActivity(GuestSignupActivity.class).setup().get();
        Ui.type(signup, R.id.screenNameEdit, "mo");
        Ui.type(signup, R.id.passwordEdit, "secret11");
        Ui.tap(signup, R.id.right_button);
        assertEquals("Screen name entered needs to be between 3 and 15 alpha numeric characters", Ui.dialog());

        Ui.type(signup, R.id.screenNameEdit, "mona");
        Ui.type(signup, R.id.passwordEdit, "secret12");
        Ui.tap(signup, R.id.right_button);
        waitFor(() -> Ui.alert() != null);
        assertEquals("Incorrect password - please verify/change your password at www.pollapp.example"
                + " or choose a different screen name", Ui.dialog());
        assertSame(guest, server.accounts.byToken(Ui.savedToken()));

        Ui.type(signup, R.id.passwordEdit, "secret11");
        Ui.tap(signup, R.id.right_button);
        waitFor(signup::isFinishing);
        assertEquals("Account Updated", ShadowToast.getTextOfLatestToast());
        assertSame(mona, server.accounts.byToken(Ui.savedToken()));
        assertEquals("mona", Ui.stored().screenName);
        assertFalse(Ui.stored().guest);
        assertTrue(guest.guest);
        assertTrue(app().shouldReloadPolls);
    }
}
