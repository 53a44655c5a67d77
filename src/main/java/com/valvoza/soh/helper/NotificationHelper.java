/*
 * Acts on the last push notification, which is recorded in static fields of ShowOfHands. For types
 * NP and PS, checkPendingNotifications opens the poll list at once, optionally set up to search
 * one poll id. Types POLL, NM, NF, NA and CANDIDATE fetch the notification detail in
 * LoadNotificationTask. Its onPostExecute opens the comment, message or profile screen that fits
 * the type, then resets the stored type and ids. mContext carries the activity from the check to
 * the task's result.
 */
package com.valvoza.soh.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.PollCommentsActivity;
import com.valvoza.soh.activity.messages.MessageDetailActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class NotificationHelper {

    /**
     * Assigned before each task starts and read in onPostExecute; a later check overwrites it.
     */
    static Context mContext;

    public static void checkPendingNotifications(Activity context) {
        Log.d("NotificationHelper","checking pending " + ShowOfHands.lastNotificationType);
        // The type is cleared at once so a repeated check won't reopen the list. The poll-list
        // settings go into the shared GlobalState before the list is started.
        if ("NP".equals(ShowOfHands.lastNotificationType) || "PS".equals(ShowOfHands.lastNotificationType)) {
            ShowOfHands.lastNotificationType = "";
            ((GlobalState)context.getApplication()).pollListType = 0;

            ((GlobalState)context.getApplication()).shouldReloadPolls = true;
            // Only a non-empty id that parses to a positive number switches to list type 11 with
            // the id as search value. For example, "42" gives pollListType 11 and pollSearchValue
            // "42", while "0" or "" keeps type 0. A non-numeric id throws NumberFormatException.
            // The id is then reset to "0" so it is used once.
            if (ShowOfHands.lastNotificationPollId!=null && ShowOfHands.lastNotificationPollId.length()>0 && Long.parseLong(ShowOfHands.lastNotificationPollId)>0) {
                ((GlobalState)context.getApplication()).pollListType = 11;
                ((GlobalState)context.getApplication()).pollSearchValue = ShowOfHands.lastNotificationPollId;
                ShowOfHands.lastNotificationPollId = "0";
            }
            // This branch returns without resetting lastNotificationId.
            Intent intent = new Intent(context, PollListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("startList","all");
            context.startActivity(intent);
            return;
        }

        // The remaining types start the same fetch, and Long.valueOf throws on a non-numeric id.
        // The type stays set until onPostExecute, which branches on it.
        if ("POLL".equals(ShowOfHands.lastNotificationType)) {
            Log.d("NotificationHelper","loading a comment to scroll to");
            mContext = context;
            (new LoadNotificationTask()).execute(Long.valueOf(ShowOfHands.lastNotificationId));
        }

        if ("NM".equals(ShowOfHands.lastNotificationType)) {
            mContext = context;
            (new LoadNotificationTask()).execute(Long.valueOf(ShowOfHands.lastNotificationId));
        }

        if ("NF".equals(ShowOfHands.lastNotificationType) || "NA".equals(ShowOfHands.lastNotificationType)) {
            mContext = context;
            (new LoadNotificationTask()).execute(Long.valueOf(ShowOfHands.lastNotificationId));
        }

        // onPostExecute has no CANDIDATE branch, so this fetch ends only in the reset of the
        // stored fields.
        if ("CANDIDATE".equals(ShowOfHands.lastNotificationType)) {
            mContext = context;
            (new LoadNotificationTask()).execute(Long.valueOf(ShowOfHands.lastNotificationId));
        }
    }


    private static class LoadNotificationTask extends AsyncTask<Long, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Long... params) {
            return SohService.loadNotificationDetail(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            super.onPostExecute(data);

            // A null result returns before the reset, so the type and ids stay set and a later
            // check tries again.
            if (data == null) {
                return;
            }

            if ("POLL".equals(ShowOfHands.lastNotificationType)) {
                Log.d("NotificationActivity", "going to a comment");
                if (data != null) {
                    Intent i = new Intent(mContext, PollCommentsActivity.class);
                    // If the detail has no poll object, optJSONObject returns null and toString
                    // throws. The catch returns early, which also skips the reset.
                    try {
                        i.putExtra("poll", data.optJSONObject("poll").toString());
                        i.putExtra("scroll", data.optLong("entity_id"));
                        mContext.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

            // A new-message notification navigates only when the detail carries a message object;
            // otherwise it goes straight to the reset.
            if ("NM".equals(ShowOfHands.lastNotificationType) && data.optJSONObject("message") != null) {
                Log.d("NotificationHelper", "going to a new message");
                Intent i = new Intent(mContext, MessageDetailActivity.class);
                i.putExtra("message", data.optJSONObject("message").toString());
                mContext.startActivity(i);
            }

            if ("NF".equals(ShowOfHands.lastNotificationType) || "NA".equals(ShowOfHands.lastNotificationType)) {
                Log.d("NotificationActivity", "going to a profile");
                if (data != null) {
                    Log.d("NotificationActivity", "data wasn't null");
                    Intent i = new Intent(mContext, ProfileDetailActivity.class);
                    i.putExtra("screen_name", data.optString("profile_screen_name"));
                    mContext.startActivity(i);
                } else {
                    Log.d("NotificationActivity", "data was null");
                }
            }

            // Clearing the recorded notification keeps the same one from being handled twice.
            ShowOfHands.lastNotificationType = "";
            ShowOfHands.lastNotificationId = "0";
            ShowOfHands.lastNotificationPollId = "0";

        }
    }
}
