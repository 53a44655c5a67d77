package com.valvoza.soh.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.Categories;
import com.valvoza.soh.model.NetworkingProfiles;
import com.valvoza.soh.model.PollQuestions;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.profile.UpdateAvatarService;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app's REST client: one static method per server call.
 * <p>
 * Every request carries {@code access_token} (SettingsHelper.accessToken): POST as a form field
 * (application/x-www-form-urlencoded, UTF-8), GET as a query parameter. A = kServerBaseAddress,
 * B = kServerBaseAddressB, both read at call time. Only a 200 reply counts; its body is JSON. Any
 * other status, a 401 or a network error is a failure (the "on failure" value below). Flags and
 * counts are JSON numbers (0/1), dates are yyyy-MM-ddTHH:mm:ssZ, ids are numbers.
 * <pre>
 * method                        verb path                              fields / query            200 reply (failure)
 * -- accounts ---------------------------------------------------------------------------------------------------
 * getStateForZip                GET  A/profiles/state_for_zip          zip                       {state, state_code} (unknown zip: 404 -> null)
 * screenNameIsAvailable         GET  A/profiles/screen_name_available  screen_name               {available: 0|1} (false)
 * validScreenNamePassword       POST A/profiles/sign_in                screen_name, password     PROFILE + access_token (bad: 401 -> null)
 * createProfileOnServer         POST A/profiles/sign_up                screen_name, password,    PROFILE + access_token (taken: 409 -> null)
 *                                                                      zip, state_code
 * createGuestProfileOnServer    POST A/profiles/guest                  device_id, zip            PROFILE (is_guest 1) + access_token (null)
 * updateGuestProfileOnServer    POST A/profiles/convert_guest          screen_name, password     PROFILE, token kept (null)
 * setPasswordForProfile         POST A/profiles/set_password           screen_name, uid, password PROFILE (null)
 * sendPasswordReset             POST A/profiles/password_reset         screen_name, email        {ok: 1} (null)
 * checkLostPasswordCreds        POST A/profiles/check_credentials      screen_name, yob, zip     {ok: 0|1} (false)
 * changePasswordOtherCreds      POST A/profiles/change_password        screen_name, yob, zip,    {ok: 0|1} (false)
 *                                                                      password
 * -- own profile ------------------------------------------------------------------------------------------------
 * refreshProfile                GET  B/api/v2/profiles/me              -                         PROFILE (null)
 * saveUserProfile               POST B/api/v2/profiles/update          PROFILE_FIELDS            PROFILE
 * getProfileColleges            GET  B/api/v2/profiles/colleges        -                         {colleges: [{name, location, selected: 0|1}]} ([])
 * saveProfileColleges           POST B/api/v2/profiles/colleges        colleges = JSON array of the selected names   {ok: 1}
 * updateAvatar                  (UpdateAvatarService: multipart POST B/api/v2/profiles/avatar_update)
 * recordPurchase(type[, poll])  POST B/api/v2/profiles/purchase        type (power|ads|filters|promote)[, p]        {ok: 1}
 * appFeedback                   POST A/profiles/app_feedback           r (y|n)                   {ok: 1}
 * register_for_push_notifications POST A/profiles/register_device      token, push_type=gcm      any
 * -- polls ------------------------------------------------------------------------------------------------------
 * loadPollQuestions(4 args)     GET  B/api/v2/polls                    page, list_type, search   {polls: [POLL], ad_interval: long seconds} (null)
 * loadPollQuestions(5 args)     GET  B/api/v2/polls                    page, list_type, search,  same; fills PollQuestions.newPollQuestions
 *                                                                      screen_name, scope        (null on failure), hasError, adInterval
 * loadPublishedPolls            GET  B/api/v2/polls                    page=0, list_type=3, search=screen name       same ([])
 * voteAction                    POST B/api/v2/polls/vote               p, a (answer id)          POLL
 * flagPoll / favoriteQuestion / unfavoriteQuestion / ignoreQuestion / reaskQuestion / closeQuestion
 *                               POST B/api/v2/polls/flag|favorite|unfavorite|ignore|reask|close   p    {ok: 1}
 * getPivotFavorites             GET  B/api/v2/polls/pivot_favorites    p                         {favorites: [{id, question, left_answer, right_answer}]} ([])
 * getPivot                      GET  B/api/v2/polls/pivot              p, f (favorite id)        {LL, LR, RL, RR: int, right_poll_raw: {left, right: int}} (null)
 * getSystemStatus               GET  B/api/v2/status                   -                         {status: "Ok" | message} (null)
 * loadPollCategories            GET  B/api/v2/categories               -                         {categories: [{name, flag: long, selected: 0|1}]} ([])
 * savePollCategories([list])    POST B/api/v2/categories               selected = comma-joined flags of selected ones  {ok: 1}
 * presubmitQuestion             POST B/api/v2/polls/presubmit          q, l, r, t                {target: {female, male, democrat, independent,
 *                                                                                                republican, ios, android, parents: int}} (null)
 * submitPollQuestion            POST B/api/v2/polls/submit             q, l, r, t, cat, u, c     {poll: POLL} (Handler what=1 on failure)
 * -- comments ---------------------------------------------------------------------------------------------------
 * getPollCommentsArray          GET  B/api/v2/polls/comments           p, page (from 1), sort (2 newest threaded | 8 most liked)
 *                                                                                                {comments: [COMMENT]} (null)
 * postComment / postReply       POST B/api/v2/polls/comment            p, text[, parent]         COMMENT
 * likeComment / unlikeComment / flagComment   POST B/api/v2/comments/like|unlike|flag   c        {ok: 1}
 * -- people -----------------------------------------------------------------------------------------------------
 * loadPeopleProfiles, getPeopleProfiles   GET B/api/v2/people          -                         {following, followers, featured: [PERSON]}
 * searchForPeople               GET  B/api/v2/people/search            q                         {results: [PERSON]}
 * followUser / unfollowUser / ignoreUser / unignoreUser   POST B/api/v2/people/follow|unfollow|ignore|unignore   screen_name   {ok: 1}
 * loadPublicProfile             GET  B/api/v2/people/profile           screen_name               PUBLIC_PROFILE (unknown: 404 -> null)
 * loadAgreement                 GET  B/api/v2/people/agreement         screen_name               {agreement: double percent 0..100} (0)
 * -- messages, notifications, representatives -------------------------------------------------------------------
 * getMessages                   GET  B/api/v2/messages                 page                      {messages: [MESSAGE], one per conversation} ([])
 * getMessageDetail              GET  B/api/v2/messages/thread          m (conversation root id)  {messages: [MESSAGE], root first} ([])
 * sendMessage                   POST B/api/v2/messages/send            to, text, parent (root id, 0 = new)          MESSAGE
 * deleteMessage                 POST B/api/v2/messages/delete          m                         {ok: 1}
 * loadNotifications             GET  B/api/v2/notifications            -                         {notifications: [NOTIFICATION]} ([])
 * loadNotificationDetail        GET  B/api/v2/notifications/detail     id                        {poll: POLL, message: MESSAGE, url, profile_screen_name,
 *                                                                                                entity_id: long} (only the keys that apply) (null)
 * loadRepresentatives           GET  B/api/v2/representatives          zip                       {representatives: [LEGISLATOR]} (empty or failure: null)
 *
 * PROFILE: screen_name, uid (the profile's UUID text), zipcode, state, state_code, yob, gender, party, householdstatus, income, race, religion,
 *   education_level, email, user_location, about_url, avatar_url, avatar_large_url, colleges (text),
 *   majority_data (text of a JSON array of {profile_screen_name, profile_avatar, profile_state, profile_following: int}),
 *   created; ints: id, comment_count, left_votes, right_votes, follower_count, following_count, my_poll_upvotes,
 *   my_poll_downvotes, total_poll_upvotes, total_poll_downvotes, published_polls; 0/1: stats_visible, commenting, noads,
 *   filters, pro, power, enterprise, is_guest, moderator, administrator, rate_app_yes, rate_app_no, accepted_rules,
 *   verified, notify_newpoll, notify_newuserpoll, notify_agree, notify_reply, notify_like, notify_follower,
 *   notify_message, notify_reask, notify_candidate_comments, notify_candidate_news, notify_candidate_polls,
 *   notify_mention, notify_poll_parent_comment, notify_poll_close.
 * PROFILE_FIELDS (saveUserProfile, flags sent as "0"/"1"): screen_name, zipcode, state, state_code, user_location,
 *   about_url, yob, email, gender, party, householdstatus, income, race, religion, education_level, commenting,
 *   stats_visible and the 14 notify_* names above.
 * PUBLIC_PROFILE: screen_name, location, avatar_url, avatar_large_url, about_url, special_title, created; ints:
 *   followers_count, following_count, comment_count, left_votes, right_votes, published_polls, my_poll_upvotes,
 *   my_poll_downvotes, total_poll_upvotes, total_poll_downvotes; 0/1: being_followed, being_ignored, stats_visible,
 *   pro, power, enterprise.
 * POLL: id, type (Standard|Photo|Showdown|StandardControl|MultiControl|Announcement|rupdescription), question,
 *   left_answer, right_answer, answer ("" = not voted), answer_id, open (0/1), summary ({"answer text": count}),
 *   created, post_date, submitter_joined, submitter_verified, submitter_id, reasker_id, screen_name ("" = the app),
 *   avatar_url, location, image_url, large_image_url, left_image_url, right_image_url, left_large_image_url,
 *   right_large_image_url, category, category_id (= a category flag), source_url, myvote, upvotes, downvotes,
 *   favorite_id, comment_count, randomized ([ "id,text" ]), left_answer_control, right_answer_control, short_url,
 *   results_url, pivot (0/1), pivot_left_answer, pivot_right_answer, c_ok (1 = comments allowed).
 * COMMENT: id, parent_id (0 = top level), screen_name, location, text, created, likes, like_id (>0 = liked by me),
 *   admin (0/1), follower_id (>0 = I follow the author), ignored_id (>0 = I ignore the author).
 * PERSON: screen_name, avatar_url, location, source ("newcomer" or "").
 * MESSAGE: id, parent_id (0 = conversation root), following (0/1: I follow the other party), sender_screen_name,
 *   recipient_screen_name, sender_avatar_url, recipient_avatar_url, message, created.
 * NOTIFICATION: id (int), entity (Poll|Comment|Message|Profile|CandidateComment|CandidateResource|CandidatePoll),
 *   reference_type ("Profile" or ""), poll_id, entity_id, candidate_id, created, message.
 * LEGISLATOR: govtrack_id, first_name, last_name, party (D|R|I), title ("Sen" = Senator), phone, fax, website,
 *   youtube_url, twitter_id.
 * </pre>
 * Sign-in, sign-up and guest creation store the reply's access_token in SettingsHelper.accessToken and save it
 * with SettingsHelper.savePreferences(ctx).
 */
public class SohService extends BaseService {

    private static final String TAG = "SohService";

    // ---- accounts ----

    /** Returns {"state", "stateCode"}, or null for an unknown zip. */
    public static Map<String, String> getStateForZip(String zip) {
        JSONObject result = object(get(kServerBaseAddress + "/profiles/state_for_zip", "zip", zip));
        if (result == null || result.optString("state", "").length() == 0) {
            return null;
        }
        Map<String, String> state = new HashMap<>();
        state.put("state", result.optString("state"));
        state.put("stateCode", result.optString("state_code"));
        return state;
    }

    public static boolean screenNameIsAvailable(String screenName) {
        JSONObject result = object(get(kServerBaseAddress + "/profiles/screen_name_available", "screen_name", screenName));
        return result != null && result.optInt("available") == 1;
    }

    public static JSONObject validScreenNamePassword(String screenName, String password, Context ctx) {
        return signedIn(post(kServerBaseAddress + "/profiles/sign_in", "screen_name", screenName, "password", password), ctx);
    }

    public static JSONObject createProfileOnServer(String screenName, String password, String zip, String stateCode, Context ctx) {
        return signedIn(post(kServerBaseAddress + "/profiles/sign_up", "screen_name", screenName, "password", password,
                "zip", zip, "state_code", stateCode), ctx);
    }

    public static JSONObject createGuestProfileOnServer(String deviceId, String zip, Context ctx) {
        return signedIn(post(kServerBaseAddress + "/profiles/guest", "device_id", deviceId, "zip", zip), ctx);
    }

    public static JSONObject updateGuestProfileOnServer(String screenName, String password) {
        return object(post(kServerBaseAddress + "/profiles/convert_guest", "screen_name", screenName, "password", password));
    }

    public static String setPasswordForProfile(String screenName, String uid, String password) {
        return post(kServerBaseAddress + "/profiles/set_password", "screen_name", screenName, "uid", uid, "password", password);
    }

    public static String sendPasswordReset(String screenName, String email) {
        return post(kServerBaseAddress + "/profiles/password_reset", "screen_name", screenName, "email", email);
    }

    public static boolean checkLostPasswordCreds(String screenName, String yob, String zip) {
        return ok(post(kServerBaseAddress + "/profiles/check_credentials", "screen_name", screenName, "yob", yob, "zip", zip));
    }

    public static boolean changePasswordOtherCreds(String screenName, String yob, String zip, String newPassword) {
        return ok(post(kServerBaseAddress + "/profiles/change_password", "screen_name", screenName, "yob", yob, "zip", zip,
                "password", newPassword));
    }

    // ---- own profile ----

    public static JSONObject refreshProfile() {
        return object(get(kServerBaseAddressB + "/api/v2/profiles/me"));
    }

    public static JSONObject saveUserProfile(UserProfile up) {
        return object(post(kServerBaseAddressB + "/api/v2/profiles/update",
                "screen_name", up.screenName, "zipcode", up.zipCode, "state", up.state, "state_code", up.stateCode,
                "user_location", up.userLocation, "about_url", up.aboutUrl, "yob", up.yearOfBirth, "email", up.email,
                "gender", up.gender, "party", up.party, "householdstatus", up.householdStatus, "income", up.income,
                "race", up.race, "religion", up.religion, "education_level", up.educationLevel,
                "commenting", flag(up.commenting), "stats_visible", flag(up.statsVisible),
                "notify_newpoll", flag(up.notifyNewPoll), "notify_newuserpoll", flag(up.notifyNewUserPoll),
                "notify_agree", flag(up.notifyAgree), "notify_reply", flag(up.notifyReply),
                "notify_like", flag(up.notifyLike), "notify_follower", flag(up.notifyNewFollower),
                "notify_message", flag(up.notifyMessage), "notify_reask", flag(up.notifyReask),
                "notify_candidate_comments", flag(up.notifyCandidateComments),
                "notify_candidate_news", flag(up.notifyCandidateNews),
                "notify_candidate_polls", flag(up.notifyCandidatePolls), "notify_mention", flag(up.notifyMention),
                "notify_poll_parent_comment", flag(up.notifyUserPollComments),
                "notify_poll_close", flag(up.notifyPollClose)));
    }

    public static List<JSONObject> getProfileColleges() {
        return orEmpty(list(object(get(kServerBaseAddressB + "/api/v2/profiles/colleges")), "colleges"));
    }

    public static String saveProfileColleges(List<JSONObject> colleges) {
        JSONArray selected = new JSONArray();
        for (JSONObject college : colleges) {
            if (college.optInt("selected") == 1) {
                selected.put(college.optString("name"));
            }
        }
        return post(kServerBaseAddressB + "/api/v2/profiles/colleges", "colleges", selected.toString());
    }

    public static String updateAvatar(Bitmap avatar) {
        return new UpdateAvatarService().run(avatar);
    }

    public static String recordPurchase(String type) {
        return post(kServerBaseAddressB + "/api/v2/profiles/purchase", "type", type);
    }

    public static String recordPurchase(String type, JSONObject poll) {
        return post(kServerBaseAddressB + "/api/v2/profiles/purchase", "type", type, "p", poll.optString("id"));
    }

    public static String appFeedback(String response) {
        return post(kServerBaseAddress + "/profiles/app_feedback", "r", response);
    }

    public static void register_for_push_notifications(Context ctx, String registrationId, UserProfile up) {
        String result = post(kServerBaseAddress + "/profiles/register_device", "token", registrationId, "push_type", "gcm");
        Log.d(TAG, "register_device: " + (result != null));
    }

    // ---- polls ----

    /** One page of polls, or null on failure. */
    public static List<JSONObject> loadPollQuestions(int page, int listType, String searchValue, Activity ctx) {
        return list(object(get(kServerBaseAddressB + "/api/v2/polls", "page", "" + page, "list_type", "" + listType,
                "search", searchValue)), "polls");
    }

    /**
     * Fills PollQuestions.newPollQuestions (null on failure), hasError and adInterval. The flag
     * (callers pass false) is not sent.
     */
    public static List<JSONObject> loadPollQuestions(String screenName, String scope, int page, int listType, boolean flag) {
        JSONObject result = object(get(kServerBaseAddressB + "/api/v2/polls", "page", "" + page, "list_type", "" + listType,
                "search", PollQuestions.searchValue, "screen_name", screenName, "scope", scope));
        PollQuestions.hasError = (result == null);
        PollQuestions.newPollQuestions = list(result, "polls");
        if (result != null) {
            PollQuestions.adInterval = result.optLong("ad_interval");
        }
        return PollQuestions.newPollQuestions;
    }

    public static List<JSONObject> loadPublishedPolls(String screenName) {
        return orEmpty(loadPollQuestions(0, 3, screenName, null));
    }

    public static JSONObject voteAction(String pollId, int answerId) {
        return object(post(kServerBaseAddressB + "/api/v2/polls/vote", "p", pollId, "a", "" + answerId));
    }

    public static String flagPoll(JSONObject poll) {
        return pollAction("flag", poll);
    }

    public static String favoriteQuestion(JSONObject poll) {
        return pollAction("favorite", poll);
    }

    public static String unfavoriteQuestion(JSONObject poll) {
        return pollAction("unfavorite", poll);
    }

    public static String ignoreQuestion(JSONObject poll) {
        return pollAction("ignore", poll);
    }

    public static String reaskQuestion(JSONObject poll) {
        return pollAction("reask", poll);
    }

    public static String closeQuestion(JSONObject poll) {
        return pollAction("close", poll);
    }

    public static List<JSONObject> getPivotFavorites(JSONObject poll) {
        return orEmpty(list(object(get(kServerBaseAddressB + "/api/v2/polls/pivot_favorites", "p", poll.optString("id"))),
                "favorites"));
    }

    public static JSONObject getPivot(int pollId, int favoriteId) {
        return object(get(kServerBaseAddressB + "/api/v2/polls/pivot", "p", "" + pollId, "f", "" + favoriteId));
    }

    public static String getSystemStatus() {
        JSONObject result = object(get(kServerBaseAddressB + "/api/v2/status"));
        return result == null ? null : result.optString("status");
    }

    /** Never null; also stored in Categories.data. */
    public static List<JSONObject> loadPollCategories() {
        Categories.data = orEmpty(list(object(get(kServerBaseAddressB + "/api/v2/categories")), "categories"));
        return Categories.data;
    }

    public static String savePollCategories() {
        return savePollCategories(Categories.data);
    }

    public static String savePollCategories(List<JSONObject> categories) {
        StringBuilder selected = new StringBuilder();
        for (JSONObject category : categories) {
            if (category.optInt("selected") == 1) {
                selected.append(selected.length() > 0 ? "," : "").append(category.optLong("flag"));
            }
        }
        return post(kServerBaseAddressB + "/api/v2/categories", "selected", selected.toString());
    }

    public static JSONObject presubmitQuestion(JSONObject question) {
        return object(post(kServerBaseAddressB + "/api/v2/polls/presubmit", "q", question.optString("question"),
                "l", question.optString("left_answer"), "r", question.optString("right_answer"), "t", question.optString("type")));
    }

    /**
     * Posts on a background thread, then sends handler what=2 with an HttpResponse holding the
     * reply body, or what=1 with an Exception.
     */
    public static void submitPollQuestion(final Handler handler, final JSONObject poll) {
        new Thread() {
            public void run() {
                String body = post(kServerBaseAddressB + "/api/v2/polls/submit", "q", poll.optString("question"),
                        "l", poll.optString("left_answer"), "r", poll.optString("right_answer"), "t", poll.optString("type"),
                        "cat", poll.optString("cat"), "u", poll.optString("source_url"), "c", poll.optString("census"));
                if (body == null) {
                    handler.sendMessage(Message.obtain(handler, 1, new Exception("poll submission failed")));
                    return;
                }
                BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
                response.setEntity(new StringEntity(body, "UTF-8"));
                handler.sendMessage(Message.obtain(handler, 2, response));
            }
        }.start();
    }

    // ---- comments ----

    /** One page of comments, or null on failure. */
    public static List<JSONObject> getPollCommentsArray(JSONObject poll, int page, int sortType) {
        return list(object(get(kServerBaseAddressB + "/api/v2/polls/comments", "p", poll.optString("id"),
                "page", "" + page, "sort", "" + sortType)), "comments");
    }

    public static JSONObject postComment(JSONObject poll, String text) {
        return object(post(kServerBaseAddressB + "/api/v2/polls/comment", "p", poll.optString("id"), "text", text));
    }

    public static JSONObject postReply(JSONObject poll, String text, int parentId) {
        return object(post(kServerBaseAddressB + "/api/v2/polls/comment", "p", poll.optString("id"), "text", text,
                "parent", "" + parentId));
    }

    public static String likeComment(JSONObject comment) {
        return post(kServerBaseAddressB + "/api/v2/comments/like", "c", comment.optString("id"));
    }

    public static String unlikeComment(JSONObject comment) {
        return post(kServerBaseAddressB + "/api/v2/comments/unlike", "c", comment.optString("id"));
    }

    public static String flagComment(String commentId) {
        return post(kServerBaseAddressB + "/api/v2/comments/flag", "c", commentId);
    }

    // ---- people ----

    /** Fills NetworkingProfiles.following, followers and featured; hasError on failure. */
    public static NetworkingProfiles loadPeopleProfiles() {
        NetworkingProfiles profiles = new NetworkingProfiles();
        JSONObject result = object(get(kServerBaseAddressB + "/api/v2/people"));
        profiles.hasError = (result == null);
        if (result != null) {
            fill(NetworkingProfiles.following, list(result, "following"));
            fill(NetworkingProfiles.followers, list(result, "followers"));
            fill(NetworkingProfiles.featured, list(result, "featured"));
        }
        return profiles;
    }

    /** Never null: an empty object on failure. */
    public static JSONObject getPeopleProfiles() {
        JSONObject result = object(get(kServerBaseAddressB + "/api/v2/people"));
        return result == null ? new JSONObject() : result;
    }

    /** Fills NetworkingProfiles.results (empty on failure). */
    public static void searchForPeople(String text) {
        fill(NetworkingProfiles.results, orEmpty(list(object(get(kServerBaseAddressB + "/api/v2/people/search", "q", text)),
                "results")));
    }

    public static String followUser(String screenName) {
        return peopleAction("follow", screenName);
    }

    public static String unfollowUser(String screenName) {
        return peopleAction("unfollow", screenName);
    }

    public static String ignoreUser(String screenName) {
        return peopleAction("ignore", screenName);
    }

    public static String unignoreUser(String screenName) {
        return peopleAction("unignore", screenName);
    }

    public static JSONObject loadPublicProfile(String screenName) {
        return object(get(kServerBaseAddressB + "/api/v2/people/profile", "screen_name", screenName));
    }

    public static double loadAgreement(String screenName) {
        JSONObject result = object(get(kServerBaseAddressB + "/api/v2/people/agreement", "screen_name", screenName));
        return result == null ? 0 : result.optDouble("agreement", 0);
    }

    // ---- messages, notifications, representatives ----

    public static List<JSONObject> getMessages(int page, Activity ctx) {
        return orEmpty(list(object(get(kServerBaseAddressB + "/api/v2/messages", "page", "" + page)), "messages"));
    }

    public static List<JSONObject> getMessageDetail(JSONObject message) {
        return orEmpty(list(object(get(kServerBaseAddressB + "/api/v2/messages/thread", "m", "" + rootId(message))),
                "messages"));
    }

    /** parentMessage null starts a new conversation. */
    public static JSONObject sendMessage(String toScreenName, JSONObject parentMessage, String text) {
        return object(post(kServerBaseAddressB + "/api/v2/messages/send", "to", toScreenName, "text", text,
                "parent", "" + (parentMessage == null ? 0 : rootId(parentMessage))));
    }

    public static String deleteMessage(int messageId) {
        return post(kServerBaseAddressB + "/api/v2/messages/delete", "m", "" + messageId);
    }

    public static List<JSONObject> loadNotifications() {
        return orEmpty(list(object(get(kServerBaseAddressB + "/api/v2/notifications")), "notifications"));
    }

    public static JSONObject loadNotificationDetail(long id) {
        return object(get(kServerBaseAddressB + "/api/v2/notifications/detail", "id", "" + id));
    }

    /** Null when there are none or the call failed. */
    public static JSONObject[] loadRepresentatives(String zip) {
        List<JSONObject> representatives = list(object(get(kServerBaseAddressB + "/api/v2/representatives", "zip", zip)),
                "representatives");
        if (representatives == null || representatives.isEmpty()) {
            return null;
        }
        return representatives.toArray(new JSONObject[0]);
    }

    // ---- helpers ----

    private static String pollAction(String action, JSONObject poll) {
        return post(kServerBaseAddressB + "/api/v2/polls/" + action, "p", poll.optString("id"));
    }

    private static String peopleAction(String action, String screenName) {
        return post(kServerBaseAddressB + "/api/v2/people/" + action, "screen_name", screenName);
    }

    // A conversation is named by its root message: the parent of a reply, or the message itself.
    private static int rootId(JSONObject message) {
        return message.optInt("parent_id") != 0 ? message.optInt("parent_id") : message.optInt("id");
    }

    // Keeps the reply's access_token as the signed-in user's token and saves it.
    private static JSONObject signedIn(String body, Context ctx) {
        JSONObject profile = object(body);
        if (profile != null && profile.has("access_token")) {
            SettingsHelper.accessToken = profile.optString("access_token");
            SettingsHelper.savePreferences(ctx);
        }
        return profile;
    }

    /** POSTs the fields (name, value pairs) and access_token as a form; the body on 200, else null. */
    private static String post(String url, String... fields) {
        SohService service = new SohService();
        HttpsURLConnection conn = service.getURLConnection(url);
        if (conn == null) {
            return null;
        }
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(service.getPostDataString(params(fields)));
            writer.flush();
            writer.close();
            return body(service.readResponse(conn));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /** GETs url with the fields and access_token as the query; the body on 200, else null. */
    private static String get(String url, String... fields) {
        SohService service = new SohService();
        HttpsURLConnection conn = null;
        try {
            conn = service.getURLConnection(url + "?" + service.getPostDataString(params(fields)));
            if (conn == null) {
                return null;
            }
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            return body(service.readResponse(conn));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static HashMap<String, String> params(String... fields) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", SettingsHelper.accessToken);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        return params;
    }

    // readResponse's "AUTHRETRY", "<code> ERROR" and "NETERROR" become null.
    private static String body(String response) {
        if (response == null || "AUTHRETRY".equals(response) || "NETERROR".equals(response)
                || response.matches("\\d+ ERROR")) {
            Log.d(TAG, "request failed: " + response);
            return null;
        }
        return response;
    }

    private static JSONObject object(String body) {
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (Exception ex) {
            Log.d(TAG, "reply is not a JSON object");
            return null;
        }
    }

    // The objects of result[key] in a new list; null when result is null.
    private static List<JSONObject> list(JSONObject result, String key) {
        if (result == null) {
            return null;
        }
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = result.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                items.add(array.optJSONObject(i));
            }
        }
        return items;
    }

    private static List<JSONObject> orEmpty(List<JSONObject> items) {
        return items == null ? new ArrayList<JSONObject>() : items;
    }

    private static void fill(Collection<JSONObject> target, List<JSONObject> items) {
        target.clear();
        target.addAll(items);
    }

    private static boolean ok(String body) {
        JSONObject result = object(body);
        return result != null && result.optInt("ok") == 1;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }
}
