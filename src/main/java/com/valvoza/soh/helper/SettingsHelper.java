/*
 * Holds a few app settings in static fields that loadPreferences fills from the "SOHPreferences"
 * store and savePreferences writes back, so they must be loaded before use and saved after
 * changes. The rate-this-app prompt uses them too: showFeedbackDialog checks the stored user
 * profile and nextFeedback, then sends the tapped choice to rateApp, remindRateApp or noRateApp.
 * Yes and No mark the profile and report the answer on a background task, while Remind Me Later
 * only moves nextFeedback a week ahead and saves it.
 */
package com.valvoza.soh.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.Date;

public class SettingsHelper {

    /**
     * Seconds since the epoch, as the load default shows, while nextFeedback is compared with
     * milliseconds.
     */
    public static long lastAd;
    static public String kSettingsLastAdKey = "kSettingsLastAdKey";

    public static long nextFeedback;
    static public String kSettingsNextFeedbackKey = "kSettingsNextFeedbackKey";

    public static int acceptedTC;
    static public String kSettingsAcceptedTCKey = "kSettingsAcceptedTCKey";

    public static String accessToken;
    static public String kSettingsAccessTokenKey = "kSettingsAccessTokenKey";

    public static String pushToken;
    static public String kSettingsPushTokenKey = "kSettingsPushTokenKey";

    public SettingsHelper() {

    }

    /**
     * Writes all five static fields in one batch; the context must be an Activity or the cast
     * throws ClassCastException, and commit writes on the calling thread.
     */
    public static void savePreferences(Context context) {
        SharedPreferences settings = ((Activity) context).getSharedPreferences("SOHPreferences", 0);
        SharedPreferences.Editor prefEditor = settings.edit();

        prefEditor.putString(kSettingsAccessTokenKey, accessToken);
        prefEditor.putLong(kSettingsNextFeedbackKey, nextFeedback);
        prefEditor.putLong(kSettingsLastAdKey, lastAd);
        prefEditor.putInt(kSettingsAcceptedTCKey, acceptedTC);
        prefEditor.putString(kSettingsPushTokenKey, pushToken);
        prefEditor.commit();
    }

    /**
     * Missing keys give empty tokens, zero for nextFeedback and acceptedTC, and a recent time for
     * lastAd; same Activity requirement as savePreferences.
     */
    public static void loadPreferences(Context context) {
        SharedPreferences settings = ((Activity) context).getSharedPreferences("SOHPreferences", 0);

        accessToken = settings.getString(kSettingsAccessTokenKey, "");
        nextFeedback = settings.getLong(kSettingsNextFeedbackKey, 0);
        /* default: 9000 seconds before now */
        lastAd = settings.getLong(kSettingsLastAdKey, (new Date().getTime() / 1000) - (1000 * 9));
        acceptedTC = settings.getInt(kSettingsAcceptedTCKey, 0);
        pushToken = settings.getString(kSettingsPushTokenKey, "");
    }

    /**
     * Each check returns early, so the dialog appears only with no earlier rating answer, at least
     * 200 votes, 90 days since joining and nextFeedback passed.
     */
    public static void showFeedbackDialog(final Context context) {
        SohDataProvider sohDataProvider = new SohDataProvider(context);
        final UserProfile userProfile = sohDataProvider.getUserProfile();
        sohDataProvider.close();

        if (userProfile.rateAppNo || userProfile.rateAppYes) {
            Log.d("SettingsHelper", "already rated");
            return;
        }

        Date todayDate = new Date();

        /* must have cast at least 200 votes */
        if ((userProfile.leftVotes + userProfile.rightVotes) < 200) {
            Log.d("SettingsHelper", "not enough votes or not 90 days");
            return;
        }

        /* must be using the app for at least 90 days (joined is in seconds) */
        long joinedMillis = userProfile.joined * 1000L;
        // The L suffix keeps the product in long arithmetic: 90 days is 7,776,000,000 ms, above
        // the int maximum of 2,147,483,647.
        long ninetyDaysMillis = 1000L * 60 * 60 * 24 * 90;

        // Example: joined = 1,000,000 s is 1,000,000,000 ms, so the prompt stays blocked until the
        // clock passes 8,776,000,000 ms.
        if (joinedMillis + ninetyDaysMillis > todayDate.getTime()) {
            Log.d("SettingsHelper", "not enough votes or not 90 days");
            return;
        }

        if (todayDate.getTime() > nextFeedback) {
            CharSequence options[] = new CharSequence[]{"Yes", "Remind Me Later", "No"};
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Please take a moment and rate this app.");

                // Item indexes follow the options array: 0 Yes, 1 Remind Me Later, 2 No.
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                SettingsHelper.rateApp(context);
                                break;
                            case 1:
                                SettingsHelper.remindRateApp(context);
                                break;
                            case 2:
                                SettingsHelper.noRateApp(context);
                                break;
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets rateAppYes so showFeedbackDialog stops asking, reports "y" through the instance
     * overload, then opens the store listing.
     */
    public static void rateApp(Context context) {
        SohDataProvider sohDataProvider = new SohDataProvider(context);
        UserProfile userProfile = sohDataProvider.getUserProfile();
        userProfile.rateAppYes = true;
        sohDataProvider.saveUserProfile(userProfile);
        sohDataProvider.close();

        // An instance is needed because AppFeedBackTask is an inner class bound to a
        // SettingsHelper.
        SettingsHelper settingsHelper = new SettingsHelper();
        settingsHelper.rateApp("y");

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valvoza.soh&hl=en"));
        context.startActivity(browserIntent);
    }

    public static void remindRateApp(Context context) {
        // 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, which still fits in int before it is added to
        // the long time.
        nextFeedback = (new Date()).getTime() + (1000 * 60 * 60 * 24 * 7); /* reask in a week */
        savePreferences(context);
    }

    /**
     * Sets rateAppNo so the prompt is not shown again, and reports "n" without opening any page.
     */
    public static void noRateApp(Context context) {
        SohDataProvider sohDataProvider = new SohDataProvider(context);
        UserProfile userProfile = sohDataProvider.getUserProfile();
        userProfile.rateAppNo = true;
        sohDataProvider.saveUserProfile(userProfile);
        sohDataProvider.close();

        SettingsHelper settingsHelper = new SettingsHelper();
        settingsHelper.rateApp("n");
    }

    public void rateApp(String response) {
        AppFeedBackTask task = new AppFeedBackTask();
        task.execute(response);
    }

    private class AppFeedBackTask extends AsyncTask<String, Void, Void> {
        /**
         * The response is the single parameter passed by rateApp(String); SohService.appFeedback
         * runs on the AsyncTask worker thread, so rateApp returns at once.
         */
        protected Void doInBackground(String... params) {

            String response = params[0];
            SohService.appFeedback(response);
            return null;
        }

        protected void onPostExecute(Void result) {
        }
    }
}
