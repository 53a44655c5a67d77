package com.valvoza.soh;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.SetupNewProfileActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.profile.SetupNewProfileTabletActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.service.SaveUserPushTokenService;

import java.io.File;

/**
 * The launcher activity: keeps a pushed notification's type and id for the screens to route, then
 * hands on to the sign-up start (no stored access token) or the poll list, phone or tablet, where
 * it also registers a kept push token with the server.
 */
public class ShowOfHands extends Activity {
    private static final String TAG = "ShowOfHands";

    public static double latitude;
    public static double longitude;

    public static String lastNotificationType = "";
    public static String lastNotificationId = "0";
    public static String lastNotificationPollId = "0";

    public static String push_sender_id = "";
    public static String admob_publisher_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handOn(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handOn(intent);
    }

    private void handOn(Intent intent) {
        if (intent.getStringExtra("ntype") != null) {
            lastNotificationType = intent.getStringExtra("ntype");
            lastNotificationId = intent.getStringExtra("nid") != null ? intent.getStringExtra("nid") : "0";
            // A new-poll push (NP, PS) carries the poll's own id as its nid.
            if ("NP".equals(lastNotificationType) || "PS".equals(lastNotificationType)) lastNotificationPollId = lastNotificationId;
        }

        SettingsHelper.loadPreferences(this);
        Class<?> next;
        if (SettingsHelper.accessToken.length() < 1) {
            next = isTablet() ? SetupNewProfileTabletActivity.class : SetupNewProfileActivity.class;
        } else {
            next = isTablet() ? TabletActivity.class : PollListActivity.class;
            // A push token that came before sign-in (or changed since) is registered for this user.
            if (SettingsHelper.pushToken.length() > 0) {
                final SaveUserPushTokenService register = new SaveUserPushTokenService(getApplicationContext());
                new Thread(register::run).start();
            }
        }
        Log.d(TAG, "starting " + next.getSimpleName() + ", notification " + lastNotificationType);
        startActivity(new Intent(this, next));
        finish();
    }

    /** Smallest screen width of 600dp and up. */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void showGenericAlert(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /** Decodes the file at the largest power-of-two reduction that is still at least reqWidth x reqHeight. */
    public static Bitmap decodeSampleImage(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /** No key is kept in this build; the billing helper gets an empty one. */
    public static String getBillingKey() {
        return "";
    }
}
