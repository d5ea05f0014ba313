/*
 * Parses a membership card JSON object, including its logo and the ids of the businesses it
 * applies to. As in Business, scalar reads default to the current field values, so merge updates
 * only the keys present in the new JSON. transactions is the exception and resets to 0 when its
 * key is absent.
 */
package com.eldelin.common.data;

import com.eldelin.common.JsonHelper;
import com.eldelin.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Business card details
 */
public class Card 
{
	public int id;
	public String type = "";
	public String name = "";
	public String description = "";
	public String number = "";
	public String group = "";
	public boolean active = true;
	public boolean accepted = true;
	public String token = "";
	public String terms = "";
	public String poll = "";
	public boolean askExistingNumber = false;
	public Media logo = new Media();
	public List<Integer> businesses = new ArrayList<Integer>();
	public int transactions = 0;
	
	public Card(JSONObject json)
	{
		parse(json);
	}

	protected void parse(JSONObject json)
	{
		id = JsonHelper.getInt(json, "id", id);
		type = JsonHelper.getString(json, "type", type);
		name = JsonHelper.getString(json, "name", name);
		description = JsonHelper.getString(json, "description", description);
		number = JsonHelper.getString(json, "number", number);
		group = JsonHelper.getString(json, "group", group);
		active = JsonHelper.getBoolean(json, "active", active);
		accepted = JsonHelper.getBoolean(json, "accepted", accepted);
		token = JsonHelper.getString(json, "token", token);
		poll = JsonHelper.getString(json, "poll", poll);
		terms = JsonHelper.getString(json, "terms", terms);
		askExistingNumber = JsonHelper.getBoolean(json, "ask_existing_number", askExistingNumber);
		// Unlike Business, the logo is replaced whenever the key exists, even when the nested
		// object has no "type".
		if (json.has("logo"))
		{
			logo = new Media(JsonHelper.getJsonObject(json, "logo"));
		}
		if (json.has("businesses"))
		{
			businesses.clear();
			for (JSONObject b : Util.jsonArrayToList(JsonHelper.getJsonArray(json, "businesses")))
			{
				// A business entry without an id is kept as a -1 placeholder.
				businesses.add(JsonHelper.getInt(b, "id", -1));
			}
		}
		transactions = JsonHelper.getInt(json, "transactions", 0);
	}
	
	/**
	 * Return whether there is a poll in this card
	 * @return
	 */
	public boolean hasPoll()
	{
		// poll is never null after parse, so an empty string means the card has no poll.
		return !poll.isEmpty();
	}

	/**
	 *  Merge data
	 * @return
	 */
	public Card merge(JSONObject cardJson) 
	{
		// Changes this instance in place and returns it.
		parse(cardJson);
		return this;
	}


	/** 
	 * Get whether user is member of card
	 **/
	public boolean isMember()
	{
		// Membership is judged only by whether the card number is non-empty.
		return !number.isEmpty();
	}
}
