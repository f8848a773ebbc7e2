/*
 * Builds the shared chrome for menu screens in a CCScene subclass: a window-filling background, an
 * optional header strip, header slots for child nodes, and ready-made nodes for the profile name,
 * the glory coin count, the coin progress bar and the shop button. createBackground must run
 * first, because createEmptyHeader and contentArea find the background by kTagBackground and reuse
 * its scale. createEmptyHeader in turn must run before addToHeader, which finds the header by
 * kTagHeader. contentArea then reads both children to work out the free rectangle left for a
 * screen's own content.
 */
package com.hg.gunsandglory2.menu;

import android.graphics.Paint;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProgressTimer;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.extensions.CCMenuAdvanced;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.savegame.UserProfile;

/**
 * Base scene that subclasses call into while building their screens; it keeps no state except the
 * reused contentArea rectangle.
 */
public class AbstractMenuScene extends CCScene {
	protected static final int BACKGROUND_SCREW_OFFSET_Y = 15;
	protected static final int BACKGROUND_SCREW_LEFT_OFFSET_X = 22;
	protected static final int BACKGROUND_SCREW_RIGHT_OFFSET_X = 24;

	protected static final int HEADER_SCREW_LEFT_OFFSET_X = 46;
	protected static final int HEADER_SCREW_RIGHT_OFFSET_X = 48;
	protected static final float HEADER_SCREW_SCALE = 0.7f;

	protected static final int backgroundPriority = 1;
	protected static final int headerPriority = 2;
	
	/**
	 * Child tags used with getChildByTag to find these nodes again later; each value is unique
	 * within this scene's tag set.
	 */
	protected static final int kTagBackground = 1;
	protected static final int kTagHeader = 2;
	protected static final int kTagHeaderLeftChild = 3;
	protected static final int kTagHeaderCenterChild = 4;
	protected static final int kTagHeaderRightChild = 5;
	protected static final int kTagXPeriaIconLeft = 6;
	protected static final int kTagXPeriaIconRight = 7;

	protected static final int HEADER_CONTENT_AREA_BORDER_LEFT = 40;
	protected static final int HEADER_CONTENT_AREA_BORDER_RIGHT = 40;
	
	protected static final int BACKGROUND_CONTENT_AREA_BORDER_LEFT = 28;
	protected static final int BACKGROUND_CONTENT_AREA_BORDER_RIGHT = 28;
	/**
	 * A negative top border lets the content area reach 5 units (before scaling) up into the
	 * header's height.
	 */
	protected static final int BACKGROUND_CONTENT_AREA_BORDER_TOP_NO_HEADER = 32;
	protected static final int BACKGROUND_CONTENT_AREA_BORDER_TOP_WITH_HEADER = -5;
	protected static final int BACKGROUND_CONTENT_AREA_BORDER_BOTTOM = 20;
	
	/**
	 * These values equal kTagHeaderLeftChild, kTagHeaderCenterChild and kTagHeaderRightChild, and
	 * addToHeader relies on them forming the contiguous range 3..5.
	 */
	public static final int HEADER_POSITION_LEFT = 3;
	public static final int HEADER_POSITION_CENTER = 4;
	public static final int HEADER_POSITION_RIGHT = 5;
	
	/**
	 * One instance is reused and overwritten on every contentArea() call, so a caller that keeps
	 * the returned rectangle sees it change after the next call.
	 */
	protected CGGeometry.CGRect contentArea = new CGGeometry.CGRect();

	
	protected void createBackground(boolean screws) {
		CCSprite background;
		CGGeometry.CGSize ws = CCDirector.sharedDirector().winSize();
		
		// background sprite
		background = CCSprite.spriteWithSpriteFrameName("screens_background.png");
		background.setPosition(ws.width/2, ws.height/2);
		// The background is stretched on each axis separately, so its aspect ratio is not kept;
		// e.g. a 400x240 frame on an 800x480 window gets scale 2 on both axes.
		float bgScaleX = ws.width/background.contentSize().width;
		float bgScaleY = ws.height/background.contentSize().height;
		background.setScaleX(bgScaleX);
		background.setScaleY(bgScaleY);
		background.setTag(kTagBackground);
		this.addChild(background);

		if (screws) {
			// screws
			CCSprite screw;

			screw = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
			screw.setAnchorPoint(0, 0);
			// Screw offsets are given in unscaled background units and multiplied by the
			// background scale, so with scale 2 the left screw's corner sits at (44, 30).
			screw.setPosition(BACKGROUND_SCREW_LEFT_OFFSET_X * bgScaleX, BACKGROUND_SCREW_OFFSET_Y * bgScaleY);
			this.addChild(screw);

			screw = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
			screw.setAnchorPoint(1, 0);
			// With anchor (1, 0) the right screw's right edge is placed at the inset, so it
			// mirrors the left screw.
			screw.setPosition(this.contentSize().width - BACKGROUND_SCREW_RIGHT_OFFSET_X * bgScaleX, BACKGROUND_SCREW_OFFSET_Y * bgScaleY);
			this.addChild(screw);

		}

	}

