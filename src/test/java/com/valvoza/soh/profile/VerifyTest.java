/*
 * Exercises phone verification: StartVerifyActivity sends a number, the server texts a six-digit
 * code, and FinishVerifyActivity checks the code and, on success, opens the poll list. smsCode
 * reads the code back out of the server's last text, and wrong builds a code that cannot match it.
 * The tests cover a wrong code followed by the right one, a reply arriving after the start screen
 * is gone, and each refusal, including the limits reached after three texts and after four wrong
 * codes.
 */
package com.valvoza.soh.profile;


import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.MyProfileActivity;
import com.valvoza.soh.activity.profile.verify.FinishVerifyActivity;
import com.valvoza.soh.activity.profile.verify.StartVerifyActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: verifying a phone number from the dashboard's badge, with the code the server texts. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest extends ServerTestBase {

    Accounts.User user;

    @Before
    public void setUp() throws Exception {
        user = signIn("judy", "secret1");
    }

    private StartVerifyActivity openStart() {
        // The verified_view badge on the dashboard is the entry point to StartVerifyActivity.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        tap(profile, R.id.verified_view);
        return awaitNext(profile, StartVerifyActivity.class);
    }

    /** The code in the last text to the phone, as the phone's SMS reader shows it. */
    private String smsCode(String phone) {
        // Strips every non-digit from the last message sent to that number, leaving just the code.
        return server.profiles.lastSms(phone).replaceAll("[^0-9]", "");
    }

    private static String wrong(String code) {
        // Any code other than 000000 gets 000000, and 000000 itself gets 111111, so the result
        // never equals the real code.
        return code.equals("000000") ? "111111" : "000000";
    }

    @Test
    public void wrongCodeAlertsAndRightCodeVerifies() {
        StartVerifyActivity start = openStart();
        // The number is typed with punctuation, and the server stores and texts it as the bare
        // digits 5552013344.
        type(start, R.id.phone_number_text, "(555) 201-3344");
        tap(start, R.id.right_button);
        FinishVerifyActivity finish = awaitNext(start, FinishVerifyActivity.class);
        String code = smsCode("5552013344");
        assertEquals(6, code.length());

        type(finish, R.id.code_text, wrong(code));
        tap(finish, R.id.right_button);
        assertEquals("Error getting Verification Info.  Please try again.", awaitDialog());
        assertFalse(user.flag("verified"));

        type(finish, R.id.code_text, code);
        tap(finish, R.id.right_button);
        // The right code ends at the poll list, and the server stores the verified phone for the
        // user.
        awaitStarted(finish, PollListActivity.class);
        assertTrue(user.flag("verified"));
        assertEquals("5552013344", server.profiles.phones.get(user.id));
    }

    @Test
    public void replyAfterLeavingShowsNothing() throws Exception {
        ActivityController<StartVerifyActivity> c = Robolectric.buildActivity(StartVerifyActivity.class).setup();
        type(c.get(), R.id.phone_number_text, "555-0101");
        // Because the tap and the teardown happen inside one synchronized block on server, any
        // work that locks server waits until the activity is destroyed; finishTasks then lets the
        // reply arrive, and it must show no dialog.
        synchronized (server) {
            tap(c.get(), R.id.right_button);
            c.pause().stop().destroy();
        }
        finishTasks();
        assertNull(shownDialog());
    }

    @Test
    public void phoneAndCodeRefusals() throws Exception {
        StartVerifyActivity start = openStart();
        // Refusals come in order: an empty field, 555-0101, which is rejected as invalid, and then
        // a number kate already holds, which matches despite the spaces; none of them starts the
        // next screen.
        tap(start, R.id.right_button);
        assertEquals("Please enter a phone number", awaitDialog());
        type(start, R.id.phone_number_text, "555-0101");
        tap(start, R.id.right_button);
        assertEquals("Invalid phone number entered.", awaitDialog());
        server.profiles.phones.put(server.accounts.create("kate", "secret2", false).id, "5550001111");
        type(start, R.id.phone_number_text, "555 000 1111");
        tap(start, R.id.right_button);
        assertEquals("Phone Number is already in use by another account.", awaitDialog());
        assertNull(shadowOf(start).getNextStartedActivity());

        type(start, R.id.phone_number_text, "5552019999");
        // The same number is sent three times, each opening FinishVerifyActivity, and the fourth
        // send is refused.
        for (int i = 0; i < 3; i++) {
            tap(start, R.id.right_button);
            awaitStarted(start, FinishVerifyActivity.class);
        }
        tap(start, R.id.right_button);
        assertEquals("Too many SMS messages sent.", awaitDialog());

        // FinishVerifyActivity is built on its own, and the code it checks is the one texted to
        // 5552019999 above.
        FinishVerifyActivity finish = Robolectric.buildActivity(FinishVerifyActivity.class).setup().get();
        tap(finish, R.id.right_button);
        assertEquals("Please enter a code", awaitDialog());
        type(finish, R.id.code_text, wrong(smsCode("5552019999")));
        // Four wrong codes each bring the retry message; the fifth attempt gets "Too many tries."
        // and the user stays unverified.
        for (int i = 0; i < 4; i++) {
            tap(finish, R.id.right_button);
            assertEquals("Error getting Verification Info.  Please try again.", awaitDialog());
        }
        tap(finish, R.id.right_button);
        assertEquals("Too many tries.", awaitDialog());
        assertFalse(user.flag("verified"));
    }
}
