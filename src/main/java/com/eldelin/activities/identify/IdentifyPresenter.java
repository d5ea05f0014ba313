/*
 * Turns a sticker or voucher uuid into a server lookup through the view's AppManager, and maps
 * each answer onto one IdentifyView screen. Every callback rechecks isViewAttached, because the
 * answer arrives later and the view may be gone by then. A sticker whose card is among the user's
 * card ids shows the identified screen. Any other card triggers a second lookup, of the card's
 * business, which then opens that business. Voucher failures are told apart by the code field of
 * the error.
 */
package com.eldelin.activities.identify;

import com.eldelin.AppManager;
import com.eldelin.BasePresenter;
import com.eldelin.DLog;
import com.eldelin.common.JsonHelper;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.BusinessBonus;
import com.eldelin.common.data.Card;

import org.json.JSONObject;

public class IdentifyPresenter extends BasePresenter<IdentifyView> implements IIdentifyPresenter {

    @Override
    public void identify(String uuid) {
        System.out.println("IdentifyPresenter.identify uuid = " + uuid);

        // With no attached view, nothing is requested at all.
        if (isViewAttached()) {

            getView().getAppManager().getSticker(uuid, new AppManager.ApiRequest<JSONObject>() {
                @Override
                public void didReceiveError(JSONObject error) {

                    if (isViewAttached()) {
                        getView().showErrorScreen();
                    }

                    System.out.println("IdentifyPresenter.didReceiveError error = " + error);
                }

                @Override
                public void didReceiveData(JSONObject data) {
                    System.out.println("IdentifyPresenter.didReceiveData data = " + data);
                    if (isViewAttached()) {

                        // Expects the card and user objects nested inside an "identify" object.
                        JSONObject identify = JsonHelper.getJsonObject(data, "identify");
                        JSONObject jsonCard = JsonHelper.getJsonObject(identify, "card");

                        // A missing or null card id is treated as a sticker that matched no card.
                        if (jsonCard.isNull("id")) {

                            getView().showErrorScreen();

                        } else {
                            int cardId = JsonHelper.getInt(jsonCard, "id", -1);

                            // Ownership decides the screen: e.g. card id 7 in the user's cardIds
                            // shows that card with its barcode, while any id not in the list opens
                            // the card's business instead.
                            if (getUser().cardIds.contains(cardId)) {

                                JSONObject user = JsonHelper.getJsonObject(identify, "user");
                                String name = JsonHelper.getString(user, "name", "");

                                getView().showIdentifiedScreen(name, new Card(jsonCard));

                            } else {
                                startBusinessActivity(jsonCard);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void sendVoucher(String uuid) {
        if (isViewAttached()) {

            getView().getAppManager().getVoucher(uuid, new AppManager.ApiRequest<JSONObject>() {
                @Override
                public void didReceiveError(JSONObject error) {
                    DLog.e(IdentifyPresenter.this, "getVoucher didReceiveError: %s", error);
                    if (isViewAttached()) {
                        // A missing code reads as -1 and falls to the default error screen. 409
                        // means the voucher is already held, and 410 means it expired or was
                        // removed. 412 changes nothing, leaving the current screen as it is.
                        int errCode = JsonHelper.getInt(error, "code", -1);
                        switch (errCode) {
                            case 409: {
                                // The business id comes from the error body, or -1 if absent.
                                int businessId = JsonHelper.getInt(error, "business", -1);
                                getView().showHasVoucherAlready(businessId);
                            }
                            break;
                            case 410: {
                                getView().showErrorVoucherExpiredOrRemoved();
                            }
                            break;
                            case 412: {

                            }
                            break;
                            default: {
                                getView().showErrorScreen();
                            }
                        }
                    }
                }

                @Override
                public void didReceiveData(JSONObject data) {
                    System.out.println("IdentifyPresenter getVoucher.didReceiveData");
                    if (isViewAttached()) {
                        // A response without a "bonus" field shows the error screen; with one, the
                        // bonus and business objects build the voucher screen.
                        if (data.has("bonus")) {
                            JSONObject jsonBonus = JsonHelper.getJsonObject(data, "bonus");
                            JSONObject jsonBusiness = JsonHelper.getJsonObject(data, "business");
                            getView().showVoucher(new BusinessBonus(jsonBonus), new Business(jsonBusiness));
                        } else {
                            getView().showErrorScreen();
                        }
                    }
                }
            });

        }
    }

    private void startBusinessActivity(JSONObject jsonCard) {
        // The business id comes from the card's "business" field, or -1 if absent. The lookup goes
        // through the presenter's own getAppManager.
        int businessId = JsonHelper.getInt(jsonCard, "business", -1);
        getAppManager().getBusiness(businessId, new AppManager.ApiRequest<Business>() {
            @Override
            public void didReceiveError(JSONObject error) {
                if (isViewAttached()) {
                    getView().showErrorScreen();
                }
            }

            @Override
            public void didReceiveData(Business data) {
                if (isViewAttached()) {
                    // Only the id of the fetched business is handed on to the view.
                    getView().startBusinessActivity(data.id);
                }
            }
        });
    }
}
