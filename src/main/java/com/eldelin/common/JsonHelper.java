package com.eldelin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles common JSON cases
 */
public class JsonHelper
{
	/**
	 * Get the String value for a key.
	 * @param json
	 * @param key
	 * @param defaultValue
	 * @return String
	 */
	public static String getString(JSONObject json, String key, String defaultValue)
	{
		// Any outcome other than a present, non-null value returns defaultValue. A value that is
		// found comes back trimmed.
		String result = defaultValue;
		try 
		{
			// isMissingOrNull returns true when the value cannot be used, so true here means
			// fall back to the default.
			if(JsonHelper.isMissingOrNull(json, key)== true)
			{
				return result;
			}
			
			result = json.getString(key).trim();
		} 
		catch (JSONException e) 
		{
			// Ignore exception
		}

		return result;
	}
	
	/**
	 * Check the type for a key and get whether it is a json object
	 * @param json
	 * @param key
	 * @return boolean
	 */
	public static boolean isTypeJsonObject(JSONObject json, String key)
	{
		// Unlike the other getters, json must not be null here. A missing or JSON-null key gives
		// false.
		boolean result = false;
		if (json.has(key)) 
		{
			try {
				Object value = json.get(key);
				result =  (value instanceof JSONObject)?true:false;
			} catch (JSONException e) {
				// Ignore exception
			}
		}
		return result;
	}
	
	/**
	 * Get the int value for a key.
	 * @param json
	 * @param key
	 * @param defaultValue
	 * @return int
	 */
	public static int getInt(JSONObject json, String key, int defaultValue)
	{
		int result = defaultValue;
		try {
			if(JsonHelper.isMissingOrNull(json, key)== true)
			{
				return result;
			}
			
			result = json.getInt(key);
		} catch (JSONException e) {
			// Ignore exception
		}
		return result;
	}
	
	/**
	 * Get the double value for a key.
	 * @param json
	 * @param key
	 * @param defaultValue
	 * @return double
	 */
	public static double getDouble(JSONObject json, String key, double defaultValue) 
	{
		double result = defaultValue;
		try 
		{
			if(JsonHelper.isMissingOrNull(json, key)== true)
			{
				return result;
			}
			
			result = json.getDouble(key);
		} 
		catch (JSONException e) 
		{
		// Ignore exception
		}
		return result;
	}
	
	/**
	 * Get the json object for a key, or an empty one.
	 * @param json
	 * @param key
	 * @return JSONObject
	 */
	public static JSONObject getJsonObject(JSONObject json, String key) 
	{
		// Never returns null. A missing, null or non-object value yields a new empty JSONObject,
		// so lookups can be chained.
		JSONObject result = null;
		
		try 
		{
			if(JsonHelper.isMissingOrNull(json, key)== true)
			{
				return (new JSONObject());
			}
			
			result = json.getJSONObject(key);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			result = new JSONObject();
		}
		
		return result;
	}
	
	/**
	 * Get the json object for json array
	 * @param json
	 * @param index
	 * @return
	 */
	public static JSONObject getJsonObject(JSONArray json, int index) {
		// An out-of-range index or a non-object element gives a new empty JSONObject.
		JSONObject result = null;
		try {
			result = json.getJSONObject(index);
		} catch (JSONException e) {
			// Ignore exception
			result = new JSONObject();
		}

		return result;
	}

	/**
	 * Get the json array for a key, or an empty one.
	 * @param json
	 * @param key
	 * @return
	 */
	public static JSONArray getJsonArray(JSONObject json, String key)
	{
		// Never returns null. Any exception, not only JSONException, yields a new empty JSONArray.
		JSONArray result = null;
		
		try 
		{
			if(JsonHelper.isMissingOrNull(json, key)== true)
			{
				return (new JSONArray());
			}
			
			result= json.getJSONArray(key);
		} 
		catch (Exception e) 
		{
			// ignore exception
			result= new JSONArray();
		}
		
		return result;
	}

	/**
	 * Get the boolean value for a key.
	 * @param json
	 * @param key
	 * @param defaultValue
	 * @return boolean
	 */
	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) 
	{
		boolean result = defaultValue;
		try 
		{
			if(JsonHelper.isMissingOrNull(json, key)== true)
			{
				return result;
			}
			
			result = json.getBoolean(key);
		} 
		catch (JSONException e) 
		{
			// Ignore exception
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Check whether json is null or the key is missing or null
	 * @param json
	 * @param key
	 * @return
	 */
	private static boolean isMissingOrNull(JSONObject json, String key)
	{
		// Returns true when the key cannot be read: json is null, the key is absent, or its value
		// is JSON null.
		if(json == null || !json.has(key) || json.isNull(key))
		{
			return true;
		}
		return false;
	}
}
