/*
 * Describes one image or video file parsed from JSON, with constants for the two known types and
 * helpers that test the type.
 */
package com.eldelin.common.data;

import com.eldelin.common.JsonHelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Handles offer media files
 */
public class Media implements Serializable
{
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO = "video";
	
	public String type = "";
	public String normal = "";
	public String small = "";
	public String thumbnail = "";
	public String url = "";
	
	protected Media() {}
	
	public Media(JSONObject json)
	{
		parse(json);
	}

	protected void parse(JSONObject json)
	{
		// The type comparisons below are case-sensitive, while isVideo and isImage ignore case.
		type = JsonHelper.getString(json, "type", "");
		
		// For videos the only returned attribute is the url
		if (type.equals("video"))
		{
			url = JsonHelper.getString(json, "url", "");
		}
		
		else
		{
			normal = JsonHelper.getString(json, "normal", "");
			small = JsonHelper.getString(json, "small", "");
			
			if (type.equals(TYPE_IMAGE))
			{
				// Only the "image" type reads a thumbnail; other non-video types get just normal
				// and small.
				thumbnail = JsonHelper.getString(json, "thumbnail", "");
			}
		}
	}

	@Override
	public Media clone() 
	{
		// Builds a field-by-field copy through the protected constructor instead of calling
		// Object.clone.
		Media m = new Media();
		
		m.type = type;
		m.normal = normal;
		m.small = small;
		m.thumbnail = thumbnail;
		m.url = url;
		
		return m;
	}

	public boolean isVideo()
	{
		return type.equalsIgnoreCase("video");
	}

	public boolean isImage()
	{
		return type.equalsIgnoreCase("image");
	}

}
