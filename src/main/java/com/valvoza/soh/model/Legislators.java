/*
 * Holds legislator JSON objects in one static array shared app-wide.
 */
package com.valvoza.soh.model;

import org.json.JSONObject;

public class Legislators {
	public static JSONObject[] legislators;
}
