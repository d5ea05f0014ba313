/*
 * Callbacks through which the identify presenter drives the activity: a card, a voucher, three
 * kinds of error, or a jump to a business screen.
 */
package com.eldelin.activities.identify;

import com.eldelin.BaseView;
import com.eldelin.common.data.Business;
import com.eldelin.common.data.BusinessBonus;
import com.eldelin.common.data.Card;

import org.json.JSONObject;

public interface IdentifyView extends BaseView<JSONObject> {

    void showErrorScreen();

    void showIdentifiedScreen(String userName, Card card);

    void showVoucher(BusinessBonus businessBonus, Business business);
    void showHasVoucherAlready(int businessId);

    void showErrorVoucherExpiredOrRemoved();
    void startBusinessActivity(Integer businessId);
}
