/*
 * Builds one level-pack box for a selection menu. It shows the pack name and number, then either a
 * preview button with star and score readouts for unlocked packs, or a lock button with the
 * profile's global stars against the pack's unlock requirement. The single menu item starts
 * disabled: focus changes enable it, and the D-pad centre key activates it, both by finding the
 * menu through its tag. With showUnlock, timed actions animate a lock overlay away and call back
 * into this widget, while the other readouts grow in afterwards. updateItem rebuilds everything
 * from the current profile.
 */
package com.hg.gunsandglory2.menu;

import android.graphics.Paint;
import android.view.KeyEvent;

import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.gunsandglory2.cocos2dextensions.CCFocusProtocol;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuAdvanced;
import com.hg.gunsandglory2.cocos2dextensions.MenuItemSprite;
import com.hg.gunsandglory2.cocos2dextensions.OpacityNode;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.hud.CharacterPopup;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.LevelSelection;
import com.hg.gunsandglory2.sound.Sound;

public class PackSelectionWidget extends CCSprite implements CCKeyDelegate, CCFocusProtocol {
	
	/**
	 * Tag of the menu holding the pack's only button; both branches of initWithPack set it because
	 * ccKeyDown and onFocusChanged look the menu up by it.
	 */
	public static final int PACK_SELECTION_MENU_TAG = 100;
	public static final int PACK_SELECTION_SHOW_UNLOCK_TAG = 101;
	/**
	 * Tag of the temporary lock overlay, found by unlockStartStars and removed by
	 * unlockRemoveLock.
	 */
	public static final int LOCK_TO_REMOVE_TAG = 102;
	
	protected boolean hasFocus_;
	
	private CCSprite previewImage;
	private CCSprite previewSelected;
	private CCSprite previewSelectedAdd;
	private MenuAdvanced menuPreview;
	
	/**
	 * Pack index and pack name are both kept so updateItem can re-run initWithPack with the same
	 * arguments; the index also picks the preview frame.
	 */
	protected int packNumber_;
	protected String levelPack_;
	private boolean isUnlocked;
	private UserProfile.LevelPackData packData;
	
	private OpacityNode starCount;
	private CCSprite starSprite;
	private LabelTTF starLabel;
	
	private CCLabelAtlas packScore;
	
	/**
	 * Creates the widget and runs initWithPack at once, so callers get a fully built box.
	 */
	public static PackSelectionWidget createWithPack( int pack, String name, boolean showUnlock ) {
    	PackSelectionWidget data = new PackSelectionWidget();
    	data.initWithPack( pack, name, showUnlock );
    	
    	return data;
	}
	