	protected void createEmptyHeader(boolean screws) {
		CCSprite header;
		// Without a background the method adds nothing, and later addToHeader calls then return
		// early because no kTagHeader child exists.
		CCNode background = this.getChildByTag(kTagBackground);
		if (background != null) {
			// header
			header = CCSprite.spriteWithSpriteFrameName("screens_infobox.png");
			// Positions the header by its unscaled half-height, while its scale is copied from the
			// background on the following lines.
			header.setPosition(this.contentSize().width/2, this.contentSize().height - header.contentSize().height/2);
			header.setScaleX(background.scaleX());
			header.setScaleY(background.scaleY());
			header.setTag(kTagHeader);
			this.addChild(header);
			
			if (screws) {
				CCSprite screw;
				
				// header screws
				screw = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
				screw.setAnchorPoint(0, 0.5f);
				// The header screws are centred vertically on the header and shrunk to 0.7 of
				// their size.
				screw.setPosition(HEADER_SCREW_LEFT_OFFSET_X * background.scaleX(), header.position.y);
				screw.setScale(HEADER_SCREW_SCALE);
				this.addChild(screw);
				

				screw = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
				screw.setAnchorPoint(1, 0.5f);
				screw.setPosition(this.contentSize().width - HEADER_SCREW_RIGHT_OFFSET_X * background.scaleX(), header.position.y);
				screw.setScale(HEADER_SCREW_SCALE);
				this.addChild(screw);
			}
		}
	}
	
	/**
	 * Places x in one of three header slots and adds it to the scene under that slot's tag; an
	 * out-of-range position or a missing header returns without adding x. Adding two nodes to the
	 * same slot leaves two children with one tag, and getChildByTag then returns only one of them.
	 */
	protected void addToHeader(CCNode x, int header_position, boolean xp_buttons) {
		if (header_position < HEADER_POSITION_LEFT || header_position > HEADER_POSITION_RIGHT) {
			return;
		}
		CCNode header = this.getChildByTag(kTagHeader);
		if (header == null) {
			return;
		}
		switch (header_position) {
			case HEADER_POSITION_LEFT:
				x.setAnchorPoint(0 , 0.5f);
				// The left edge is inset 40 units from the header's left edge, scaled: a header at
				// x 400 with width 400 and scale 2 gives 400 - (200 - 40) * 2 = 80.
				x.setPosition(header.position.x - (header.contentSize().width/2 - HEADER_CONTENT_AREA_BORDER_LEFT) * header.scaleX(), header.position.y);
				x.setTag(kTagHeaderLeftChild);
				// The shoulder-button hint is only added when the caller asks for it and the
				// CCDeviceConfig device check passes; it is placed 5 units right of x's scaled
				// width.
				if (xp_buttons && CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
					CCSprite xperiaButton = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_shoulder_l.png");
					xperiaButton.setAnchorPoint(0, 0);
					xperiaButton.setPosition(x.position.x + x.contentSize().width * x.scaleX() + 5, header.position.y);
					xperiaButton.setTag(kTagXPeriaIconLeft);
					// Z order headerPriority - 1 = 1, while x itself is added at the default z
					// order.
					this.addChild(xperiaButton, headerPriority - 1);
				}
				break;
			case HEADER_POSITION_CENTER:
				x.setAnchorPoint(0.5f, 0.5f);
				x.setPosition(header.position.x, header.position.y);
				x.setTag(kTagHeaderCenterChild);
				break;
			case HEADER_POSITION_RIGHT:
				x.setAnchorPoint(1 , 0.5f);
				// Mirror of the left slot: x's right edge is inset 40 scaled units from the
				// header's right edge.
				x.setPosition(header.position.x + (header.contentSize().width/2 - HEADER_CONTENT_AREA_BORDER_RIGHT) * header.scaleX(), header.position.y);
				x.setTag(kTagHeaderRightChild);
				if (xp_buttons && CCDeviceConfig.is_SonyEricsson_XPeriaPlay()) {
					CCSprite xperiaButton = CCSprite.spriteWithSpriteFrameName("screens_xperia_button_shoulder_r.png");
					xperiaButton.setAnchorPoint(1, 0);
					xperiaButton.setPosition(x.position.x - x.contentSize().width * x.scaleX() - 5, header.position.y);
					// The second setPosition replaces the first, so the right icon's right edge
					// ends up at x's right edge, half of x's height below x's centre.
					xperiaButton.setPosition(x.position.x, x.position.y - x.contentSize().height/2);
					xperiaButton.setTag(kTagXPeriaIconRight);
					this.addChild(xperiaButton, headerPriority - 1);
				}
				break;
		}
		
		this.addChild(x);
		
	}
	
