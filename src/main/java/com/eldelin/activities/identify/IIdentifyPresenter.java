/*
 * Contract for looking up a scanned sticker code or voucher code.
 */
package com.eldelin.activities.identify;

public interface IIdentifyPresenter {
    void identify(String uuid);
    void sendVoucher(String uuid);
}
