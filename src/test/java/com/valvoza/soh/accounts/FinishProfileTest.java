/*
 * Checks the profile-finishing screens against the server's Accounts model, where a signed-in
 * account gains a screen name and a password. On phone, a guest's own server record is updated in
 * place and stops being a guest, while an invalid or taken entry shows a message and starts
 * nothing. On tablet, the name field starts with the stored name, and a name already taken,
 * entered with its right password, moves the saved token to that account instead of renaming the
 * current one.
 */
package com.valvoza.soh.accounts;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.profile.FinishProfileActivity;
import com.valvoza.soh.activity.tablet.profile.FinishProfileTabletActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: a stored profile gets a password (and name) on the server, by its uid, phone and tablet. */
@RunWith(RobolectricTestRunner.class)
public class FinishProfileTest extends ServerTestBase {

    @Test
    public void phoneGuestGetsNameAndPassword() throws Exception {
        // This account exists so its name is taken; its password differs from the one entered
        // later.
        server.accounts.create("pat", "secret14", false);
        Accounts.User guest = signIn("", null);
        // The guest's uid is the stored profile's uid, which ties the finish screen's update to
        // this server record.
        assertEquals(guest.uid, stored().uid);
        FinishProfileActivity finish = Robolectric.buildActivity(FinishProfileActivity.class).setup().get();
        enter(finish, "nina", "abc");
        // A three-character password fails before the name is judged.
        assertEquals("Password entered is not valid", shownMessage());
        enter(finish, "pat", "secret12");
        // Here the password passes, so the message comes from the name clashing with the existing
        // account.
        assertEquals("Screen name entered is already taken", shownMessage());
        assertNull(shadowOf(finish).getNextStartedActivity());

        // Only the name is retyped; the password field still holds secret12, which the server then
        // records.
        type(finish, R.id.screenNameEdit, "nina");
        tap(finish, R.id.right_button);
        started(finish, ShowOfHands.class);
        // The same User object is checked, so the guest's record was changed rather than a new
        // account created.
        assertEquals("nina", guest.screenName);
        assertEquals("secret12", guest.password);
        assertFalse(guest.guest);
        assertEquals("nina", stored().screenName);
        assertTrue(stored().hasPassword);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletKeepsStoredNameOrSignsInToTakenOne() throws Exception {
        Accounts.User pat = server.accounts.create("pat", "secret14", false);
        Accounts.User oscar = signIn("oscar", null);
        FinishProfileTabletActivity finish = Robolectric.buildActivity(FinishProfileTabletActivity.class).setup().get();
        // The field is filled from the stored profile during setup.
        assertEquals("oscar", text(finish, R.id.screenNameEdit));
        enter(finish, "os car", "secret13");
        // The space makes the name fail the 3 to 15 alphanumeric rule; the tablet text writes
        // alphanumeric as one word, unlike the phone screens.
        assertEquals("Screen name entered needs to be between 3 and 15 alphanumeric characters", shownMessage());
        type(finish, R.id.screenNameEdit, "oscar");
        tap(finish, R.id.right_button);
        // Nothing has started at the moment of the tap; the start comes later, which is why
        // awaitStarted is used.
        assertNull(shadowOf(finish).peekNextStartedActivity());
        awaitStarted(finish, ShowOfHands.class);
        assertEquals("secret13", oscar.password);
        assertFalse(oscar.guest);

        // A fresh screen while oscar is stored as a non-guest; the taken name with its own
        // password signs in to that account instead.
        FinishProfileTabletActivity again = Robolectric.buildActivity(FinishProfileTabletActivity.class).setup().get();
        enter(again, "pat", "secret14");
        awaitStarted(again, ShowOfHands.class);
        // assertSame on the token's owner shows the saved token was replaced by the taken
        // account's token.
        assertSame(pat, server.accounts.byToken(savedToken()));
        assertEquals(pat.uid, stored().uid);
        assertEquals("pat", stored().screenName);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletWithNoStoredNameSignsInToTakenOne() throws Exception {
        // No signIn first, so no name or token is stored; the taken name with its password still
        // signs in.
        Accounts.User quinn = server.accounts.create("quinn", "secret15", false);
        FinishProfileTabletActivity finish = Robolectric.buildActivity(FinishProfileTabletActivity.class).setup().get();
        enter(finish, "quinn", "secret15");
        awaitStarted(finish, ShowOfHands.class);
        assertSame(quinn, server.accounts.byToken(savedToken()));
        assertEquals("quinn", stored().screenName);
    }
}
