/*
 * Maps a business JSON object into public fields, including nested media, offer categories,
 * offers, bonuses, related business ids and a string metadata map. The constructor and merge both
 * run the same parse. Every scalar read passes the field's current value as its default, so a
 * later merge overwrites only the keys present in the new JSON.
 */
package com.eldelin.common.data;

import com.eldelin.common.JsonHelper;
import com.eldelin.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Business details
 */
public class Business 
{
	public int id;
	public String name = "";
	public String title = "";
	public String category = "";
	public String description = "";
	public Media logo = new Media();
	public Media cover = new Media();
	public int card;
	public String phone = "";
	public String email = "";
	public String website = "";
	public String facebook = "";
	public String appUrl = "";
	public List<OfferCategory> categories = new ArrayList<OfferCategory>();
	public ArrayList<Offer> offers = new ArrayList<Offer>();
	public ArrayList<BusinessBonus> bonuses = new ArrayList<BusinessBonus>();
	/**
	 * Filled from the "customer_meta_data" object via Util.jsonObjToMap, and replaced as a whole
	 * rather than merged key by key.
	 */
	public Map<String, String> metadata = new HashMap<String, String>();
	public ArrayList<Integer> related = new ArrayList<Integer>();
	public String token = "";
	public boolean newsletter = true;
	public boolean notifications = true;
	public boolean joined = false;
	
	public Business(JSONObject json)
	{
		parse(json);
	}
	
	protected void parse(JSONObject json)
	{
		// A missing or null key keeps the existing value, so on the first parse id stays 0 and the
		// strings stay empty.
		id = JsonHelper.getInt(json, "id", id);
		name = JsonHelper.getString(json, "name", name);
		title = JsonHelper.getString(json, "title", title);
		category = JsonHelper.getString(json, "category", category);
		description = JsonHelper.getString(json, "description", description);
		// The logo is replaced only when the nested object carries a "type"; otherwise the
		// previous Media, which starts out empty, stays.
		if ((json.has("logo")) && (JsonHelper.getJsonObject(json, "logo").has("type")))
		{
			logo = new Media(JsonHelper.getJsonObject(json, "logo"));
		}
		if ((json.has("cover")) && (JsonHelper.getJsonObject(json, "cover").has("type")))
		{
			cover = new Media(JsonHelper.getJsonObject(json, "cover"));
		}
		// getJsonObject yields an empty object when "card" is missing, so the id lookup falls back
		// to the current card value.
		card = JsonHelper.getInt(JsonHelper.getJsonObject(json, "card"), "id", card);
		phone = JsonHelper.getString(json, "phone", phone);
		email = JsonHelper.getString(json, "email", email);
		website = JsonHelper.getString(json, "website", website);
		facebook = JsonHelper.getString(json, "facebook", facebook);
		appUrl = JsonHelper.getString(JsonHelper.getJsonObject(json, "app"), "url", appUrl);
		token = JsonHelper.getString(json, "token", token);
		newsletter = JsonHelper.getBoolean(json, "newsletter", newsletter);
		notifications = JsonHelper.getBoolean(json, "notification", notifications);
		joined = JsonHelper.getBoolean(json, "joined", joined);
		// Each list is cleared and rebuilt only when its key is present; a key that is present but
		// null still clears it, because getJsonArray then returns an empty array.
		if (json.has("categories"))
		{
			categories.clear();
			for (JSONObject categoryJson : Util.jsonArrayToList(JsonHelper.getJsonArray(json, "categories")))
			{
				categories.add(new OfferCategory(categoryJson));
			}
		}
		if (json.has("related"))
		{
			related.clear();
			for (JSONObject relatedBusiness : Util.jsonArrayToList(JsonHelper.getJsonArray(json, "related")))
			{
				// An entry without an "id" is stored as -1 rather than skipped.
				related.add(JsonHelper.getInt(relatedBusiness, "id", -1));
			}
		}
		if (json.has("offers"))
		{
			offers.clear();
			for (JSONObject offer : Util.jsonArrayToList(JsonHelper.getJsonArray(json, "offers")))
			{
				offers.add(new Offer(offer));
			}
		}
		if (json.has("bonuses"))
		{
			bonuses.clear();
			for (JSONObject bonus : Util.jsonArrayToList(JsonHelper.getJsonArray(json, "bonuses")))
			{
				bonuses.add(new BusinessBonus(bonus));
			}
		}
		if (json.has("customer_meta_data"))
		{
			metadata.clear();
			metadata.putAll(Util.jsonObjToMap(JsonHelper.getJsonObject(json, "customer_meta_data")));
		}
	}

	/**
	 *  Returns true if business has bonuses
	 * @return
	 */
	public boolean hasBonuses() 
	{
		return !bonuses.isEmpty();
	}

	/**
	 *  Merge data
	 * @param businessJson
	 * @return
	 */
	public Business merge(JSONObject businessJson)
	{
		// Updates this instance in place and returns it for chaining; fields absent from
		// businessJson keep their values.
		parse(businessJson);
		return this;
	}
	
}
