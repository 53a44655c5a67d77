package com.valvoza.soh.submit;

import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.robolectric.RuntimeEnvironment;

/** Accounts and polls for the submit tests. */
abstract class SubmitTestBase extends ServerTestBase {

    /** Signs in a user followed by one account per gender given (the first one a parent), the device holding the fresh profile. */
    static Accounts.User signInFollowed(String name, String... followerGenders) throws Exception {
        Accounts.User me = signIn(name, "secret1");
        for (int i = 0; i < followerGenders.length; i++) {
            Accounts.User f = server.accounts.create(name + "-fan" + i, "pw", false);
            f.fields.put("gender", followerGenders[i]);
            f.fields.put("householdstatus", i == 0 ? "Married (w/kids)" : "Single (no kids)");
            server.people.follow(f, me);
        }
        store(me);
        return me;
    }

    /** Stores the server's profile of u on the device, as a profile refresh does. */
    static void store(Accounts.User u) throws Exception {
        SohDataProvider sdp = new SohDataProvider(RuntimeEnvironment.getApplication());
        UserProfile up = sdp.getUserProfile();
        up.loadDataFromServer(server.accounts.profileJson(u));
        sdp.saveUserProfile(up);
        sdp.close();
    }

    static Polls.Poll lastPoll() {
        return server.polls.polls.get(server.polls.polls.size() - 1);
    }
}
