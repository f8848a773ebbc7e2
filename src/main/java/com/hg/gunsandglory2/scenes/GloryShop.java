/*
 * Builds and runs the shop scene where the player spends glory coins on skill upgrades. init draws
 * the stretched background, the coin counter, an optional buy-coins button and a back button. It
 * then fills scaleLayer with three nested menus: faction buttons, category tabs, and a scrollable
 * list of SkillWidgets filtered by both selections. Each level rebuilds the next: activating a
 * faction button runs switchType, which rebuilds the tabs through updateCategorieMenu, which in
 * turn rebuilds the list through updateSkillMenu. Key input moves focus inside the menu named by
 * menuStage (0 faction, 1 tabs, 2 skills), and leaveMenuStage/enterMenuStage move the focus
 * highlight between them. A purchase opens a Popup whose buy button leads to onUpgradeOK, and
 * registered game events refresh the coin label and the list.
 */
package com.hg.gunsandglory2.scenes;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMenu;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.ProductFlavorsManager;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuButton;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.cocos2dextensions.RadioButtonMenu;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.dlc.DlcScene;
import com.hg.gunsandglory2.hud.CharacterPopup;
import com.hg.gunsandglory2.hud.Popup;
import com.hg.gunsandglory2.menu.SkillWidget;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.skills.Skill;
import com.hg.gunsandglory2.sound.Sound;

import java.util.ArrayList;

/**
 * Receives dispatcher messages through handleEvent once init has registered the scene for them.
 */
public class GloryShop extends CCScene implements GameEventReceiver {
	
	// configurable project settings
	public static final float MAX_SCROLL_SPEED = 7f;
	
	// constants
	protected static final int BACKGROUND_SCREW_LEFT_OFFSET_X = 22; 
	/**
	 * Offsets are in background-texture units; init multiplies them by the background's
	 * scaleX/scaleY so the rivets stay at the same spot on the stretched background.
	 */
	protected static final int BACKGROUND_SCREW_OFFSET_Y = 15; 
	protected static final int BACKGROUND_SCREW_RIGHT_OFFSET_X = 24; 
	
	/**
	 * Set to 50 in init and used as the first x of the faction menu; updateCategorieMenu later
	 * moves that menu to a computed x.
	 */
	private int leftMargin;
	
	/**
	 * Applied to tab labels only while a tab has focus and its focus behaviour is not 0 (see
	 * updateCategoryFocus).
	 */
	private static final CCTypes.ccColor3B categoryFocusColor = new CCTypes.ccColor3B(255,255,255);
	/**
	 * Default tab label colour; categoryOutlineColor is only the colour handed to the label at
	 * creation and is overwritten by setColor right after.
	 */
	private static final CCTypes.ccColor3B categoryDefaultColor = new CCTypes.ccColor3B(GameConfig.HudConfig.gloryShopTextColor);
	private static final CCTypes.ccColor3B categoryOutlineColor = new CCTypes.ccColor3B(GameConfig.HudConfig.gloryShopTextColor);
	
	/**
	 * These tags are how the shared nodes on scaleLayer are found again; each update method looks
	 * its node up first and builds it only when the lookup returns null.
	 */
	public static final int kTagSkillBackground = 50;
	public static final int kTagSuperCategoryMenu = 51;
	public static final int kTagCategoryMenu = 52;
	public static final int kTagSkillMenu = 53;

	/**
	 * Stage values are stepped by plus or minus one in
	 * selectPreviousMenuStage/selectNextMenuStage, so their order is the left-to-right order of
	 * the menus.
	 */
	private static final int MENU_STAGE_SUPER_CATEGORY = 0;
	private static final int MENU_STAGE_CATEGORY = 1;
	private static final int MENU_STAGE_SKILL = 2;
	
	/**
	 * Names which of the three menus receives d-pad focus moves; starts at 0.
	 */
	int menuStage;
	
	/**
	 * Index into the profile's skills list, not into skillMenu; widgets are tagged with that index
	 * in updateSkillMenu.
	 */
	private int currentSkill;
	/**
	 * Category and super category whose skills are listed; currentSuperCategory starts at -1 so
	 * the first faction activation always builds the tabs.
	 */
	private int currentCategory;
	private int currentSuperCategory;
	
	/**
	 * The focused item of each stage; leaveMenuStage/enterMenuStage and the d-pad handlers read
	 * and replace these.
	 */
	MenuButton selectedSuperCategoryItem;
	MenuButton selectedCategoryItem;
	MenuButton selectedSkillItem;
	
	/**
	 * Holds all shop menus so they can be squeezed horizontally together on narrow screens.
	 */
	private CCLayer scaleLayer;
	private CCLabelAtlas coinCount;
	
	MenuButtonScale gloryShopButton;
	
	/**
	 * Horizontal scale for scaleLayer, capped at 1; onEnter and onEnterTransitionDidFinish apply
	 * it again.
	 */
	float scaleValue;
	
	private String mTrackingName;

    /**
     * Vertical momentum of the skill list, carried between frames and decayed in update.
     */
    private float scrollSpeed;
    /**
     * True only when the list is taller than its visible area; update returns early otherwise.
     */
    boolean skillCanScroll = false;
    /**
     * The skill list menu, cached here so update can read drag deltas without a tag lookup.
     */
    MenuAdvanced skillMenu;
    /**
     * Arrow sprites created once in updateSkillMenu and reused for every rebuild.
     */
    CCSprite scrollDown;
    CCSprite scrollUp;

	/**
	 * Mirrors enableXperia for the current configuration; tabs get focus behaviour 2 while it is
	 * true and 0 otherwise.
	 */
	boolean xPeriaEnabled;
	
	/**
	 * Limits the wrong-faction warning popup to once per scene instance.
	 */
	private boolean factionWarningDisplayed;
	
