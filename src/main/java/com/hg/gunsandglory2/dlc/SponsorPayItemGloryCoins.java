/*
 * Offerwall coin entry. It registers in the shop lists like any `DlcItem`, but its
 * `requestPayment` is empty, so pressing its buy button starts no IAP request and logs no buy
 * event.
 */
package com.hg.gunsandglory2.dlc;

import com.hg.gunsandglory2.Main;

public class SponsorPayItemGloryCoins extends DlcItem {
    public static SponsorPayItemGloryCoins createWithData(String itemId, String title, String icon, int amount,
            String extraIcon, boolean isConsumeable) {
        SponsorPayItemGloryCoins item = new SponsorPayItemGloryCoins();
        item.initWithData(itemId, title, icon, amount, extraIcon, isConsumeable);
        return item;
    }

    @Override
    public void requestPayment(Main activity) {
    }
}
