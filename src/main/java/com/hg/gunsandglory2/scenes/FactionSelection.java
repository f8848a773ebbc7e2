/*
 * Shows a scene where the player picks the German or the American faction, each drawn as a button
 * showing its level and star count from the current user profile. init builds the background and
 * title, calls constructMenu for the two faction buttons, and adds a back button, then registers
 * for dispatcher events 3, 71 and 72. Choosing a faction writes the player, enemy and current
 * faction to the profile, swaps the button images, and after 0.2 s calls returnToLastScene. When
 * CCDeviceConfig.is_SonyEricsson_XPeriaPlay() is true, d-pad keys move a highlight whose position
 * is kept in selectedFaction. handleEvent toggles that highlight on configuration changes and
 * rebuilds the menu on events 71 and 72.
 */
package com.hg.gunsandglory2.scenes;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCMenuItem;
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
import com.hg.gunsandglory2.cocos2dextensions.MenuItemSound;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.menu.AbstractMenuScene;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.sound.Sound;

public class FactionSelection extends AbstractMenuScene implements GameEventReceiver {
    /**
     * The two tags double as the values of selectedFaction, and the d-pad code steps between them
     * with ++ and --, so German must stay 0 and US must stay 1.
     */
    private static final int GERMAN_ITEM_TAG = 0;
    private static final int US_ITEM_TAG = 1;
    private String mTrackingName;
    private MenuButtonScale german;
    private MenuButtonScale us;
    public MenuAdvanced selectMenu;
    /**
     * Holds the tag of the highlighted item; constructMenu overwrites whatever init first reads
     * from the profile.
     */
    private int selectedFaction;
    /**
     * True only when the device check passes and navigation is not hidden; it decides whether a
     * faction item is drawn highlighted.
     */
    private boolean xPeriaEnabled;

    public float scrollSpeed;
    public boolean scrollUp, scrollDown;

    public void init() {
        super.init();

        selectedFaction = UserProfile.currentProfile().getCurrentFaction();
        // Reads the configuration once at startup; later changes arrive through event 3 in
        // handleEvent.
        xPeriaEnabled = enableXperia(ResHandler.getResources().getConfiguration());
        createBackground(true);
        createEmptyHeader(true);

        CGGeometry.CGSize winSize = CCDirector.sharedDirector().winSize();
        // screen title
        addToHeader(LabelTTF.labelWithString(ResHandler.getString(
                R.string.T_MENU_FACTION), winSize.width, Paint.Align.CENTER,
                GameConfig.HudConfig.genericFont, 32, new CCTypes.ccColor3B(0, 0,
                0)), HEADER_POSITION_CENTER, false);

        // Must run before the highlight block below, which reads selectMenu and selectedFaction.
        constructMenu();

        MenuButtonScale returnButton = MenuButtonScale
                .itemFromNormalSprite(
                        CCSprite.spriteWithSpriteFrameName("button_restart_unsel.png"),
                        CCSprite.spriteWithSpriteFrameName("button_restart_sel.png"),
                        this, "onBack");
        MenuAdvanced menu = MenuAdvanced.menuWithItems(MenuAdvanced.class,
                returnButton);
        menu.alignItemsHorizontallyWithPadding(0);
        // Puts the back button in the lower-right corner: for a 480-wide scene and a 60×40 button,
        // x = 480 − 30 − 10 = 440 and y = 7 + 20 = 27.
        menu.setPosition(contentSize().width
                - (returnButton.contentSize().width / 2) - 10, 7
                + returnButton.contentSize().height / 2);
        menu.setScale(0.9f);
        addChild(menu, 5);

        if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
            CCSprite sprite = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_circle.png");
            // Coordinates are local to the return button, so the overlay sits with its lower-left
            // corner at the button's origin.
            sprite.setPosition(sprite.contentSize().width/2, sprite.contentSize().height/2);
            returnButton.addChild(sprite);
        }

        mTrackingName = "menu/factions";

		/* xperia play */
        if (xPeriaEnabled) {
            // MenuItemSound items get their own selected(boolean) overload called with false;
            // other items use plain selected().
            CCMenuItem item = (CCMenuItem) selectMenu.getChildByTag(selectedFaction);
            if (item instanceof MenuItemSound) {
                ((MenuItemSound) item).selected(false);
            } else {
                item.selected();
            }

        }

