/*
 * Builds one shop row for a skill: an outlined skill icon, a three-piece box whose middle
 * stretches to fill the given width, and a buy button that shows the upgrade text and the next
 * cost, with the cost in red when the current profile has too few glory coins. initWithSkill lays
 * out every sprite once, and the focus, select and activate handlers then only swap sprite frames
 * between the default, focused and pressed images. After activate, a callback delayed by 0.1 s to
 * setDefaultFrame restores the frames unless selected or unselected ran in between, because those
 * clear requireDefaultFrame. Disabling the widget swaps the buy button's contents for a max-level
 * label.
 */
package com.hg.gunsandglory2.menu;

import android.graphics.Paint;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.MenuButton;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.skills.Skill;

/**
 * Glory shop entry showing a skill with its level and an upgrade button.
 */
public final class SkillWidget extends MenuButton
{
	public static final String SKILL_BOX_LEFT_FRAME_DEFAULT = "shop_skillbox_left-end.png";
	public static final String SKILL_BOX_LEFT_FRAME_FOCUSED = "shop_skillbox_left-end_selected.png";
	
	public static final String SKILL_BOX_CENTER_FRAME_DEFAULT = "shop_skillbox_middle.png";
	public static final String SKILL_BOX_CENTER_FRAME_FOCUSED = "shop_skillbox_middle_selected.png";
	
	public static final String SKILL_BOX_RIGHT_FRAME_DEFAULT= "shop_skillbox_right-end.png";
	public static final String SKILL_BOX_RIGHT_FRAME_FOCUSED= "shop_skillbox_right-end_selected.png";
	
	public static final String SKILL_BUTTON_FRAME_DEFAULT = "shop_skill_buy-button.png";
	public static final String SKILL_BUTTON_FRAME_PRESSED = "shop_skill_buy-button_push.png";
	public static final String SKILL_BUTTON_FRAME_FOCUSED = "shop_skill_buy-button_sel.png";
	
	
	protected CCSprite borderLeft;
	protected CCSprite borderCenter;
	protected CCSprite borderRight;
	
	protected CCSprite buyButton;
	
	/**
	 * Assigned only in initWithSkill from the cost and coins at that moment, and used only to pick
	 * the cost label's colour.
	 */
	protected boolean canBuy;
	
	/**
	 * Set by activate and cleared by selected and unselected, so the delayed setDefaultFrame
	 * resets frames only if nothing else changed them in the meantime.
	 */
	protected boolean requireDefaultFrame;
	
	/**
	 * Vertical centre of the scaled coin symbol, which the cost label lines up with.
	 */
	protected float labelPositionY;
	
