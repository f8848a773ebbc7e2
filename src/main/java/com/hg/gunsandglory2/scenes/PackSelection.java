/*
 * Builds a menu scene showing three level packs in a swipeable carousel, under a header with
 * profile info, a glory coin bar and a market button, with a back button in the corner. init
 * builds the header, carousel and back menu, subscribes to game events 72 and 71, and starts the
 * selection-menu music. handleEvent then rebuilds pages and header through updateItem, but only
 * while this scene is running. The carousel is found again by kTagWidgetCarousel, so scroll arrows
 * and key handling depend on init having added it. Key presses are swallowed in ccKeyDown and
 * acted on in ccKeyUp.
 */
package com.hg.gunsandglory2.scenes;

import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCMenu;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.extensions.CCMenuAdvanced;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.cocos2dextensions.Menu;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.menu.AbstractMenuScene;
import com.hg.gunsandglory2.menu.PackSelectionWidget;
import com.hg.gunsandglory2.menu.WidgetCarousel;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.sound.Sound;

public class PackSelection extends AbstractMenuScene implements GameEventReceiver{
	
	
	
	/**
	 * Tag under which the carousel is added and later looked up by createScrollArrows, ccKeyDown
	 * and updateItem.
	 */
	private static final int kTagWidgetCarousel 			= 1000;
	private String mTrackingName;
	/**
	 * Pack names in carousel order; index i is carousel page i+1 and is compared with the
	 * profile's unlocked and current pack names.
	 */
	private final String[] packIDs = {"Ardennes I", "Ardennes II", "Ardennes III"};
	private CCMenuItem scrollLeft;
	private CCMenuItem scrollRight;
	/**
	 * Invisible toggle laid over the header's profile info; a tap, select or L1 opens faction
	 * selection. It is replaced whenever the profile or header is rebuilt.
	 */
	private CCMenuItem.CCMenuItemToggle tooglePlayerButton;
	/**
	 * Market menu from the header; R1 in ccKeyUp activates its first child.
	 */
	private CCMenu shopMenu;
	
	@Override
	public void init() {

		super.init();
		
		createBackground(true);
		
		createHeader();
		
		final WidgetCarousel carousel = createWidgetCarousel();
		addChild(carousel);	
	
		final CCMenuItem backButton = MenuButtonScale.itemFromNormalSprite(
			CCSprite.spriteWithSpriteFrameName("button_restart_unsel.png"), 
			CCSprite.spriteWithSpriteFrameName("button_restart_sel.png"),
			this, "onBack"
		);
		
		final MenuAdvanced menu = MenuAdvanced.menuWithItems(MenuAdvanced.class, backButton);
		menu.alignItemsHorizontallyWithPadding(0);
		// Keeps the back button's edges 10 units from the right side and 7 above the bottom of the
		// scene.
		menu.setPosition(contentSize().width - backButton.contentSize().width / 2 - 10, backButton.contentSize().height / 2 + 7);
		menu.setScale(0.9f);
		addChild(menu, 5);
		
		if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			final CCSprite xperiaKeyIcon = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_circle.png");
			xperiaKeyIcon.setPosition(xperiaKeyIcon.contentSize().width / 2, xperiaKeyIcon.contentSize().height / 2);
			backButton.addChild(xperiaKeyIcon);
		}

		mTrackingName = "menu/packselection";

		// Both event ids are handled in handleEvent.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 72, 71);
		
