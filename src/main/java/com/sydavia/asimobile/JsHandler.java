/*
 * Bridges page JavaScript and the native menu. An instance is registered in the web view as
 * "JsHandler"; its annotated methods, and WebService responses through onData, are forwarded to
 * the Listener. parseJson turns the nested page tree into submenu items and the jsonObjects list,
 * where an item's id is its index in that list.
 */
package com.sydavia.asimobile;

import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsHandler implements WebService.Listener {
	private static final String TAG = "JsHandler";
	
	private Listener mListener;
    public List<JSONObject> jsonObjects;

	public JsHandler(Listener listener) {
		jsonObjects = new ArrayList<JSONObject>();
		mListener = listener;
	}

	@JavascriptInterface
	public void onHtmlProcessed() {
		mListener.onHtmlProcessed();
	}

	@JavascriptInterface
	public void onMenuRetrieved(String json) {
		mListener.onMenuRetrieved(json);
	}

	@JavascriptInterface
	public void getMenuViaApi() {
		mListener.getMenuViaApi();
	}

	/**
	 * Walks the tree depth first, using index as the next free id, and returns the next free id.
	 * Children of a hidden page are still added. Example starting at 0: [{A}, {B hidden, subPages
	 * [{C}]}] gives A id 0 and C id 1, and returns 2.
	 */
	public int parseJson(MenuItem menuItem, JSONArray jsonArray, int index) {
		try {			
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject pageObject = jsonArray.getJSONObject(i);

				if (!Config.hiddenMenus.contains(pageObject.optString("url")) && !pageObject.optBoolean("hide")) {
					menuItem.getSubMenu().add(0, index, index, pageObject.getString("title"));
					jsonObjects.add(pageObject);
					index++;
				}

				// add sub pages
				if (pageObject.optJSONArray("subPages") != null) {
					index = parseJson(menuItem, pageObject.optJSONArray("subPages"), index);
                }
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return index;
	}

	@Override
	public void onData(String json, WebService.RequestCode requestCode) {
		mListener.onMenuRetrieved(json);
	}

	public interface Listener {
		void onHtmlProcessed();
		void onMenuRetrieved(String json);
		void getMenuViaApi();
	}
}
