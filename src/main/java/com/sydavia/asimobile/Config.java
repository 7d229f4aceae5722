/*
 * Loads the app configuration into static fields that the rest of the app reads. init takes the
 * JSON from the "config" preference if present, otherwise from the bundled config.json asset, and
 * passes it to parseConfig. parseConfig fills the application id, status, site url, contact and
 * direction details, alert categories and hidden menu urls, then writes the JSON back to
 * preferences. init then loads the page script through parseScript from the "script" preference,
 * or from string resources when that preference is empty. init must run before the fields are
 * read. Parse errors are only logged, so fields not yet reached keep their earlier values.
 */
package com.sydavia.asimobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {
	private static final String TAG = "Config";
	
	/**
	 * Keyed by the string resources for the call, email and direction codes, each mapped to its
	 * module's UniqueIdentifier. init replaces the map, while parseConfig only adds or overwrites
	 * keys.
	 */
	public static HashMap<String, String> guids;
	public static String appId;
	public static String url;
	public static String lat;
	public static String lon;
	public static String address;
	public static String email;
	public static String phone;
	/**
	 * Set only when a "targetedalerts" module is present; otherwise it keeps its earlier value,
	 * which is null on first use.
	 */
	public static ArrayList<String> targets;
	public static boolean hide_toolbar;
	/**
	 * Read by JsHandler.parseJson to skip pages. It stays null until parseConfig gets past the
	 * module loop.
	 */
	public static List<String> hiddenMenus;
	public static String script_version;
	public static String script;
	public static String gcm_token;
	/**
	 * True only when Status is the string "3"; MMAWebView then shows an empty menu.
	 */
	public static boolean app_cancelled;
	public static String date;
	
	public static void init (Context context) {

		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String json;
			
			guids = new HashMap<String, String>();
			
			// Use the stored config if present, otherwise the bundled asset
			if (!sharedPreferences.contains("config")) {
				StringBuilder buf = new StringBuilder();
				// readLine drops line breaks, so the lines are joined with nothing between them,
				// which is harmless between JSON tokens.
				InputStream json_is = context.getAssets().open("config.json");
				BufferedReader in = new BufferedReader(new InputStreamReader(json_is, "UTF-8"));

				String str;
				while ((str = in.readLine()) != null) {
					buf.append(str);
				}
				in.close();
				json = buf.toString();
			} else {
				json = sharedPreferences.getString("config", "");
			}

			// parseConfig also stores the JSON under "config", so after one successful parse the
			// asset is no longer read.
			parseConfig(json, context);
			
			json = sharedPreferences.getString("script", "");
			// getString returns "" when the key is absent, so both a missing and an empty stored
			// script fall back to the resources.
			if (json.isEmpty()) {
				script = context.getString(R.string.script_processHtml);
				script_version = context.getString(R.string.script_version);
			}
			else {
				parseScript(json, context);
			}			

		} catch (Exception ex) {
			Log.w(TAG, ex.toString());
		}
	}

	
	/**
	 * getString, getJSONObject and getJSONArray throw on missing keys, which skips every later
	 * step, including the write to preferences.
	 */
	public static void parseConfig(String json, Context context) {

		try {

			JSONObject jsonRootObject = new JSONObject(json);
			appId = jsonRootObject.getString("ApplicationId");
			app_cancelled = jsonRootObject.getString("Status").equals("3");
			
			JSONObject configuration = jsonRootObject.getJSONObject("Configuration");
			date = configuration.getString("ModifiedOn");
			JSONObject sharedData = configuration.getJSONObject("SharedData");
			url = sharedData.getString("WebsiteUrl");

			JSONArray module = configuration.getJSONArray("Modules");
			
			for (int i = 0; i < module.length(); i++) {
				
				// Each module entry keeps its name under Module.ModuleName and its identifier at
				// the entry's top level.
				JSONObject jsonObject = module.getJSONObject(i).getJSONObject("Module");
				String guid = module.getJSONObject(i).getString("UniqueIdentifier");
				
				// Module names other than the three cases are ignored.
				switch(jsonObject.getString("ModuleName")) {
				
				case "contactus": {

					// Only the first content entry and its first place are read.
					JSONObject contact = module.getJSONObject(i)
							.getJSONArray("ModuleContent")
							.getJSONObject(0)
							.getJSONArray("Places")
							.getJSONObject(0);
					
					address = contact.getString("Address");
					email = contact.getString("Email");
					phone = contact.getString("Phone");
					
					// Both the call and the email codes map to the same contact module identifier.
					guids.put(context.getString(R.string.flurry_code_call), guid);
					guids.put(context.getString(R.string.flurry_code_email), guid);
					
					break;

				}

				case "directions": {


					JSONObject directions = module.getJSONObject(i)
							.getJSONArray("ModuleContent")
							.getJSONObject(0);

					lat = directions.getString("Latitude");
					lon = directions.getString("Longitude");

					guids.put(context.getString(R.string.flurry_code_direction), guid);
					
					break;
				}

				case "targetedalerts": {
					
					targets = new ArrayList<String>();
					
					JSONArray categories = module.getJSONObject(i)
							.getJSONArray("ModuleContent")
							.getJSONObject(0)
							.getJSONArray("Categories");
					
					for (int j = 0; j < categories.length(); j++) {
                        
						targets.add(categories.getString(j));
					}
					
                    break;
                }
				
				}

				
			}
					

			// optBoolean yields false when HideToolbar is absent, but getBoolean("hide") below
			// throws if an item lacks it.
			hide_toolbar = configuration.getJSONObject("Menu").optBoolean("HideToolbar");
            // Collect the urls of the menu items marked as hidden
			hiddenMenus = new ArrayList<String>();
			JSONArray menuItems = configuration.getJSONObject("Menu").getJSONArray("MenuItems");
			for (int i=0; i < menuItems.length(); i++) {
				JSONObject menuItem = menuItems.getJSONObject(i);
				if (menuItem.getBoolean("hide")) {
					hiddenMenus.add(menuItem.getString("url"));
				}
			}				
			
			// store this back in shared preferences
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Reached only when every step above succeeded, so a malformed config never replaces
			// the stored one.
			sharedPreferences.edit().putString("config", json).commit();
		} catch (Exception ex) {
			Log.w(TAG, ex.toString());
		}
	}

	/**
	 * Expects an object with string keys "version" and "script". The JSON is stored under "script"
	 * only after both parse.
	 */
	public static void parseScript(String json, Context context) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		try {

			JSONObject jsonRootObject = new JSONObject(json);
			script_version = jsonRootObject.getString("version");
			script = jsonRootObject.getString("script");

			// unescape escaped single quotes
			script = script.replace("\\'", "'");

			// store this back in shared preferences
			sharedPreferences.edit().putString("script", json).commit();
		} catch (Exception ex) {
			// Delete it and fall back to the default script
			Log.w(TAG, ex.toString());
			// Removing "script" makes the next init take the empty-preference branch and use the
			// resource script.
			sharedPreferences.edit().remove("script_version").remove("script").commit();

			script = context.getString(R.string.script_processHtml);
			script_version = context.getString(R.string.script_version);
		}
	}
	
}