	public void initWithPack( int pack, String name, boolean showUnlock ) {
		super.initWithSpriteFrameName( "levelpack_box.png" );
		
		packNumber_ = pack;
		levelPack_ = name;
		// The profile's pack data is cached here for the readouts and for onPackSelected, which
		// hands it to the level selection scene.
		String packName = (packData = UserProfile.currentProfile().getLevelPackData( name )).name;
		LabelTTF packNameLabel = LabelTTF.labelRect( packName, 80, 20, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 14 );
		packNameLabel.setAnchorPoint( 0.5f, 1 );
		// With anchor (0.5, 1) the position is the label's top centre: 18 px below the box top, 2
		// px left of centre, then tilted by setRotation.
		packNameLabel.setPosition( contentSize().width/2 - 2, contentSize().height - 18 );
		packNameLabel.setColor(GameConfig.HudConfig.gloryShopTextColor);
		packNameLabel.setRotation(-4);
		addChild( packNameLabel );
		
		// The packName variable is reused to hold the pack number text.
		packName = packData.number;
		// the number label sits below the name label
		LabelTTF packNumberLabel = LabelTTF.labelWithString( packName, 90, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 18);
		packNumberLabel.setAnchorPoint( 0.5f, 1 );
		// Placing the number 12 px below the name label's bottom keeps it clear of the name label,
		// whatever the name's height turns out to be.
		packNumberLabel.setPosition( contentSize().width/2, packNameLabel.position.y - packNameLabel.contentSize().height - 12 );
		packNumberLabel.setColor(GameConfig.HudConfig.gloryShopTextColor);
		addChild( packNumberLabel );
		
		isUnlocked = packData.isUnlocked();
		
		if( isUnlocked ) {
			previewImage = CCSprite.spriteWithSpriteFrameName( "levelpack_box_preview_" + pack + ".png" );
			previewSelectedAdd = CCSprite.spriteWithSpriteFrameName( "levelpack_box_preview_pushed.png" );
			// The selected image is a second copy of the preview, with the pushed overlay centred
			// on it at z 1, so the pressed state shows preview plus overlay.
			previewSelected = CCSprite.spriteWithSpriteFrameName( "levelpack_box_preview_" + pack + ".png" );
			previewSelectedAdd.setPosition(previewSelected.contentSize().width/2, previewSelected.contentSize().height/2);
			previewSelectedAdd.setAnchorPoint(0.5f, 0.5f);
			previewSelected.addChild(previewSelectedAdd, 1);
			// The button calls onPackSelected by name when activated.
			MenuItemSprite menuButton = MenuItemSprite.itemFromNormalSprite( MenuItemSprite.class, previewImage, previewSelected, this, "onPackSelected" );
			// Kept disabled until onFocusChanged enables it.
			menuButton.setIsEnabled(false);
			menuPreview = MenuAdvanced.menuWithItems( MenuAdvanced.class, menuButton );
			menuPreview.alignItemsVertically();
			menuPreview.setPosition( previewImage.contentSize().width/2 + 21, previewImage.contentSize().height/2 + 75 );
			menuPreview.setTag( PACK_SELECTION_MENU_TAG );
			addChild( menuPreview, 1 );
			
			starCount = OpacityNode.node( OpacityNode.class );
			starSprite = CCSprite.spriteWithSpriteFrameName( "levels_levelbox_star_full.png" );
			starLabel = LabelTTF.labelWithString( packData.starCount() + "/" + packData.maxStars(), 90, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 20);
			starLabel.setColor(GameConfig.HudConfig.gloryShopTextColor);
			// The row is as wide as star plus label plus a 5 px gap and as tall as the taller of
			// the two; e.g. a 20 px star and a 40 px label give 65 px.
			starCount.setContentSize( starSprite.contentSize().width + starLabel.contentSize().width + 5, Math.max( starSprite.contentSize().height, starLabel.contentSize().height ) );
			starSprite.setPosition( 0, starCount.contentSize().height/2 );
			starSprite.setAnchorPoint( 0, 0.5f );
			// The label is anchored on its right edge at the row's right edge, 2 px below centre,
			// so the star sits left and the label right.
			starLabel.setPosition( starCount.contentSize().width, starCount.contentSize().height/2 - 2 );
			starLabel.setAnchorPoint( 1, 0.5f );
			starCount.addChild( starSprite );
			starCount.addChild( starLabel );
			starCount.setAnchorPoint( 0.5f, 0.5f );
			// The centre sits half the row height plus 52 px above the box bottom, leaving room
			// for the score below.
			starCount.setPosition( contentSize().width/2, starCount.contentSize().height/2 + 52 );
			addChild( starCount );
			
			// The total score is drawn from a bitmap font of 16x32 glyphs whose first glyph is
			// '.'.
			packScore = CCLabelAtlas.labelWithString( CCLabelAtlas.class, String.valueOf( packData.totalScore() ), "fonts/hud_font.png", 16, 32, '.' );
			packScore.setAnchorPoint( 0.5f, 0.5f );
			packScore.setPosition( contentSize().width/2, packScore.contentSize().height/2 + 15 );
			// Its resting scale is 0.6, which is why the unlock animation scales the score back to
			// 0.6 rather than 1.
			packScore.setScale(0.6f);
			addChild( packScore );
		} else {
			CCSprite lock = CCSprite.spriteWithSpriteFrameName( "levelpack_box_locked.png" );
			// The same lock sprite serves as normal and selected image; activation calls
			// onPackLocked.
			MenuItemSprite menuButton = MenuItemSprite.itemFromNormalSprite( MenuItemSprite.class, lock, lock, this, "onPackLocked" );
			menuButton.setIsEnabled(false);
			MenuAdvanced menu = MenuAdvanced.menuWithItems( MenuAdvanced.class, menuButton );
			menu.setPosition( lock.contentSize().width/2 + 42, lock.contentSize().height/2 + 49 );
			menu.setTag( PACK_SELECTION_MENU_TAG );
			addChild( menu );

			starCount = OpacityNode.node( OpacityNode.class );
			starSprite = CCSprite.spriteWithSpriteFrameName( "levels_levelbox_star_empty.png" );
			// Locked packs compare the profile-wide star count with the stars this pack needs to
			// unlock.
			starLabel = LabelTTF.labelWithString( UserProfile.currentProfile().globalStarCount() + "/" + packData.unlockCount, 90, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 20);
			starLabel.setColor(GameConfig.HudConfig.gloryShopTextColor);
			starCount.setContentSize( starSprite.contentSize().width + starLabel.contentSize().width + 5, Math.max( starSprite.contentSize().height, starLabel.contentSize().height ) );
			starSprite.setPosition( 0, starCount.contentSize().height/2 );
			starSprite.setAnchorPoint( 0, 0.5f );
			starLabel.setPosition( starCount.contentSize().width, starCount.contentSize().height/2 - 2 );
			starLabel.setAnchorPoint( 1, 0.5f );
			starCount.addChild( starSprite );
			starCount.addChild( starLabel );
			starCount.setAnchorPoint( 0.5f, 0.5f );
			// Placed lower (+15) than in the unlocked layout, as there is no score row.
			starCount.setPosition( contentSize().width/2, starCount.contentSize().height/2 + 15 );
			addChild( starCount );
		}
		
		
		// Timeline: the lock shrinks to 0.5 from 1.0 s to 1.3 s, grows to 1.2 by 1.6 s, settles at
		// 1 by 1.8 s, holds, then shrinks to 0 from 2.1 s. The stars fire at 1.5 s. The lock is
		// removed at 2.25 s. The preview grows over 2.0–2.5 s, the stars over 2.4–2.7 s and the
		// score over 2.6–2.9 s.
		if( showUnlock ) {
			CCSprite lock = CCSprite.spriteWithSpriteFrameName( "levelpack_box_locked.png" );
			lock.setPosition( contentSize().width / 2, contentSize().height / 2 );
			addChild( lock, 1 );
			
			// Zero scale hides these nodes until their delayed scale actions grow them in.
			menuPreview.setScale( 0 );
			starCount.setScale( 0 );
			packScore.setScale( 0 );
			lock.setTag( LOCK_TO_REMOVE_TAG );
			// Two sequences run on the lock at once: this one holds the callbacks, the next one
			// the scale animation.
			lock.runAction( CCActionInterval.CCSequence.actions(
					CCActionInterval.CCDelayTime.actionWithDuration( CCActionInterval.CCDelayTime.class, 1.5f ),
					CCActionInstant.CCCallFuncN.actionWithTarget( CCActionInstant.CCCallFuncN.class, this, "unlockStartStars" ),
					CCActionInterval.CCDelayTime.actionWithDuration( CCActionInterval.CCDelayTime.class, 0.75f ),
					CCActionInstant.CCCallFuncN.actionWithTarget( CCActionInstant.CCCallFuncN.class, this, "unlockRemoveLock" )
					) );
			lock.runAction( CCActionInterval.CCSequence.actions(
					CCActionInterval.CCDelayTime.actionWithDuration( CCActionInterval.CCDelayTime.class, 1 ),
					CCActionInterval.CCScaleTo.actionWithDuration( CCActionInterval.CCScaleTo.class, 0.3f, 0.5f ),
					CCActionInterval.CCScaleTo.actionWithDuration( CCActionInterval.CCScaleTo.class, 0.3f, 1.2f ),
					CCActionInterval.CCScaleTo.actionWithDuration( CCActionInterval.CCScaleTo.class, 0.2f, 1 ),
					CCActionInterval.CCDelayTime.actionWithDuration( CCActionInterval.CCDelayTime.class, 0.3f ),
					CCActionInterval.CCScaleTo.actionWithDuration( CCActionInterval.CCScaleTo.class, 0.2f, 0 )
					) );
			menuPreview.runAction( CCActionInterval.CCSequence.actions(
					CCActionInterval.CCDelayTime.actionWithDuration( CCActionInterval.CCDelayTime.class, 2 ),
					CCActionInterval.CCScaleTo.actionWithDuration( CCActionInterval.CCScaleTo.class, 0.5f, 1 )
					) );
			starCount.runAction( CCActionInterval.CCSequence.actions(
					CCActionInterval.CCDelayTime.actionWithDuration( CCActionInterval.CCDelayTime.class, 2.4f ),
					CCActionInterval.CCScaleTo.actionWithDuration( CCActionInterval.CCScaleTo.class, 0.3f, 1 )
					) );
			packScore.runAction( CCActionInterval.CCSequence.actions(
					CCActionInterval.CCDelayTime.actionWithDuration( CCActionInterval.CCDelayTime.class, 2.6f ),
					CCActionInterval.CCScaleTo.actionWithDuration( CCActionInterval.CCScaleTo.class, 0.3f, 0.6f )
					) );
		}
	}
	
