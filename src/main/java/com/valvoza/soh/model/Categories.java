/*
 * Holds category JSON objects in one static list shared app-wide.
 */
package com.valvoza.soh.model;

import java.util.List;

import org.json.JSONObject;

public class Categories {
	public static List<JSONObject> data;
}
