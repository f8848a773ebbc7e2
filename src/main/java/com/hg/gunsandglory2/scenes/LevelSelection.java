/*
 * Builds the level-selection menu scene for one level pack. The scene has a header with profile
 * info, a glory coin bar and a shop button, a paged carousel of level widgets, and a back button.
 * createWithLevelPack constructs the scene and calls initWithLevelPack, which builds the header
 * and then the carousel, and registers for game events 71 and 72. Keys map to back, faction toggle
 * or shop, or are forwarded to the carousel. When event 71 or 72 arrives while this scene is
 * running, updateItem rebuilds the header, the profile toggle and the carousel from the current
 * profile.
 */
package com.hg.gunsandglory2.scenes;

import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCMenu;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCMenuItem.CCMenuItemSprite;
import com.hg.android.cocos2d.CCMenuItem.CCMenuItemToggle;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTransition.CCTransitionFade;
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
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.menu.AbstractMenuScene;
import com.hg.gunsandglory2.menu.LevelSelectionWidget;
import com.hg.gunsandglory2.menu.WidgetCarousel;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;

public class LevelSelection extends AbstractMenuScene implements GameEventReceiver {
	
	/**
	 * The carousel is found again by this tag in the key handlers, updateItem and
	 * createScrollArrows, so every carousel added here must carry it.
	 */
	private static final int 	kTagWidgetCarousel	= 1000;

	/**
	 * Supplies levelNames and firstLevelId to createWidgetCarousel, so it must be set before the
	 * carousel is built.
	 */
	private UserProfile.LevelPackData	packData;
	
	private CCMenuItem scrollLeft;
	private CCMenuItem scrollRight;
	
	/**
	 * Invisible toggle laid over the profile info; it is replaced whenever the header is rebuilt,
	 * so key handling always activates the current one.
	 */
	private CCMenuItemToggle tooglePlayerButton;
	/**
	 * Header market menu; the R1 key activates its first child as if it were tapped.
	 */
	private CCMenu shopMenu;
	
	private String mTrackingName;
	
	public static LevelSelection createWithLevelPack(UserProfile.LevelPackData packData) {
		LevelSelection selection = new LevelSelection();
		selection.initWithLevelPack(packData);
		return selection;
	}
	
	/**
	 * super.init runs before any child is added, and packData is assigned before
	 * createWidgetCarousel reads it.
	 */
	public void initWithLevelPack(UserProfile.LevelPackData packData) {
		super.init();
		
		this.packData = packData;
		
		createBackground(true);
		createHeader();
		addChild(createWidgetCarousel());
				
		MenuButtonScale scaleButton = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("button_restart_unsel.png"),
				CCSprite.spriteWithSpriteFrameName("button_restart_sel.png"),
				this, "onBack");
		MenuAdvanced menu = MenuAdvanced.menuWithItems(MenuAdvanced.class, scaleButton);
		menu.alignItemsHorizontallyWithPadding(0);	
		// Puts the button's centre half a button width plus 10 units in from the right edge and
		// half a height plus 7 units up from the bottom.
		menu.setPosition(contentSize().width - scaleButton.contentSize().width / 2 - 10, 7 + scaleButton.contentSize().height / 2);
		menu.setScale(0.9f);
		addChild(menu, 5);
		
		if(CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
			CCSprite b = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_circle.png");
			b.setPosition(b.contentSize().width / 2, b.contentSize().height / 2);
			scaleButton.addChild(b);
		}
		
		// Subscribes to messages 71 and 72, which handleEvent turns into a full refresh.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 72, 71);	
		