        // configuration change and item update events
        GameEventDispatcher.sharedDispatcher().registerEventReceiver( this, 3, 72, 71);
    }

    /**
     * Builds both faction buttons and assigns a new selectMenu; updateItem empties the old menu
     * before calling this again. Any current-faction value other than the American ordinal is
     * treated as German.
     */
    public void constructMenu() {
        MenuButtonScale usItem;
        MenuButtonScale germanItem;
        String backgroundImageFileUS;
        String backgroundImageFileGE;
        if (UserProfile.currentProfile().getCurrentFaction() == Faction.getFaction(FactionAmerican.class).FACTION_ID.ordinal()) {
            selectedFaction = US_ITEM_TAG;
            backgroundImageFileGE = "factionscreen_ge_unselected.png";
            backgroundImageFileUS = "factionscreen_us_selected.png";
        } else {
            selectedFaction = GERMAN_ITEM_TAG;
            backgroundImageFileUS = "factionscreen_us_unselected.png";
            backgroundImageFileGE = "factionscreen_ge_selected.png";
        }


        // german
        {
            // The normal image shows the current choice, and the pressed image is always the
            // selected variant; the callback is looked up by the method name "playGerman".
            germanItem = MenuButtonScale.itemFromNormalSprite(
                    CCSprite.spriteWithSpriteFrameName(backgroundImageFileGE),
                    CCSprite.spriteWithSpriteFrameName("factionscreen_ge_selected.png"),
                    this, "playGerman");

            // The level is shown 1-based: a stored factionLevel of 0 appears as 1 after the
            // localized prefix.
            LabelTTF levelLabel = LabelTTF.labelWithString(ResHandler.getString(R.string.T_PROFILES_LEVEL)+" " + (UserProfile.currentProfile().factionLevel(FactionGerman.class) + 1), 200, Paint.Align.LEFT, GameConfig.HudConfig.genericFont, 28, new CCTypes.ccColor3B(0, 0, 0));
            levelLabel.setAnchorPoint(0, 0.5f);
            levelLabel.setPosition(-96 + germanItem.contentSize().width / 2, -8);

            LabelTTF starLabel = LabelTTF.labelWithString(UserProfile.currentProfile().starCount(FactionGerman.class)+"", 200, Paint.Align.LEFT, GameConfig.HudConfig.genericFont, 28, new CCTypes.ccColor3B(0, 0, 0));
            starLabel.setColor(254, 238, 90);
            // Anchored on its right edge, so a longer star count grows to the left from half the
            // width plus 80.
            starLabel.setPosition(80 + germanItem.contentSize().width / 2, -8);
            starLabel.setAnchorPoint(1, 0.5f);

            CCSprite star = CCSprite.spriteWithSpriteFrameName("factionscreen_star.png");
            // The star's right edge sits 2 px left of the label's left edge: with a 30-px label
            // the label starts at half + 50 and the star ends at half + 48.
            star.setPosition(78 + germanItem.contentSize().width / 2 - starLabel.contentSize().width, -5f);
            star.setAnchorPoint(1, 0.5f);

            germanItem.addChild(levelLabel, 1);
            germanItem.addChild(starLabel, 1);
            germanItem.addChild(star, 1);
        }


        // us
        {
            usItem = MenuButtonScale.itemFromNormalSprite(
                    CCSprite.spriteWithSpriteFrameName(backgroundImageFileUS),
                    CCSprite.spriteWithSpriteFrameName("factionscreen_us_selected.png"),
                    this, "playUs");

            // Same layout as the German item, but every x offset is 4 px larger (−92, 84, 82).
            LabelTTF levelLabel = LabelTTF.labelWithString(ResHandler.getString(R.string.T_PROFILES_LEVEL)+" " + (UserProfile.currentProfile().factionLevel(FactionAmerican.class) + 1), 200, Paint.Align.LEFT, GameConfig.HudConfig.genericFont, 28, new CCTypes.ccColor3B(0, 0, 0));
            levelLabel.setAnchorPoint(0, 0.5f);
            levelLabel.setPosition(-92 + usItem.contentSize().width / 2, -8);

            LabelTTF starLabel = LabelTTF.labelWithString(UserProfile.currentProfile().starCount(FactionAmerican.class)+"", 200, Paint.Align.LEFT, GameConfig.HudConfig.genericFont, 28, new CCTypes.ccColor3B(0, 0, 0));
            starLabel.setColor(254, 238, 90);
            starLabel.setPosition(84 + usItem.contentSize().width / 2, -8);
            starLabel.setAnchorPoint(1, 0.5f);

            CCSprite star = CCSprite.spriteWithSpriteFrameName("factionscreen_star.png");
            star.setAnchorPoint(1, 0.5f);
            star.setPosition(82 + usItem.contentSize().width / 2 - starLabel.contentSize().width, -5f);

            usItem.addChild(levelLabel, 1);
            usItem.addChild(starLabel, 1);
            usItem.addChild(star, 1);
        }

        // Kept in fields so that playGerman and playUs can swap the normal images after the menu
        // is built.
        this.german = germanItem;
        this.us = usItem;

        germanItem.setScaleValue(1.1f);
        usItem.setScaleValue(1.1f);
        // The tags let getChildByTag(selectedFaction) find the item the d-pad code and handleEvent
        // work on.
        germanItem.setTag(GERMAN_ITEM_TAG);
        usItem.setTag(US_ITEM_TAG);

        selectMenu = MenuAdvanced.menuWithItems(MenuAdvanced.class, germanItem,
                usItem);
        selectMenu.alignItemsHorizontallyWithPadding(32);
        selectMenu.setPosition(contentSize().width / 2, contentSize().height / 2);
        selectMenu.setScale(0.84f);
        selectMenu.setPriority(-499);
        addChild(selectMenu, 1);
    }

    /**
     * Updates the profile and the images at once, then waits 0.2 s before returnToLastScene so the
     * new selected image shows before the scene changes.
     */
    public void playGerman() {
        UserProfile.currentProfile().setPlayerFaction(FactionGerman.class);
        UserProfile.currentProfile().setEnemyFaction(FactionAmerican.class);
        UserProfile.currentProfile().setCurrentFaction(Faction.getFaction(FactionGerman.class).FACTION_ID.ordinal());

        german.setNormalImage(CCSprite.spriteWithSpriteFrameName("factionscreen_ge_selected.png"));
        us.setNormalImage(CCSprite.spriteWithSpriteFrameName("factionscreen_us_unselected.png"));

        // return to last scene
        runAction(CCActionInterval.CCSequence.actions(CCActionInterval.CCDelayTime.actionWithDuration(
                CCActionInterval.CCDelayTime.class, 0.2f), CCActionInstant.CCCallFunc.actionWithTarget(
                CCActionInstant.CCCallFunc.class, this, "returnToLastScene")));
    }

    /**
     * Mirror of playGerman with the two factions swapped.
     */
    public void playUs() {
        UserProfile.currentProfile().setPlayerFaction(FactionAmerican.class);
        UserProfile.currentProfile().setEnemyFaction(FactionGerman.class);
        UserProfile.currentProfile().setCurrentFaction(Faction.getFaction(FactionAmerican.class).FACTION_ID.ordinal());

        german.setNormalImage(CCSprite.spriteWithSpriteFrameName("factionscreen_ge_unselected.png"));
        us.setNormalImage(CCSprite.spriteWithSpriteFrameName("factionscreen_us_selected.png"));

        runAction(CCActionInterval.CCSequence.actions(CCActionInterval.CCDelayTime.actionWithDuration(
                CCActionInterval.CCDelayTime.class, 0.2f), CCActionInstant.CCCallFunc.actionWithTarget(
                CCActionInstant.CCCallFunc.class, this, "returnToLastScene")));
    }

    /**
     * Refreshes the cached scenes first. If the director's stack holds more than 2 scenes, it pops
     * back with a 0.5 s fade. Otherwise, for example with exactly 2, it pushes a new PackSelection
     * scene with the same fade.
     */
    public void returnToLastScene() {
        Util.updateCachedScenes();
        if (((Director)CCDirector.sharedDirector()).sceneStack().size() > 2) {
            ( (Director)CCDirector.sharedDirector() ).popSceneWithTransition(CCTransition.CCTransitionFade.class, 0.5f);
        } else {
            CCDirector.sharedDirector().pushScene(
                    CCTransition.CCTransitionFade.transitionWithDuration(
                            CCTransition.CCTransitionFade.class,
                            0.5f,
                            PackSelection.node(PackSelection.class)
                    )
            );
        }
    }

    /**
     * The sender is ignored, so key handlers can pass null. Unlike returnToLastScene, this always
     * pops and also resets the background music to the main menu loop.
     */
    public void onBack(Object sender) {
        Sound.setBGM(Sound.mainMenuLoop);
        ( (Director)CCDirector.sharedDirector() ).popSceneWithTransition(CCTransition.CCTransitionFade.class, 0.5f);

    }

    public void onEnter() {
        super.onEnter();
        Main.getInstance().hideActionBar();
        Main.getInstance().logEvent("ON_ENTER_FACTION_SELECTION");
    }

    /**
     * Registers this scene with the key dispatcher at the faction-selection priority so that
     * ccKeyDown and ccKeyUp receive keys.
     */
    public void registerWithKeyDispatcher() {
        CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_FACTION_SELECTION, true);
    }

    private boolean enableXperia(Configuration config) {
        // Both conditions are needed: if navigation is hidden or undefined, the result is false
        // even on a matching device.
        if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) {
            return true;
        }

        return false;
    }

    /**
     * Up and down are consumed and do nothing. Left and right move the highlight only on the
     * matching device, and every getChildByTag result is null-checked before use.
     */
    public boolean ccKeyDown(KeyEvent event, int keyCode) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        /* xperia play */
            if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
                CCMenuItem item = (CCMenuItem) selectMenu
                        .getChildByTag(selectedFaction);
                if (item != null) {
                    // At tag 0 a left press does nothing. From tag 1 it unselects the current
                    // item, decrements to 0 and selects that item.
                    if (selectedFaction > GERMAN_ITEM_TAG) {
                        item.unselected();
                        item = (CCMenuItem) selectMenu
                                .getChildByTag(--selectedFaction);
                        if (item != null) {
                            item.selected();
                        }
                    }
                }
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        /* xperia play */
            if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
                CCMenuItem item = (CCMenuItem) selectMenu
                        .getChildByTag(selectedFaction);
                if (item != null) {
                    // Only moves from tag 0 to tag 1, so the highlight cannot run past the US
                    // item.
                    if (selectedFaction < US_ITEM_TAG) {
                        item.unselected();
                        item = (CCMenuItem) selectMenu
                                .getChildByTag(++selectedFaction);
                        if (item != null) {
                            item.selected();
                        }
                    }
                }
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        /* xperia play */
            if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
                CCMenuItem item = (CCMenuItem) selectMenu
                        .getChildByTag(selectedFaction);
                if (item != null) {
                    item.activate();
                }
            }

            // Returns false even after activating the item, so the key is not reported as
            // consumed.
            return false;

        case KeyEvent.KEYCODE_BUTTON_Z:
        /* xperia play */
            if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
                // On the matching device this button is forwarded to the superclass as a back key.
                return super.ccKeyDown(event, KeyEvent.KEYCODE_BACK);
            }

            // On other devices this button falls through to the final return false.
            break;

        case KeyEvent.KEYCODE_BACK:
            return super.ccKeyDown(event, KeyEvent.KEYCODE_BACK);

        default:
            break;
        }

        return false;
    }

    /**
     * Back navigation happens on key release. BACK always calls onBack, and BUTTON_Z does so only
     * on the matching device.
     */
    public void ccKeyUp(KeyEvent event, int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_Z:
        /* xperia play */
            if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
                onBack(null);
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            onBack(null);
            break;
        default:
            break;
        }
    }

    @Override
    public void handleEvent(Message msg) {
        switch (msg.what) {
        case 3: {
            // configuration changed
            boolean xPeriaPlayEnabled = enableXperia((Configuration) msg.obj);
            // Acts only when the computed state differs from the stored one, so repeated
            // configuration events with the same value do nothing.
            if (xPeriaPlayEnabled != xPeriaEnabled) {
                /* xperia play */
                xPeriaEnabled = !xPeriaEnabled;
                CCMenuItem item = (CCMenuItem) selectMenu.getChildByTag(selectedFaction);
                if (item != null) {
                    if (xPeriaEnabled) {
                        if (item instanceof MenuItemSound) {
                            ((MenuItemSound) item).selected(false);
                        } else {
                            item.selected();
                        }
                    } else {
                        // Removes the highlight when navigation becomes hidden, which keeps the
                        // visible state in line with xPeriaEnabled.
                        item.unselected();
                    }
                }
            }

            break;
        }
        case 71:
        case 72:
            // Rebuilds only while this scene is the running one. The case then falls into default,
            // which just breaks.
            if (CCDirector.sharedDirector().runningScene() == this) {
                updateItem();
            }

        default:
            break;
        }
    }

    /**
     * Clears the old items with cleanup, rebuilds them from the current profile, and puts the
     * highlight back if it is enabled. The cast assumes that constructMenu only creates
     * MenuButtonScale items.
     */
    public void updateItem() {
        selectMenu.removeAllChildrenWithCleanup(true);
        constructMenu();
        if (xPeriaEnabled) {
            ((MenuButtonScale) selectMenu.getChildByTag(selectedFaction)).selected(false);
        }
    }
}
