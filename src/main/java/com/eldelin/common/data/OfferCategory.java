/*
 * Holds an offer category and whether the user is subscribed to it, parsed from JSON and passed
 * between Android components as a Parcelable.
 */
package com.eldelin.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldelin.common.JsonHelper;

import org.json.JSONObject;

/**
 * Business offer category
 */
public class OfferCategory implements Parcelable 
{
	public int id;
	public String name;
	public boolean subscribed;

	public OfferCategory(JSONObject json)
	{
		parse(json);
	}
	
	public OfferCategory (Parcel in) 
	{
		id = in.readInt();
		name = in.readString();
		// Reads in the same order writeToParcel writes: id, then name, then subscribed as a byte
		// in which 1 means true.
		subscribed = (in.readByte() == 1);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(id);
		out.writeString(name);
		out.writeByte((byte)(subscribed?1:0));
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	/** Parcelable Implementation **/
	public static final Parcelable.Creator<OfferCategory> CREATOR = new Parcelable.Creator<OfferCategory>() 
	{
		public OfferCategory createFromParcel(Parcel in) 
		{
			return new OfferCategory(in);
		}

		public OfferCategory[] newArray(int size) 
		{
			return new OfferCategory[size];
		}

	};
	
	/** end Parcelable Implementation **/
	
	protected OfferCategory() {}
	
	@Override
	public OfferCategory clone() 
	{
		// Copies each field into a new instance made with the protected no-argument constructor.
		OfferCategory oc = new OfferCategory();
		oc.id = id;
		oc.name = name;
		oc.subscribed = subscribed;
		return oc;
	}

	protected void parse(JSONObject json)
	{
		// id keeps its current value when absent, which is 0 on a new instance.
		id = JsonHelper.getInt(json, "id", id);
		name = JsonHelper.getString(json, "name", "");
		// A missing or null "subscribed" key counts as subscribed.
		subscribed = JsonHelper.getBoolean(json, "subscribed", true);
	}
}