		mTrackingName = "menu/levelselection";
	}
	
	protected void createHeader() {
		createEmptyHeader(true);
		
		CCNode profileNode = createProfileInfo(Faction.getFaction(UserProfile.currentProfile().playerFactionClass()));
		addToHeader(profileNode, HEADER_POSITION_LEFT, false);
		
		CCNode coinBar = createGloryCoinBar();
		addToHeader(coinBar, HEADER_POSITION_CENTER, false);
		
		shopMenu = createMarketButton(this, "onShopClicked");
		addToHeader(shopMenu, HEADER_POSITION_RIGHT, true);
		
		// Index 0 stands for the German faction and 1 for any other, matching the faction
		// currently stored in the profile.
		tooglePlayerButton = addToggleItem(profileNode);
		tooglePlayerButton.setSelectedIndex(
				UserProfile.currentProfile().playerFactionClass() == FactionGerman.class ? 0 : 1);
	}

	/**
	 * The arrows call the carousel's scrollLeft and scrollRight and take its y position, so this
	 * only works after the carousel has been added under kTagWidgetCarousel.
	 */
	public CCMenu createScrollArrows() {		
		CCNode widgetCarousel = getChildByTag(kTagWidgetCarousel);
		CCSprite normalLeft = CCSprite.spriteWithSpriteFrameName("scroll-arrow.png");
		CCSprite normalRight = CCSprite.spriteWithSpriteFrameName("scroll-arrow.png");
		CCSprite selectedLeft = CCSprite.node(CCSprite.class);
		CGRect rect = contentArea();
		// The transparent touch area is 1.5 times the arrow sprite, so a 20 by 30 arrow gets a 30
		// by 45 hit box, with the visible arrow centred on it.
		selectedLeft.setTextureRect(CGGeometry.CGRectMake(0, 0,
				normalLeft.contentSize().width * 1.5f, normalLeft.contentSize().height * 1.5f));
		selectedLeft.setOpacity(0);
		normalLeft.setPosition(selectedLeft.contentSize().width / 2, selectedLeft.contentSize().height / 2);
		
		CCSprite selectedRight = CCSprite.node(CCSprite.class);
		selectedRight.setTextureRect(selectedLeft.textureRect());
		selectedRight.setOpacity(0);
		// Reuses the left arrow's centred position, because both hit areas share the same texture
		// rect.
		normalRight.setPosition(normalLeft.position);

		scrollLeft = MenuButtonScale.itemFromNormalSprite(MenuButtonScale.class,
				selectedLeft, selectedLeft,
				widgetCarousel, "scrollLeft");
		scrollLeft.setPosition(rect.origin.x, widgetCarousel.position.y);
		// One arrow image serves both sides; rotating it by 90 and 270 degrees makes the two point
		// in opposite directions.
		scrollLeft.setRotation(90);	
		scrollLeft.addChild(normalLeft);
		
		scrollRight = MenuButtonScale.itemFromNormalSprite(MenuButtonScale.class,
				selectedRight, selectedRight,
				widgetCarousel, "scrollRight");
		// The two arrows sit on the left and right edges of the content area, level with the
		// carousel.
		scrollRight.setPosition(rect.origin.x+rect.size.width, widgetCarousel.position.y);
		scrollRight.setRotation(270);
		scrollRight.addChild(normalRight);
		
		Menu m = Menu.menuWithItems(Menu.class, scrollLeft, scrollRight);
        m.setTouchPriority(-130);
        m.setIsRelativeAnchorPoint(true);
        return m; 
	}
	
	public void onBack(Object sender) {
		((Director)CCDirector.sharedDirector()).popSceneWithTransition(CCTransitionFade.class, 0.5f);
	}
	
	@Override
	public void registerWithKeyDispatcher() {
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_LEVEL_SELECTION, true);
	}
	
	/**
	 * Pushes faction selection so that popping it returns to this scene.
	 */
	public void togglePlayer(Object sender) {
		CCDirector.sharedDirector().pushScene(CCTransitionFade.transitionWithDuration(CCTransitionFade.class, 0.5f,
				FactionSelection.node(FactionSelection.class)));
	}
	
	/**
	 * One transparent mask the size of onNode serves both toggle states, so tapping anywhere on
	 * the profile info fires togglePlayer. The returned toggle is kept so that keys can activate
	 * it.
	 */
	private CCMenuItemToggle addToggleItem(CCNode onNode) {
		CCSprite mask = CCNode.node(CCSprite.class);
		mask.setTextureRect(CGGeometry.CGRectMake(0, 0,
				onNode.contentSize().width, onNode.contentSize().height));
		mask.setOpacity(0);
		
		CCMenuItemSprite back = CCMenuItemSprite.itemFromNormalSprite(
				CCMenuItemSprite.class, mask, mask);
		CCMenuItemSprite selled = CCMenuItemSprite
				.itemFromNormalSprite(CCMenuItemSprite.class, mask, mask);
		CCMenuItemToggle toogle = CCMenuItemToggle.itemWithTarget(this,
				"togglePlayer", back, selled);
		toogle.setAnchorPoint(0.5f, 0.5f);
		
		CCMenuAdvanced menu = CCMenuAdvanced.menuWithItems(CCMenuAdvanced.class, toogle);
		// The menu copies this scene's position, anchor point and relative-anchor flag before it
		// is attached to onNode.
		menu.setPosition(position);
		menu.setAnchorPoint(anchorPoint());
		menu.setIsRelativeAnchorPoint(isRelativeAnchorPoint());
		menu.setPriority(Integer.MAX_VALUE);
		onNode.addChild(menu);
		
		return toogle;
	}
	
	/**
	 * Builds one widget per level name, with id firstLevelId + i, then picks the starting page.
	 */
	private WidgetCarousel createWidgetCarousel() {
		int levelCount = packData.levelNames.length;
		LevelSelectionWidget[] widgets = new LevelSelectionWidget[levelCount];
		
		int showUnlockLevelIndex = -1;
		int showUnlockDifficulty = -1;
		
		for(int i = 0; i < levelCount; ++i) {
			// Only the level matching the profile's showUnlockLevelName gets the unlock
			// difficulty; every other widget gets -1.
			if(packData.levelNames[i].equals(UserProfile.currentProfile().showUnlockLevelName())) {
				showUnlockLevelIndex = i;
				showUnlockDifficulty = UserProfile.currentProfile().showUnlockLevelDifficulty();
				widgets[i] = LevelSelectionWidget.createWithLevel(
					packData.firstLevelId + i,
					packData.levelNames[i],
					showUnlockDifficulty);
			}
			else {
				widgets[i] = LevelSelectionWidget.createWithLevel(
						packData.firstLevelId + i,
						packData.levelNames[i],
						-1);
			}
		}
		WidgetCarousel widgetCarousel = WidgetCarousel.createWithItems(CCDirector.sharedDirector().winSize(), widgets);
		widgetCarousel.setClippingArea(contentArea());
		widgetCarousel.setPosition(contentSize().width / 2, contentSize().height / 2 - 20);
		widgetCarousel.setTag(kTagWidgetCarousel);
		// Pages appear to be numbered from 1, as the current-level branch shows. An unlock
		// difficulty above 1 shows the unlocked level itself; otherwise the next level is shown,
		// capped at the last page. With 10 levels and an unlock at index 9 at difficulty 1, 9 + 2
		// = 11 exceeds 10, so page 10 is shown.
		if(showUnlockLevelIndex >= 0) {
			if(showUnlockDifficulty > 1)
				widgetCarousel.setPage(showUnlockLevelIndex + 1);
			else if(showUnlockLevelIndex + 2 > packData.levelNames.length)
				widgetCarousel.setPage(packData.levelNames.length);
			else
				widgetCarousel.setPage(showUnlockLevelIndex + 2);
		}
		else {
			// With no unlock to show, the carousel opens on the profile's current level; if that
			// level is not in this pack, setPage is never called.
			String currentLevel = UserProfile.currentProfile().getCurrentLevel();
			for (int i = 0; i < packData.levelNames.length; i++) {
				if (packData.levelNames[i].equals(currentLevel)) {
					widgetCarousel.setPage(i + 1);
				}
			}

		}
		
		return widgetCarousel;
	}
	
    public void onShopClicked() {
    	// Cleared before the shop is pushed.
    	Level.loadSaveGame = false;
    	CCDirector.sharedDirector().pushScene(CCTransitionFade.transitionWithDuration(CCTransitionFade.class, 0.5f,
    			GloryShop.node(GloryShop.class)));
    }
    
    @Override
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
    	// A true return consumes the key. SELECT, L1 and R1 are swallowed here and acted on in
    	// ccKeyUp. BUTTON_Z counts as back only on the Xperia Play, and any other key goes to the
    	// carousel.
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		return super.ccKeyDown(event, KeyEvent.KEYCODE_BACK);
    		
    	case KeyEvent.KEYCODE_BUTTON_Z:
    		if(CCDeviceConfig.is_SonyEricsson_XPeriaPlay())
    			return super.ccKeyDown(event, KeyEvent.KEYCODE_BACK);
    		else
    			return false;
    		
    	case KeyEvent.KEYCODE_BUTTON_SELECT:
    		return true;
    	case KeyEvent.KEYCODE_BUTTON_L1:
    	case KeyEvent.KEYCODE_BUTTON_R1:
    		return true;
    		
    	default:
    		WidgetCarousel carousel = (WidgetCarousel) getChildByTag(kTagWidgetCarousel);
    		if(carousel != null)
    			return carousel.ccKeyDown(event, keyCode);
    		else
    			return false;
    	}
	}
	
	@Override
	public void ccKeyUp(KeyEvent event, int keyCode) {
		// Actions fire on key release: back pops the scene, SELECT and L1 open faction selection,
		// and R1 opens the shop.
		switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		onBack(null);
    		break;
    		
    	case KeyEvent.KEYCODE_BUTTON_Z:
    		if(CCDeviceConfig.is_SonyEricsson_XPeriaPlay())
    			onBack(null);
    		break;
    		
    	case KeyEvent.KEYCODE_BUTTON_SELECT:
    	case KeyEvent.KEYCODE_BUTTON_L1:
    		tooglePlayerButton.activate();
    		break;
    		
    	case KeyEvent.KEYCODE_BUTTON_R1:
    		((CCMenuItem) shopMenu.children().get(0)).activate();
    		break;
    		
    	default:
    		WidgetCarousel carosel = (WidgetCarousel) getChildByTag(kTagWidgetCarousel);
    		if(carosel != null)
    			carosel.ccKeyUp(event, keyCode);
    		break;
    	}
	}
	
	/**
	 * Before refreshing the current page widget, its tag, userData and focus are saved; afterwards
	 * they are restored, along with the carousel as its parent. The header is then rebuilt, the
	 * left profile block and toggle are recreated for the current faction, and the carousel is
	 * replaced, which picks its starting page again from the profile.
	 */
	public void updateItem() {
		WidgetCarousel carousel = (WidgetCarousel) getChildByTag(kTagWidgetCarousel);
		if (carousel != null) {
			LevelSelectionWidget m = (LevelSelectionWidget) carousel.currentPage();
			int tagId = m.tag();
			Object userData = m.userData();
			boolean hasFocus = m.hasFocus();
			m.updateItem();
			m.setUserData(userData);
			m.setTag(tagId);
			m.setParent(carousel);
			m.onFocusChanged(hasFocus);
		}

		CCNode header = getChildByTag(kTagHeader);
		if (header != null) {
			header.removeFromParentAndCleanup(true);
			createHeader();
		}
		Class<? extends Faction> faction = UserProfile.currentProfile().playerFactionClass();
		
		
		// Index 1 for American and 0 otherwise; this must agree with the selected index chosen in
		// createHeader.
		int tabIndex = UserProfile.currentProfile().playerFactionClass() 
				== FactionAmerican.class ? 1 : 0;
		
		CCNode node = getChildByTag(kTagHeaderLeftChild);
		if(node != null)
			node.removeFromParentAndCleanup(true);
		
		CCNode profileBar = createProfileInfo(Faction.getFaction(faction));
		addToHeader(profileBar, HEADER_POSITION_LEFT, false);
		tooglePlayerButton = addToggleItem(profileBar);
		tooglePlayerButton.setSelectedIndex(tabIndex);
		
		node = getChildByTag(kTagWidgetCarousel);
		node.removeFromParentAndCleanup(true);
		
		addChild(createWidgetCarousel());
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		Main.getInstance().logEvent("ON_ENTER_LEVEL_SELECTION");
	}

	@Override
	public void handleEvent(Message msg) {
		switch(msg.what) {
		case 71:
		case 72:
			// Events that arrive while another scene, such as the shop or faction selection, is
			// running do not trigger a refresh.
			if (CCDirector.sharedDirector().runningScene() == this) {
				updateItem();
			}
			break;
			
		}
	}	
}
