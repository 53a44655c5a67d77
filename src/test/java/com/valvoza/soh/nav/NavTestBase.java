package com.valvoza.soh.nav;

import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;

/** Resets the statics the nav screens read; signs people in at a zip code. */
abstract class NavTestBase extends ServerTestBase {

    @Before
    public void resetStatics() {
        ShowOfHands.lastNotificationPollId = "";
        TabletActivity.selected = "POLLS";
    }

    /** Signs in a member (a guest for a null password) whose profile, here and on the server, has the zip code. */
    static Accounts.User user(String name, String password, String zip) throws Exception {
        Accounts.User u = signIn(name, password);
        u.fields.put("zipcode", zip);
        UserProfile up = stored();
        up.zipCode = zip;
        save(up);
        return u;
    }
}