	/**
	 * Clears the profile's show-unlock pack name, which updateItem compares with levelPack_ to
	 * decide whether to replay this animation, then plays the unlock sound and spawns the star
	 * effect.
	 */
	public void unlockStartStars( CCNode sender ) {
		UserProfile.currentProfile().setShowUnlockPack( "" );
		Sound.startSound( Sound.unlockSound );
		CCNode unlockStar = UnlockStarEffect.createWithStars( 50, 1, 1, 90 );
		CCNode lock = getChildByTag( LOCK_TO_REMOVE_TAG );
		// The effect is centred on the lock overlay, which must still exist here; it is removed
		// only later, at 2.25 s.
		unlockStar.setPosition( lock.position.x, lock.position.y );
		// Integer.MAX_VALUE as z order draws the effect above every sibling.
		addChild( unlockStar, Integer.MAX_VALUE );
	}
	
	public void unlockRemoveLock( CCNode sender ) {
		// Cleanup also stops the lock's remaining scale actions, which would otherwise end at 2.3
		// s.
		getChildByTag( LOCK_TO_REMOVE_TAG ).removeFromParentAndCleanup( true );
	}
	
	@Override
	public void setOpacity (int opacity) {
		super.setOpacity( opacity );
		
		// Opacity goes only to direct children that support colour; deeper nodes change only if
		// their own parent forwards it.
		int count = children_.size();
		for (int i = 0; i < count; i++) {
			CCNode node = children_.get( i );
			if( node instanceof CCProtocols.CCRGBAProtocol ) {
				((CCProtocols.CCRGBAProtocol)node).setOpacity( opacity );
			}
		}
	}
	
