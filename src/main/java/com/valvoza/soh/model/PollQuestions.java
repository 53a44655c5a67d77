/*
 * Static, app-wide state for poll lists: loaded and new questions, page, list type, search text,
 * ad interval, and error and more-questions flags. getPollQuestionsList creates the list on first
 * use, so it never returns null.
 */
package com.valvoza.soh.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PollQuestions {
	public static List<JSONObject> newPollQuestions;
	public static List<JSONObject> pollQuestions;
	public static int currentPage;
	public static int listType;
	public static int newPollsCount = 0;
	public static String searchValue;
	public static boolean hasError = false;
	public static long adInterval;
	public static boolean moreQuestions = true;
	
	public static List<JSONObject> getPollQuestionsList() {
		if (pollQuestions == null) {
			pollQuestions = new ArrayList<JSONObject>();
		}
		return pollQuestions;
	}
}