	/**
	 * The int width is widened to the float parameter of initWithSkill.
	 */
	public static SkillWidget createWithSkill( Skill aSkill, int aWidth, Object rec, String cb )
	{
		SkillWidget s = new SkillWidget();
		s.initWithSkill(aSkill, aWidth, rec, cb);

		return s;
	}

	
	/**
	 * Must run before any other method, because every handler dereferences buyButton and the
	 * border sprites created here; rec and cb become the MenuButton target.
	 */
	public void initWithSkill( Skill aSkill, float aWidth, Object rec, String cb )
	{
		super.initWithTarget(rec, cb);
		
		// Resets the inherited focus state and clears all four focus neighbours.
		hasFocus_ = false;
		focusBehaviour_ = 0;
		originalScale_ = 1.0f;
		scaleValue_ = 1.25f;
		
		focusBottom_ = null;
		focusTop_ = null;
		focusRight_ = null;
		focusLeft_ = null;
		
		canBuy = aSkill.getNextSkillCost() <= UserProfile.currentProfile().gloryCoins();
		
		// create buttons and unit icon
		buyButton = CCSprite.spriteWithSpriteFrameName( SKILL_BUTTON_FRAME_DEFAULT );
		// Bottom-left anchor, so the position set later marks the button's left edge.
		buyButton.setAnchorPoint(0, 0);
		
		borderLeft = CCSprite.spriteWithSpriteFrameName( SKILL_BOX_LEFT_FRAME_DEFAULT );
		// Anchored at its right edge, so borderLeft.position.x is where its right side ends and
		// where the centre piece begins.
		borderLeft.setAnchorPoint(1, 0);
		
		borderCenter = CCSprite.spriteWithSpriteFrameName( SKILL_BOX_CENTER_FRAME_DEFAULT );
		borderCenter.setAnchorPoint(0, 0);
		
		borderRight = CCSprite.spriteWithSpriteFrameName( SKILL_BOX_RIGHT_FRAME_DEFAULT );
		borderRight.setAnchorPoint(0, 0);
		
		
		CCSprite unitIconBack = CCSprite.spriteWithSpriteFrameName( "shop_skillbox_unit-outline.png" );
		unitIconBack.setAnchorPoint(0,0);
		unitIconBack.setScale(0.7f);
		
		CCSprite unitIcon = CCSprite.spriteWithSpriteFrameName( aSkill.getIconSpriteName() );
		unitIcon.setPosition(42, 40);
		unitIconBack.addChild(unitIcon);
				
		// calculate scale
		float newScale = ( aWidth - ( borderLeft.contentSize().width + ( 0.7f * unitIconBack.contentSize().width / 2) + borderRight.contentSize().width + buyButton.contentSize().width ) ) / borderCenter.contentSize().width;
		// Only the center piece stretches. newScale is the width left for the center over its
		// unscaled width, so 150 left over a 100-wide center stretches it 1.5 times.
		borderCenter.setScaleX(newScale);
		
		// The box starts at half the scaled outline width, so it overlaps the right half of the
		// icon outline: a 100-wide outline at 0.7 gives 35, and a 20-wide left border is then
		// placed at 55 and spans 35 to 55.
		unitIconBack.setPosition(0, 0);
		borderLeft.setPosition( ( unitIconBack.contentSize().width / 2 * 0.7f ) + borderLeft.contentSize().width, 0);
		borderCenter.setPosition(borderLeft.position.x, 0);
		// The right border follows the centre piece's scaled width, not its unscaled content
		// width.
		borderRight.setPosition(borderCenter.position.x + (borderCenter.contentSize().width*borderCenter.scaleX()), 0);
		
		// The button is lowered by 2 so it sits slightly below the box line.
		buyButton.setPosition(borderRight.position.x + borderRight.contentSize().width, -2);
		
		// arrange buttons, add layers
		addChild(unitIconBack, 2);
		// The centre piece is at z 0 and the ends at 1, so the ends cover its seams; the icon at 2
		// and the button at 3 draw over the box.
		addChild(borderLeft, 1);
		addChild(borderCenter);
		addChild(borderRight, 1);
		addChild(buyButton, 3);
		
		CCSprite effectIcon = CCSprite.spriteWithSpriteFrameName(aSkill.getEffectSpriteName());
		// Local coordinates of borderLeft, centred vertically and 15 right of its middle.
		effectIcon.setPosition(15 + (borderLeft.contentSize().width/2), borderLeft.contentSize().height/2);
		borderLeft.addChild(effectIcon);
				
		// The name label's box is a configured fraction of the right border's width and 8 shorter
		// than its height.
		float addSkillWidth = borderRight.contentSize().width * GameConfig.HudConfig.labelSpaceX;
		float addSkillHeight = borderRight.contentSize().height - 8.0f;
		// Two lines, the name and then the level, for example 3/5.
		String addSkillLabel = aSkill.getName() + "\n" + aSkill.getCurrentLevel() + "/" + aSkill.getMaxLevel();
		
		LabelTTF label = LabelTTF.labelRect(	addSkillLabel,
												addSkillWidth,
												addSkillHeight,
												Paint.Align.CENTER,
												GameConfig.HudConfig.skillNameFont, 
												12 );
		
		label.setColor(GameConfig.HudConfig.gloryShopTextColor);
		label.setAnchorPoint( 1.0f, 0.5f );
		// With a right-middle anchor, x is the border width minus 7 minus half the unused box
		// width, which centres a narrower label in its box: a box 60 wide and a label 40 wide give
		// width - 7 - 10.
		label.setPosition(
				  borderRight.contentSize().width - 7 - ((addSkillWidth - label.contentSize().width) / 2.0f),
				  borderRight.contentSize().height / 2.0f + GameConfig.HudConfig.skillWidgetLabelOffsetY);
		label.setScaleX(GameConfig.HudConfig.labelScaleX);
		label.setScaleY(GameConfig.HudConfig.labelScaleY);
		borderRight.addChild(label);
		
		CCSprite glorySymbol = CCSprite.spriteWithSpriteFrameName( "glorycoin.png" );
	    glorySymbol.setAnchorPoint(1, 0);
	    glorySymbol.setPosition(buyButton.contentSize().width - 14, 10);
	    glorySymbol.setScale(0.66f);
	    
	    buyButton.addChild(glorySymbol);
		
		// set proper content size
		setContentSize(aWidth, unitIconBack.contentSize().height * 0.7f);
								
		// The label variable is reused; each label is already owned by its parent once added.
		label = LabelTTF.labelWithString( ResHandler.getString(R.string.T_GLORYSHOP_MENU_UPGRADE), buyButton.contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.skillNameFont, 12 );
		label.setColor(GameConfig.HudConfig.gloryShopTextColor);
		label.setAnchorPoint( 0.5f, 1.0f );
		label.setPosition( buyButton.contentSize().width / 2, buyButton.contentSize().height - 9);
		label.setScaleX(GameConfig.HudConfig.labelScaleX);
		label.setScaleY(GameConfig.HudConfig.labelScaleY);
		buyButton.addChild(label);
		
	    // The cost text uses the numbers font at size 18 and is centred later at a third of the
	    // button's width.
	    label = LabelTTF.labelWithString( String.valueOf(aSkill.getNextSkillCost()), buyButton.contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.defaultNumbersFont, 18 ); 
	    
	    if( !canBuy )
	    	label.setColor(186,0, 0);
	    else
	    	label.setColor(GameConfig.HudConfig.gloryShopTextColor);
	    	
		label.setAnchorPoint( 0.5f, 0.5f );
		// The coin is bottom-anchored at y 10 and scaled 0.66, so its middle is 10 + h/2*0.66,
		// minus 1.
		labelPositionY = glorySymbol.position.y - 1 +  (glorySymbol.contentSize().height/2*0.66f);
		label.setPosition( buyButton.contentSize().width / 3.0f , labelPositionY );
		buyButton.addChild(label);
	    
		mute(true);
	}
	
	
	/**
	 * Empty on purpose; the widget shows only its child sprites and draws nothing itself.
	 */
	@Override
	public void draw()
	{
	}
	
