/*
 * Static, app-wide showdown state: candidate JSON array, showdown list, and whether a candidate
 * was picked.
 */
package com.valvoza.soh.model;

import java.util.List;

import org.json.JSONObject;

public class ShowdownCandidates {
	
	public static JSONObject showdownCandidates[];
	public static List<JSONObject> showdowns;
	public static boolean didPickCandidate = false;
	
}