	/**
	 * Builds the whole scene once; the order matters, because the faction menu must exist before
	 * its activation cascades into the tabs and skill list, and the device flag must be known
	 * before the tabs are made.
	 */
	public void init() {
		super.init();
		
		leftMargin = 50;
		
		scaleLayer = CCLayer.alloc(CCLayer.class);
		scaleLayer.init();
		
		CCSprite ccs;
		CCSprite menuImage;
		
		CCDirector director = CCDirector.sharedDirector();
		CGGeometry.CGSize wins = director.winSize();
				
		MenuAdvanced menuVariable;
		
		// background
		CCSprite background = CCSprite.spriteWithSpriteFrameName("screens_background.png");
		background.setPosition(wins.width / 2, wins.height / 2);
		// Scales each axis on its own to fill the window; e.g. a 480x320 background in an 800x480
		// window gets scaleX 1.667 and scaleY 1.5.
		float scaleX = wins.width / background.contentSize().width;
		float scaleY = wins.height / background.contentSize().height;
		background.setScaleX(scaleX);
		background.setScaleY(scaleY);
		
		addChild(background);
		
		// Width ratio against the background minus 10; e.g. a 400-wide window and 480-wide
		// background give 400/470 ≈ 0.85 and squeeze the menus, while any ratio of 1 or more is
		// reset to 1 so the menus are never stretched.
		scaleValue = wins.width / (background.contentSize().width - 10);
		if( scaleValue < 1) {
			scaleLayer.setScaleX(scaleValue);
		} else {
			scaleValue = 1;
		}
		addChild(scaleLayer, 0);
		
		// Xperia
		xPeriaEnabled = enableXperia(ResHandler.getResources().getConfiguration());
		
		// screw left
		menuImage = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
		menuImage.setAnchorPoint(0, 0);
		// Rivet offsets use the background scale factors, so they keep their place relative to the
		// scaled art.
		menuImage.setPosition(BACKGROUND_SCREW_LEFT_OFFSET_X * scaleX, BACKGROUND_SCREW_OFFSET_Y * scaleY);
		addChild(menuImage);
		// screw right
		menuImage = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
		menuImage.setAnchorPoint(1, 0);
		menuImage.setPosition(contentSize().width - BACKGROUND_SCREW_RIGHT_OFFSET_X * scaleX, BACKGROUND_SCREW_OFFSET_Y * scaleY);
		addChild(menuImage);
		
		// GloryShop infobox		
		ccs = CCSprite.spriteWithSpriteFrameName("screens_infobox.png");
		ccs.setAnchorPoint(0.5f, 1);
		// The infobox is a child of the background, so it inherits the background's per-axis
		// scaling and sits centred on its top edge.
		ccs.setPosition(background.contentSize().width / 2, background.contentSize().height);
		background.addChild(ccs);	
			
		// fraction name & icon
		CCSprite factionIcon = CCSprite.spriteWithSpriteFrameName((UserProfile.currentProfile().playerFactionClass() == FactionAmerican.class) ? "screens_infobox_fraction_us.png" : "screens_infobox_fraction_ge.png");
		factionIcon.setAnchorPoint(0, 0.5f);
		factionIcon.setPosition(40, ccs.contentSize().height * 0.55f);
		ccs.addChild(factionIcon);
		LabelTTF playerName = LabelTTF.labelWithString(UserProfile.currentProfile().visualProfileName(), CCDirector.sharedDirector().winSize().width, Paint.Align.LEFT, GameConfig.HudConfig.screenHudFont, 16, new CCTypes.ccColor3B(0,0,0));
		playerName.setScaleX(GameConfig.HudConfig.labelScaleX);
		playerName.setAnchorPoint(0, 0);
		playerName.setPosition(factionIcon.contentSize().width / 3, -5);
		factionIcon.addChild(playerName);
		
		// buy glory coins button
		if( ProductFlavorsManager.isBillingEnabled() ) {
			gloryShopButton = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("shop_buy-coins_button.png"), CCSprite.spriteWithSpriteFrameName("shop_buy-coins_button_pushed.png"), this, "onGotoShop");
			gloryShopButton.setScaleValue(1.0f);
			CCSprite star = CCSprite.spriteWithSpriteFrameName("shop_buy-coins_icon.png");
			star.setPosition(gloryShopButton.contentSize().width / 2, gloryShopButton.contentSize().height / 2);
			gloryShopButton.addChild(star, 1);
			LabelTTF TXT = LabelTTF.labelWithString(ResHandler.getString(R.string.T_GLORYSHOP_MENU_BUY).toUpperCase(), 85, Paint.Align.CENTER, GameConfig.HudConfig.screenHudFont, 16, new CCTypes.ccColor3B(0,0,0));
			TXT.setAnchorPoint(0.5f, 0.5f);
			TXT.setPosition(57, gloryShopButton.contentSize().height / 2);
			gloryShopButton.addChild(TXT, 2);
			menuVariable = MenuAdvanced.menuWithItems(MenuAdvanced.class, gloryShopButton);
			menuVariable.alignItemsHorizontallyWithPadding(0);
			menuVariable.setAnchorPoint(1, 0.5f);
			menuVariable.setPosition(ccs.contentSize().width - 40, ccs.contentSize().height / 2);
			ccs.addChild(menuVariable);
			// On the device matched by CCDeviceConfig an extra shoulder-button hint is drawn under
			// the buy button's menu.
			if(CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
				CCSprite shoulder = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_shoulder_r.png");
				shoulder.setAnchorPoint(1, 0);
				shoulder.setPosition(menuVariable.position.x, menuVariable.position.y - menuVariable.contentSize().height / 2);
				ccs.addChild(shoulder);
			}
		}
		
		CCLabelAtlas atlas;
		// :
		atlas = CCLabelAtlas.labelWithString(CCLabelAtlas.class, ":", "fonts/hud_font.png", 16, 32, '.');
		atlas.setAnchorPoint(0.5f, 0.5f);
		atlas.setPosition(ccs.contentSize().width / 2, ccs.contentSize().height / 2);
		ccs.addChild(atlas);
		// coins string
		coinCount = CCLabelAtlas.labelWithString(CCLabelAtlas.class, String.valueOf(UserProfile.currentProfile().gloryCoins()), "fonts/hud_font.png", 16, 32, '.');
		coinCount.setAnchorPoint(1, 0.5f);
		coinCount.setPosition(ccs.contentSize().width / 2 - atlas.contentSize().width / 2 - 3, ccs.contentSize().height / 2);
		ccs.addChild(coinCount);

		// coin sprite
		CCSprite coin = CCSprite.spriteWithSpriteFrameName("glorycoin.png");
		coin.setAnchorPoint(0, 0.5f);
		coin.setPosition(ccs.contentSize().width / 2 + atlas.contentSize().width / 2 + 3, ccs.contentSize().height / 2);
		ccs.addChild(coin);
		
		// Reward shops
		currentSuperCategory = -1;
		
		// American profiles open on tag 0, all others on tag 1; direct=true activates that button,
		// and since currentSuperCategory was just set to -1 the resulting switchType rebuilds the
		// tabs and the skill list.
		updateSuperCategoryMenu(UserProfile.currentProfile().playerFactionClass() == FactionAmerican.class ? 0 : 1, true);
		
		// back button
		menuImage = CCSprite.spriteWithSpriteFrameName("button_restart_unsel.png");
		CCSprite menuImage2 = CCSprite.spriteWithSpriteFrameName("button_restart_sel.png");
		MenuButtonScale item = MenuButtonScale.itemFromNormalSprite(menuImage, menuImage2, this, "onBack");
		menuVariable = MenuAdvanced.menuWithItems(MenuAdvanced.class, item);
		menuVariable.alignItemsHorizontallyWithPadding(0);
		// Places the back button 10 px from the right edge and 7 px above the bottom, before the
		// 0.9 scale is applied.
		menuVariable.setPosition(wins.width - item.contentSize().width / 2 - 10, item.contentSize().height / 2 + 7);
		menuVariable.setScale(0.9f);
		// Added at z 5 so it draws above the background and scaleLayer.
		addChild(menuVariable, 5);
		
		if(CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			menuImage = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_circle.png");
			menuImage.setPosition(menuImage.contentSize().width / 2, menuImage.contentSize().height / 2);
			item.addChild(menuImage);
		}
		mTrackingName = "menu/shop";
		
		// Makes update(dt) run every frame, which drives the list's scroll momentum.
		scheduleUpdate();
		
		// init key handling
		menuStage = 0;
		
