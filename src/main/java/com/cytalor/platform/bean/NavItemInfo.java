/*
 * Filled from one server JSON entry by setJson; Tools.checkFile looks for getPicName in tb_nav.
 */
package com.cytalor.platform.bean;

import com.cytalor.platform.comm.UrlManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the navigation bar: its picture is kept in tb_nav under the picture's file name.
 */
public class NavItemInfo {

	private String name;
	private String picName;
	private String imageUrl;
	private String webUrl;
	private int position;

	public void setJson(JSONObject json) throws JSONException {
		// name, pic_url and position are required and throw JSONException when absent; web_url
		// defaults to empty.
		String picUrl = json.getString("pic_url");
		name = json.getString("name");
		// The file name is whatever follows the last slash. A pic_url of /img/nav/home.png gives
		// home.png, and imageUrl becomes UrlManager.getHost() plus that path; with no slash the
		// whole string is kept.
		picName = picUrl.substring(picUrl.lastIndexOf('/') + 1);
		imageUrl = UrlManager.getHost() + picUrl;
		webUrl = json.optString("web_url");
		position = json.getInt("position");
	}

	public String getName() {
		return name;
	}

	public String getPicName() {
		return picName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public int getPosition() {
		return position;
	}
}
