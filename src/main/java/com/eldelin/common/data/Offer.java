/*
 * Parses a business offer with its media list and works out from its stop time whether it is still
 * active. hasVideo and getVideo read the parsed media to find a playable video.
 */
package com.eldelin.common.data;

import com.eldelin.common.JsonHelper;
import com.eldelin.util.Util;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Business offer
 */
public class Offer 
{
	public int id;
	public int business;
	public String name;
	public String text;
	public boolean active;
	public String startTime;
	public String stopTime;
	public int commentCount;
	public int likesCount;
	public boolean liked;
	public String linkName;
	public String linkUrl;
	public String type;
	public final ArrayList<Media> media = new ArrayList<Media>();
	
	public Offer(JSONObject json)
	{
		parse(json);
	}

	protected void parse(JSONObject json)
	{
		id = JsonHelper.getInt(json, "id", id);
		// "business" may be a plain id or a nested object; in the nested form its "id" is used.
		if(!JsonHelper.isTypeJsonObject(json, "business"))
		{
			business = JsonHelper.getInt(json, "business", business);
		}
		else
		{
			business = JsonHelper.getInt(JsonHelper.getJsonObject(json, "business"), "id", business);
		}
		
		name = JsonHelper.getString(json, "name", "");
		text = JsonHelper.getString(json, "text", "");
		startTime = JsonHelper.getString(json, "start_time", "");
		stopTime = JsonHelper.getString(json, "stop_time", "");
		// The counts come from nested "comments" and "likes" objects; if either is missing,
		// getJsonObject supplies an empty one and the current value is kept.
		commentCount = JsonHelper.getInt(JsonHelper.getJsonObject(json, "comments"), "count", commentCount);
		likesCount = JsonHelper.getInt(JsonHelper.getJsonObject(json, "likes"), "count", likesCount);
		liked = JsonHelper.getBoolean(JsonHelper.getJsonObject(json, "likes"), "liked", false);
		linkName = JsonHelper.getString(JsonHelper.getJsonObject(json, "link"), "name", "");
		linkUrl = JsonHelper.getString(JsonHelper.getJsonObject(json, "link"), "url", "");
		type = JsonHelper.getString(json, "type", "");
		
		// A missing "media" key gives an empty array, which leaves the list unchanged.
		for (JSONObject jsonMedia : Util.jsonArrayToList(JsonHelper.getJsonArray(json, "media")))
		{
			media.add(new Media(jsonMedia));
		}
		
		Date stopDate = Util.timestamptzToDate(JsonHelper.getString(json, "stop_time", ""));
		
		// For example, a stop time in the past makes active false and a future one makes it true;
		// when the conversion yields null, the offer counts as active.
		if (stopDate != null)
		{
			active = (stopDate.after(new Date()))?true:false;
		}
		else
		{
			active = true;
		}
	}
	
	/**
	 * @return boolean
	 * Returns whether the offer has video
	 */
	public boolean hasVideo()
	{
		// Needs offer type "video" in any case, plus a first video media whose url is non-empty
		// (a video media carries only its url).
		return ((type.equalsIgnoreCase("video")) && (getVideo() != null) && (!getVideo().url.isEmpty()));
	}

	//Returns the first video media file
	public Media getVideo()
	{
		// Returns the first media in list order whose type is video ignoring case, or null when
		// there is none.
		for (Media item : media)
		{
			if (item.isVideo())
			{
				return item;
			}
		}

		return null;
	}
}
