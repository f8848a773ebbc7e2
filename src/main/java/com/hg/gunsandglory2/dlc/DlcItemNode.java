/*
 * Builds the on-screen shop card for one `DlcItem`: a box sprite with a buy button, a price label
 * (or a localized fallback), the title, the icon, and optional overlays for count, offerwall
 * badge, sale sign and discount art. The buy button's selector, or a DPAD-center press and
 * release, calls the item's `requestPayment` with the main activity. The carousel drives focus
 * through `onFocusChanged`, which enables only the focused card's button. Overlay sprites are
 * added after the icon and all use anchor (0,0), so they line up with the box's corner.
 */
package com.hg.gunsandglory2.dlc;

import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.CCFocusProtocol;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuButton;
import com.hg.gunsandglory2.cocos2dextensions.OpacityGroup;
import com.hg.gunsandglory2.config.GameConfig;

public class DlcItemNode extends OpacityGroup implements CCFocusProtocol, CCKeyDelegate {

    private MenuButton buyButton;

    private LabelTTF buyLabel;

    private boolean hasFocus_;

    protected DlcItem item_;

    public static DlcItemNode createWithDlcItem(DlcItem item) {
        DlcItemNode node = new DlcItemNode();
        node.initWithDlcItem(item);
        return node;
    }

    public void initWithDlcItem(DlcItem item) {
        // Must come first: every later position is computed from `contentSize()`, which is the box
        // sprite's size only once this has run.
        initWithSpriteFrameName("market_box.png");

        item_ = item;

        // The selector is passed as the string "onBuyClicked", so renaming that method breaks the
        // button without a compile error.
        buyButton = MenuButton.buttonWithSprite(MenuButton.class, CCSprite
                .spriteWithSpriteFrameName("market_box_buy-button.png"), CCSprite
                .spriteWithSpriteFrameName("market_box_buy-button_selected.png"), CCSprite
                .spriteWithSpriteFrameName("market_box_buy-button_pushed.png"), null, this, "onBuyClicked");
        buyButton.setIsEnabled(true);

        MenuAdvanced menu = MenuAdvanced.menuWithItems(MenuAdvanced.class, buyButton);
        menu.alignItemsVerticallyWithPadding(0.0f);
        menu.setPosition(contentSize().width / 2.0f, 35.0f);
        addChild(menu);

        // Any non-empty price string from the IAP helper is shown in upper case. A null or empty
        // result falls back to the localized "get it" text.
        String priceString = Main.instance.iapHelper.getItemPrice(item_.itemId());
        if (priceString != null && !priceString.isEmpty()) {
            // Rendered at size 32 and width 2×box, then scaled by 0.5, so it appears at size 16
            // and box width, the same as the fallback label.
            buyLabel = LabelTTF.labelWithString(priceString.toUpperCase(), (contentSize().width * 2), Paint.Align.CENTER,
                    GameConfig.HudConfig.defaultNumbersFont, Math.round(32.0f), new CCTypes.ccColor3B(0, 0, 0));
            buyLabel.setScale(0.5f);
        } else {
            buyLabel = LabelTTF.labelWithString(ResHandler.getString(R.string.T_GLORYSHOP_MENU_GETIT).toUpperCase(),
                    contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.screenHudFont, 16,
                    new CCTypes.ccColor3B(0, 0, 0));
        }

        buyLabel.setColor(255, 255, 255);
        buyLabel.setAnchorPoint(0.5f, 0.5f);
        // Centers the price text over the buy button.
        buyLabel.setPosition(menu.position.x, menu.position.y);
        addChild(buyLabel);

        LabelTTF label = LabelTTF.labelWithString(item_.title(), buyButton.contentSize().width, Paint.Align.CENTER,
                GameConfig.HudConfig.genericFont, 14, new CCTypes.ccColor3B(255, 226, 120));
        label.setColor(95, 36, 0);
        label.setAnchorPoint(0.5f, 0.0f);
        // Anchor (0.5, 0) puts the title's bottom edge at the top edge of the button menu.
        label.setPosition(contentSize().width / 2.0f, menu.position.y + (menu.contentSize().height / 2.0f));

        // Titles 28 units tall or more are moved down by 5.
        if (label.contentSize().height >= 28)
            label.setPosition(label.position.x, label.position.y - 5.0f);

        addChild(label);

        CCSprite icon = CCSprite.spriteWithSpriteFrameName(item_.icon());
        icon.setAnchorPoint(0.0f, 0.0f);
        addChild(icon);

        // Three cases: a positive count draws digits, AMOUNT_FREE draws the sponsor badge, and
        // anything else (such as 0 for `remove_ads`) draws neither.
        int count = item_.count();
        if (count > 0) {
            // Digit atlas with 24×36 glyphs whose first glyph is '0', so only digit strings render
            // correctly.
            CCLabelAtlas countLabel = CCLabelAtlas.labelWithString(CCLabelAtlas.class, String.valueOf(count),
                    "fonts/market_font.png", 24, 36, '0');
            countLabel.setAnchorPoint(1.0f, 0.0f);
            // Right-aligned 10 units inside the menu's right edge, sitting on top of the title.
            countLabel.setPosition(menu.position.x + (menu.contentSize().width / 2.0f) - 10.0f,
                    label.position.y + label.contentSize().height);
            addChild(countLabel);
        } else if (count == DlcItem.AMOUNT_FREE) {
            CCSprite sponsorPay = CCSprite.spriteWithSpriteFrameName("market_box_sponsorpay.png");
            sponsorPay.setAnchorPoint(0.0f, 0.0f);
            addChild(sponsorPay);
        }

        if (item_.isOnSale()) {
            CCSprite sale = CCSprite.spriteWithSpriteFrameName("market_box_sale_sign.png");
            sale.setAnchorPoint(0.0f, 0.0f);
            addChild(sale);
        }

        if (item.extraIcon() != null) {
            CCSprite extra = CCSprite.spriteWithSpriteFrameName(item.extraIcon());
            extra.setAnchorPoint(0.0f, 0.0f);
            addChild(extra);
        }
    }

    /**
     * Reached through the button selector and through `ccKeyUp` via `activate()`.
     */
    public void onBuyClicked(Object sender) {
        item_.requestPayment(Main.getInstance());
        Log.e("cc", "Purchase Item: " + item_.itemId());
    }

    protected void createPriceLabel(String price, float width, float height) {
    }

    /**
     * CCFocusProtocol
     */
    public void onFocusChanged(boolean gainedFocus) {
        // Only the focused card keeps an enabled buy button; the button's own highlight follows
        // the same flag.
        hasFocus_ = gainedFocus;

        if (gainedFocus)
            buyButton.setIsEnabled(true);
        else
            buyButton.setIsEnabled(false);

        buyButton.onFocusChanged(hasFocus_);
    }

    /**
     * CCFocusProtocol
     */
    @Override
    public boolean hasFocus() {
        return hasFocus_;
    }

    /**
     * CCKeyDelegate
     */
    public boolean ccKeyDown(KeyEvent event, int keyCode) {
        // DPAD center only shows the pressed look here and consumes the key. The purchase fires on
        // key up.
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
                buyButton.selected();
                return true;
        }
        return false;
    }

    /**
     * CCKeyDelegate
     */
    public void ccKeyUp(KeyEvent event, int keyCode) {
        // Release clears the pressed look, fires the button's selector (`onBuyClicked`), then
        // reapplies the focus highlight that `unselected()` may have reset.
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
                buyButton.unselected();
                buyButton.activate();
                buyButton.onFocusChanged(hasFocus_);
                break;
        }
    }
}