	/**
	 * Disabling removes every child of the button (upgrade text, coin, cost) and puts the max
	 * label in their place; enabling again does not restore them.
	 */
	@Override
	public void setIsEnabled(boolean value)
	{
		super.setIsEnabled(value);
		
		if( value == false )
		{
			// replace the buy button contents with the max level label
			buyButton.removeAllChildrenWithCleanup(true);
			LabelTTF label = LabelTTF.labelWithString( ResHandler.getString(R.string.T_GLORYSHOP_MENU_UPGRADE_MAX), buyButton.contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.menuFont, 18 );
			label.setColor(GameConfig.HudConfig.gloryShopTextColor);
			label.setAnchorPoint( 0.5f, 0.5f );
			label.setPosition( buyButton.contentSize().width / 2.0f, buyButton.contentSize().height / 2.0f );
			buyButton.addChild(label);
		}
	}
	
	/**
	 * Only an enabled widget shows the pressed frame and schedules setDefaultFrame, which is
	 * invoked by name through CCCallFunc, so the string must match that method.
	 */
	@Override
	public void activate()
	{
		super.activate();
		
		if( isEnabled_ )
		{
			requireDefaultFrame = true;
			buyButton.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BUTTON_FRAME_PRESSED));
			
			runAction(CCActionInterval.CCSequence.actions(CCActionInterval.CCDelayTime.actionWithDuration(CCActionInterval.CCDelayTime.class, 0.1f), CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "setDefaultFrame")));
		}
	}
	
	/**
	 * Clearing the flag cancels the effect of any pending delayed reset, so the focused frame
	 * stays.
	 */
	@Override
	public void selected()
	{
		super.selected();
		
		requireDefaultFrame = false;
		buyButton.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BUTTON_FRAME_FOCUSED));
	}
	
	/**
	 * Clearing the flag here likewise keeps a pending reset from acting.
	 */
	@Override
	public void unselected()
	{
		super.unselected();
		
		requireDefaultFrame = false;
		buyButton.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BUTTON_FRAME_DEFAULT));
	}
	
	/**
	 * Called by name 0.1 s after a press, so it must stay public with no arguments. On an Xperia
	 * Play a widget that still has focus gets its focused frames back; on any other device it
	 * always returns to the default frames.
	 */
	public void setDefaultFrame()
	{
		// restore default frame if there was no interaction
		if (requireDefaultFrame) 
		{
			if( hasFocus_ && CCDeviceConfig.is_SonyEricsson_XPeriaPlay())
			{
				this.onFocusChanged(true);
			}
			else
			{
				this.onFocusChanged(false);
			}
		}
	}

	/**
	 * Swaps all four frames together and leaves requireDefaultFrame untouched.
	 */
	@Override
	public void onFocusChanged(boolean hasFocus)
	{
		super.onFocusChanged(hasFocus);

		if (hasFocus)
		{
			buyButton.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BUTTON_FRAME_FOCUSED));
			borderLeft.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BOX_LEFT_FRAME_FOCUSED));
			borderCenter.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BOX_CENTER_FRAME_FOCUSED));
			borderRight.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BOX_RIGHT_FRAME_FOCUSED));
		}
		else
		{
			buyButton.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BUTTON_FRAME_DEFAULT));
			borderLeft.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BOX_LEFT_FRAME_DEFAULT));
			borderCenter.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BOX_CENTER_FRAME_DEFAULT));
			borderRight.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(SKILL_BOX_RIGHT_FRAME_DEFAULT));
		}

	}
	
}
