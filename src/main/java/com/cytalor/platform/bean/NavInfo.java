/*
 * Holds navigation bar settings read from a server JSON object. The settings are background and
 * icon image URLs, a version code, a font colour and a list of NavItemInfo entries. setJson fills
 * everything in one pass and prefixes each image path with UrlManager.getHost(). A JSONException
 * ends parsing at the failing key, so fields and items read before it stay set. isNeedUpdate
 * starts true and changes only through its setter.
 */
package com.cytalor.platform.bean;

import com.cytalor.platform.comm.UrlManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavInfo {

	/**
	 * bgName and iconName have fixed defaults and no setters, so callers always get "bg" and
	 * "icon".
	 */
	private String bgName = "bg";
	private String iconName = "icon";
	private String bgUrl;
	private String iconUrl;
	private String versionCode;
	private String fontColor;
	private boolean isNeedUpdate = true;
	private ArrayList<NavItemInfo> data = new ArrayList<NavItemInfo>();

	public String getBgName() {
		return bgName;
	}

	public String getIconName() {
		return iconName;
	}

	public ArrayList<NavItemInfo> getData() {
		return data;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getBgUrl() {
		return bgUrl;
	}

	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * Keys are read in a fixed order: navigation_bg, navigation_icon, version_code, font_color,
	 * then navigation. If navigation_bg is missing, nothing is set. Items are appended to data and
	 * never cleared, so a second call adds to the list left by the first.
	 */
	public void setJson(JSONObject result) {
		try {
			setBgUrl(UrlManager.getHost()
					+ result.getJSONObject("navigation_bg").getString(
							"pic_url"));
			setIconUrl(UrlManager.getHost()
					+ result.getJSONObject("navigation_icon").getString(
							"pic_url"));
			setVersionCode(result.getString("version_code"));
			setFontColor(result.getString("font_color"));
			JSONArray ja = result.getJSONArray("navigation");
			int size = ja.length();
			for (int i = 0; i < size; i++) {
				JSONObject json = ja.getJSONObject(i);
				NavItemInfo info = new NavItemInfo();
				info.setJson(json);
				data.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public boolean isNeedUpdate() {
		return isNeedUpdate;
	}

	public void setNeedUpdate(boolean isNeedUpdate) {
		this.isNeedUpdate = isNeedUpdate;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

}
