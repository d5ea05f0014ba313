/*
 * Parses one business message, taking the sender's logo and name from a nested "business" object.
 */
package com.eldelin.common.data;

import com.eldelin.common.JsonHelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Business message
 */
public class Message implements Serializable
{
	public int id;
	public boolean unread;
	public Media businessLogo;
	public String businessName;
	public String creationTime;
	public String message;
	
	public Message(JSONObject message)
	{
		parse(message);
	}

	protected void parse(JSONObject json)
	{
		id = JsonHelper.getInt(json, "id", -1);
		unread = JsonHelper.getBoolean(json, "unread", false);
		// A missing "business" yields an empty object at each level, so businessLogo becomes a
		// Media with empty fields and businessName becomes "".
		businessLogo = new Media(JsonHelper.getJsonObject(JsonHelper.getJsonObject(json, "business"), "logo"));
		businessName = JsonHelper.getString(JsonHelper.getJsonObject(json, "business"), "name", "");
		creationTime = JsonHelper.getString(json, "creation_time", "");
		message = JsonHelper.getString(json, "message", "");
	}
}