	public void onPackSelected( Object sender ) {
		// The pack is stored as current before the scene change; pushScene keeps this scene on the
		// stack beneath the level selection.
		UserProfile.currentProfile().setCurrentLevelpack( levelPack_ );
		CCDirector.sharedDirector().pushScene( CCTransition.CCTransitionFade.transitionWithDuration( CCTransition.CCTransitionFade.class, 0.5f, LevelSelection.createWithLevelPack( packData ) )  );
	}
	
	public void onPackLocked( Object sender ) {
		try {
			// The player's faction class is instantiated reflectively just to read its pack-locked
			// popup text and image; if that fails, the trace is printed and no popup is shown.
			Faction playerFaction = (Faction) UserProfile.currentProfile().playerFactionClass().newInstance();
			CharacterPopup pc = CharacterPopup.popupWithTextAndImage( playerFaction.CHARACTER_POPUP_TEXT_PACK_LOCKED, playerFaction.CHARACTER_POPUP_GFX_PACK_LOCKED );
			pc.setPosition( 0, 0 );
			pc.setAnchorPoint( 0, 0 );
			// The popup is anchored at its origin and added to whatever scene is running.
			CCDirector.sharedDirector().runningScene().addChild( pc );
		} catch( InstantiationException e ) {
			e.printStackTrace();
		} catch( IllegalAccessException e ) {
			e.printStackTrace();
		}
	}
	
	public void onPackLockedOK() {
		CCNode notificationNode = CCDirector.sharedDirector().notificationNode();
		// Only acts when a notification node exists: it gets onExit and the director's slot is
		// cleared.
		if( null != notificationNode ) {
			notificationNode.onExit();
			CCDirector.sharedDirector().setNotificatonNode( null );
		}
	}

	public void ccKeyUp( KeyEvent event, int keyID ) {
	}

	/**
	 * The centre key activates the menu's first child, which is its only item; other keys return
	 * false so they go to other handlers.
	 */
	public boolean ccKeyDown( KeyEvent event, int keyID ) {
		switch( keyID ) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				MenuAdvanced menu = (MenuAdvanced)getChildByTag( PACK_SELECTION_MENU_TAG );
				CCMenuItem selectedItem = (CCMenuItem)(menu.children().get(0));
				selectedItem.activate();
				return true;
		}
		
		return false;
	}

	public boolean hasFocus() {
		return hasFocus_;
	}

	/**
	 * The focus flag and the button's enabled state are kept in step.
	 */
	public void onFocusChanged( boolean hasFocus ) {
		hasFocus_ = hasFocus;
		MenuAdvanced menu = (MenuAdvanced)getChildByTag( PACK_SELECTION_MENU_TAG );
		CCMenuItem selectedItem = (CCMenuItem)(menu.children().get(0));
		selectedItem.setIsEnabled( hasFocus );
	}

	public void updateItem() {
		// All children are dropped with cleanup before initWithPack builds the box again from the
		// sprite frame up.
		removeAllChildrenWithCleanup( true );
		// The unlock animation replays only if this pack is still the profile's show-unlock pack.
		initWithPack( packNumber_, levelPack_, levelPack_.equals( UserProfile.currentProfile().showUnlockPackName() ) );
	}
	
	public void onDoNothing() {
		
	}
}
