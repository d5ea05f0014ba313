/*
 * Holds a single in-process user object that combines profile fields filled from server JSON,
 * card, business and offer maps rebuilt from JSON arrays with MD5-based change detection, and
 * settings kept in SharedPreferences. getUser creates the instance lazily from the first Context
 * it receives, and invalidateUser replaces it, which resets every in-memory field while leaving
 * stored preferences in place. Most settings go through storeToPreferences and
 * getStringFromPreferences, which use the key as both the preferences file name and the entry key.
 * Login data and location use fixed file names and are reachable through static methods without an
 * instance. The profile image file name is built from id, so updateUser should set id before
 * storing or reading the image.
 */
package com.eldelin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.eldelin.common.JsonHelper;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.Card;
import com.eldelin.common.data.Offer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {
	
	private static final String PREFS_APP_LAST_VERSION = "prefs_app_last_version";
	private static final String PREFS_LOCATION = "eldelin_pref_location";
	private static final String PREFS_LOCATION_LATITUDE = "location_latitude";
	private static final String PREFS_LOCATION_LONGITUDE = "location_longitude";
	private static final String PREFS_LOCATION_ACCURACY = "location_accuracy";
	private static final String PREFS_LOCATION_PROVIDER = "location_provider";
	/**
	 * Used as both file name and key: updateOffersChecksum reads it directly, and
	 * storeToPreferences writes it under the same name for both, so the two match.
	 */
	private static final String PREFS_OFFERS_CHECKSUM_HASH = "com.eldelin.app.offers_checksum_hash";
	
	private static final String PREFS_LANGUAGE = "language";
	
	public static final String PREF_KEY_ME_USER = "me-user";
	
	/**
	 * Created lazily by getUser and replaced by invalidateUser.
	 */
	private static User instance;

	/**
	 * Kept only in memory; storeLoginData and setLoggedIn change it, and nothing shown restores it
	 * from the stored token.
	 */
	private static boolean isLoggedIn = false;

	/**
	 * Filled with the user id, for example id 42 gives "user_42.jpg" in the app's private files
	 * directory.
	 */
	public static String USER_IMAGE_FILENAME = "user_%d.jpg";

	private Context context;

	
	/**
	 * Updated by every constructor call; while it is still -1, getScaledSize takes its default
	 * branch and returns the size unchanged.
	 */
	private static int density = -1;

	/**
	 * Offer ids in the order received; updateOffers compares its size with the incoming array
	 * length.
	 */
	public final List<Integer> offerIds = new ArrayList<>();
	/**
	 * cardsHash is the MD5 of the last cards array applied by updateCards and starts empty.
	 */
	private String cardsHash = "", offersHash = "";
	/**
	 * These instance keys also act as preferences file names through storeToPreferences.
	 */
	private final String PREFS_GENDER = "gender";
	private final String PREFS_REGION = "region";
	private final String PREFS_LOCATION_LISTENING = "location_listening";
	private final String PREFS_PERSONAL_CODE = "personal_code";
	private final String PREFS_ID_CARD_NUMBER = "id_card_number";
	
	// New user data structure -------->
	
	public int id;
	public String email;
	public String phone;
	public String phoneCountry;
	public String firstName;
	public String lastName;
	public String gender;
	public String birthday;
	public String language;
	public String country;
	public boolean emailVerified;
	public boolean phoneVerified;
	public boolean facebookConnected;
	public boolean showNfcReminder = false;
	public int messagesUnread;
	public boolean forceUpdate;

	/**
	 * cardsMap and businessMap are not cleared by updateCards, so entries for cards that drop out
	 * remain and are merged again if they return; offersMap is cleared on every offers rebuild.
	 * LinkedHashMap keeps first-insertion order.
	 */
	public final List<Integer> cardIds = new ArrayList<Integer>();
	public final ArrayList<Integer> businessIds = new ArrayList<Integer>();
	public final Map<Integer, Card> cardsMap = new LinkedHashMap<Integer, Card>();
	public final Map<Integer, Offer> offersMap = new LinkedHashMap<Integer, Offer>();
	public final Map<Integer, Business> businessMap = new LinkedHashMap<Integer, Business>();

	// <-------- Endof: New user data structure
	
	private User(Context context) {
		this.context = context;
		// Refreshes the static density that getScaledSize reads.
		density = context.getResources().getDisplayMetrics().densityDpi;
	}
	
	public static User getUser(Context context) {
		// Any Context passed after the first call is ignored.
		if (instance == null) {
			instance = new User(context);
		}
		return instance;
	}

	public static User invalidateUser(Context context) {
		// Dropping the old instance discards profile fields, maps and hashes, so the next
		// updateCards call rebuilds the cards.
		instance = null;
		instance = new User(context);
		return instance;
	}

	/**
	 * Stores the auth data to the app's {@link SharedPreferences}.
	 *
	 * @param c {@link Context}
	 * @param accessToken access_token for calling the API
	 * @param expires String that tells the token's expiry date
	 * @return <code>true</code> if data was successfully written,
	 *         <code>false</code> otherwise.
	 */
	public static boolean storeLoginData(Context c, String accessToken,
			String expires) {
		SharedPreferences.Editor editor = c.getSharedPreferences("com.eldelin.prefs.login",
				Context.MODE_PRIVATE).edit();
		editor.putString("access_token", accessToken);
		editor.putString("expires", expires);
		// Set before the commit result is known, so it stays true even when commit returns false.
		isLoggedIn = true;
		// commit writes synchronously and reports whether the write succeeded.
		return editor.commit();
	}

	public String getStringFromPreferences(String key) {
		// Returns null when nothing has been stored under this key.
		return context.getSharedPreferences(key, Context.MODE_PRIVATE)
				   		.getString(key, null);
	}

	public void storeToPreferences(String key, String val) {
		SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	public boolean hasGenderOrLanguageSelected() {
		// getGender substitutes "female" for a missing value, so in practice the result depends
		// only on language and region being stored.
		return ((getLanguage() != null) && (getGender() != null) && (getRegion() != null));
	}

	/**
	 * Reads the same file and key as getLanguage, for callers that have no User instance.
	 */
	public static String getLanguage(Context context) {
		return context.getSharedPreferences(PREFS_LANGUAGE, Context.MODE_PRIVATE).getString(PREFS_LANGUAGE, null);
	}

	public String getLanguage() {
		return getStringFromPreferences(PREFS_LANGUAGE);
	}

	public void setLanguage(String language) {
		storeToPreferences(PREFS_LANGUAGE, language);
	}

	public String getGender() {
		String result = getStringFromPreferences(PREFS_GENDER);
		if (result == null) {
			// Default used when no gender has been stored.
			result = "female";
		}
		return result;
	}

	public void setGender(String gender) {
		storeToPreferences(PREFS_GENDER, gender);
	}

	public String getRegion() {
		return getStringFromPreferences(PREFS_REGION);
	}

	public void setRegion(String region) {
		storeToPreferences(PREFS_REGION, region);
	}

	public void setLocationListeningStarted(boolean started) {
		storeToPreferences(PREFS_LOCATION_LISTENING, (started)?"true":"false");
	}

	public boolean isLocationListeningStarted() {
		final String stored = getStringFromPreferences(PREFS_LOCATION_LISTENING);
		// A missing value counts as not started.
		return ((stored != null) && (stored.equalsIgnoreCase("true")));
	}

	public static boolean isLoggedIn() {
		return isLoggedIn;
	}

	public static void setLoggedIn(boolean loggedIn) {
		isLoggedIn = loggedIn;
	}

	/**
	 * Stores the profile image to internal memory.
	 *
	 * @param image {@link File} image
	 * @param intendedImageSize Intended image size in pixels.
	 *                          The same size (or close to) will be used to scale
	 *                          the image down, so small images will remain
	 *                          at their original size.
	 * @throws IOException
	 */
	public void storeUserImage(File image, int intendedImageSize) throws IOException {
		FileOutputStream out = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the width and height, without allocating pixels, so the sample
			// size can be chosen before decoding.
			options.inJustDecodeBounds = true;
			// Calculate what quality factor to use in scaling the image
			//   and decode the image bounds only.
			BitmapFactory.decodeFile(image.getPath(), options);
			// BitmapFactory keeps one pixel in every inSampleSize along each axis; for example, 4
			// turns a 2000x2000 image into 500x500.
			options.inSampleSize = Util.calculateInSampleSize(options, intendedImageSize);

			// Actually decode the user-image into memory using the scaling factor
			options.inJustDecodeBounds = false;
			Bitmap resizedImage = BitmapFactory.decodeFile(image.getPath(), options);
			// decodeFile returns null when the file cannot be decoded as an image; then nothing is
			// written and any earlier image file is left in place.
			if (resizedImage != null) {
				out = context.openFileOutput(String.format(USER_IMAGE_FILENAME, id), Context.MODE_PRIVATE);
				// PNG is lossless, so the quality argument has no effect.
				resizedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (FileNotFoundException e) {
			// A failure to open the output is printed and swallowed, while other IOExceptions,
			// such as one from close, reach the caller.
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

    public boolean hasUserImage() {
	    // The result follows the current id, so it can change after updateUser.
	    return context.getFileStreamPath(String.format(USER_IMAGE_FILENAME, id)).exists();
    }

	public Bitmap getUserImage() {
		// Returns null when no image file exists for the current id.
		return BitmapFactory.decodeFile(getUserImagePath());
	}

	public String getUserImagePath() {
		return context.getFileStreamPath(String.format(USER_IMAGE_FILENAME, id)).getPath();
	}

	public String getNameToDisplay()	{
		// Expects firstName to be non-null, as updateUser sets it. "Ann" and "Lee" give "Ann Lee",
		// while an empty first name gives "-" even when a last name is present.
		return (firstName.isEmpty()) ? "-" : String.format("%s %s", firstName, lastName);
	}

	public void setPersonalCode(String code) {
		storeToPreferences(PREFS_PERSONAL_CODE, code);
	}

	public String getPersonalCode()	{
		String personal_code = getStringFromPreferences(PREFS_PERSONAL_CODE);
		return (personal_code != null) ? personal_code : "";
	}

	public void setIdCardNumber(String cardNumber) {
		storeToPreferences(PREFS_ID_CARD_NUMBER, cardNumber);
	}

	public String getIdCardNumber()	{
		String result = getStringFromPreferences(PREFS_ID_CARD_NUMBER);
		return (result != null) ? result : "";
	}

	/**
	 * Returns a scaled size of the given size. Only for images
	 * @param size The size of the image
	 * @return The scaled size
	 */
    @Deprecated
	public static int getScaledSize(final int size) {

		// Sizes are treated as xhdpi (320 dpi) values. For size 100: mdpi (160) gives 50, hdpi
		// (240) gives 75, and xxhdpi gives 100 * 480 / 320 = 150. Other densities return the size
		// unchanged.
		int baseDensity = DisplayMetrics.DENSITY_XHIGH;
        int result = size;
        switch (density) {
        case DisplayMetrics.DENSITY_MEDIUM:
            result = size / 2;
            break;
        case DisplayMetrics.DENSITY_HIGH:
            result = size * 3 / 4;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            double scale = 480d / baseDensity;
            double scaled = size * scale;
            System.out.println("User.getScaledSize result = "+scaled);
            result = (int) scaled;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
        default:
            break;
        }

		return result;
	}

	public static synchronized boolean updateLocation(Context context, Location location) {

		boolean result = false;

		// Only the latitude is checked for presence because this method writes latitude and
		// longitude together.
		String[] stored = getLocation(context);
		if (!stored[0].isEmpty()) {
			// This method stores no provider, so "network" is used unless some other writer has
			// set one.
			Location oldLocation = new Location((stored[3].isEmpty()) ?"network" : stored[3]);
			oldLocation.setLatitude(Double.parseDouble(stored[0]));
			oldLocation.setLongitude(Double.parseDouble(stored[1]));
			oldLocation.setAccuracy(Float.parseFloat(stored[2]));

			// Reports a change when the new fix is more than 50 m away or reports a smaller
			// accuracy radius. For example, a stored accuracy of 30 and a new fix 10 m away with
			// accuracy 20 gives true. A stored value of 100000 means no accuracy was known, so any
			// real accuracy counts as an improvement.
			if ((oldLocation.distanceTo(location) > 50)
				|| (location.hasAccuracy() && (location.getAccuracy() < Float.parseFloat(stored[2]))))  {
				result = true;
			}
		}
		else {
			result = true;
		}

		// The new fix is saved whether or not a change was reported.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_LOCATION_LATITUDE, Double.toString(location.getLatitude()));
		editor.putString(PREFS_LOCATION_LONGITUDE, Double.toString(location.getLongitude()));
		editor.putFloat(PREFS_LOCATION_ACCURACY, (location.hasAccuracy()) ? location.getAccuracy() : 100000f);
		editor.apply();

		return result;
	}

	public synchronized static String[] getLocation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
		// Order is latitude, longitude, accuracy and provider; missing values come back as "" and
		// "100000.0". Synchronizing on the class keeps this read from interleaving with
		// updateLocation inside the process.
		return new String[] {
				prefs.getString(PREFS_LOCATION_LATITUDE, ""),
				prefs.getString(PREFS_LOCATION_LONGITUDE, ""),
				Float.toString(prefs.getFloat(PREFS_LOCATION_ACCURACY, 100000f)),
				prefs.getString(PREFS_LOCATION_PROVIDER, "")};
	}

	@Deprecated
	private int getVersionCode() {
		int result = 0;
		try {
			// Stays 0 when the package lookup fails.
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean updateCards(JSONArray cards) {
		final String cardsMd5 = Util.md5(cards.toString());
		boolean result = false;
		// An identical array, compared by MD5 of its JSON text, returns false without touching the
		// lists.
		if (!cardsHash.equals(cardsMd5)) {
			cardsHash = cardsMd5;
			cardIds.clear();
			businessIds.clear();
			for (int i = 0; i < cards.length(); i++) {
				final JSONObject cardJson = JsonHelper.getJsonObject(cards, i);
				// A new Card is always built for its id, but a card already in the map is updated
				// through merge, so references held elsewhere stay valid.
				final Card card = new Card(cardJson);
				cardIds.add(card.id);
				if (cardsMap.containsKey(card.id)) {
					cardsMap.get(card.id).merge(cardJson);
				}
				else{
					cardsMap.put(card.id, card);
				}
				List<JSONObject> businesses = Util.jsonArrayToList(JsonHelper.getJsonArray(cardJson, "businesses"));
				for (JSONObject businessJson : businesses) {
					// Businesses without an id all fall back to key 0.
					final int id = JsonHelper.getInt(businessJson, "id", 0);
					if (businessMap.containsKey(id)) {
						businessMap.get(id).merge(businessJson);
					}
					else{
						businessMap.put(id, new Business(businessJson));
					}
					// A business listed under several cards ends up linked to the last card in the
					// array, and its id is added to businessIds once per card.
					businessMap.get(id).card = card.id;
					businessIds.add(id);
				}
			}
			result = true;
		}
		return result;
	}

	public boolean updateOffers(JSONArray offersJson) {
		boolean result = false;
		// Any count or hash difference triggers a full rebuild of offerIds and offersMap.
		if (offersJson.length() != offerIds.size()
			|| !offersHash.equals(Util.md5(offersJson.toString()))) {

			StringBuilder checksum = new StringBuilder();

			offerIds.clear();
			offersMap.clear();
			for (int i = 0; i < offersJson.length(); i++) {
				final Offer o = new Offer(JsonHelper.getJsonObject(offersJson, i));
				offerIds.add(o.id);
				offersMap.put(o.id, o);
				// The checksum covers id, name, start and stop time ("*" when null), the first
				// media's normal value and type. Each offer needs at least one media entry, or
				// get(0) throws.
				checksum
						.append(o.id)
						.append(o.name)
						.append((o.startTime == null) ? "*" : o.startTime.toString())
						.append((o.stopTime == null) ? "*" : o.stopTime.toString())
						.append(o.media.get(0).normal)
						.append(o.type);
			}

			// Only report a change when the offers' checksum differs from the stored one
			if (!result && updateOffersChecksum(Util.md5(checksum.toString()))) {
				result = true;
			}
		}

		return result;
	}
	
	private boolean updateOffersChecksum(String checksumHash) {
		boolean result = false;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_OFFERS_CHECKSUM_HASH, Context.MODE_PRIVATE);
		// Without a stored hash the fallback "123" is compared, so the first real checksum counts
		// as a change.
		String oldHash = prefs.getString(PREFS_OFFERS_CHECKSUM_HASH, "123");
		
		if (!checksumHash.equals(oldHash)) {
			// Persisting the hash lets updateOffers report a change only when the offers differ
			// from those seen before, even across app restarts.
			storeToPreferences(PREFS_OFFERS_CHECKSUM_HASH, checksumHash);
			result = true;
		}

		return result;
	}
	
	public void updateUser(JSONObject data) {
		// id and messagesUnread pass their current values as the fallback; the other fields pass
		// "" or false, so a partial payload can clear them. showNfcReminder is not touched here.
		id = JsonHelper.getInt(data, "id", id);
		email = JsonHelper.getString(data, "email", "");
		phoneCountry = JsonHelper.getString(data, "phone_country", "");
		phone = JsonHelper.getString(data, "phone_number", "");
		firstName = JsonHelper.getString(data, "first_name", "");
		lastName = JsonHelper.getString(data, "last_name", "");
		gender = JsonHelper.getString(data, "gender", "");
		birthday = JsonHelper.getString(data, "birthday", "");
		language = JsonHelper.getString(data, "language", "");
		country = JsonHelper.getString(data, "country", "");
		emailVerified = JsonHelper.getBoolean(data, "email_verified", false);
		phoneVerified = JsonHelper.getBoolean(data, "phone_verified", false);
		facebookConnected = JsonHelper.getBoolean(data, "facebook_connected", false);
		messagesUnread = JsonHelper.getInt(data, "messages_unread", messagesUnread);
		forceUpdate = JsonHelper.getBoolean(data, "force_update", false);
	}
	
	public int getScreenWidth()	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public int getScreenHeight()	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimen, and the height then stays
        // 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

	/**
	 * Same lookup as the instance method, for callers without a User.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	public int getActionBarHeight()	{
		int result = 0;
		TypedValue tv = new TypedValue();
	    // resolveAttribute is false when the theme defines no action bar size, giving 0; otherwise
	    // the dimension is converted to pixels for the current display metrics.
	    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))	{
	    	result = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
	    }
		return result;
	}

	/* GCM Stuff */

	/**
	 * Stores a new given token to the shared preferences.
	 * @param newToken The new token to store.
	 */
	public void storeGcmToken(String newToken) {
		// Stored in its own "gcmToken" preferences file.
		storeToPreferences("gcmToken", newToken);
	}

	/**
	 *
	 * @return Returns the stored GCM token.
	 */
	public String getGcmToken() {
		String result = getStringFromPreferences("gcmToken");
		// Returns "" when no token has been stored.
		return (result != null) ? result : "";
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always resolve, so a failure is rethrown as an
			// unchecked exception instead of returning a fallback.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public int getLatestInstalledAppVersion() {
		int version = Integer.MIN_VALUE;
		try {
			// parseInt throws NumberFormatException for null as well as non-numeric text, so a
			// missing value leaves Integer.MIN_VALUE, which is lower than any real version code.
			version = Integer.parseInt(getStringFromPreferences("latestAppVersion"));
		} catch (NumberFormatException e) {
			// ignore
		}
		return version;
	}
}
