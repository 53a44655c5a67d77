/*
 * Covers password recovery against the server's Accounts model. On phone, the lost-password screen
 * shows one confirmation for any e-mail entered, and a reset mail is recorded only when the e-mail
 * matches the account's, even in a different case. On tablet, a screen name, year of birth and zip
 * combination is checked and a match opens the change-password screen; the phone change-password
 * screen gets the same three values as intent extras and has them checked when the new password is
 * submitted. The two new passwords must match, and success shows a toast and returns to the
 * launcher, after which only the new password signs in.
 */
package com.valvoza.soh.accounts;

import android.content.Intent;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.profile.ChangePasswordActivity;
import com.valvoza.soh.activity.profile.LostPasswordActivity;
import com.valvoza.soh.activity.profile.SetupReturningUserActivity;
import com.valvoza.soh.activity.tablet.profile.ChangePasswordTabletActivity;
import com.valvoza.soh.activity.tablet.profile.LostPasswordTabletActivity;
import com.valvoza.soh.activity.tablet.profile.SetupReturningUserTabletActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: lost password by e-mail (phone) or by year of birth and zip, then a new password (tablet, phone). */
@RunWith(RobolectricTestRunner.class)
public class LostPasswordTest extends ServerTestBase {

    /**
     * One text for matching and non-matching e-mails, so the message alone does not tell which
     * happened; the server's resetMails list does.
     */
    private static final String SENT = "An e-mail with instructions has been sent to the account holder to reset your password";

    /**
     * Creates a non-guest account and adds the yob, zipcode and email fields the recovery screens
     * are checked against; the e-mail is the name plus a fixed domain.
     */
    private Accounts.User account(String name, String password, String yob, String zip) {
        Accounts.User u = server.accounts.create(name, password, false);
        u.fields.put("yob", yob);
        u.fields.put("zipcode", zip);
        u.fields.put("email", name + "@mail.example");
        return u;
    }

    @Test
    public void phoneLostPasswordSendsResetMail() {
        account("ivy", "secret1", "1990", "10001");
        SetupReturningUserActivity login = Robolectric.buildActivity(SetupReturningUserActivity.class).setup().get();
        tap(login, R.id.reset_password_button);
        LostPasswordActivity lost = next(login, LostPasswordActivity.class);
        type(lost, R.id.screenNameEdit, "ivy");
        type(lost, R.id.emailEdit, "other@mail.example");
        tap(lost, R.id.right_button);
        waitFor(() -> shownDialog() != null);
        assertEquals(SENT, shownMessage());
        // A non-matching e-mail records no mail, though the message is the same.
        assertEquals(0, server.accounts.resetMails.size());

        type(lost, R.id.emailEdit, "IVY@mail.example");
        tap(lost, R.id.right_button);
        waitFor(() -> shownDialog() != null);
        assertEquals(SENT, shownMessage());
        // The recorded mail pairs the screen name with the e-mail as typed, upper case included,
        // so the match ignores case.
        assertEquals(Arrays.asList("ivy <IVY@mail.example>"), server.accounts.resetMails);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletLostPasswordChangesPassword() {
        Accounts.User jack = account("jack", "secret2", "1980", "98101");
        SetupReturningUserTabletActivity login = Robolectric.buildActivity(SetupReturningUserTabletActivity.class).setup().get();
        tap(login, R.id.reset_password_button);
        LostPasswordTabletActivity lost = next(login, LostPasswordTabletActivity.class);
        type(lost, R.id.screenNameEdit, "jack");
        type(lost, R.id.yearofbirthEdit, "1981");
        type(lost, R.id.zipcodeEdit, "98101");
        tap(lost, R.id.right_button);
        // No dialog right after the tap: the check answers later, so the test then waits for it.
        assertNull(shownDialog());
        waitFor(() -> shownDialog() != null);
        assertEquals("Screen Name, Year of Birth, Zip code combo not recognized.  Please contact support@company.example"
                + " if you continue to have problems.", shownMessage());
        // 1981 differs from the stored 1980, so the change screen is not started.
        assertNull(shadowOf(lost).getNextStartedActivity());

        type(lost, R.id.yearofbirthEdit, "1980");
        tap(lost, R.id.right_button);
        ChangePasswordTabletActivity change = awaitNext(lost, ChangePasswordTabletActivity.class);
        type(change, R.id.newPasswordEdit, "newpass1");
        type(change, R.id.confirmPasswordEdit, "newpass2");
        tap(change, R.id.right_button);
        // The mismatch message shows at once and the server password stays unchanged.
        assertEquals("New Passwords do not match.", shownMessage());
        assertEquals("secret2", jack.password);

        type(change, R.id.confirmPasswordEdit, "newpass1");
        tap(change, R.id.right_button);
        assertEquals("Password changed.  Please re-login", ShadowToast.getTextOfLatestToast());
        started(change, ShowOfHands.class);

        // the old password no longer signs in, the new one does
        enter(login, "jack", "secret2");
        // The login screen built at the start of the test is reused after the password change.
        assertEquals("Screen Name / Password not recognized", shownMessage());
        // Only the password is retyped; the screen name field still holds jack.
        type(login, R.id.passwordEdit, "newpass1");
        tap(login, R.id.right_button);
        started(login, ShowOfHands.class);
        assertSame(jack, server.accounts.byToken(savedToken()));
    }

    @Test
    public void phoneChangePasswordTakesTheSameExtras() {
        Accounts.User kim = account("kim", "secret3", "1975", "60601");
        // The screen receives name, year of birth and zip only through these extras; this zip
        // differs from the stored 60601.
        ChangePasswordActivity wrong = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent()
                .putExtra("screenName", "kim").putExtra("yob", "1975").putExtra("zip", "60602")).setup().get();
        type(wrong, R.id.newPasswordEdit, "newpass3");
        type(wrong, R.id.confirmPasswordEdit, "newpass3");
        tap(wrong, R.id.right_button);
        // A wrong combination is reported only on submitting, with matching new passwords; the
        // phone text names a different contact than the tablet one.
        assertEquals("Screen Name, Year of Birth, Zip code combo not recognized.  Please contact info@mail.example"
                + " if you continue to have problems.", shownMessage());
        assertEquals("secret3", kim.password);

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent()
                .putExtra("screenName", "kim").putExtra("yob", "1975").putExtra("zip", "60601")).setup().get();
        type(change, R.id.newPasswordEdit, "newpass3");
        type(change, R.id.confirmPasswordEdit, "newpass4");
        tap(change, R.id.right_button);
        // With the right combination, the mismatch check is what stops the change.
        assertEquals("New Passwords do not match.", shownMessage());
        type(change, R.id.confirmPasswordEdit, "newpass3");
        tap(change, R.id.right_button);
        assertEquals("Password changed.  Please re-login", ShadowToast.getTextOfLatestToast());
        started(change, ShowOfHands.class);
        // The server record now holds the new password.
        assertEquals("newpass3", kim.password);
    }
}
