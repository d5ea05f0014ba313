/*
 * Parses one bonus or voucher JSON object into public fields, and offers a static voucher filter
 * and case-insensitive type checks. Unlike Business, parse uses fixed defaults, so each field is
 * reset when its key is absent.
 */
package com.eldelin.common.data;

import com.eldelin.common.JsonHelper;
import com.eldelin.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * Business reward
 */
public class BusinessBonus 
{
	public int id;
	public String business;
	public String name;
	public String description;
	public String type;
	public String unit;
	public int total;
	public String reward;
	public String expires;
	public double amount;
	public Media cardLogo;
	public int businessId;
	
	public BusinessBonus(JSONObject json)
	{
		parse(json);
	}
	
	protected void parse(JSONObject json)
	{
		id = JsonHelper.getInt(json, "id", -1);
		name = JsonHelper.getString(json, "name", "");
		description = JsonHelper.getString(json, "description", "");
		type = JsonHelper.getString(json, "type", "");
		unit = JsonHelper.getString(json, "unit", "");
		total = JsonHelper.getInt(json, "total", 0);
		reward = JsonHelper.getString(json, "reward", "");
		// The "expires" string is converted to a Date and then reformatted via Util helpers; when
		// the key is absent, an empty string goes into that conversion.
		expires = Util.dateToDDMMYYYY(Util.timestamptzToDate(JsonHelper.getString(json, "expires", "")));
		amount = JsonHelper.getDouble(json, "amount", 0d);
		// A Media is always built, so cardLogo is never null; a missing "card_logo" gives one with
		// empty fields.
		cardLogo = new Media(JsonHelper.getJsonObject(json, "card_logo"));
		business = JsonHelper.getString(json, "business", "");
		businessId = JsonHelper.getInt(json, "business_id", -1);
	}

	/**
	 * Returns a new list of the bonuses whose type equals "voucher" ignoring case, in input order;
	 * the input list is left unchanged.
	 */
	public static List<BusinessBonus> getVouchers(final List<BusinessBonus> bonuses) 
	{
		List<BusinessBonus> vouchers = new ArrayList<BusinessBonus>();
		for (BusinessBonus bonus : bonuses)
		{
			if ("voucher".equalsIgnoreCase(bonus.type))
			{
				vouchers.add(bonus);
			}
		}
		return vouchers;
	}
		
	/**
	 *  Get whether it is an amount bonus
	 * @return boolean
	 */
	public boolean isTypeMoney(){
		// type is never null after parse, because getString returns either the trimmed value or
		// the "" default.
		return type.equalsIgnoreCase("money");
	}
	
	/**
	 * Get whether it is an points bonus
	 * @return boolean
	 */
	public boolean isTypePoints()
	{
		return type.equalsIgnoreCase("points");
	}
	
	@Override
	public String toString() {
		return "BusinessBonus{" +
				"business='" + business + '\'' +
				", name='" + name + '\'' +
				", amount=" + amount +
				'}';
	}
}
