/*
 * Wraps the asynchronous Api calls used by the app's screens. Each public method passes its
 * arguments to the matching Api method with a Returnable callback. That callback unpacks the JSON
 * reply into a plain value, a model object or the raw response, and hands it to the caller's
 * ApiRequest; errors go to the ApiRequest unchanged. Several callbacks also write what they
 * receive into the maps held by the User object (cardsMap, offersMap, businessMap), merging into
 * an entry with the same id or adding a new one, so later readers of that User see the fetched
 * data. The statistics, subscription and Facebook methods give the caller no reply.
 */
package com.eldelin;

import android.content.Context;
import android.support.annotation.Nullable;

import com.eldelin.common.JsonHelper;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.BusinessLocation;
import com.eldelin.common.data.Card;
import com.eldelin.common.data.Offer;
import com.eldelin.util.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppManager {
    /**
     * Built in the constructor from the same context, handler and token; every request below goes
     * through it.
     */
    private Api api;
    /**
     * The User from User.getUser(context); the callbacks below write fetched cards, offers and
     * businesses into its maps.
     */
    private final User user;

    private AppManager(Context context, Api.UnauthorizedHandler unauthorizedHandler, String accessToken) {
        this.api = new Api(context, unauthorizedHandler, accessToken);
        this.user = User.getUser(context);
    }
    
    /**
     * Static factory used by the base activities and fragment; it only calls the private
     * constructor, so each call builds a new Api.
     */
    public static AppManager create(Context context, Api.UnauthorizedHandler unauthorizedHandler, String accessToken) {
    	return new AppManager(context, unauthorizedHandler, accessToken);
    }

    /**
     * Errors are handed on to the request unchanged.
     */
    public void me(final ApiRequest<Boolean> request) {
        api.me(new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                request.didReceiveError(response);
            }

            public void didReceiveData(JSONObject response) {
                // Reads the nested "user" object; the user's own fields are merged first, then its
                // "cards" and "offers" arrays.
                JSONObject result = JsonHelper.getJsonObject(response, "user");

                // get user and merge
                user.updateUser(result);

                // create or update list of cards
                boolean cardsWereUpdated = user.updateCards(JsonHelper.getJsonArray(result, "cards"));

                // receive and store offers
                boolean offersWereUpdated = user.updateOffers(JsonHelper.getJsonArray(result, "offers"));

                // Both update results are stored in variables before the OR, so updateOffers
                // always runs. The request gets true when either list changed: cards unchanged and
                // offers changed gives false || true = true.
                request.didReceiveData(cardsWereUpdated || offersWereUpdated);
            }
        });
    }

	public void getBusiness(final int businessId, final ApiRequest<Business> request)
	{
		api.getBusiness(businessId, new Api.Returnable() {
			@Override
			public void didReceiveError(JSONObject response) {
				request.didReceiveError(response);
			}
			@Override
			public void didReceiveData(JSONObject response) {
				
				// The business is built from the "business" object, and its offers are copied into
				// user.offersMap by id, replacing any offer already stored under that id.
				Business business = new Business(JsonHelper.getJsonObject(response, "business"));
				
				// add new offers and business
				for (Offer offer : business.offers)
					user.offersMap.put(offer.id, offer);
				
				// The card sits inside the business object. A card without an "id" is keyed by 0,
				// then merged into an existing card with that key or added as a new Card.
				JSONObject cardJson = JsonHelper.getJsonObject(JsonHelper.getJsonObject(response, "business"), "card");
				int cardId = JsonHelper.getInt(cardJson, "id", 0);
				if (user.cardsMap.containsKey(cardId)) 
					user.cardsMap.get(cardId).merge(cardJson);
				else 
					user.cardsMap.put(cardId, new Card(cardJson));
				
				// The freshly built Business replaces any cached one with the same id rather than
				// being merged, unlike the list methods further down.
				user.businessMap.put(business.id, business);
				request.didReceiveData(business);
			}
		});
	}

    /**
     * a client may use this method to update his current location.
     */
    public void updateLocation(String lat, String lng, @Nullable final ApiRequest<String> request) {
        // request may be null, so each callback checks it before use; a successful reply is handed
        // on as the response's JSON text.
        api.updateLocation(lat, lng, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                if (request != null)
                    request.didReceiveError(response);
            }
            @Override
            public void didReceiveData(JSONObject response) {
                if (request != null)
                    request.didReceiveData(response.toString());
            }
        });
    }

    /**
     * Sends with no callback, so the caller learns nothing of success or failure.
     */
    public void sendStatisticsPostView(int postId) {
        api.sendStatisticsPostView(postId);
    }

    /**
     * Answers from the Api built with the token given to create.
     */
    public boolean hasAccessToken() {
        return api.hasAccessToken();
    }

    /**
     * Base class for result callbacks. Both methods are empty, so a caller overrides only the
     * outcome it cares about and the other is ignored.
     */
    public static abstract class ApiRequest<T> {
        public void didReceiveError(JSONObject error) {  }
        public void didReceiveData(T object) {  }
    }

    /**
     * Identifies the given code and merges the returned card into the user's cards.
     */
    public void identify(String sticker, final ApiRequest<JSONObject> returnable) {
        api.identify(sticker, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                returnable.didReceiveError(response);
            }
            @Override
            public void didReceiveData(JSONObject response) {
                // The card is read from response.identify.card. A card without an "id" is keyed by
                // -1 here, not 0 as in getBusiness.
                JSONObject json = JsonHelper.getJsonObject(response, "identify");
                JSONObject card = JsonHelper.getJsonObject(json,"card");
                int cardId = JsonHelper.getInt(card, "id", -1);
                if (user.cardsMap.containsKey(cardId))
                    user.cardsMap.get(cardId).merge(card);
                else
                    user.cardsMap.put(cardId, new Card(card));

                // The whole response, not only the card, goes to the caller.
                returnable.didReceiveData(response);
            }
        });
    }

    public void joinBusiness(int businessId, String userInsertedCode, String cardType, String metadata, final ApiRequest<Boolean> request) {
        api.joinBusiness(businessId, userInsertedCode, cardType, metadata, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response){
                request.didReceiveError(response);
            }

            @Override
            public void didReceiveData(JSONObject response) {
                // Reads join.joined; a missing object or key reports false.
                JSONObject json = JsonHelper.getJsonObject(response, "join");
                boolean joined = JsonHelper.getBoolean(json, "joined", false);
                request.didReceiveData(joined);
            }
        });
    }

    public void getBusinessLocations(int businessId, final ApiRequest<List<BusinessLocation>> request) {
        api.getBusinessLocations(businessId, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                request.didReceiveError(response);
            }
            @Override
            public void didReceiveData(JSONObject response) {
                // Each element of "locations" becomes one BusinessLocation, in array order;
                // nothing is cached on the User.
                JSONArray businessLocationsJsons = JsonHelper.getJsonArray(response, "locations");
                List<BusinessLocation> businessLocations = new ArrayList<>();
                for (int i = 0; i < businessLocationsJsons.length(); i++) {
                    BusinessLocation businessLocation = new BusinessLocation(JsonHelper.getJsonObject(businessLocationsJsons, i));
                    businessLocations.add(businessLocation);
                }
                request.didReceiveData(businessLocations);
            }
        });
    }

    public void isPhoneVerificationCodeCorrect(String code, final ApiRequest<Boolean> request) {
        api.isPhoneVerificationCodeCorrect(code, new Api.Returnable(){
            @Override
            public void didReceiveError(JSONObject response){
                request.didReceiveError(response);
            }

            @Override
            public void didReceiveData(JSONObject response){
                // Unlike forgotPassword, "success" is read at the top level of the reply, and it
                // defaults to false.
                boolean success = JsonHelper.getBoolean(response, "success", false);
                request.didReceiveData(success);
            }
        });
    }

    public void forgotPassword(String email, final ApiRequest<Boolean> request) {
        api.forgotPassword(email, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response){
                request.didReceiveError(response);
            }

            @Override
            public void didReceiveData(JSONObject response){
                // Reads forgot.success, defaulting to false when either level is missing.
                JSONObject json = JsonHelper.getJsonObject(response, "forgot");
                boolean success = JsonHelper.getBoolean(json, "success", false);
                request.didReceiveData(success);
            }
        });
    }

    public void sendStatisticsBusinessView(Integer business) {
        api.sendStatisticsBusinessView(business);
    }

    public void sendStatisticsCardView(Integer card) {
        api.sendStatisticsCardView(card);
    }

    public void updateMe(String region, String language, String gender, String firstname, String lastname, String birthday, String phoneCountryCode, String phoneNumber, final ApiRequest<Boolean> returnable) {
        api.updateMe(region, language, gender, firstname, lastname, birthday, phoneCountryCode, phoneNumber, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                returnable.didReceiveError(response);
            }

            @Override
            public void didReceiveData(JSONObject response) {
                JSONObject json = JsonHelper.getJsonObject(response, "user");
                // Defaults to true, so a reply without "phone_verified" reports the phone as
                // verified.
                boolean phoneVerified = JsonHelper.getBoolean(json, "phone_verified", true);
                returnable.didReceiveData(phoneVerified);
            }
        });
    }

    public void signup(String country, String language, String gender, String email, String password, String gcm_notification_token, @Nullable String fb_access_token, final ApiRequest<String[]> request) {
        api.signup(country, language, gender, email, password, gcm_notification_token, fb_access_token, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                request.didReceiveError(response);
            }
            @Override
            public void didReceiveData(JSONObject response) {

                // The caller receives a two-element array {access_token, expires}; either value is
                // an empty string when absent from the "user" object.
                JSONObject user = JsonHelper.getJsonObject(response, "user");
                String access_token = JsonHelper.getString(user, "access_token", "");
                String expires = JsonHelper.getString(user, "expires", "");
                request.didReceiveData(new String[] {access_token, expires});
            }
        });
    }

    public void facebookLogin(String fb_access_token) {
        // Passes null in place of a callback, so no reply reaches this class.
        api.facebookConnect(fb_access_token, null);
    }

    public void facebookLogout() {
        // The empty Returnable overrides nothing, so this class takes no action on the reply.
        api.facebookDisconnect(new Api.Returnable() {
        });
    }
    public void updatePassword(String old_password, String new_password, final ApiRequest<Void> request) {
        api.updatePassword(old_password, new_password, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response){
                request.didReceiveError(response);
            }

            @Override
            public void didReceiveData(JSONObject response){
                // The request is told only that the call succeeded; no data is passed.
                request.didReceiveData(null);
            }
        });
    }
    public void login(String email, String password, String gcmNotificationToken, String fbAccessToken, final ApiRequest<String[]> request) {
        // Writes to standard output on every login.
        System.out.println("appManager login");
        api.login(email, password, gcmNotificationToken, fbAccessToken, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response){
                request.didReceiveError(response);
            }
            @Override
            public void didReceiveData(JSONObject response){
                // Runs the Returnable's own didReceiveData before the tokens are read.
                super.didReceiveData(response);
                // Gives the same {access_token, expires} pair as signup, with empty strings for
                // missing values.
                String access_token = JsonHelper.getString(JsonHelper.getJsonObject(response, "user"), "access_token", "");
                String expires = JsonHelper.getString(JsonHelper.getJsonObject(response, "user"), "expires", "");
                request.didReceiveData(new String[]{access_token, expires});
            }
        });
    }

    public void logout(final ApiRequest<JSONObject> request) {
        api.logout(new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                request.didReceiveError(response);
            }
            @Override
            public void didReceiveData(JSONObject response) {
                request.didReceiveData(response);
            }
        });
    }

    public void subscribeNotifications(int business, boolean state) {
        // The empty callback gives the caller no result, and state is sent as given.
        api.subscribeNotifications(business, state, new Api.Returnable() {
        });
    }
    public void subscribeNewsletter(int business, boolean state) {
        // Same empty-callback pattern as subscribeNotifications.
        api.subscribeNewsletter(business, state, new Api.Returnable() {
        });
    }
    public void subscribeReceipts(int business, boolean state) {
        // Same empty-callback pattern as subscribeNotifications.
        api.subscribeReceipts(business, state, new Api.Returnable() {
        });
    }

    public void subscribeOfferCategory(int business, int category_id, boolean state) {
        // Same empty-callback pattern, with the category id sent alongside the business.
        api.subscribeOfferCategory(business, category_id, state, new Api.Returnable() {
        });
    }

	public void getBusinessesByList(final ApiRequest<ArrayList<Business>> request) {
        api.getBusinessesByList(new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response){
                request.didReceiveError(response);
            }

            @Override
            public void didReceiveData(JSONObject response){
                // Each entry of "businesses" is merged into the cached Business with the same id,
                // or added when new. The list is built from the cached objects, so the caller gets
                // the same instances that other code finds in user.businessMap.
                JSONArray businessesJson = JsonHelper.getJsonArray(response, "businesses");
                ArrayList<Business> businesses = new ArrayList<>();
                for (int i=0; i<businessesJson.length(); i++)
                {
                    JSONObject businessJson = JsonHelper.getJsonObject(businessesJson, i);
                    // A missing id maps to 0. Two entries with one id merge into a single object,
                    // which then appears twice in the list.
                    int businessId = JsonHelper.getInt(businessJson, "id", 0);
                    if (user.businessMap.containsKey(businessId))
                        user.businessMap.get(businessId).merge(businessJson);
                    else
                        user.businessMap.put(businessId, new Business(businessJson));
                    businesses.add(user.businessMap.get(businessId));
                }
                request.didReceiveData(businesses);
            }
        });
	}

    public void getBusinessesByCategories(final ApiRequest<JSONObject> request) {
        api.getBusinessesByCategories(new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response){
                request.didReceiveError(response);
            }

            @Override
            public void didReceiveData(JSONObject response) {
                // Only businesses.all is cached, by the same merge-or-add rule as
                // getBusinessesByList; the caller gets the raw response and reads any grouping
                // itself.
                JSONObject businessesJson = JsonHelper.getJsonObject(response, "businesses");
                JSONArray allBusinesses = JsonHelper.getJsonArray(businessesJson, "all");
                for (int i=0; i<allBusinesses.length(); i++) {
                    JSONObject business = JsonHelper.getJsonObject(allBusinesses, i);

                    int businessId = JsonHelper.getInt(business, "id", 0);
                    if (user.businessMap.containsKey(businessId))
                        user.businessMap.get(businessId).merge(business);
                    else
                        user.businessMap.put(businessId, new Business(business));

                }
                request.didReceiveData(response);
            }
        });
    }

    public void getSticker(String sticker, final ApiRequest<JSONObject> request) {
        api.getSticker(sticker, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                request.didReceiveError(response);
            }
            @Override
            public void didReceiveData(JSONObject response) {
                // Passes the raw reply through without touching the User.
                request.didReceiveData(response);
            }
        });
    }

    public void getVoucher(String voucher_id, final ApiRequest<JSONObject> request) {
        api.getVoucher(voucher_id, new Api.Returnable() {
            @Override
            public void didReceiveError(JSONObject response) {
                request.didReceiveError(response);
            }
            @Override
            public void didReceiveData(JSONObject response) {
                // Passes the raw reply through without touching the User.
                request.didReceiveData(response);
            }
        });
    }
}
