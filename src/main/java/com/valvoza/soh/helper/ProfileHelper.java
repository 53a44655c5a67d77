/*
 * Looks up profiles by screen name and gates features for guest users. Each guest check reads the
 * stored UserProfile through a new SohDataProvider and closes the provider before testing the
 * guest flag. Two of the checks also show a dialog offering sign-up.
 */
package com.valvoza.soh.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.activity.profile.GuestSignupActivity;
import com.valvoza.soh.model.NetworkingProfiles;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class ProfileHelper {

    public static String TAG = "ProfileHelper";

    /**
     * Scans in iteration order and returns the first profile whose screen_name equals screenName
     * exactly, case included. It returns null when nothing matches or the iterable is empty.
     */
    public static JSONObject findProfileByScreenName(String screenName, Iterable<JSONObject> profileIterable) {
        for (JSONObject p : profileIterable) {
            if (JsonDataHelper.getString(p, "screen_name").equals(screenName)) {
                return p;
            }
        }
        return null;
    }

    /**
     * True when screenName is in the list NetworkingProfiles.getFollowing() returns at the time of
     * the call.
     */
    public static boolean alreadyFollowing(String screenName) {
        return findProfileByScreenName(screenName, NetworkingProfiles.getFollowing())!=null;
    }

    /**
     * A plain check that shows no dialog; ProfileHelper uses it where navigation depends on guest
     * state.
     */
    public static boolean isGuestProfile(Context context) {
        SohDataProvider dp = new SohDataProvider(context);
        UserProfile up = dp.getUserProfile();
        dp.close();

        if (up.guest) {
            return true;
        }
        return false;
    }

    /**
     * For guests, shows the login prompt and returns true straight away without waiting for a
     * choice. The caller has to stop the action itself, as selectItem does. Members get false and
     * no dialog.
     */
    public static boolean checkGuestStatus(final Context context) {

        SohDataProvider dp = new SohDataProvider(context);
        UserProfile up = dp.getUserProfile();
        dp.close();

        // check to see if logged in
        Log.d(TAG, "checking guest status");
        if (up.guest) {
            Log.d(TAG, "I'm a guest");
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("You must be logged in to use this feature")
                    .setCancelable(true)
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        // Empty handler: the button only dismisses the dialog.
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    })
                    .setPositiveButton("Sign Up/Login", new DialogInterface.OnClickListener() {
                        // Opens sign-up on top of the current screen without finishing it.
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent i = new Intent(context, GuestSignupActivity.class);
                            context.startActivity(i);
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        Log.d(TAG, "I'm not a guest.");
        return false;
    }

    /**
     * Same flow as checkGuestStatus but with a message about what an account offers. The return
     * value tells the caller whether the dialog was shown.
     */
    public static boolean guestStatusReminder(final Context context) {

        SohDataProvider dp = new SohDataProvider(context);
        UserProfile up = dp.getUserProfile();
        dp.close();

        if (up.guest) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Creating an account lets you follow SOH members, ask questions, and see who you agree with most.")
                    .setCancelable(true)
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    })
                    .setPositiveButton("Sign Up/Login", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent i = new Intent(context, GuestSignupActivity.class);
                            context.startActivity(i);
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return false;
    }

}