	protected CCNode createProfileInfo(Faction faction) {
		CCNode	menuItem = CCNode.node(CCNode.class);
		CCSprite icon = CCSprite.spriteWithSpriteFrameName(faction.PROFILE_INFO_SPRITE);
		// The label width is set to the whole window width, and the label is then narrowed on X by
		// the HUD label scale.
		LabelTTF label = LabelTTF.labelWithString(UserProfile.currentProfile().visualProfileName(), CCDirector.sharedDirector().winSize().width, Paint.Align.LEFT, GameConfig.HudConfig.screenHudFont, 16, new CCTypes.ccColor3B(0, 0, 0));
		label.setScaleX(GameConfig.HudConfig.labelScaleX);
		float labelOffsetX = icon.contentSize().width/3.0f; 
		// The height is the icon's height plus 5, because subtracting the -5 border adds to it;
		// the width covers the wider of the icon and the offset label.
		menuItem.setContentSize(Math.max(icon.contentSize().width, label.contentSize().width + labelOffsetX), icon.contentSize().height - BACKGROUND_CONTENT_AREA_BORDER_TOP_WITH_HEADER);
		icon.setAnchorPoint(0, 1);
		icon.setPosition(0, menuItem.contentSize().height);
		menuItem.addChild(icon);
		label.setAnchorPoint(0, 0);
		// This resolves to y = 0: the top is node height, minus icon height, minus 5. With a
		// 60-unit icon the node is 65 tall, the icon spans 5..65, and the label starts at the
		// bottom, indented by one third of the icon's width.
		label.setPosition(icon.position.x + labelOffsetX, icon.position.y - icon.contentSize().height + BACKGROUND_CONTENT_AREA_BORDER_TOP_WITH_HEADER);
		menuItem.addChild(label);
		return menuItem;
		
	}
	/**
	 * Builds "number : coin", laid out right to left from the node's right edge, with each part's
	 * right edge set against the previous part's left edge.
	 */
	protected CCNode createGloryCoinCounter() {
		
		CCSprite goldCoinSprite = CCSprite.spriteWithSpriteFrameName("glorycoin.png");
		CCLabelAtlas colon = CCLabelAtlas.labelWithString(CCLabelAtlas.class, ":", "fonts/hud_font.png", 16, 32,  '.');
		CCLabelAtlas num = CCLabelAtlas.labelWithString(CCLabelAtlas.class, String.valueOf(UserProfile.currentProfile().gloryCoins()), "fonts/hud_font.png", 16, 32,  '.');
		CCNode gloryCoinCounter = CCNode.node(CCNode.class);
		// For example, coin 32, colon 16 and number 48 wide give width 96; the coin's right edge
		// is at 96, the colon's at 64 and the number's at 48, so the number starts at 0.
		gloryCoinCounter.setContentSize(goldCoinSprite.contentSize().width + colon.contentSize().width + num.contentSize().width, Math.max(goldCoinSprite.contentSize().height, Math.max(colon.contentSize().height, num.contentSize().height)));
		goldCoinSprite.setAnchorPoint(1, 0.5f);
		goldCoinSprite.setPosition(gloryCoinCounter.contentSize().width, gloryCoinCounter.contentSize().height/2);
		colon.setAnchorPoint(1, 0.5f);
		colon.setPosition(goldCoinSprite.position.x - goldCoinSprite.contentSize().width, gloryCoinCounter.contentSize().height/2);
		num.setAnchorPoint(1, 0.5f);
		num.setPosition(colon.position.x - colon.contentSize().width, gloryCoinCounter.contentSize().height/2);
		gloryCoinCounter.addChild(goldCoinSprite);
		gloryCoinCounter.addChild(colon);
		gloryCoinCounter.addChild(num);
		return gloryCoinCounter;
		
	}
	
