/*
 * Keeps one user profile in a local SQLite table and maps it to and from a UserProfile object.
 * getUserProfile reads the first row through the nested DataHelper; if the table is empty, it
 * first inserts a guest row. saveUserProfile writes an object back over the row whose _id it
 * carries. Flags are stored as the integers 1 and 0, except the password flag, which is stored as
 * the text TRUE or FALSE. DataHelper owns the schema: it builds the table on first open and, when
 * the version changes, either adds the columns a known older file lacks or drops and rebuilds the
 * table.
 */
package com.valvoza.soh.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SohDataProvider {

	/**
	 * Helper behind every read and write of this instance. It is set once in the constructor and
	 * released by close().
	 */
	DataHelper sohData = null;

	/**
	 * Building the helper does not open the file. The database is opened, created or upgraded only
	 * on the first getWritableDatabase call inside getUserProfile or saveUserProfile.
	 */
	public SohDataProvider(Context context)
	{
		sohData = new DataHelper(context);
	}

	/**
	 * Closes the database the helper has open. Pair each constructor call with this, as
	 * fetchUserProfile does in its finally block.
	 */
	public void close() 
	{
		sohData.close();
	}

	/**
	 * Returns the profile from the first row of user_profile, reading each projected column by
	 * name into a new UserProfile. When the table has no rows, it inserts a guest row and calls
	 * itself once more. That way a first launch still yields a profile with a stored _id that
	 * saveUserProfile can update later. Any exception is printed and swallowed, so the caller gets
	 * whatever the object held at that point: a default UserProfile, or one filled only up to the
	 * column that failed.
	 */
	public UserProfile getUserProfile()
	{
		UserProfile uProfile = new UserProfile();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			// A writable handle is needed even for this read, because the empty-table path inserts
			// a row through the same handle.
			db = sohData.getWritableDatabase();

			// There is no selection, grouping or ordering, so every row comes back. Only the first
			// row is read, which means the table is treated as holding a single profile.
			cursor = db.query(DataHelper.USER_PROFILE_TABLE_NAME, DataHelper.USER_PROFILE_COLS,
					null, null, null, null, null);

			// A new cursor sits before its first row, and isAfterLast reports true when the cursor
			// has no rows. So an empty table goes to the insert branch and any non-empty result
			// goes to the read branch.
			if(cursor != null && !cursor.isAfterLast())
			{
				// Moves from the before-first position to row 0. Without this, every get call
				// below would read at position -1 and throw.
				cursor.moveToFirst();

				// Each lookup is by name, so it does not depend on the position of the column in
				// the projection. A name absent from the cursor makes getColumnIndexOrThrow throw
				// IllegalArgumentException, which ends the read in the catch block with the
				// profile only partly filled.
				uProfile._id = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_ID));
				uProfile.district = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_DISTRICT));
				uProfile.city = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_CITY));
				uProfile.county = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_COUNTY));
				uProfile.gender = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_GENDER));
				uProfile.householdStatus = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_HOUSEHOLDSTATUS));
				uProfile.income = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_INCOME));
				uProfile.party = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_PARTY));
				uProfile.screenName = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_SCREENNAME));
				uProfile.state = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_STATE));
				uProfile.stateCode = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_STATECODE));
				uProfile.streetAddress = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_STREETADDRESS));
				uProfile.uid = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_UID));
				uProfile.voter = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_VOTER));
				uProfile.yearOfBirth = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_YEAROFBIRTH));
				uProfile.zipCode = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_ZIPCODE));
				// The password flag is stored as text. Only the exact string TRUE gives true;
				// FALSE, a lower-case true and a null column all give false.
				uProfile.hasPassword = ("TRUE".equals(cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_HASPASSWORD))) ? true : false);
				uProfile.profileId = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_PROFILEID));
				uProfile.avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_AVATARURL));
				uProfile.userLocation = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_USERLOCATION));
				uProfile.email = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_EMAIL));
				uProfile.race = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_RACE));
				uProfile.religion = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_RELIGION));
				uProfile.educationLevel = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_EDUCATIONLEVEL));
				uProfile.majorityData = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_MAJORITYDATA));
				uProfile.commentCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_COMMENTCOUNT));
				uProfile.leftVotes = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_LEFTVOTES));
				uProfile.rightVotes = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_RIGHTVOTES));
				// Flag columns hold integers: 0 reads as false, and any other value reads as true,
				// including the 1 that saveUserProfile writes. Every flag below uses the same
				// mapping.
				uProfile.statsVisible = (cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_STATSVISIBLE)) == 0 ? false : true);
				uProfile.followerCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_FOLLOWERCOUNT));
				uProfile.followingCount = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_FOLLOWINGCOUNT));
				// The join time is read as a long, so a value beyond the int range survives the
				// round trip with createUserProfileContentValues, which writes the same long back.
				uProfile.joined = cursor.getLong(cursor.getColumnIndexOrThrow(DataHelper.COL_JOINED));
				uProfile.commenting =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_COMMENTING)) == 0 ? false : true);
				uProfile.noads =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOADS))== 0 ? false : true);
				uProfile.notifyNewPoll =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYNEWPOLL)) == 0 ? false : true);
				uProfile.notifyReply =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYREPLY)) == 0 ? false : true);
				uProfile.notifyLike =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYLIKE))== 0 ? false : true);
				uProfile.notifyNewFollower =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYFOLLOWER)) == 0 ? false : true);
				uProfile.filters =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_FILTERS))== 0 ? false : true);
				uProfile.pro =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_PRO)) == 0 ? false : true);
				uProfile.power =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_POWER)) == 0 ? false : true);
				uProfile.enterprise =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_ENTERPRISE)) == 0 ? false : true);
				uProfile.avatarLargeUrl = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_AVATARLARGEURL));
				uProfile.myPollUpvotes =cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_MYPOLLUPVOTES));
				uProfile.myPollDownvotes = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_MYPOLLDOWNVOTES));

				uProfile.totalPollUpvotes = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_TOTALPOLLUPVOTES));
				uProfile.totalPollDownvotes = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_TOTALPOLLDOWNVOTES));
				uProfile.publishedPolls = cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_PUBLISHEDPOLLS));
				// A row seeded by createBlankContentValues has GUEST set to 1, so the first read
				// after seeding yields guest true.
				uProfile.guest =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_GUEST))== 0 ? false : true);
				uProfile.notifyNewUserPoll =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYNEWUSERPOLL))== 0 ? false : true);
				uProfile.notifyAgree =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYAGREE))== 0 ? false : true);
				uProfile.notifyMessage =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYMESSAGE))== 0 ? false : true);
				uProfile.notifyReask =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYREASK))== 0 ? false : true);
				uProfile.notifyCandidateNews =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYCANDINEWS))== 0 ? false : true);
				uProfile.notifyCandidatePolls =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYCANDIPOLLS))== 0 ? false : true);
				uProfile.notifyCandidateComments =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYCANDICOMMENTS))== 0 ? false : true);
				uProfile.notifyMention =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYMENTION))== 0 ? false : true);
				uProfile.notifyUserPollComments =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYUSERPOLLCOMMENTS))== 0 ? false : true);
				uProfile.notifyPollClose =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_NOTIFYPOLLCLOSE))== 0 ? false : true);
				uProfile.moderator =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_MODERATOR))== 0 ? false : true);
				uProfile.administrator =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_ADMINISTRATOR))== 0 ? false : true);
				uProfile.rateAppNo =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_RATEAPPNO))== 0 ? false : true);
				uProfile.rateAppYes =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_RATEAPPYES))== 0 ? false : true);
				uProfile.aboutUrl = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_ABOUTURL));
				uProfile.colleges = cursor.getString(cursor.getColumnIndexOrThrow(DataHelper.COL_COLLEGES));
				uProfile.acceptedRules =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_ACCEPTEDRULES))== 0 ? false : true);
				uProfile.verified =(cursor.getInt(cursor.getColumnIndexOrThrow(DataHelper.COL_VERIFIED))== 0 ? false : true);

			}
			else
			{
				// The table is empty, so it is seeded with a minimal row that sets only UID and
				// GUEST. Every other column in that row is left NULL.
				ContentValues values = createBlankContentValues();
				db.insert(DataHelper.USER_PROFILE_TABLE_NAME, null, values);
				// The nested call queries again, finds the seeded row and returns it with the _id
				// SQLite assigned on insert. The outer call then returns that result in place of
				// its own empty object.
				uProfile = this.getUserProfile();
			}

			// Closes this call's cursor. On the seeding path, the nested call has already closed
			// its own cursor before this runs.
			cursor.close();
		}
		catch(Exception ex)
		{
			// Failures are only printed, never rethrown, so callers cannot tell a failed read from
			// a stored profile.
			ex.printStackTrace();
		}

		return uProfile;
	}

	/**
	 * Save the user profile
	 * 
	 * @param userProfile the user profile
	 */
	public void saveUserProfile(UserProfile userProfile) {

		// Every mapped field is copied from the object except _id, so the update never changes the
		// key it matches on. CITY, COUNTY, STREETADDRESS and VOTER are not put either, so a save
		// leaves whatever those columns already hold.
		ContentValues values = createUserProfileContentValues(userProfile);
		SQLiteDatabase db = null;
		// The profile's _id is bound as a string; for example, 7 becomes "7" and is matched
		// through the ? placeholder against the integer primary key.
		String[] whereArgs = { Integer.toString(userProfile._id) };
		try
		{
			db = sohData .getWritableDatabase();
			// Changes at most the one row with that _id. If no row carries it, zero rows change
			// and the returned count is ignored, so nothing reports that the save did not land.
			db.update(DataHelper.USER_PROFILE_TABLE_NAME, values, DataHelper.COL_ID + "=?",
					whereArgs);
		}
		catch(Exception ex)
		{
			// Errors from opening or updating are printed and swallowed, so a failed save looks
			// the same to the caller as one that succeeded.
			ex.printStackTrace();
		}
	}

	// ================================
	// Private methods
	// ================================

	/**
	 * Create a blank content values.
	 * 
	 * 
	 * @return a valid values not persisted yet
	 */
	private ContentValues createBlankContentValues() {
		// Builds the seed row used when the table is empty. UID is set blank and GUEST is set to
		// 1, so the first profile read back is a guest and every other column is NULL.
		ContentValues values = new ContentValues();
		values.put(DataHelper.COL_UID, "");
		values.put(DataHelper.COL_GUEST, 1);
		return values;
	}

	/**
	 * Maps each UserProfile field to its column for saveUserProfile. Strings go in as given, ints
	 * and the join time go in as numbers, and booleans go in as 1 or 0, except the password flag.
	 * Only the columns put here are touched by the update.
	 */
	private ContentValues createUserProfileContentValues(UserProfile userProfile) {
		ContentValues values = new ContentValues();

		values.put(DataHelper.COL_DISTRICT, userProfile.district);
		values.put(DataHelper.COL_ZIPCODE, userProfile.zipCode);
		values.put(DataHelper.COL_SCREENNAME, userProfile.screenName);
		values.put(DataHelper.COL_UID, userProfile.uid);
		values.put(DataHelper.COL_YEAROFBIRTH, userProfile.yearOfBirth);
		values.put(DataHelper.COL_GENDER, userProfile.gender);
		values.put(DataHelper.COL_STATE, userProfile.state);
		values.put(DataHelper.COL_STATECODE, userProfile.stateCode);
		values.put(DataHelper.COL_PARTY, userProfile.party);
		values.put(DataHelper.COL_HOUSEHOLDSTATUS, userProfile.householdStatus);
		values.put(DataHelper.COL_INCOME, userProfile.income);
		// Stored as the text TRUE or FALSE to match the equals test in getUserProfile. A 1 or 0
		// written here would read back as false, because neither equals the string TRUE.
		values.put(DataHelper.COL_HASPASSWORD, userProfile.hasPassword  ? "TRUE" : "FALSE");
		values.put(DataHelper.COL_PROFILEID, userProfile.profileId);
		values.put(DataHelper.COL_AVATARURL, userProfile.avatarUrl);
		values.put(DataHelper.COL_USERLOCATION, userProfile.userLocation);
		values.put(DataHelper.COL_EMAIL, userProfile.email);
		values.put(DataHelper.COL_RACE, userProfile.race);
		values.put(DataHelper.COL_RELIGION, userProfile.religion);
		values.put(DataHelper.COL_EDUCATIONLEVEL, userProfile.educationLevel);
		values.put(DataHelper.COL_MAJORITYDATA, userProfile.majorityData);
		values.put(DataHelper.COL_COMMENTCOUNT, userProfile.commentCount);
		values.put(DataHelper.COL_LEFTVOTES, userProfile.leftVotes);
		values.put(DataHelper.COL_RIGHTVOTES, userProfile.rightVotes);
		// Same 1 or 0 encoding as the flags below; comparing with true gives the same result as
		// testing the field directly.
		values.put(DataHelper.COL_STATSVISIBLE, (userProfile.statsVisible==true?1:0));
		values.put(DataHelper.COL_FOLLOWERCOUNT, userProfile.followerCount);
		values.put(DataHelper.COL_FOLLOWINGCOUNT, userProfile.followingCount);
		// Written as a long, matching the getLong read, so the full value of the field is kept.
		values.put(DataHelper.COL_JOINED, userProfile.joined);
		values.put(DataHelper.COL_COMMENTING, (userProfile.commenting)?1:0);
		values.put(DataHelper.COL_NOADS, (userProfile.noads)?1:0);
		values.put(DataHelper.COL_NOTIFYNEWPOLL, (userProfile.notifyNewPoll)?1:0);
		values.put(DataHelper.COL_NOTIFYREPLY, (userProfile.notifyReply)?1:0);
		values.put(DataHelper.COL_NOTIFYLIKE, (userProfile.notifyLike)?1:0);
		values.put(DataHelper.COL_NOTIFYFOLLOWER, (userProfile.notifyNewFollower)?1:0);
		values.put(DataHelper.COL_FILTERS, (userProfile.filters)?1:0);
		values.put(DataHelper.COL_PRO, (userProfile.pro)?1:0);
		values.put(DataHelper.COL_POWER, (userProfile.power)?1:0);
		values.put(DataHelper.COL_ENTERPRISE, (userProfile.enterprise)?1:0);
		values.put(DataHelper.COL_AVATARLARGEURL, userProfile.avatarLargeUrl);
		values.put(DataHelper.COL_MYPOLLUPVOTES, userProfile.myPollUpvotes);

		values.put(DataHelper.COL_MYPOLLDOWNVOTES, userProfile.myPollDownvotes);
		values.put(DataHelper.COL_TOTALPOLLUPVOTES, userProfile.totalPollUpvotes);
		values.put(DataHelper.COL_TOTALPOLLDOWNVOTES, userProfile.totalPollDownvotes);
		values.put(DataHelper.COL_PUBLISHEDPOLLS, userProfile.publishedPolls);
		// GUEST is written from the object as well, so saving a profile whose guest field is false
		// replaces the 1 the seeded row started with.
		values.put(DataHelper.COL_GUEST, (userProfile.guest)?1:0);
		values.put(DataHelper.COL_NOTIFYNEWUSERPOLL, (userProfile.notifyNewUserPoll)?1:0);
		values.put(DataHelper.COL_NOTIFYAGREE, (userProfile.notifyAgree)?1:0);
		values.put(DataHelper.COL_NOTIFYMESSAGE, (userProfile.notifyMessage)?1:0);
		values.put(DataHelper.COL_NOTIFYREASK, (userProfile.notifyReask)?1:0);
		values.put(DataHelper.COL_NOTIFYCANDINEWS, (userProfile.notifyCandidateNews)?1:0);
		values.put(DataHelper.COL_NOTIFYCANDIPOLLS, (userProfile.notifyCandidatePolls)?1:0);
		values.put(DataHelper.COL_NOTIFYCANDICOMMENTS, (userProfile.notifyCandidateComments)?1:0);
		values.put(DataHelper.COL_NOTIFYMENTION, (userProfile.notifyMention)?1:0);
		values.put(DataHelper.COL_NOTIFYUSERPOLLCOMMENTS, (userProfile.notifyUserPollComments)?1:0);
		values.put(DataHelper.COL_NOTIFYPOLLCLOSE, (userProfile.notifyPollClose)?1:0);
		values.put(DataHelper.COL_MODERATOR, (userProfile.moderator)?1:0);
		values.put(DataHelper.COL_ADMINISTRATOR, (userProfile.administrator)?1:0);
		values.put(DataHelper.COL_RATEAPPNO, (userProfile.rateAppNo)?1:0);
		values.put(DataHelper.COL_RATEAPPYES, (userProfile.rateAppYes)?1:0);
		values.put(DataHelper.COL_ABOUTURL, userProfile.aboutUrl);
		values.put(DataHelper.COL_COLLEGES, userProfile.colleges);
		values.put(DataHelper.COL_ACCEPTEDRULES, (userProfile.acceptedRules)?1:0);
		values.put(DataHelper.COL_VERIFIED, (userProfile.verified)?1:0);

		return values;
	}

	/**
	 * Opens a provider for a single read and closes it in finally, so the helper's database is
	 * released even when the read ends in an error. The result matches getUserProfile, including
	 * the guest row that an empty table produces.
	 */
	public static UserProfile fetchUserProfile(Context mContext) {
		UserProfile myProfile;
		SohDataProvider provider = null;
		try {
			provider = new SohDataProvider(mContext);
			myProfile = provider.getUserProfile();
		} finally {
			// Covers a failure in the constructor, where provider was never assigned and there is
			// nothing to close.
			if (provider != null)
				provider.close();
		}
		return myProfile;
	}


	/**
	 * Holds the schema: the column names, the create statement, the projection read by
	 * getUserProfile and the upgrade steps. SQLiteOpenHelper calls onCreate when the file has no
	 * database yet, and onUpgrade when the stored version is lower than DATABASE_VERSION. Both
	 * calls happen from inside getWritableDatabase.
	 */
	static class DataHelper extends SQLiteOpenHelper
	{
		// Private constants
		private static final String DATABASE_NAME = "soh.db";
		/**
		 * Raise this whenever the table gains a column, and give onUpgrade a branch for the
		 * previous version that adds the column. Otherwise an existing install keeps its old
		 * table, and the by-name reads in getUserProfile fail on the new column.
		 */
		private static final int DATABASE_VERSION = 14;

		// soh user profile Column names
		public static final String USER_PROFILE_TABLE_NAME = "user_profile";
		/**
		 * The integer primary key. saveUserProfile matches on it, and no write in this class ever
		 * sets it.
		 */
		public static final String COL_ID = "_id";
		public static final String COL_DISTRICT = "DISTRICT";
		public static final String COL_SCREENNAME = "SCREENNAME";
		public static final String COL_CITY = "CITY";
		public static final String COL_COUNTY = "COUNTY";
		public static final String COL_GENDER = "GENDER";
		public static final String COL_HOUSEHOLDSTATUS = "HOUSEHOLDSTATUS";
		public static final String COL_INCOME = "INCOME";
		public static final String COL_PARTY = "PARTY";
		public static final String COL_STATE = "STATE";
		public static final String COL_STATECODE = "STATECODE";
		public static final String COL_STREETADDRESS = "STREETADDRESS";
		public static final String COL_UID = "UID";
		public static final String COL_VOTER = "VOTER";
		public static final String COL_YEAROFBIRTH = "YEAROFBIRTH";
		public static final String COL_ZIPCODE = "ZIPCODE";
		public static final String COL_LATITUDE = "LATITUDE";
		public static final String COL_LONGITUDE = "LONGITUDE";
		/**
		 * A TEXT column holding TRUE or FALSE, unlike the INTEGER flag columns below.
		 */
		public static final String COL_HASPASSWORD = "HASPASSWORD";
		public static final String COL_PROFILEID = "PROFILEID";
		public static final String COL_AVATARURL = "AVATARURL";
		public static final String COL_USERLOCATION = "USERLOCATION";
		public static final String COL_EMAIL = "EMAIL";
		public static final String COL_RACE = "RACE";
		public static final String COL_RELIGION = "RELIGION";
		public static final String COL_EDUCATIONLEVEL = "EDUCATIONLEVEL";
		public static final String COL_MAJORITYDATA = "MAJORITYDATA";
		public static final String COL_COMMENTCOUNT = "COMMENTCOUNT";
		public static final String COL_LEFTVOTES = "LEFTVOTES";
		public static final String COL_RIGHTVOTES = "RIGHTVOTES";
		public static final String COL_STATSVISIBLE = "STATSVISIBLE";
		public static final String COL_FOLLOWERCOUNT = "FOLLOWERCOUNT";
		public static final String COL_FOLLOWINGCOUNT = "FOLLOWINGCOUNT";
		/**
		 * An INTEGER column; SQLite keeps up to 64 bits there, which fits the long read and
		 * written for it.
		 */
		public static final String COL_JOINED = "JOINED";
		public static final String COL_COMMENTING = "COMMENTING";
		public static final String COL_NOADS = "NOADS";
		public static final String COL_NOTIFYNEWPOLL = "NOTIFYNEWPOLL";
		public static final String COL_NOTIFYREPLY = "NOTIFYREPLY";
		public static final String COL_NOTIFYLIKE = "NOTIFYLIKE";
		public static final String COL_NOTIFYFOLLOWER = "NOTIFYFOLLOWER";

		public static final String COL_PRO = "PRO";
		public static final String COL_POWER = "POWER";
		public static final String COL_ENTERPRISE = "ENTERPRISE";
		public static final String COL_FILTERS = "FILTERS";
		public static final String COL_AVATARLARGEURL = "AVATARLARGEURL";
		public static final String COL_MYPOLLUPVOTES = "MYPOLLUPVOTES";
		public static final String COL_MYPOLLDOWNVOTES = "MYPOLLDOWNVOTES";
		public static final String COL_TOTALPOLLUPVOTES = "TOTALPOLLUPVOTES";
		public static final String COL_TOTALPOLLDOWNVOTES = "TOTALPOLLDOWNVOTES";
		public static final String COL_PUBLISHEDPOLLS = "PUBLISHEDPOLLS";
		public static final String COL_GUEST = "GUEST";

		public static final String COL_NOTIFYNEWUSERPOLL = "NOTIFYNEWUSERPOLL";
		public static final String COL_NOTIFYAGREE = "NOTIFYAGREE";
		public static final String COL_NOTIFYMESSAGE = "NOTIFYMESSAGE";
		public static final String COL_NOTIFYREASK = "NOTIFYREASK";

		public static final String COL_NOTIFYCANDINEWS = "NOTIFYCANDINEWS";
		public static final String COL_NOTIFYCANDIPOLLS = "NOTIFYCANDIPOLLS";
		public static final String COL_NOTIFYCANDICOMMENTS = "NOTIFYCANDICOMMENTS";
		public static final String COL_NOTIFYMENTION = "NOTIFYMENTION";
		public static final String COL_NOTIFYUSERPOLLCOMMENTS = "NOTIFYUSERPOLLCOMMENTS";
		public static final String COL_NOTIFYPOLLCLOSE = "NOTIFYPOLLCLOSE";

		public static final String COL_MODERATOR = "MODERATOR";
		public static final String COL_ADMINISTRATOR = "ADMINISTRATOR";
		public static final String COL_RATEAPPNO = "RATEAPPNO";
		public static final String COL_RATEAPPYES = "RATEAPPYES";
		public static final String COL_ABOUTURL = "ABOUTURL";
		public static final String COL_COLLEGES = "COLLEGES";
		public static final String COL_ACCEPTEDRULES = "ACCEPTEDRULES";
		public static final String COL_VERIFIED = "VERIFIED";



		// User profile Table create statement
		private static final String USER_PROFILE_TABLE_CREATE =
				"CREATE TABLE " + USER_PROFILE_TABLE_NAME + " ("
						+ COL_ID + " integer primary key autoincrement, "
						+ COL_DISTRICT + " TEXT, "
						+ COL_SCREENNAME + " TEXT, "
						+ COL_CITY + " TEXT,"
						+ COL_COUNTY + " TEXT,"
						+ COL_GENDER + " TEXT,"
						+ COL_HOUSEHOLDSTATUS + " TEXT,"
						+ COL_INCOME + " TEXT,"
						+ COL_PARTY + " TEXT,"
						+ COL_STATE + " TEXT,"
						+ COL_STATECODE + " TEXT,"
						+ COL_STREETADDRESS + " TEXT,"
						+ COL_UID + " TEXT,"
						+ COL_VOTER + " TEXT,"
						+ COL_YEAROFBIRTH + " TEXT,"
						+ COL_ZIPCODE + " TEXT, "
						+ COL_HASPASSWORD +  " TEXT, "
						+ COL_PROFILEID +  " INTEGER, "
						+ COL_AVATARURL +  " TEXT, "
						+ COL_USERLOCATION +  " TEXT, "
						+ COL_COMMENTCOUNT +  " INTEGER, "
						+ COL_LEFTVOTES +  " INTEGER, "
						+ COL_RIGHTVOTES +  " INTEGER, "
						+ COL_STATSVISIBLE +  " INTEGER, "
						+ COL_FOLLOWERCOUNT +  " INTEGER, "
						+ COL_FOLLOWINGCOUNT +  " INTEGER, "
						+ COL_JOINED +  " INTEGER, "
						+ COL_EMAIL +  " TEXT, "
						+ COL_RACE +  " TEXT, "
						+ COL_RELIGION +  " TEXT, "
						+ COL_EDUCATIONLEVEL +  " TEXT, "
						+ COL_MAJORITYDATA +  " TEXT, "
						+ COL_COMMENTING +  " INTEGER, "
						+ COL_NOADS +  " INTEGER, "
						+ COL_NOTIFYNEWPOLL +  " INTEGER, "
						+ COL_NOTIFYREPLY +  " INTEGER, "
						+ COL_NOTIFYLIKE + " INTEGER, "
						+ COL_NOTIFYFOLLOWER + " INTEGER, "
						+ COL_PRO + " INTEGER, "
						+ COL_POWER + " INTEGER, "
						+ COL_ENTERPRISE + " INTEGER, "
						+ COL_FILTERS + " INTEGER, "
						+ COL_AVATARLARGEURL + " TEXT, "
						+ COL_MYPOLLUPVOTES + " INTEGER, "
						+ COL_MYPOLLDOWNVOTES + " INTEGER, "
						+ COL_TOTALPOLLUPVOTES + " INTEGER, "
						+ COL_TOTALPOLLDOWNVOTES + " INTEGER, "
						+ COL_PUBLISHEDPOLLS + " INTEGER, "
						+ COL_GUEST + " INTEGER, "
						+ COL_NOTIFYNEWUSERPOLL + " INTEGER,"
						+ COL_NOTIFYAGREE + " INTEGER, "
						+ COL_NOTIFYMESSAGE + " INTEGER, "
						+ COL_NOTIFYREASK + " INTEGER, "
						+ COL_NOTIFYCANDINEWS + " INTEGER, "
						+ COL_NOTIFYCANDICOMMENTS + " INTEGER, " 
						+ COL_NOTIFYCANDIPOLLS + " INTEGER, " 
						+ COL_NOTIFYMENTION + " INTEGER, "
						+ COL_MODERATOR+ " INTEGER, "
						+ COL_RATEAPPYES+ " INTEGER, "
						+ COL_RATEAPPNO+ " INTEGER, "
						+ COL_ABOUTURL+ " TEXT,"
						+ COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER, "
						+ COL_ADMINISTRATOR+ " INTEGER, "
						+ COL_NOTIFYPOLLCLOSE+ " INTEGER, "
						+ COL_COLLEGES+ " TEXT, "
						+ COL_ACCEPTEDRULES+ " INTEGER, "
						+ COL_VERIFIED + " INTEGER" + ")";


		// Columns loaded for the user profile
		public static final String[] USER_PROFILE_COLS =
				new String[] {
				COL_ID,
				COL_DISTRICT,
				COL_SCREENNAME,
				COL_CITY,
				COL_COUNTY,
				COL_GENDER,
				COL_HOUSEHOLDSTATUS,
				COL_INCOME,
				COL_PARTY,
				COL_STATE,
				COL_STATECODE,
				COL_STREETADDRESS,
				COL_UID,
				COL_VOTER,
				COL_YEAROFBIRTH,
				COL_ZIPCODE,
				COL_HASPASSWORD,
				COL_PROFILEID,
				COL_AVATARURL,
				COL_USERLOCATION,
				COL_COMMENTCOUNT,
				COL_LEFTVOTES,
				COL_RIGHTVOTES,
				COL_STATSVISIBLE,
				COL_FOLLOWERCOUNT,
				COL_FOLLOWINGCOUNT,
				COL_JOINED,
				COL_EMAIL,
				COL_RACE,
				COL_RELIGION,
				COL_EDUCATIONLEVEL,
				COL_MAJORITYDATA,
				COL_COMMENTING,
				COL_NOADS,
				COL_NOTIFYNEWPOLL,
				COL_NOTIFYREPLY,
				COL_NOTIFYLIKE,
				COL_NOTIFYFOLLOWER,
				COL_PRO,
				COL_POWER,
				COL_ENTERPRISE,
				COL_FILTERS,
				COL_AVATARLARGEURL,
				COL_MYPOLLUPVOTES,
				COL_MYPOLLDOWNVOTES,
				COL_TOTALPOLLUPVOTES,
				COL_TOTALPOLLDOWNVOTES,
				COL_PUBLISHEDPOLLS,
				COL_GUEST,
				COL_NOTIFYNEWUSERPOLL,
				COL_NOTIFYAGREE,
				COL_NOTIFYMESSAGE,
				COL_NOTIFYREASK,
				COL_MODERATOR,
				COL_RATEAPPYES,
				COL_RATEAPPNO,
				COL_ABOUTURL,
				COL_NOTIFYCANDIPOLLS,
				COL_NOTIFYCANDICOMMENTS,
				COL_NOTIFYCANDINEWS,
				COL_NOTIFYMENTION,
				COL_NOTIFYUSERPOLLCOMMENTS,
				COL_ADMINISTRATOR,
				COL_COLLEGES,
				COL_NOTIFYPOLLCLOSE,
				COL_ACCEPTEDRULES,
				COL_VERIFIED
		};


		/**
		 * Every helper uses the same file name, so separate providers and fetchUserProfile calls
		 * all work on one database file.
		 */
		DataHelper(Context context)
		{

			// A null cursor factory gives the default cursors, and DATABASE_VERSION is what
			// decides whether onUpgrade runs when the file is opened.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);


		}

		/**
		 * Runs once, when the file has no database yet, and builds the table at the current
		 * layout. A fresh install therefore needs none of the upgrade branches.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{


			// The column order in the create statement differs from USER_PROFILE_COLS. This does
			// no harm, because getUserProfile locates every column by name.
			db.execSQL(USER_PROFILE_TABLE_CREATE);

		}

		/**
		 * Picks a single branch from the stored version alone, and that branch adds every column
		 * the current layout has beyond that version. So one pass brings a known old table up to
		 * date without chaining steps. Existing rows keep their values and get NULL in each added
		 * column. A version with no matching branch loses its table in the final branch.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{

			// Taken only when the step is exactly from 2 to 3. With DATABASE_VERSION at 14, a
			// version-2 file arrives with newVersion 14 and goes to the final branch instead. This
			// branch adds 26 columns, starting with HASPASSWORD.
			if((oldVersion == 2) && newVersion == 3)
			{

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_HASPASSWORD + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_PRO + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_POWER + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ENTERPRISE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_FILTERS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_AVATARLARGEURL + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MYPOLLUPVOTES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MYPOLLDOWNVOTES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_TOTALPOLLUPVOTES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_TOTALPOLLDOWNVOTES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_PUBLISHEDPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_GUEST + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYNEWUSERPOLL + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYAGREE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMESSAGE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYREASK + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDIPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDICOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDINEWS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMENTION + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );



			}
			else if(oldVersion == 4)
			{
				// A version-4 table already has HASPASSWORD, so this branch starts at PRO. It adds
				// 29 columns, ending with MODERATOR, the two rate-app flags and ABOUTURL.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_PRO + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_POWER + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ENTERPRISE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_FILTERS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_AVATARLARGEURL + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MYPOLLUPVOTES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MYPOLLDOWNVOTES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_TOTALPOLLUPVOTES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_TOTALPOLLDOWNVOTES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_PUBLISHEDPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_GUEST + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYNEWUSERPOLL + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYAGREE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMESSAGE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYREASK + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDIPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDICOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDINEWS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMENTION + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MODERATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPYES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPNO + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ABOUTURL + " TEXT" );
			}
			else if(oldVersion == 5)
			{

				// A version-5 table already has everything up to PUBLISHEDPOLLS. This branch adds
				// 19 columns, starting from GUEST.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_GUEST + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYNEWUSERPOLL + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYAGREE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMESSAGE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYREASK + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDIPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDICOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDINEWS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMENTION + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MODERATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPYES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPNO + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ABOUTURL + " TEXT" );

			}
			else if(oldVersion == 6)
			{

				// A version-6 table already has GUEST and NOTIFYNEWUSERPOLL. This branch adds 17
				// columns, starting from NOTIFYAGREE.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYAGREE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMESSAGE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYREASK + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDIPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDICOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDINEWS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMENTION + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MODERATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPYES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPNO + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ABOUTURL + " TEXT" );

			}
			else if(oldVersion == 7)
			{
				// A version-7 table already has NOTIFYAGREE. This branch adds 16 columns, starting
				// from NOTIFYMESSAGE.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMESSAGE + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYREASK + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDIPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDICOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDINEWS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMENTION + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MODERATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPYES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPNO + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ABOUTURL + " TEXT" );
			}
			else if(oldVersion == 8)
			{
				// A version-8 table already has NOTIFYMESSAGE and NOTIFYREASK. This branch adds
				// MODERATOR, RATEAPPYES, RATEAPPNO and ABOUTURL first, then the 10 columns that
				// version 9 also lacks, 14 in all.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_MODERATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPYES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_RATEAPPNO + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ABOUTURL + " TEXT" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDIPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDICOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDINEWS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMENTION + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
			}
			else if(oldVersion == 9)
			{
				// A version-9 table lacks 10 columns: the three candidate notifications and every
				// column listed after them here.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDIPOLLS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDICOMMENTS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYCANDINEWS + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMENTION + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
			}
			else if(oldVersion == 10)
			{
				// A version-10 table lacks 7 columns, from NOTIFYMENTION to VERIFIED.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYMENTION + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
			}
			else if(oldVersion == 11)
			{
				// A version-11 table lacks 6 columns, from NOTIFYUSERPOLLCOMMENTS to VERIFIED.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYUSERPOLLCOMMENTS + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ADMINISTRATOR + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
			}
			else if(oldVersion == 12)
			{
				// A version-12 table lacks 4 columns: NOTIFYPOLLCLOSE, then COLLEGES,
				// ACCEPTEDRULES and VERIFIED.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_NOTIFYPOLLCLOSE + " INTEGER" );

				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_COLLEGES + " TEXT" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
			}
			else if(oldVersion == 13)
			{
				// A version-13 table lacks only the last two columns. For example, a version-13
				// file opened at version 14 gains ACCEPTEDRULES and VERIFIED and keeps its stored
				// profile.
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_ACCEPTEDRULES + " INTEGER" );
				db.execSQL("ALTER TABLE " + USER_PROFILE_TABLE_NAME + " ADD " + COL_VERIFIED + " INTEGER" );
			}
			else
			{
				// Any other old version, such as 1 or 3, loses its table and stored profile here.
				// The next getUserProfile then finds the new table empty and seeds a fresh guest
				// row.
				db.execSQL("DROP TABLE IF EXISTS " + USER_PROFILE_TABLE_NAME);
				// Rebuilds the table at the current layout through the same statement a fresh
				// install uses.
				onCreate(db);
			}
		}
	}
}
