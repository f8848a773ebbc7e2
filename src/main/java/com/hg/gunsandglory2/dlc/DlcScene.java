/*
 * Shows the in-app shop scene: a background, a header title, a carousel holding one `DlcItemNode`
 * per entry of `DlcItem.availableItems()`, and a back button in the bottom-right corner. When the
 * enter transition finishes, it logs the visit and, unless `GameScene` requested the shop
 * directly, shows a random market popup for the player's faction. Keys are filtered here first:
 * back (and key 101 on Xperia Play) leaves the scene, shoulder and select keys are swallowed, and
 * all others go to the carousel, found by its tag. Leaving refreshes cached scenes and then pops
 * this scene with a fade.
 */
package com.hg.gunsandglory2.dlc;

import android.graphics.Paint;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.hud.CharacterPopup;
import com.hg.gunsandglory2.menu.AbstractMenuScene;
import com.hg.gunsandglory2.menu.WidgetCarousel;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.scenes.GameScene;

import java.util.ArrayList;

public class DlcScene extends AbstractMenuScene {

    /**
     * The key handlers use this tag to look up the carousel again.
     */
    private static final int kTagWidgetCarousel = 1000;

    public void init() {
        super.init();

        createBackground(true);
        createHeader();

        // The carousel's nodes are built from the item list as it stands at `init` time.
        addChild(createWidgetCarousel());

        MenuButtonScale buttonBack = MenuButtonScale.itemFromNormalSprite(CCSprite
                .spriteWithSpriteFrameName("button_restart_unsel.png"), CCSprite
                .spriteWithSpriteFrameName("button_restart_sel.png"), this, "onBack");

        MenuAdvanced menu = MenuAdvanced.menuWithItems(MenuAdvanced.class, buttonBack);
        menu.alignItemsHorizontallyWithPadding(0.0f);
        // Sets the back button 10 units in from the right edge and 7 units above its half-height
        // from the bottom; z order 5 keeps it above the carousel.
        menu.setPosition(contentSize().width - (buttonBack.contentSize().width / 2.0f) - 10.0f, (buttonBack
                .contentSize().height / 2.0f) + 7);
        menu.setScale(0.9f);
        addChild(menu, 5);

        // Extra art for Xperia Play, matching the key 101 handling below.
        if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
            CCSprite circle = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_circle.png");
            circle.setPosition(circle.contentSize().width / 2.0f, circle.contentSize().height / 2.0f);
            buttonBack.addChild(circle);
        }
    }

    public void onEnter() {
        super.onEnter();
        Main.getInstance().hideActionBar();
    }

    public void onEnterTransitionDidFinish() {
        super.onEnterTransitionDidFinish();
        Main.getInstance().logEvent("ON_ENTER_INAPPSHOP");

        // The popup is skipped when `GameScene` opened the shop by request.
        if (!GameScene.isRequestDLCShop()) {
            try {
                Faction faction;
                // Without a chosen faction, the American one is used. Otherwise the faction class
                // is instantiated reflectively, and if that fails the exception is printed and no
                // popup is shown.
                if (UserProfile.currentProfile().playerFactionClass() == null)
                    faction = Faction.getFaction(FactionAmerican.class);
                else
                    faction = (Faction) UserProfile.currentProfile().playerFactionClass().newInstance();
                // One index selects both the text and the graphic, so the two arrays must have
                // equal length.
                int index = CGGeometry.rand.nextInt(faction.CHARACTER_POPUP_TEXT_MARKET.length);
                CharacterPopup characterPopup = CharacterPopup.popupWithTextAndImage(
                        faction.CHARACTER_POPUP_TEXT_MARKET[index], faction.CHARACTER_POPUP_GFX_MARKET[index]);
                characterPopup.setPosition(0.0f, 0.0f);
                characterPopup.setAnchorPoint(0.0f, 0.0f);
                addChild(characterPopup);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    protected void createHeader() {
        createEmptyHeader(true);

        LabelTTF title = LabelTTF.labelWithString(ResHandler.getString(R.string.T_MARKET_HEADER), contentSize().width,
                Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 34, new CCTypes.ccColor3B(0, 0, 0));
        title.setAnchorPoint(0.5f, 0.5f);

        addToHeader(title, HEADER_POSITION_CENTER, false);
    }

    /**
     * Creates one card per available item, in list order, clipped to the scene's content area.
     */
    private WidgetCarousel createWidgetCarousel() {
        ArrayList<DlcItem> items = DlcItem.availableItems();

        int itemCount = items.size();
        DlcItemNode[] targetItems = new DlcItemNode[itemCount];

        for (int n = 0; n < itemCount; n++) {
            targetItems[n] = DlcItemNode.createWithDlcItem(items.get(n));
        }

        WidgetCarousel carousel = WidgetCarousel.createWithItems(CCDirector.sharedDirector().winSize(), targetItems);
        carousel.setClippingArea(contentArea());
        carousel.setPosition(contentSize().width / 2.0f, (contentSize().height / 2.0f) - 20.0f);
        carousel.setTag(kTagWidgetCarousel);

        // Opened normally, the carousel starts at page 4. Opened by request, it starts at 5 plus
        // one for each optional entry `DlcItem` inserts before `silver_01`: with offerwalls and
        // ads 5+1+1 gives 7, with neither it stays 5.
        if (!GameScene.isRequestDLCShop()) {
            carousel.setPage(4);
        } else {
            int modifer = 5;
            if (Main.getInstance().hasOfferwalls())
                modifer++;

            if (Main.getInstance().hasAds())
                modifer++;

            carousel.setPage(modifer);
        }
        return carousel;
    }

    /**
     * Cached scenes are refreshed before the pop, so the scene underneath reflects any purchase
     * made here.
     */
    public void onBack(Object sender) {
        Util.updateCachedScenes();
        ((Director) CCDirector.sharedDirector()).popSceneWithTransition(CCTransition.CCTransitionFade.class, 0.5f);
    }

    public void updateItem() {
    }

    /**
     * CCKeyDelegate
     */
    public boolean ccKeyDown(KeyEvent event, int keyCode) {
        // Back goes to the superclass on key down; the scene itself is left on key up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return super.ccKeyDown(event, keyCode);
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return true;
            // Key 101 is treated as back only on Xperia Play; elsewhere it is not consumed.
            case 101:
                if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
                    return super.ccKeyDown(event, KeyEvent.KEYCODE_BACK);
                }
                return false;
        }

        // Every other key goes to the carousel; without it the key is left unhandled.
        WidgetCarousel carousel = (WidgetCarousel) getChildByTag(kTagWidgetCarousel);
        if (carousel != null)
            return carousel.ccKeyDown(event, keyCode);

        return false;
    }

    /**
     * CCKeyDelegate
     */
    public void ccKeyUp(KeyEvent event, int keyCode) {
        // Both back paths call `onBack(null)` here and return without reaching the carousel.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBack(null);
                return;
            case 101:
                if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
                    onBack(null);
                }
                return;
        }

        WidgetCarousel carousel = (WidgetCarousel) getChildByTag(kTagWidgetCarousel);
        if (carousel != null)
            carousel.ccKeyUp(event, keyCode);
    }

    @Override
    public void registerWithKeyDispatcher() {
        // Registers this scene with the key dispatcher at priority -500, with the flag set to
        // true.
        CCKeyDispatcher.sharedDispatcher().addDelegate(this, -500, true);
    }
}