	protected CCMenuAdvanced createMarketButton(Object obj, String methodName) {
		// The shop button passes obj and methodName through to the MenuButtonScale item as its
		// selection target.
		MenuAdvanced menu = MenuAdvanced.menuWithItems(MenuAdvanced.class, MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("button_shop.png"), CCSprite.spriteWithSpriteFrameName("button_shop_selected.png"), obj, methodName));
		menu.alignItemsHorizontallyWithPadding(0);
		return menu;
	}
	
	
	protected CCNode createGloryCoinBar() {
		
		CCSprite goldCoinSprite = CCSprite.spriteWithSpriteFrameName("glorycoin.png");
		CCLabelAtlas colon = CCLabelAtlas.labelWithString(CCLabelAtlas.class, ":", "fonts/hud_font.png", 16, 32,  '.');
		CCLabelAtlas num = CCLabelAtlas.labelWithString(CCLabelAtlas.class, String.valueOf(UserProfile.currentProfile().gloryCoins()), "fonts/hud_font.png", 16, 32,  '.');
		CCSprite gcBarEmpty = CCSprite.spriteWithSpriteFrameName("glorycoin_bar_empty.png");
		CCNode gloryCoinBar = CCNode.node(CCNode.class);
		// The width adds the bar but takes off half the coin, because the bar starts at the coin's
		// centre and runs under its right half.
		gloryCoinBar.setContentSize(goldCoinSprite.contentSize().width + colon.contentSize().width + num.contentSize().width + gcBarEmpty.contentSize().width - goldCoinSprite.contentSize().width/2, Math.max(goldCoinSprite.contentSize().height, Math.max(colon.contentSize().height, num.contentSize().height)));
		goldCoinSprite.setAnchorPoint(1, 0.5f);
		// Coin 32, colon 16, number 48 and bar 100 give width 180; the coin's right edge lands at
		// 180 - 100 + 16 = 96, so the coin spans 64..96 and the bar runs from 80 to 180.
		goldCoinSprite.setPosition(gloryCoinBar.contentSize().width - gcBarEmpty.contentSize().width + goldCoinSprite.contentSize().width/2, gloryCoinBar.contentSize().height/2);
		colon.setAnchorPoint(1, 0.5f);
		colon.setPosition(goldCoinSprite.position.x - goldCoinSprite.contentSize().width, gloryCoinBar.contentSize().height/2);
		num.setAnchorPoint(1, 0.5f);
		num.setPosition(colon.position.x - colon.contentSize().width, gloryCoinBar.contentSize().height/2);
		gcBarEmpty.setAnchorPoint(0, 0.5f);
		gcBarEmpty.setPosition(goldCoinSprite.contentSize().width/2, goldCoinSprite.contentSize().height/2);
		// The empty bar is a child of the coin at z -1, so it is drawn behind it; it is positioned
		// in the coin's local coordinates at the coin's centre and anchored on its left.
		goldCoinSprite.addChild(gcBarEmpty, -1);
		gloryCoinBar.addChild(goldCoinSprite);
		gloryCoinBar.addChild(colon);
		gloryCoinBar.addChild(num);
		CCProgressTimer gcBarFill = CCProgressTimer.progressWithFile(CCProgressTimer.class, "fx/glorycoin_bar_full.png");
		gcBarEmpty.addChild(gcBarFill);
		// The fill grows left to right and is centred in the empty bar. Its percentage comes from
		// the profile's global score, passed through getVisualScoreBarPercentage.
		gcBarFill.setType(CCProgressTimer.CCProgressTimerType.kCCProgressTimerTypeHorizontalBarLR);
		gcBarFill.setPosition(gcBarEmpty.contentSize().width/2, gcBarEmpty.contentSize().height/2);
		gcBarFill.setPercentage(UserProfile.currentProfile().getVisualScoreBarPercentage(UserProfile.currentProfile().getGlobalScorePercentage()));
	
		return gloryCoinBar;
		
	}
	
	
	/**
	 * Returns the free rectangle inside the background borders and below the header, with borders
	 * scaled by the background's scale. For example, at scale 1 with height 480 and a 60-tall
	 * header: y = 20 and h = 480 - 20 - 60 + 5 = 405.
	 */
	public CGGeometry.CGRect contentArea() {
		CCNode background = this.getChildByTag(kTagBackground);
		float x = BACKGROUND_CONTENT_AREA_BORDER_LEFT * background.scaleX();
		float y = BACKGROUND_CONTENT_AREA_BORDER_BOTTOM * background.scaleY();
		float h;
		CCNode header = this.getChildByTag(kTagHeader);
		if (header == null) {
			h = this.contentSize().height - y - BACKGROUND_CONTENT_AREA_BORDER_TOP_NO_HEADER * background.scaleY();
		} else {
			h = this.contentSize().height - y - (header.contentSize().height * header.scaleY()) - BACKGROUND_CONTENT_AREA_BORDER_TOP_WITH_HEADER * background.scaleY();
		}
		
		// The width is taken from the scene width minus both scaled side borders.
		contentArea.set(x, y, this.contentSize().width - x - BACKGROUND_CONTENT_AREA_BORDER_RIGHT * background.scaleX(), h);
		return contentArea;
	}
	

}