		// configuration changes and skill upgrade results
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3, 72, 71);
		
		// Set after the initial faction activation, so the warning state is fresh when the player
		// first taps a faction button.
		factionWarningDisplayed = false;
	}
	
	@Override
	public void onEnter() {
		// Re-applies the squeeze and restores the skill highlight when the scene shows again, e.g.
		// after DlcScene was pushed on top and popped.
		super.onEnter();
		scaleLayer.setScaleX(scaleValue);
		if( menuStage == MENU_STAGE_SKILL ) {
			if( selectedSkillItem != null ) {
				selectedSkillItem.onFocusChanged(true);
				selectedSkillItem.selected();
			}
		}
		UserProfile.currentProfile().globalStarCount();
		Main.getInstance().logEvent("ON_ENTER_GLORYSHOP");
	}
	
	@Override
	public void onEnterTransitionDidFinish() {
		// The scale is applied again once the transition ends.
		super.onEnterTransitionDidFinish();
		scaleLayer.setScaleX(scaleValue);
		
		// shop welcome tutorial
		if( !UserProfile.currentProfile().tutorialDisplayed(UserProfile.TUTORIAL_GLORY_SHOP) ) {
			UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_GLORY_SHOP);
			Faction f = null;
			try {
				// Reflection needs an accessible no-argument constructor; if creation fails the
				// exceptions are only printed and no popup is shown.
				f = (Faction)UserProfile.currentProfile().playerFactionClass().newInstance();
				
				CharacterPopup p = CharacterPopup.popupWithTextAndImage(f.CHARACTER_POPUP_TEXT_WELCOME_TO_SHOP, f.CHARACTER_POPUP_GFX_WELCOME_TO_SHOP);
				p.setPosition(0, 0);
				p.setAnchorPoint(0, 0);
				addChild(p);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

    @Override
    public void update(float dt) {
        super.update(dt);
        if (!skillCanScroll) {
            return;
        }

        // A non-zero drag delta replaces the momentum and is itself shrunk, so an old drag fades
        // instead of feeding speed forever.
        float vertSpeed = skillMenu.getLastDelta();
        if (vertSpeed != 0) {
            // Divisor is 70*dt with a floor of 1.1; at 60 fps it is 1.167, at 120 fps the floor
            // 1.1 applies.
            skillMenu.setLastDelta(vertSpeed / Math.max(70 * dt, 1.1f));
            scrollSpeed = vertSpeed;
        }
        // Friction: at 60 fps the divisor is 65/60 ≈ 1.083, so a speed of 7 drops to about 6.46
        // next frame; faster frame rates use the 1.05 floor.
        scrollSpeed = scrollSpeed / Math.max(dt * 65, 1.05f);

        if (scrollSpeed > MAX_SCROLL_SPEED) {
            scrollSpeed = MAX_SCROLL_SPEED;
        }
        if (scrollSpeed < -1 * MAX_SCROLL_SPEED) {
            scrollSpeed = -1 * MAX_SCROLL_SPEED;
        }

        // The list is moved, then fixPosition is called, as after the other moves of skillMenu in
        // this scene.
        float hNew = skillMenu.position.y + scrollSpeed;
        skillMenu.setPosition(skillMenu.position.x, hNew);
        skillMenu.fixPosition();

        CGGeometry.CGRect boundary = skillMenu.boundaryRect();
        CGGeometry.CGRect bounds = skillMenu.boundingBox();

        // Arrows compare the list's top edge with the boundary; e.g. boundary origin 50, height
        // 200, list height 400: scrollUp shows while top > 250 and scrollDown while top < 450. The
        // int casts ignore sub-pixel differences.
        float top = bounds.origin.y + bounds.size.height;
        float boundaryTop = boundary.origin.y + Math.max(bounds.size.height, boundary.size.height);
        float boundaryBottom = boundary.origin.y + boundary.size.height;
        scrollDown.setVisible((int) top < (int) boundaryTop);
        scrollUp.setVisible((int) top > (int) boundaryBottom);
    }
	
	// menu handling
	public void onGotoShop(Object sender) {
		CCDirector.sharedDirector().pushScene(CCTransition.CCTransitionFade
					.transitionWithDuration(CCTransition.CCTransitionFade.class, 0.5f, DlcScene.node(DlcScene.class)));
	}
	/**
	 * The popup is closed before the store scene is pushed.
	 */
	public void onGotoShopFromPopup( Object sender ){
		Util.closePopup();
		onGotoShop(sender);
	}
	
	public void onPopupClosed() {
		Util.closePopup();
	}
	
	public void draw() {
		super.draw();
	}
	/**
	 * The profile is saved before the scene is popped with a 0.5 s fade.
	 */
	public void onBack(Object sender)
	{
		UserProfile.currentProfile().saveToDisk();
		((Director)CCDirector.sharedDirector()).popSceneWithTransition(CCTransition.CCTransitionFade.class, 0.5f);
	}
	/**
	 * Tag 0 is the American button, 1 the German one, 99 the shared one. The first tap on the
	 * other faction's button shows a warning and then switches anyway; later taps switch directly.
	 * The switch only happens inside the try, so a failed instantiation leaves the menu unchanged
	 * for that tap.
	 */
	public void switchType(Object sender)
	{
		Class currentFaction = UserProfile.currentProfile().playerFactionClass();
		int tag = ((CCNode) sender).tag();
		
		if( !factionWarningDisplayed 
			&& tag != 99 
			&& !(tag == 0 && currentFaction == FactionAmerican.class)
			&& !(tag == 1 && currentFaction == FactionGerman.class) 
		) {
			Faction f = null;
			try {
				f = (Faction)UserProfile.currentProfile().playerFactionClass().newInstance();
				
				CharacterPopup p = CharacterPopup.popupWithTextAndImage(f.CHARACTER_POPUP_TEXT_WRONG_FACTION, f.CHARACTER_POPUP_GFX_WRONG_FACTION);
				p.setPosition(0, 0);
				p.setAnchorPoint(0, 0);
				addChild(p);
				factionWarningDisplayed = true;
				doSwitchType(sender);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
			doSwitchType(sender);
		}
	}
	
	/**
	 * Moves focus to the faction stage if needed, moves the highlight to the tapped button and
	 * rebuilds the tabs only when the faction really changed; other selected radio buttons are
	 * unselected.
	 */
	public void doSwitchType(Object sender)
	{
		if( menuStage != MENU_STAGE_SUPER_CATEGORY) {
			leaveMenuStage(menuStage);
			menuStage = MENU_STAGE_SUPER_CATEGORY;
			enterMenuStage(menuStage);
		}
		
		MenuButton btn = (MenuButton) sender;
		if( btn != selectedSuperCategoryItem ) {
			selectedSuperCategoryItem.onFocusChanged(false);
			btn.onFocusChanged(true);
			selectedSuperCategoryItem = btn;
		}
		MenuAdvanced parent = (MenuAdvanced) btn.parent();
		int tag = ((CCNode) sender).tag();
		if (tag != currentSuperCategory)
		{
			updateCategorieMenu(tag, true);
			for (int i = 0; i < parent.children().size(); i++)
			{
				MenuButton b = (MenuButton) parent.children().get(i);
				if (b != btn && b.isSelected())
				{
					b.unselected();
				}
			}
		}
		parent.selectMenuItem(btn, false);
	}
	/**
	 * Moves focus to the tab stage if needed; on a real change it shows the open-tab sprite with
	 * the same tag, hides the tapped closed tab, shows and unselects the others, and lists that
	 * category's skills starting at the top.
	 */
	public void switchCategory(Object sender)
	{
		if( menuStage != MENU_STAGE_CATEGORY ) {
			leaveMenuStage(menuStage);
			menuStage = MENU_STAGE_CATEGORY;
			enterMenuStage(menuStage);
		}
		
		MenuButton btn = (MenuButton) sender;
		if( btn != selectedCategoryItem ) {
			updateCategoryFocus(selectedCategoryItem, false);
			selectedCategoryItem = btn;
			updateCategoryFocus(selectedCategoryItem, true);
		}
		
		int tag = ((CCNode) sender).tag();
		if (tag != currentCategory)
		{
			// Children of skill_bg are the open-tab sprites tagged 0 to 2, so matching tags picks
			// the one to show.
			CCNode skill_bg = scaleLayer.getChildByTag(kTagSkillBackground);
			for (int i = 0; i < skill_bg.children().size(); i++)
			{
				CCNode sprite = skill_bg.children().get(i);
				if (sprite.tag() != tag)
				{
					sprite.setVisible(false);
				}
				else
				{
					sprite.setVisible(true);
				}
			}
			MenuAdvanced parent = (MenuAdvanced) selectedCategoryItem.parent();
			for (int i = 0; i < parent.children().size(); i++)
			{
				MenuButton b = (MenuButton) parent.children().get(i);
				if (b.tag() == tag)
				{
					b.setVisible(false);
				}
				else
				{
					b.setVisible(true);
					b.unselected();
				}
			}
			// first=true makes the top widget the selection, because the old currentSkill belongs
			// to another tab.
			updateSkillMenu(tag, false, true);
		}
	}
	/**
	 * Tag is the skill's index in the profile list. Only skills with an upgrade available open a
	 * popup: a normal buy button when coins cover the next cost, otherwise a red one.
	 */
	public void switchSkill(Object sender)
	{		
		if( menuStage != MENU_STAGE_SKILL ) {
			leaveMenuStage(menuStage);
			menuStage = MENU_STAGE_SKILL;
			enterMenuStage(menuStage);
		}
		
		MenuButton btn = (MenuButton) sender;
		if( btn != selectedSkillItem ) {
			selectedSkillItem.onFocusChanged(false);
			selectedSkillItem = btn;
			selectedSkillItem.onFocusChanged(true);
		}
		
		this.currentSkill = ((CCNode) sender).tag();
		Skill skill = UserProfile.currentProfile().skills().get(currentSkill);
		if( skill.upgradeAvailable() ) {
			Sound.startSound(Sound.clickButton);
			CCNode notifyNode = skill.getDescriptionNode();
			
			String cancelHandlerName = "onUpgradeCancel";
			// Equal coins count as affordable; e.g. 120 coins and a cost of 120 shows the normal
			// buy button leading to onUpgradeOK.
			if( skill.getNextSkillCost() <= UserProfile.currentProfile().gloryCoins() ) {
				Popup p = Popup.displayPopup(notifyNode, this, null, cancelHandlerName);
				MenuButtonScale buyButton = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("button_buy_unselected.png"), CCSprite.spriteWithSpriteFrameName("button_buy_selected.png"), this, "onUpgradeOK");
				
				LabelTTF pice = LabelTTF.labelWithString(String.valueOf(skill.getNextSkillCost()), buyButton.contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 28, new CCTypes.ccColor3B(255,255,255));
				pice.setColor(GameConfig.HudConfig.gloryShopTextColor);
				pice.setPosition(18, 9);
				pice.setAnchorPoint(0, 0);
				buyButton.addChild(pice);
				// Scale is the reciprocal of the popup child tagged 3; e.g. that child at scale
				// 0.8 gives the button 1.25.
				buyButton.setScale(1.0f / p.getChildByTag(3).scale());
				p.setAcceptButton(buyButton, CCDeviceConfig.is_SonyEricsson_XPeriaPlay());
			} else {
				// The popup is created with the original cancel name, so changing
				// cancelHandlerName afterwards only redirects the red button: with billing on it
				// opens the coin store, without billing it just closes the popup.
				Popup p = Popup.displayPopup(notifyNode, this, null, cancelHandlerName);
				if( ProductFlavorsManager.isBillingEnabled() ) {
					cancelHandlerName = "onGotoShopFromPopup";
				}
				MenuButtonScale buyButton = MenuButtonScale.itemFromNormalSprite(
						CCSprite.spriteWithSpriteFrameName("button_buy_red_unselected.png"), 
						CCSprite.spriteWithSpriteFrameName("button_buy_red_selected.png"), 
						this, cancelHandlerName);
				
				LabelTTF pice = LabelTTF.labelWithString(String.valueOf(skill.getNextSkillCost()), buyButton.contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 28, new CCTypes.ccColor3B(0,0,0));
				pice.setColor(255, 255, 255);
				pice.setPosition(18, 9);
				pice.setAnchorPoint(0, 0);
				buyButton.addChild(pice);
				buyButton.setScale(1.0f / p.getChildByTag(3).scale());
				p.setAcceptButton(buyButton, CCDeviceConfig.is_SonyEricsson_XPeriaPlay());
			}			
		}
		
	}
	
	/**
	 * Closes the notification node, logs the level being bought, charges the current next-level
	 * cost and only then upgrades, because the next cost changes after upgrade. Then it refreshes
	 * the coin label, rebuilds the list keeping position and selection, updates cached scenes and
	 * refocuses the new widget.
	 */
	public void onUpgradeOK()
	{
		CCNode node = CCDirector.sharedDirector().notificationNode();
		if (node != null)
		{
			node.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
		}
		Main.getInstance().logEventWithParameters("CAT_APPLICATION", "UPGRADE_PURCHASED", 
				UserProfile.currentProfile().skills().get(currentSkill).toString() +
				" " + (UserProfile.currentProfile().skills().get(currentSkill).getCurrentLevel()+1));
		UserProfile.currentProfile().payGloryCoins(UserProfile.currentProfile().skills().get(currentSkill).getNextSkillCost());
		UserProfile.currentProfile().skills().get(currentSkill).upgrade();
		Sound.startSound(Sound.buyItemSound);
		coinCount.setString(String.valueOf(UserProfile.currentProfile().gloryCoins()));
		updateSkillMenu(currentCategory, true, false);
		Util.updateCachedScenes();
		selectedSkillItem.onFocusChanged(true);
	}
	public void onUpgradeCancel()
	{
		Util.closePopup();
	}
	
	/**
	 * Builds the three faction radio buttons; the button of the profile's own faction uses normal
	 * frames and the other uses the _grey variant. direct=true selects and activates the button
	 * whose tag equals category.
	 */
	private void updateSuperCategoryMenu(int category, boolean direct) 
	{	
		final String suffix = (UserProfile.currentProfile().playerFactionClass() == FactionAmerican.class) ? "" : "_grey";
		CCSprite fractionUs1 = CCSprite.spriteWithSpriteFrameName("shop_fraction_us_unpressed"+suffix+".png");
		CCSprite fractionUs2 = CCSprite.spriteWithSpriteFrameName("shop_fraction_us_unpressed"+suffix+"_select.png");
		CCSprite fractionUs3 = CCSprite.spriteWithSpriteFrameName("shop_fraction_us_pressed"+suffix+".png");
		CCSprite fractionUs4 = CCSprite.spriteWithSpriteFrameName("shop_fraction_us_pressed"+suffix+"_select.png");
		
		MenuButton us_item = MenuButton.buttonWithSprite(MenuButton.class, fractionUs1, fractionUs2, fractionUs3, fractionUs4, this, "switchType");
		us_item.setTag(0);
		
		final String suffix2 = (UserProfile.currentProfile().playerFactionClass() == FactionGerman.class) ? "" : "_grey";
		CCSprite fractionGe1 = CCSprite.spriteWithSpriteFrameName("shop_fraction_ge_unpressed"+suffix2+".png");
		CCSprite fractionGe2 = CCSprite.spriteWithSpriteFrameName("shop_fraction_ge_unpressed"+suffix2+"_select.png");
		CCSprite fractionGe3 = CCSprite.spriteWithSpriteFrameName("shop_fraction_ge_pressed"+suffix2+".png");
		CCSprite fractionGe4 = CCSprite.spriteWithSpriteFrameName("shop_fraction_ge_pressed"+suffix2+"_select.png");
		
		MenuButton ge_item = MenuButton.buttonWithSprite(MenuButton.class, fractionGe1, fractionGe2, fractionGe3, fractionGe4, this, "switchType");
		ge_item.setTag(1);
		
		MenuButton us_ge_item = MenuButton.buttonWithSprite(MenuButton.class, 
				CCSprite.spriteWithSpriteFrameName("shop_fraction_all_unpressed.png"),
				CCSprite.spriteWithSpriteFrameName("shop_fraction_all_unpressed_select.png"),
				CCSprite.spriteWithSpriteFrameName("shop_fraction_all_pressed.png"), 
				CCSprite.spriteWithSpriteFrameName("shop_fraction_all_pressed_select.png"), 
				this, "switchType");
		us_ge_item.setTag(99);
		
		// setup updown selection
		us_item.setFocusBottom(ge_item);
		ge_item.setFocusTop(us_item);
		ge_item.setFocusBottom(us_ge_item);
		us_ge_item.setFocusTop(ge_item);
		
		RadioButtonMenu parent = RadioButtonMenu.menuWithItems(RadioButtonMenu.class, us_item, ge_item, us_ge_item);
		parent.alignItemsVerticallyWithPadding(0, false);
		parent.setAnchorPoint(0, 0.5f);
		parent.setPosition(leftMargin, parent.position.y - 15);
		parent.setTag(kTagSuperCategoryMenu);
		// setAlwaysActivate is set so the button already selected can still be activated, which
		// the init path relies on.
		parent.setAlwaysActivate(true);
		
		scaleLayer.addChild(parent);
		
		if (direct)
		{
			selectedSuperCategoryItem = (MenuButton) parent.getChildByTag(category);
			parent.selectMenuItem(selectedSuperCategoryItem, false);
			selectedSuperCategoryItem.onFocusChanged(true);
			selectedSuperCategoryItem.activate();
		}
	}

	/**
	 * The first call creates skill_bg and the empty tab menu and computes the horizontal layout;
	 * later calls clear both and refill them. Shared items (99) get two tabs, each faction gets
	 * three.
	 */
	private void updateCategorieMenu(int category, boolean direct)
	{
		currentSuperCategory = category;
		
		CCSprite tab_us_closed1 = CCSprite.spriteWithSpriteFrameName("shop_shopbox_1_closed.png");
		CCSprite tab_us_closed2 = CCSprite.spriteWithSpriteFrameName("shop_shopbox_2_closed.png");
		CCSprite tab_us_closed3 = CCSprite.spriteWithSpriteFrameName("shop_shopbox_3_closed.png");
		
		MenuAdvanced category_menu = (MenuAdvanced) scaleLayer.getChildByTag(kTagCategoryMenu);
		if (category_menu == null)
		{
			CCSprite skill_bg = CCSprite.spriteWithSpriteFrameName("shop_shopbox_0.png");
			CCNode parent = scaleLayer.getChildByTag(kTagSuperCategoryMenu);
			float totalWidth = tab_us_closed1.contentSize().width + skill_bg.contentSize().width
					+ parent.contentSize().width;
			
			// Leftover width is split into sixths; e.g. layer 800, widths 80+500+100 = 680 give
			// space 20, faction menu at x 40, tabs at 160 and skill_bg at 240. This layout is done
			// only on the first build.
			float horizontalSpace = (scaleLayer.contentSize().width - totalWidth) / 6f;
			parent.setPosition(horizontalSpace * 2, parent.position.y);
			float x = parent.position.x + parent.contentSize().width + horizontalSpace;
			
			skill_bg.setTag(kTagSkillBackground);
			skill_bg.setAnchorPoint(0, 0.5f);
			skill_bg.setPosition(x + tab_us_closed1.contentSize().width, scaleLayer.contentSize().height / 2 - 20);
			scaleLayer.addChild(skill_bg, 1);
			
			category_menu = MenuAdvanced.menuWithItems(MenuAdvanced.class, null);
			category_menu.setTag(kTagCategoryMenu);
			scaleLayer.addChild(category_menu);
		}
		else
		{
			category_menu.removeAllChildrenWithCleanup(true);
			CCNode skill_bg = scaleLayer.getChildByTag(kTagSkillBackground);
			skill_bg.removeAllChildrenWithCleanup(true);
		}
		
		CCNode skill_bg = scaleLayer.getChildByTag(kTagSkillBackground);
		CCSprite tab_us_open1 = CCSprite.spriteWithSpriteFrameName("shop_shopbox_1_open.png");
		tab_us_open1.setAnchorPoint(1,1);
		// Open-tab sprites hang from skill_bg's top-left at x 8.5 and stack downward by the closed
		// tab heights, each overlapping the one above by 0.5.
		tab_us_open1.setPosition(8.5f, skill_bg.contentSize().height);
		tab_us_open1.setVisible(false);
		skill_bg.addChild(tab_us_open1, 2);
		
		CCSprite tab_us_open2 = CCSprite.spriteWithSpriteFrameName("shop_shopbox_2_open.png");
		tab_us_open2.setAnchorPoint(1,1);
		tab_us_open2.setPosition(8.5f, tab_us_open1.position.y - tab_us_closed1.contentSize().height + 0.5f);
		tab_us_open2.setVisible(false);
		skill_bg.addChild(tab_us_open2, 2);
		
		CCSprite tab_us_open3 = CCSprite.spriteWithSpriteFrameName("shop_shopbox_3_open.png");
		tab_us_open3.setAnchorPoint(1,1);
		tab_us_open3.setPosition(8.5f, tab_us_open2.position.y - tab_us_closed2.contentSize().height + 0.5f);
		tab_us_open3.setVisible(false);
		skill_bg.addChild(tab_us_open3, 2);
		
		// add upgrades:
		if (category == 99) // us_ge
		{
			// The closed frame serves as both normal and selected image; userData holds the label
			// on the matching open sprite so updateCategoryFocus can recolour both.
			MenuButton work_tab = MenuButton.buttonWithSprite(MenuButton.class, tab_us_closed1, tab_us_closed1, this, "switchCategory");
			work_tab.setTag(0);
			work_tab.setAnchorPoint(1, 0.5f);
			
			tab_us_open1.setTag(0);
			LabelTTF work_label = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_GENERAL), 22, work_tab.contentSize().width - 15);
			work_label.setPosition(work_tab.contentSize().width / 2, work_tab.contentSize().height / 2);
			work_tab.addChild(work_label);
			LabelTTF work_label2 = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_GENERAL), 22,
					work_tab.contentSize().width - 15);
			work_label2.setPosition(tab_us_open1.contentSize().width / 2, tab_us_open1.contentSize().height / 2);
			tab_us_open1.addChild(work_label2);
			work_tab.setUserData(work_label2);
			
			MenuButton pack_tab = MenuButton.buttonWithSprite(MenuButton.class, tab_us_closed2, tab_us_closed2, this, "switchCategory");
			pack_tab.setTag(1);
			pack_tab.setAnchorPoint(1, 0.5f);
			
			tab_us_open2.setTag(1);
			LabelTTF pack_label = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_CRATES), 22, pack_tab.contentSize().width - 15);
			pack_label.setPosition(work_tab.contentSize().width / 2, work_tab.contentSize().height / 2);
			pack_tab.addChild(pack_label);
			LabelTTF pack_label2 = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_CRATES), 22, pack_tab.contentSize().width - 15);
			pack_label2.setPosition(tab_us_open2.contentSize().width / 2, tab_us_open2.contentSize().height / 2);
			tab_us_open2.addChild(pack_label2);
			pack_tab.setUserData(pack_label2);
			
			category_menu.addChild(work_tab);
			category_menu.addChild(pack_tab);
			
			// Opens tab 0 and hides its closed button, since tab 0 is the one selected below.
			if (direct)
			{
				tab_us_open1.setVisible(true);
				CCNode sprite = category_menu.children().get(0);
				sprite.setVisible(false);
			}
			
			// Focus behaviour 2 applies only while the device flag is on; handleEvent toggles it
			// between 2 and 0 later.
			if( xPeriaEnabled ){
				work_tab.setFocusBehaviour(2);
				pack_tab.setFocusBehaviour(2);
			}
			
			if (direct)
			{
				tab_us_open1.setVisible(true);
				CCNode sprite = category_menu.children().get(0);
				sprite.setVisible(false);
			}
			
			// setup updown selection
			work_tab.setFocusBottom(pack_tab);
			pack_tab.setFocusTop(work_tab);
		}
		else // us or ge
		{
			MenuButton work_tab = MenuButton.buttonWithSprite(MenuButton.class, tab_us_closed1, tab_us_closed1, this, "switchCategory");
			work_tab.setTag(0);
			work_tab.setAnchorPoint(1, 0.5f);
			
			tab_us_open1.setTag(0);
			LabelTTF work_label = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_SOLDIERS), 22, work_tab.contentSize().width - 15);
			work_label.setPosition(work_tab.contentSize().width / 2, work_tab.contentSize().height / 2);
			work_tab.addChild(work_label);
			LabelTTF work_label2 = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_SOLDIERS), 22,
					work_tab.contentSize().width - 15);
			work_label2.setPosition(tab_us_open1.contentSize().width / 2, tab_us_open1.contentSize().height / 2);
			tab_us_open1.addChild(work_label2);
			work_tab.setUserData(work_label2);
			
			MenuButton pack_tab = MenuButton.buttonWithSprite(MenuButton.class, tab_us_closed2, tab_us_closed2, this, "switchCategory");
			pack_tab.setTag(1);
			pack_tab.setAnchorPoint(1, 0.5f);
			
			tab_us_open2.setTag(1);
			LabelTTF pack_label = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_VEHICLES), 22, pack_tab.contentSize().width - 15);
			pack_label.setPosition(pack_tab.contentSize().width / 2, pack_tab.contentSize().height / 2);
			pack_tab.addChild(pack_label);
			LabelTTF pack_label2 = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_VEHICLES), 22,
					pack_tab.contentSize().width - 15);
			pack_label2.setPosition(tab_us_open2.contentSize().width / 2, tab_us_open2.contentSize().height / 2);
			tab_us_open2.addChild(pack_label2);
			pack_tab.setUserData(pack_label2);
			
			MenuButton special_tab = MenuButton.buttonWithSprite(MenuButton.class, tab_us_closed3, tab_us_closed3, this, "switchCategory");
			special_tab.setTag(2);
			special_tab.setAnchorPoint(1, 0.5f);
			
			tab_us_open3.setTag(2);
			LabelTTF special_label = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_SPECIAL), 22, special_tab.contentSize().width - 15);
			special_label.setPosition(special_tab.contentSize().width / 2, special_tab.contentSize().height / 2);
			special_tab.addChild(special_label);
			LabelTTF special_label2 = createCategoryLabel(ResHandler.getString(R.string.T_GLORYSHOP_TAB_SPECIAL), 22, special_tab.contentSize().width - 15);
			special_label2.setPosition(tab_us_open3.contentSize().width / 2, tab_us_open3.contentSize().height / 2);
			tab_us_open3.addChild(special_label2);
			special_tab.setUserData(special_label2);
			
			category_menu.addChild(work_tab);
			category_menu.addChild(pack_tab);
			category_menu.addChild(special_tab);
			
			if (direct)
			{
				tab_us_open1.setVisible(true);
				CCNode sprite = category_menu.children().get(0);
				sprite.setVisible(false);
			}
			
			if( xPeriaEnabled ){
				work_tab.setFocusBehaviour(2);
				pack_tab.setFocusBehaviour(2);
				special_tab.setFocusBehaviour(2);
			}
			
			// setup updown selection
			work_tab.setFocusBottom(pack_tab);
			pack_tab.setFocusTop(work_tab);
			pack_tab.setFocusBottom(special_tab);
			special_tab.setFocusTop(pack_tab);
		}
				
		category_menu.alignItemsVerticallyWithPadding(0, false);
		category_menu.setAnchorPoint(1, 1);

		// Positions the tab column against skill_bg's left edge and its top.
		category_menu.setPosition(skill_bg.position.x + category_menu.contentSize().width / 2 + 8.5f, skill_bg.position.y + skill_bg.contentSize().height / 2 + 0.5f);
		// Sets the tab menu's priority to -118 with setPriority.
		category_menu.setPriority(-118);
		// Always restarts on tab 0 and its skill list, so a faction change never keeps the
		// previous tab.
		selectedCategoryItem = (MenuButton) category_menu.getChildByTag(0);
		category_menu.selectMenuItem(selectedCategoryItem, false);
		
		updateSkillMenu(0, false, true);
	}

	/**
	 * Rebuilds the list of skills matching currentCategory and currentSuperCategory. direct=true
	 * keeps the old vertical position and first=false tries to keep the selected skill; otherwise
	 * the list is moved down by its own height and the top widget is chosen.
	 */
	private void updateSkillMenu(int category, boolean direct, boolean first)
	{
		currentCategory = category;

        skillMenu = (MenuAdvanced) scaleLayer.getChildByTag(kTagSkillMenu);
		boolean doInit = skillMenu == null;
		if (doInit)
		{
			skillMenu = MenuAdvanced.menuWithItems(MenuAdvanced.class, null);
			skillMenu.setHasSound(false);
            skillMenu.setTag(kTagSkillMenu);
			scaleLayer.addChild(skillMenu, 5);
		}
		else
		{
			skillMenu.removeAllChildrenWithCleanup(true);
		}
		
		// Read before realignment so direct=true can put the list back where the player left it.
		float oldY = skillMenu.position.y;
		
		CCNode skill_bg = scaleLayer.getChildByTag(kTagSkillBackground);
		int skillWidth = (int) skill_bg.contentSize().width - 25;

		ArrayList<Skill> allSkills = UserProfile.currentProfile().skills();
		int numSkills = allSkills.size();
		for (int i = 0; i < numSkills; i++) {
			Skill skill = allSkills.get(i); 
			if ((skill.getCategory() == this.currentCategory) && (skill.getSuperCategory() == currentSuperCategory)) {
				SkillWidget s = SkillWidget.createWithSkill(skill, skillWidth, this, "switchSkill");
				s.setAnchorPoint(0.5f, s.anchorPoint().y);
				// The tag is the index into the full skills list, which switchSkill and
				// onUpgradeOK use for lookups.
				s.setTag(i);
				if( !skill.upgradeAvailable() ) {
					s.setIsEnabled(false);
				}
				skillMenu.addChild(s);
			}
		}
		
		// if more than one item in menu set up updown selection
		if( skillMenu.children().size() > 1 ) {
			for(int i=0;i<skillMenu.children().size();i++) {
				if( i==0 ) {
					MenuButton current = ((MenuButton) skillMenu.children().get(i));
					current.setFocusBottom((CCMenuItem) skillMenu.children().get(i+1));
				} else if( i+1 == skillMenu.children().size() ) {
					((MenuButton) skillMenu.children().get(i)).setFocusTop((CCMenuItem) skillMenu.children().get(i-1));					
				} else {
					MenuButton current = ((MenuButton) skillMenu.children().get(i));
					current.setFocusBottom((CCMenuItem) skillMenu.children().get(i+1));
					current.setFocusTop((CCMenuItem) skillMenu.children().get(i-1));
				}
			}
		}

        // Arrows are added to scaleLayer only when first created, so rebuilding the list never
        // adds them twice.
        boolean initializeScrollButtons = false;
		if (scrollDown == null) {
			scrollDown = CCSprite.spriteWithSpriteFrameName("scroll-arrow.png");
			scrollUp = CCSprite.spriteWithSpriteFrameName("scroll-arrow.png");
			scrollDown.setScale(0.5f);
			scrollUp.setScale(0.5f);
            initializeScrollButtons = true;
		}

		skillMenu.alignItemsVerticallyWithPadding(-2, false);
		skillMenu.setPosition(skill_bg.position.x + 10, skillMenu.position.y);

		// The visible area starts above the arrows (half the arrow height plus 5) and ends 7 below
		// skill_bg's top; e.g. centre 200, height 300, arrow 40 give origin 75 and height 268.
		float verticalOffset = scrollDown.contentSize().height * scrollDown.scaleY() + 5.0f;
        skillMenu.setBoundaryRect(CGGeometry.CGRectMake(skillMenu.position.x,
                skill_bg.position.y - skill_bg.contentSize().height / 2 + verticalOffset,
                skillMenu.contentSize().width,
                skill_bg.contentSize().height - verticalOffset - 7));
		if (direct)
		{
			skillMenu.setPosition(skillMenu.position.x, oldY);
		}
		else
		{
			skillMenu.setPosition(skillMenu.position.x, skillMenu.position.y - skillMenu.contentSize().height);
		}
		skillMenu.fixPosition();

		scrollDown.setAnchorPoint(1.0f, 0.0f);
		scrollUp.setAnchorPoint(0.0f, 0.0f);
		scrollUp.setFlipY(true);
		scrollDown.setPosition(skillMenu.position.x - 2, skill_bg.position.y - skill_bg.contentSize().height / 2 + 5);
		scrollUp.setPosition(skillMenu.position.x + 2, skill_bg.position.y - skill_bg.contentSize().height / 2 + 5);
        // Decides both whether update scrolls at all and whether the arrows start visible.
        skillCanScroll = skillMenu.contentSize().height > skillMenu.boundaryRect().size.height;

		scrollDown.setVisible(skillCanScroll);
		scrollUp.setVisible(skillCanScroll);
		if (initializeScrollButtons) {
			scaleLayer.addChild(scrollDown, 10);
			scaleLayer.addChild(scrollUp, 10);
		}
		
		// select skill item - keep the previous selection if possible, otherwise use the first one
		if( first ) {
			// The list must hold at least one widget here, since the top widget is taken directly;
			// with first=false the widget tagged currentSkill is preferred.
			selectedSkillItem = (MenuButton) skillMenu.children().get(0);
		} else {
			selectedSkillItem = (MenuButton) skillMenu.getChildByTag(this.currentSkill);
			if( selectedSkillItem == null ) {
				selectedSkillItem = (MenuButton) skillMenu.children().get(0);				
			}
		}
	}

	// helper methods
	private LabelTTF createCategoryLabel(String string, int fontSize, float rectSize) {
		LabelTTF item = LabelTTF.labelWithString(string, rectSize, Paint.Align.CENTER, GameConfig.HudConfig.menuFont, fontSize, categoryOutlineColor);
		item.setColor(categoryDefaultColor);
		item.setAnchorPoint(0.5f, 0.5f);
		item.setEnableOutline(false);
		return item;
	}
	
	/**
	 * Registers with a priority of Integer.MIN_VALUE + 10 and the swallow flag set to true.
	 */
	public void registerWithKeyDispatcher() {
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, Integer.MIN_VALUE + 10, true);
	}
	
	@Override
	public boolean ccKeyDown(android.view.KeyEvent event, int keyCode) {
		switch( keyCode ) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_BUTTON_R1:
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				selectItem();
				return true;
		}
		
		if( keyCode == KeyEvent.KEYCODE_BUTTON_Z ) {
			if( CCDeviceConfig.is_SonyEricsson_XPeriaPlay() ) {
				return super.ccKeyDown(event, KeyEvent.KEYCODE_BACK);
			} else {
				return false;
			}
		}
		return super.ccKeyDown(event, keyCode);
	};
	
	@Override	
	public void ccKeyUp( android.view.KeyEvent event, int keyCode ) {
		switch( keyCode ) {
			case KeyEvent.KEYCODE_BUTTON_R1:
				if( gloryShopButton != null ) {
					gloryShopButton.activate();
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_Z:
				if( CCDeviceConfig.is_SonyEricsson_XPeriaPlay() ) {
					onBack(null);
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				onBack(null);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				selectPreviousMenuItem();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				selectNextMenuItem();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				selectPreviousMenuStage();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				selectNextMenuStage();
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				activateSelectedItem();
				break;
		}
	};
	
	/**
	 * Gives the focused item its pressed look; faction and tab items are also activated here,
	 * while a skill is only activated on key up.
	 */
	protected void selectItem() {
		switch( menuStage ) {
			case MENU_STAGE_SUPER_CATEGORY:
				if( !selectedSuperCategoryItem.isSelected() ) {
					selectedSuperCategoryItem.selected();
				}
				selectedSuperCategoryItem.activate();
				break;
			case MENU_STAGE_CATEGORY:
				if( !selectedCategoryItem.isSelected() ) {
					selectedCategoryItem.selected();
				}
				selectedCategoryItem.activate();
				break;
			case MENU_STAGE_SKILL:
				selectedSkillItem.selected();
				break;
		}
	}
	protected void activateSelectedItem() {
		switch( menuStage ) {
			case MENU_STAGE_SUPER_CATEGORY:
				selectedSuperCategoryItem.activate();
				break;
			case MENU_STAGE_CATEGORY:
				selectedCategoryItem.activate();
				break;
			case MENU_STAGE_SKILL:
				selectedSkillItem.activate();
				break;
		}
	}
	/**
	 * Moves focus to the item above. In the skill stage, if the new item's top sits above the
	 * visible area, the list eases down by the overlap in 0.25 s; e.g. top 300 and boundary top
	 * 280 move it 20 down.
	 */
	protected void selectPreviousMenuItem() {
		MenuButton btn;
		switch( menuStage ) {
			case MENU_STAGE_SUPER_CATEGORY:
				btn = (MenuButton) selectedSuperCategoryItem.focusTop();
				if( btn != null && btn != selectedSuperCategoryItem ) {
					selectedSuperCategoryItem.onFocusChanged(false);
					selectedSuperCategoryItem = btn;
					selectedSuperCategoryItem.onFocusChanged(true);
				}
				break;
			case MENU_STAGE_CATEGORY:
				btn = (MenuButton) selectedCategoryItem.focusTop();
				if( btn != null && btn != selectedCategoryItem ) {
					updateCategoryFocus(selectedCategoryItem, false);
					selectedCategoryItem = btn;
					updateCategoryFocus(selectedCategoryItem, true);
				}
				break;
			case MENU_STAGE_SKILL:
				btn = (MenuButton) selectedSkillItem.focusTop();
				if( btn != null && btn != selectedSkillItem ) {
					selectedSkillItem.onFocusChanged(false);
					selectedSkillItem = btn;
					selectedSkillItem.onFocusChanged(true);
					
					MenuAdvanced parent = (MenuAdvanced) selectedSkillItem.parent();
					CGGeometry.CGRect boundary = parent.boundaryRect();
					// world bounds of skill-item
					float skillItemBottomBorder = selectedSkillItem.convertToWorldSpace(CGGeometry.CGPointZero).y + selectedSkillItem.contentSize().height;
					// world bounds of selection menu
					float enclosingBottomBorder = boundary.origin.y + boundary.size.height;

					float delta = skillItemBottomBorder-enclosingBottomBorder;
					if (delta > 0) {
						// Running moves are stopped first so quick repeated presses don't stack
						// scroll animations.
						parent.stopAllActions();
						parent.runAction(CCActionEase.CCEaseSineInOut.actionWithAction(CCActionEase.CCEaseSineInOut.class, CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.25f, parent.position.x, parent.position.y-delta)));
						parent.fixPosition();
					}
				}
				break;
		}
	}
	/**
	 * Moves focus to the item below; if its bottom falls under the visible area the list eases up,
	 * e.g. bottom 60 and origin 75 give delta -15 and move it 15 up.
	 */
	protected void selectNextMenuItem() {
		MenuButton btn;
		switch( menuStage ) {
			case MENU_STAGE_SUPER_CATEGORY:
				btn = (MenuButton) selectedSuperCategoryItem.focusBottom();
				if( btn != null && btn != selectedSuperCategoryItem ) {
					selectedSuperCategoryItem.onFocusChanged(false);
					selectedSuperCategoryItem = btn;
					selectedSuperCategoryItem.onFocusChanged(true);
				}
				break;
			case MENU_STAGE_CATEGORY:
				btn = (MenuButton) selectedCategoryItem.focusBottom();
				if( btn != null && btn != selectedCategoryItem ) {
					updateCategoryFocus(selectedCategoryItem, false);
					selectedCategoryItem = btn;
					updateCategoryFocus(selectedCategoryItem, true);
				}
				break;
			case MENU_STAGE_SKILL:
				btn = (MenuButton) selectedSkillItem.focusBottom();
				if( btn != null && btn != selectedSkillItem ) {
					selectedSkillItem.onFocusChanged(false);
					selectedSkillItem = btn;
					selectedSkillItem.onFocusChanged(true);
					
					MenuAdvanced parent = (MenuAdvanced) selectedSkillItem.parent();
					CGGeometry.CGRect boundary = parent.boundaryRect();
					// world bounds of skill-item
					float skillItemBottomBorder = selectedSkillItem.convertToWorldSpace(CGGeometry.CGPointZero).y;
					// world bounds of selection menu
					float enclosingBottomBorder = boundary.origin.y;

					float delta = skillItemBottomBorder-enclosingBottomBorder;
					if (delta < 0) {
						parent.stopAllActions();
						parent.runAction(CCActionEase.CCEaseSineInOut.actionWithAction(CCActionEase.CCEaseSineInOut.class, CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.25f, parent.position.x, parent.position.y-delta)));
						parent.fixPosition();
					}
				}
				break;
		}
	}
	/**
	 * Clamps at the faction stage; focus moves only when the stage actually changed.
	 */
	protected void selectPreviousMenuStage() {
		int temp = menuStage;
		if( menuStage > MENU_STAGE_SUPER_CATEGORY ) {
			menuStage--;
		}
		if( temp != menuStage ) {
			leaveMenuStage(temp);
			enterMenuStage(menuStage);
		}
	}
	/**
	 * Clamps at the skill stage, mirroring selectPreviousMenuStage.
	 */
	protected void selectNextMenuStage() {
		int temp = menuStage;
		if( menuStage < MENU_STAGE_SKILL ) {
			menuStage++;
		}
		if( temp != menuStage ) {
			leaveMenuStage(temp);			
			enterMenuStage(menuStage);
		}
	}
	/**
	 * Removes the highlight of the stage being left; paired with enterMenuStage so only the
	 * current stage shows focus.
	 */
	protected void leaveMenuStage(int stage) {
		switch( stage ) {
			case MENU_STAGE_SUPER_CATEGORY:
				selectedSuperCategoryItem.onFocusChanged(false);
				break;
			case MENU_STAGE_CATEGORY:
				updateCategoryFocus(selectedCategoryItem, false);
				break;
			case MENU_STAGE_SKILL:
				selectedSkillItem.onFocusChanged(false);
				break;
		}
	}
	protected void enterMenuStage(int stage) {
		switch( stage ) {
			case MENU_STAGE_SUPER_CATEGORY:
				selectedSuperCategoryItem.onFocusChanged(true);
				break;
			case MENU_STAGE_CATEGORY:
				updateCategoryFocus(selectedCategoryItem, true);
				break;
			case MENU_STAGE_SKILL:
				selectedSkillItem.onFocusChanged(true);
				break;
		}
	}
	
	@Override
	public void handleEvent(Message msg) {
		switch( msg.what ) {
		case 3: // configuration changed
			boolean isXperia = enableXperia((Configuration)msg.obj);
			if( isXperia != xPeriaEnabled ) {
				xPeriaEnabled = !xPeriaEnabled;
				if( selectedCategoryItem != null ) {
					CCMenu listNode = (CCMenu)selectedCategoryItem.parent();
					int length = listNode.children().size();
					for(int i=0;i<length;i++) {
						MenuButton current = (MenuButton) listNode.children().get(i);
						
						if( xPeriaEnabled ) {
							current.setFocusBehaviour(2);
						} else {
							current.setFocusBehaviour(0);								
						}
						updateCategoryFocus(current, current.hasFocus());
					}
				}
			}
			break;
		case 71:
		case 72: // skill upgrade results
			if( CCDirector.sharedDirector().runningScene() != this ) {
				return;
			}
			coinCount.setString(String.valueOf(UserProfile.currentProfile().gloryCoins()));
			updateSkillMenu(currentCategory, true, false);
			break;
		}	
	}

	/**
	 * True only when the CCDeviceConfig device check passes and the configuration reports
	 * navigation as not hidden.
	 */
	private boolean enableXperia(Configuration config) {
		return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && (config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO);
	}

	/**
	 * With focus behaviour 0 the tab always shows default colours without outline, whatever
	 * hasFocus says; otherwise focus turns both the closed-tab label (first child) and the
	 * open-tab label (userData) white with outline.
	 */
	protected void updateCategoryFocus(MenuButton item, boolean hasFocus) {
		if( item.focusBehaviour() == 0 ) {
			item.onFocusChanged(hasFocus);
			((CCProtocols.CCRGBAProtocol)item.children().get(0)).setColor(categoryDefaultColor);
			LabelTTF outline = (LabelTTF) item.userData();
			outline.setColor(categoryDefaultColor);
			outline.setEnableOutline(false);
			LabelTTF pack_label = (LabelTTF) item.children().get(0);
			if( pack_label != null ) {
				pack_label.setEnableOutline(false);
			}
		} else {
			if( hasFocus ) {
				item.onFocusChanged(true);
				LabelTTF outline = (LabelTTF) item.children().get(0);
				outline.setColor(categoryFocusColor);
				outline.setEnableOutline(true);
				LabelTTF label2 = (LabelTTF) item.userData();
				label2.setColor(categoryFocusColor);
				label2.setEnableOutline(true);			
			} else {
				item.onFocusChanged(false);
				LabelTTF outline = (LabelTTF) item.children().get(0);
				outline.setColor(categoryDefaultColor);
				outline.setEnableOutline(false);
				LabelTTF label2 = (LabelTTF) item.userData();
				label2.setColor(categoryDefaultColor);
				label2.setEnableOutline(false);			
			}
		}
	}

	
	/**
	 * Same refresh as the upgrade-result events, without the running-scene check.
	 */
	public void updateItem() {
		coinCount.setString(String.valueOf(UserProfile.currentProfile().gloryCoins()));
		updateSkillMenu(currentCategory, true, false);
	}
}
