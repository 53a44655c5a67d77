/*
 * Turns a poll's JSON into share actions: two chooser dialogs map a tapped item to shareFollowers,
 * shareBrowser or shareOther, and separate methods build intents for Twitter, Facebook, mail and
 * SMS. The intent builders take their text from the "question" and "short_url" keys of the object
 * given, and all of them launch through the context passed to the constructor, which must be able
 * to show dialogs and start activities.
 */
package com.valvoza.soh.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.activity.ShareOnFacebookActivity;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class SharingHelper {

    private Context context;

    public SharingHelper(Context context) {
        this.context = context;
    }

    /**
     * Index 0 posts to followers, 1 opens the link, 2 opens the system share sheet; shareAction
     * offers the same list without Followers, so its indexes are one lower.
     */
    public void shareAllAction(final JSONObject jsonObject) {
        CharSequence options[] = new CharSequence[]{"Followers", "Open in Chrome", "Other"};

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Share This Question");

            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            shareFollowers(jsonObject);
                            break;
                        case 1:
                            shareBrowser(jsonObject);
                            break;
                        case 2:
                            shareOther(jsonObject);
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

    public void shareAction(final JSONObject jsonObject) {
        CharSequence options[] = new CharSequence[]{"Open in Chrome", "Other"};

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Share This Question");

            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            shareBrowser(jsonObject);
                            break;
                        case 1:
                            shareOther(jsonObject);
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

    /**
     * Sends only the link, not the question; optString does not throw when "short_url" is absent,
     * unlike getString in shareBrowser.
     */
    public void shareOther(JSONObject jsonObject) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "Check out this Show of Hands poll " + jsonObject.optString("short_url"));
        share.setType("text/plain");
        context.startActivity(share);
    }

    public void shareFollowers(final JSONObject json) {
        // The confirmation below follows right after this call without checking its result, and
        // can only be closed with OK.
        SohService.reaskQuestion(json);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Question Shared to Followers!")

                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both keys are read with getString, so a missing "question" or "short_url" throws
     * JSONException, which the catch prints, and no page opens.
     */
    public void shareBrowser(JSONObject json) {
        try {
            String question = json.getString("question");
            String shortUrl = json.getString("short_url");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);


            // ACTION_VIEW on the short URL lets the system pick a browser for the poll page.
            shareIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(shortUrl));

            context.startActivity(shareIntent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the tweet page with the question and its link filled in.
     */
    public void shareTwitter(JSONObject json) {
        // Uri.encode escapes the whole text as one query value, so spaces become %20 and an & or ?
        // in the question cannot break the URL.
        String text = json.optString("question") + " " + json.optString("short_url");
        Intent tweet = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text)));
        context.startActivity(tweet);
    }

    /**
     * Opens the Facebook post screen for the question and its link.
     */
    public void shareFacebook(JSONObject json) {
        // An explicit intent, so the app's own ShareOnFacebookActivity receives the three extras.
        Intent intent = new Intent(context, ShareOnFacebookActivity.class);
        intent.putExtra("facebookMessage", "Check out this poll " + json.optString("short_url"));
        intent.putExtra("questionText", json.optString("question"));
        intent.putExtra("questionLink", json.optString("short_url"));
        context.startActivity(intent);
    }

    /**
     * Opens a mail app with the question as subject and the question and link as body.
     */
    public void shareMail(JSONObject json) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps; when none is
        // installed startActivity throws and the catch only prints it.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, json.optString("question"));
        mail.putExtra(Intent.EXTRA_TEXT, "Check out this poll: " + json.optString("question") + " " + json.optString("short_url"));
        try {
            context.startActivity(mail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a messaging app with the question and link as the text.
     */
    public void shareSms(JSONObject json) {
        // The "sms_body" extra carries the text to the messaging app picked for the smsto: URI; a
        // missing app is handled as in shareMail.
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        sms.putExtra("sms_body", "Check out this poll: " + json.optString("question") + " " + json.optString("short_url"));
        try {
            context.startActivity(sms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