		Sound.setBGM(Sound.selectionMenuLoop);
	}
	
	protected void createHeader() {
		createEmptyHeader(true);
		
		Faction playerFaction = Faction.getFaction(UserProfile.currentProfile().playerFactionClass());
		CCNode profile = createProfileInfo(playerFaction);
		
		addToHeader(profile, HEADER_POSITION_LEFT, false);
		addToHeader(createGloryCoinBar(), HEADER_POSITION_CENTER, false);
		
		shopMenu = createMarketButton(this, "onShopClicked");
		addToHeader(shopMenu, HEADER_POSITION_RIGHT, true);
		
		// The toggle covers the profile node; index 0 means the German faction, 1 any other.
		tooglePlayerButton = this.addToggleItem(profile);
		tooglePlayerButton.setSelectedIndex(UserProfile.currentProfile().playerFactionClass()==FactionGerman.class?0:1);
	}
	
	/**
	 * Requires the carousel to already be a child under kTagWidgetCarousel, since its position is
	 * read to place the arrows and it is the target of their selectors.
	 */
	public CCMenu createScrollArrows(){
		
		CCNode carousel = getChildByTag(kTagWidgetCarousel);
		CGGeometry.CGRect rect = contentArea();
		
		CCSprite menuSprite = CCSprite.spriteWithSpriteFrameName("scroll-arrow.png");
		CCSprite menuSprite2 = CCSprite.spriteWithSpriteFrameName("scroll-arrow.png");
		
		// The hit area is a transparent sprite 1.5 times the arrow size, with the visible arrow
		// centred inside it as a child.
		CCSprite menuNormal = CCSprite.node(CCSprite.class);
		menuNormal.setTextureRect(CGGeometry.CGRectMake(0, 0, menuSprite.contentSize().width * 1.5f,menuSprite.contentSize().height * 1.5f));
		menuNormal.setOpacity(0);
		menuSprite.setPosition(menuNormal.contentSize().width / 2, menuNormal.contentSize().height / 2);
		
		CCSprite menuNormal2 = CCSprite.node(CCSprite.class);
		menuNormal2.setTextureRect(menuNormal.textureRect());
		menuNormal2.setOpacity(0);
		// menuNormal2 has the same rect, so the centred position of the first arrow fits the
		// second one too.
		menuSprite2.setPosition(menuSprite.position);
		scrollLeft = MenuButtonScale.itemFromNormalSprite(
				MenuButtonScale.class, 
				menuNormal, 
				menuNormal, 
				carousel, 
				"scrollLeft"
		);
		scrollLeft.setPosition(rect.origin.x, carousel.position.y);
		// One arrow image serves both sides: 90 and 270 degrees turn it in opposite directions, at
		// the left and right edges of the content area, level with the carousel.
		scrollLeft.setRotation(90);
		scrollLeft.addChild(menuSprite);

		
		scrollRight = MenuButtonScale.itemFromNormalSprite(
				MenuButtonScale.class, 
				menuNormal2, 
				menuNormal2, 
				carousel, 
				"scrollRight"
		);
		scrollRight.setPosition(rect.origin.x + rect.size.width, carousel.position.y);
		scrollRight.setRotation(270);
		scrollRight.addChild(menuSprite2);

		
		Menu scrollArrows = Menu.menuWithItems(Menu.class, scrollLeft, scrollRight);
		// A lower priority number puts the arrows ahead of default-priority touch handlers.
		scrollArrows.setTouchPriority(-130);
		scrollArrows.setIsRelativeAnchorPoint(true);
		
		return scrollArrows;
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		Main.getInstance().logEvent("ON_ENTER_PACK_SELECTION");
	}
	
	private WidgetCarousel createWidgetCarousel(){
		
		// Stays -1 unless the profile's showUnlockPackName matches one of packIDs.
		int showNewPackindex = -1;
		for (int i = 0; i < packIDs.length; i++) {
			if(UserProfile.currentProfile().showUnlockPackName().equals(packIDs[i])){
				showNewPackindex = i;
			}
		}
		
		// Only the widget of the newly unlocked pack gets true as its third argument.
		PackSelectionWidget levelPackOne = PackSelectionWidget.createWithPack(1,packIDs[0],showNewPackindex==0);
		PackSelectionWidget levelPackTwo = PackSelectionWidget.createWithPack(2,packIDs[1], showNewPackindex==1);
		PackSelectionWidget levelPackThree = PackSelectionWidget.createWithPack(3,packIDs[2], showNewPackindex==2);	

		
		WidgetCarousel carousel = WidgetCarousel.createWithItems(
				CCDirector.sharedDirector().winSize(), 
				levelPackOne, 
				levelPackTwo, 
				levelPackThree
		);
		carousel.setClippingArea(contentArea());
		carousel.setPosition(contentSize().width / 2, contentSize().height / 2 - 20);
		carousel.setTag(kTagWidgetCarousel);
		
		// Without a newly unlocked pack, show the previously selected one
		if(showNewPackindex<0){
			String currentLevelPackName = UserProfile.currentProfile().getCurrentLevelpack();
			// Pages are 1-based: a current pack "Ardennes II" is index 1, so setPage(2); with no
			// match the page is left unchanged.
			for (int i = 0; i < packIDs.length; i++) {
				if(packIDs[i].equals(currentLevelPackName)) carousel.setPage(i+1);
			}
		}else{
			carousel.setPage(showNewPackindex+1);
		}
		return carousel;
	}
	
	@Override
	public void registerWithKeyDispatcher() {
		// Priority -500 and swallowing set to true.
		CCKeyDispatcher.sharedDispatcher().addDelegate(
					this, -500, true);
	}
	
	public void togglePlayer(Object pSender){
		CCDirector.sharedDirector().pushScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 0.5f, FactionSelection.node(FactionSelection.class)));
	}
	
	/**
	 * Both toggle states use one transparent sprite the size of root, so the toggle is an
	 * invisible hit area over root that calls togglePlayer; its menu copies this scene's position
	 * and anchor settings and gets Integer.MAX_VALUE priority.
	 */
	private CCMenuItem.CCMenuItemToggle addToggleItem(CCNode root){
		CCSprite plainSprite = CCNode.node(CCSprite.class);
		plainSprite.setTextureRect(CGGeometry.CGRectMake(0, 0, root.contentSize().width, root.contentSize().height));
		plainSprite.setOpacity(0);
		CCMenuItem toggle0 = CCMenuItem.CCMenuItemSprite.itemFromNormalSprite(CCMenuItem.CCMenuItemSprite.class, plainSprite, plainSprite);
		CCMenuItem toggle1 = CCMenuItem.CCMenuItemSprite.itemFromNormalSprite(CCMenuItem.CCMenuItemSprite.class, plainSprite, plainSprite);
		CCMenuItem.CCMenuItemToggle menuItemToggle = CCMenuItem.CCMenuItemToggle.itemWithTarget(this, "togglePlayer", toggle0, toggle1);
		menuItemToggle.setAnchorPoint(0.5f, 0.5f);

		CCMenuAdvanced toggleMenu = CCMenuAdvanced.menuWithItems(CCMenuAdvanced.class, menuItemToggle);
		toggleMenu.setPosition(this.position);
		
		toggleMenu.setAnchorPoint(this.anchorPoint());
		toggleMenu.setIsRelativeAnchorPoint(this.isRelativeAnchorPoint());
		toggleMenu.setPriority(Integer.MAX_VALUE);
		root.addChild(toggleMenu);
		
		return menuItemToggle;
	}
	
	public void onShopClicked(Object pSender){
		CCDirector.sharedDirector().pushScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class,
				.5f,//duration
				GloryShop.node(GloryShop.class)));//target
	}
	
	
	
	public void onBack(Object pSender){
		Util.updateCachedScenes();
		// The cast needs the shared director to be a Director instance.
		Director dir = (Director)CCDirector.sharedDirector();
		dir.popSceneWithTransition(CCTransition.CCTransitionFade.class, 0.5f);
	}

	/**
	 * Returning true consumes the key. Select, L1 and R1 are only consumed here and acted on in
	 * ccKeyUp; Z means back only on Xperia Play; other keys go to the carousel, or return false
	 * when it is absent.
	 */
	@Override
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		final WidgetCarousel carousel;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return super.ccKeyDown(event, keyCode);
		case KeyEvent.KEYCODE_BUTTON_SELECT:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_R1:

			return true;
		case KeyEvent.KEYCODE_BUTTON_Z:
			if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
				return super.ccKeyDown(event, KeyEvent.KEYCODE_BACK);
			}
			return false;
		default:
			carousel = (WidgetCarousel)getChildByTag(kTagWidgetCarousel);
			if(carousel != null) {
				return carousel.ccKeyDown(event, keyCode);
			}
		break;
		}
		return false;
	}
	@Override
	public void ccKeyUp(KeyEvent event, int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBack(null);
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			tooglePlayerButton.activate();
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			tooglePlayerButton.activate();
			break;
		// Fires the market button, taken as the first child of shopMenu.
		case KeyEvent.KEYCODE_BUTTON_R1:
			((CCMenuItem)shopMenu.children().get(0)).activate();
			break;
		// On other devices Z falls through to default and does nothing.
		case KeyEvent.KEYCODE_BUTTON_Z:
			if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
				onBack(null);
			}
		default:
			break;
		}
	}
	
	/**
	 * Refreshes the carousel pages, the profile info and the header after profile changes. Each
	 * page's userData, tag and parent are saved before page.updateItem() and set back after it.
	 */
	public void updateItem(){
		WidgetCarousel carousel = (WidgetCarousel)getChildByTag(kTagWidgetCarousel);
		if(carousel != null) {
			PackSelectionWidget currentPage = (PackSelectionWidget)carousel.currentPage();
			
			for (int i = 0; i < carousel.pageCache().length; i++) {
				PackSelectionWidget page = (PackSelectionWidget)carousel.pageCache()[i];
				Object userData = page.userData();
				int tag = page.tag();
				
				page.updateItem();
				
				page.setUserData(userData);
				page.setTag(tag);
				page.setParent(carousel);		
			}
			
			// Refocuses the current page, then jumps to a newly unlocked pack if there is one.
			currentPage.onFocusChanged(currentPage.hasFocus());
			int showNewPackindex = -1;
			for (int i = 0; i < packIDs.length; i++) {
				if(UserProfile.currentProfile().showUnlockPackName().equals(packIDs[i])){
					showNewPackindex = i;
				}
			}
			if(showNewPackindex>=0) carousel.setPage(showNewPackindex+1);
		}
		// Computed before the profile node is rebuilt: American gives toggle index 1, anything
		// else 0.
		boolean playerIsAmerican = UserProfile.currentProfile().playerFactionClass() == FactionAmerican.class;
		int toggleIndex = playerIsAmerican ? 1:0;
		
		CCNode profile = getChildByTag(kTagHeaderLeftChild);
		if(profile != null) profile.removeFromParentAndCleanup(true);
		
		Faction playerFaction = Faction.getFaction(UserProfile.currentProfile().playerFactionClass());
		profile = createProfileInfo(playerFaction);
		addToHeader(profile, HEADER_POSITION_LEFT, false);
		tooglePlayerButton = this.addToggleItem(profile);
		tooglePlayerButton.setSelectedIndex(toggleIndex);
		
		// When the header node exists it is removed and createHeader builds a new profile and
		// toggle again, replacing the toggle made just above.
		CCNode header = getChildByTag(kTagHeader);
		if(header!=null){
			header.removeFromParentAndCleanup(true);
			createHeader();
		}
	}
	
	@Override
	public void handleEvent(Message msg) {
		switch (msg.what) {
		case 71:
		case 72:
			// Events that arrive while another scene is running trigger no refresh.
			if(CCDirector.sharedDirector().runningScene() == this){
				this.updateItem();
			}
			break;
		}
	}
	
	
}
