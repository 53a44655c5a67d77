/*
 * Maps a user's profile between the server's JSON and plain public fields. loadDataFromServer
 * fills most fields from lower-case snake_case keys, turning numeric 0/1 flags into booleans and
 * an ISO timestamp into epoch seconds. toJSON sends back only a small demographic subset under
 * capitalized keys. The two methods share no key names, so a profile loaded and then serialized
 * uses different keys in each direction. Fields neither method touches, such as latitude,
 * longitude, voter and _id, keep their Java defaults unless set directly.
 */
package com.valvoza.soh.model;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class UserProfile {

    /**
     * String id read from "uid" and written back by toJSON as "Id"; profileId is a separate number
     * read from "id".
     */
    public String uid;


    public int profileId;
    public String screenName;
    public String avatarUrl;
    public String avatarLargeUrl;
    public String userLocation;
    public String zipCode;
    public String majorityData;
    public String state;
    public String stateCode;
    public String city;
    public String county;
    public String district;
    public String streetAddress;
    public String yearOfBirth;
    public String gender;
    public String race;
    public String religion;
    public String educationLevel;
    public String party;
    public String householdStatus;
    public String income;
    public int commentCount;
    public int leftVotes;
    public int rightVotes;
    public boolean statsVisible;
    public int followerCount;
    public int followingCount;
    public boolean verified;
    public boolean guest;
    public boolean moderator;
    public boolean administrator;

    public boolean hasPassword;
    public boolean filters;
    public boolean commenting;
    public boolean noads;
    public boolean notifyNewPoll;
    public boolean notifyNewUserPoll;
    public boolean notifyAgree;
    public boolean notifyReply;
    public boolean notifyLike;
    public boolean notifyNewFollower;
    public boolean notifyMessage;
    public boolean notifyReask;
    public boolean notifyCandidateComments;
    public boolean notifyCandidateNews;
    public boolean notifyCandidatePolls;
    public boolean notifyMention;
    public boolean notifyUserPollComments;
    public boolean notifyPollClose;

    public float latitude;
    public float longitude;
    public long joined;
    public int publishedPolls;
    public int myPollUpvotes;
    public int myPollDownvotes;
    public int totalPollUpvotes;
    public int totalPollDownvotes;

    public String voter;

    public boolean rateAppYes;
    public boolean rateAppNo;

    public String email;

    public String aboutUrl;
    public String colleges;
    public boolean acceptedRules;
    public boolean pro;
    public boolean power;
    public boolean enterprise;

    /**
     * Static, so one flag is shared by every UserProfile; this class never reads or sets it.
     */
    public static boolean dirty = false;

    public int _id;

    public UserProfile() {
        super();
    }

    /**
     * org.json drops a key whose value is null, so string fields that were never set are left out
     * rather than sent as null. City, County and HasPassword are included even though
     * loadDataFromServer never fills them, so they hold whatever was assigned directly, or null
     * and false. Any exception is swallowed, which can return a partly filled object.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("Id",uid);
            json.put("Zipcode", zipCode);
            json.put("State", state);
            json.put("Yob", yearOfBirth);
            json.put("Gender", gender);
            json.put("Party", party);
            json.put("HHStatus", householdStatus);
            json.put("Income", income);
            json.put("StateCode", stateCode);
            json.put("City", city);
            json.put("County", county);
            json.put("HasPassword", hasPassword);
        }
        catch(Exception ex) { }

        return json;
    }

	// Used to load data from server response for "API" requests
    public void loadDataFromServer(JSONObject profileJson)
    {
        // Missing keys give "" for strings and 0 for numbers, so no string field set here ends up
        // null. Flags count as true for any non-zero value: "moderator": 2 gives true, while a
        // missing or 0 value gives false.
        try {
            this.screenName = profileJson.optString("screen_name", "");
            this.uid = profileJson.optString("uid", "");
            this.zipCode = profileJson.optString("zipcode", "");
            this.state = profileJson.optString("state", "");
            this.yearOfBirth = profileJson.optString("yob", "");
            this.gender =profileJson.optString("gender", "");
            this.party = profileJson.optString("party", "");
            this.householdStatus = profileJson.optString("householdstatus", "");
            this.income = profileJson.optString("income", "");
            this.stateCode = profileJson.optString("state_code", "");

            this.profileId = profileJson.optInt("id", 0);
            this.avatarUrl = profileJson.optString("avatar_url", "");
            this.avatarLargeUrl = profileJson.optString("avatar_large_url", "");
            this.userLocation = profileJson.optString("user_location", "");
            this.commentCount = profileJson.optInt("comment_count", 0);
            this.leftVotes = profileJson.optInt("left_votes", 0);
            this.rightVotes = profileJson.optInt("right_votes", 0);
            this.statsVisible = profileJson.optInt("stats_visible", 0) != 0;
            this.followerCount = profileJson.optInt("follower_count", 0);
            this.followingCount = profileJson.optInt("following_count", 0);

            // When "created" is absent, the fixed default string is parsed instead, so a missing
            // key never leaves joined unset.
            String dateString = profileJson.optString("created", "2012-09-09T11:00:00Z");

            org.joda.time.format.DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();
            // dateTimeNoMillis rejects a timestamp that carries fractional seconds. The catch
            // below then swallows the error, so fields above this line are already updated while
            // email and every field after it keep their previous values.
            DateTime dateTime = formatter.parseDateTime(dateString);
            // Integer division drops the milliseconds: 1,500 ms gives 1 second.
            this.joined = dateTime.getMillis()  / 1000; // so you get the unix timestamp (seconds from epoch)

            this.email = profileJson.optString("email", "");
            this.race = profileJson.optString("race", "");
            this.religion =  profileJson.optString("religion", "");
            this.educationLevel = profileJson.optString("education_level", "");
            this.majorityData = profileJson.optString("majority_data", "");
            this.commenting = profileJson.optInt("commenting", 0) != 0;

            this.noads = profileJson.optInt("noads", 0) != 0;
            this.notifyNewPoll = profileJson.optInt("notify_newpoll", 0) != 0;
            this.notifyNewUserPoll = profileJson.optInt("notify_newuserpoll", 0) != 0;
            this.notifyAgree = profileJson.optInt("notify_agree", 0) != 0;
            this.notifyReply = profileJson.optInt("notify_reply", 0) != 0;
            this.notifyLike = profileJson.optInt("notify_like", 0) != 0;
            this.notifyNewFollower = profileJson.optInt("notify_follower", 0) != 0;
            this.notifyMessage = profileJson.optInt("notify_message", 0) != 0;
            this.notifyReask = profileJson.optInt("notify_reask", 0) != 0;
            this.notifyCandidateComments = profileJson.optInt("notify_candidate_comments", 0) != 0;
            this.notifyCandidateNews = profileJson.optInt("notify_candidate_news", 0) != 0;
            this.notifyCandidatePolls = profileJson.optInt("notify_candidate_polls", 0) != 0;
            this.notifyMention = profileJson.optInt("notify_mention", 0) != 0;
            this.notifyUserPollComments = profileJson.optInt("notify_poll_parent_comment", 0) != 0;
            this.notifyPollClose = profileJson.optInt("notify_poll_close", 0) != 0;

            this.filters = profileJson.optInt("filters", 0) != 0;

            this.pro = profileJson.optInt("pro", 0) != 0;
            this.power = profileJson.optInt("power", 0) != 0;
            this.enterprise = profileJson.optInt("enterprise", 0) != 0;

            this.myPollUpvotes = profileJson.optInt("my_poll_upvotes", 0);
            this.myPollDownvotes = profileJson.optInt("my_poll_downvotes", 0);
            this.totalPollDownvotes = profileJson.optInt("total_poll_downvotes", 0);
            this.totalPollUpvotes = profileJson.optInt("total_poll_upvotes", 0);

            this.publishedPolls = profileJson.optInt("published_polls", 0);

            this.guest = profileJson.optInt("is_guest", 0) != 0;
            this.moderator = profileJson.optInt("moderator", 0) != 0;
            this.administrator = profileJson.optInt("administrator", 0) != 0;

            this.rateAppYes = profileJson.optInt("rate_app_yes", 0) != 0;
            this.rateAppNo = profileJson.optInt("rate_app_no", 0) != 0;

            this.aboutUrl = profileJson.optString("about_url", "");
            this.colleges = profileJson.optString("colleges", "");
            this.acceptedRules = profileJson.optInt("accepted_rules", 0) != 0;

            this.verified = profileJson.optInt("verified", 0) != 0;
        }
        catch(Exception ex) { }
    }

    /**
     * True when any one of the three subscription tiers is set.
     */
    public boolean isSubscribed() {
        return (this.pro || this.power || this.enterprise);
    }

}
