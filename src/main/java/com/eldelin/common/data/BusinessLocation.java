/*
 * Holds a business location's contact and coordinate strings, parsed from JSON and passed between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor must handle
 * the fields in the same order, since a Parcel reads its values back by position.
 */
package com.eldelin.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldelin.common.JsonHelper;

import org.json.JSONObject;

/**
 * Business location details
 */
public class BusinessLocation implements Parcelable 
{
	public String name;
	public String address;
	public String city;
	public String zip;
	public String email;
	public String phone;
	/**
	 * Coordinates are kept as the strings found in the JSON, not as numbers.
	 */
	public String longitude;
	public String latitude;

	public BusinessLocation(JSONObject json)
	{
		parse(json);
	}
	
	protected void parse(JSONObject json)
	{
		name = JsonHelper.getString(json, "name", "");
		address = JsonHelper.getString(json, "address", "");
		city = JsonHelper.getString(json, "city", "");
		zip = JsonHelper.getString(json, "zip", "");
		email = JsonHelper.getString(json, "email", "");
		phone = JsonHelper.getString(json, "phone", "");
		// Every field defaults to an empty string when its key is missing or null.
		latitude = JsonHelper.getString(json, "latitude", "");
		longitude = JsonHelper.getString(json, "longitude", "");
	}

	/** Parcelable Implementation **/
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(zip);
		dest.writeString(email);
		dest.writeString(phone);
		// longitude is written before latitude, matching the read order in the Parcel constructor
		// rather than the parse order.
		dest.writeString(longitude);
		dest.writeString(latitude);
	}

	/**
	 * Required by Parcelable; Android uses it to rebuild single instances and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<BusinessLocation> CREATOR = new Parcelable.Creator<BusinessLocation>() 
	{
		public BusinessLocation createFromParcel(Parcel p)
		{
			return new BusinessLocation(p);
		}
		
		public BusinessLocation[] newArray(int size) 
		{
			return new BusinessLocation[size];
		}
	};

	private BusinessLocation(Parcel p) 
	{
		name = p.readString();
		address = p.readString();
		city = p.readString();
		zip = p.readString();
		email = p.readString();
		phone = p.readString();
		longitude = p.readString();
		latitude = p.readString();
	}
	
}
