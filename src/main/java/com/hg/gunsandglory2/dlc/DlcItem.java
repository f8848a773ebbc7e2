/*
 * Builds a fixed catalogue of shop items once, in the static initializer, when the class is first
 * loaded, so `Main.getInstance()` and the string resources must already be usable at that point.
 * Each item is made through `createWithData`, whose `initWithData` copies the data and appends the
 * item to both shared static lists. `DlcScene` reads `availableItems()` in list order to build its
 * carousel, so the order of the calls below is the display order. `purchased()` takes
 * non-consumable items back out of the available list, and `requestPayment` hands the item id to
 * the activity's IAP helper.
 */
package com.hg.gunsandglory2.dlc;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;

import java.util.ArrayList;

public class DlcItem {

    private int count_;

    private String extraIcon_;

    private boolean hasPendingPurchase_;

    private String icon_;

    private boolean isConsumeable_;

    private boolean isOnSale_;

    private String itemId_;

    private String mPackageName;

    private String title_;

    /**
     * Count value for offerwall entries; `DlcItemNode` shows a sponsor badge instead of a number
     * for it. The static block passes the literal -2 rather than this constant.
     */
    static final int AMOUNT_FREE = -2;

    public static final int PREMIUM_VERSION_AMMOUNT = 100;

    /**
     * Every item starts in this list. `purchased()` later removes non-consumable ones, so the shop
     * stops listing them.
     */
    private static ArrayList<DlcItem> availableItems_ = new ArrayList();

    private static ArrayList<DlcItem> allItems_ = new ArrayList();

    static {
        // The optional entries below sit between the coin packs and `silver_01`, which shifts
        // `silver_01`'s position; `DlcScene.createWidgetCarousel` counts them when choosing its
        // start page.
        createWithData("coins_01", ResHandler.getString(R.string.T_MARKET_COINS), "market_box_coins.png", 15, null, true);
        createWithData("coins_02", ResHandler.getString(R.string.T_MARKET_COINS), "market_box_coins.png", 40, "market_box_discount_1small.png", true);
        createWithData("coins_03", ResHandler.getString(R.string.T_MARKET_COINS), "market_box_coins.png", 100, "market_box_discount_2medium.png", true);
        createWithData("coins_04", ResHandler.getString(R.string.T_MARKET_COINS), "market_box_coins.png", 250, "market_box_discount_3big.png", true);

        // This entry uses a subclass whose `requestPayment` does nothing, and it carries
        // AMOUNT_FREE as its count.
        if (Main.getInstance().hasOfferwalls())
            SponsorPayItemGloryCoins.createWithData("sponsorpay_wall", ResHandler.getString(R.string.T_GLORYSHOP_MENU_FREECOINS), "market_box_coins.png", -2, null, true);

        // The only entry created as non-consumable. Its count of 0 makes `DlcItemNode` draw
        // neither a number nor a badge.
        if (Main.getInstance().hasAds())
            createWithData("remove_ads", ResHandler.getString(R.string.T_MARKET_NOADS), "market_box_no-ads.png", 0, null, false);

        createWithData("silver_01", ResHandler.getString(R.string.T_MARKET_SILVERCOINS), "market_box_coincrate.png", 25, null, true);

        if (Main.getInstance().hasOfferwalls())
            SponsorPayItemSilverCoins.createWithData("sponsorpay_wall", ResHandler.getString(R.string.T_GLORYSHOP_MENU_FREESILVER), "market_box_coincrate.png", -2, null, true);
    }

    public static ArrayList<DlcItem> availableItems() {
        return availableItems_;
    }

    public static ArrayList<DlcItem> allItems() {
        return allItems_;
    }

    public String itemId() {
        return itemId_;
    }

    public String title() {
        return title_;
    }

    public String icon() {
        return icon_;
    }

    public String extraIcon() {
        return extraIcon_;
    }

    public int count() {
        return count_;
    }

    public boolean isOnSale() {
        return isOnSale_;
    }

    public void setHasPendingPurchase(boolean hasPendingPurchase) {
        hasPendingPurchase_ = hasPendingPurchase;
    }

    public boolean hasPendingPurchase() {
        return hasPendingPurchase_;
    }

    public static DlcItem createWithData(String itemId, String title, String icon, int amount, String extraIcon,
            boolean isConsumeable) {
        DlcItem item = new DlcItem();
        item.initWithData(itemId, title, icon, amount, extraIcon, isConsumeable);
        return item;
    }

    public void initWithData(String itemId, String title, String icon, int amount, String extraIcon,
            boolean isConsumeable) {
        itemId_ = itemId;
        title_ = title;
        icon_ = icon;
        extraIcon_ = extraIcon;
        isConsumeable_ = isConsumeable;
        count_ = amount;
        isOnSale_ = false;

        // Must run after `itemId_` and `count_` are assigned, because the package name is derived
        // from both.
        initializePackageName();

        // Both branches add the item. Consumability only matters later, in `purchased()`.
        if (!isConsumeable_)
            availableItems_.add(this);
        else
            availableItems_.add(this);

        allItems_.add(this);
    }

    /**
     * Example: `coins_02` with count 40 gives "40_glory_points". `silver_01` matches none of the
     * cases, so its `mPackageName` stays null, and a null id skips the whole check.
     */
    private void initializePackageName() {
        if (itemId_ != null) {
            if (itemId_.startsWith("coins"))
                mPackageName = count_ + "_glory_points";
            else if (itemId_.equals("sponsorpay_wall"))
                mPackageName = "sponsorpay_wall";
            else if (itemId_.equals("remove_ads"))
                mPackageName = "remove_ads";
        }
    }

    /**
     * Clears the pending flag; the item also leaves `availableItems_` when it is non-consumable
     * (`remove_ads`).
     */
    public void purchased() {
        hasPendingPurchase_ = false;
        if (!isConsumeable_)
            availableItems_.remove(this);
    }

    /**
     * Returns quietly when no IAP helper exists. Otherwise the purchase request and the analytics
     * event are posted to the Android UI thread instead of running on the caller's thread.
     */
    public void requestPayment(final Main activity) {
        if (activity.iapHelper == null)
            return;

        activity.runOnUiThread(new Runnable() {

            public void run() {
                activity.iapHelper.requestPurchase(itemId_);
                activity.logEventWithParameters("CAT_IAP", "ACTION_BUY_CLICKED", itemId_);
            }
        });
    }
}
