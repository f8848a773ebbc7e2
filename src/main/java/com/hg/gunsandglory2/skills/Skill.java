/*
 * Shared base for glory-shop skills: it holds a skill's texts, sprites, category placement, price
 * list and purchased level, and builds the shop description node. skillWithLevel creates instances
 * by running a subclass's initWithLevel to fill the fields, then postInit to derive the maximum
 * level and tab indexes from them. Subclasses supply gameplay through three effect hooks, for
 * crates, units and the level, and supply the value line through getValueString. Each purchase
 * raises the level by one.
 */
package com.hg.gunsandglory2.skills;

import android.graphics.Paint;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.Faction;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.units.GameObjectUnit;

public abstract class Skill
{
	protected String name;
	protected String description;
	protected String iconSprite;
	protected String effectSprite;
	protected String factionSprite;
	protected Class<? extends Faction> faction;
	protected String superCategorySprite;
	protected String categoryName;
	
	/**
	 * Starts at 5, but postInit replaces it with the length of the price list.
	 */
	private int skillMaxLevel = 5;

	protected int superCategory;
	protected int superCategoryTabIndex;

	protected int category;
	protected int categoryTabIndex;
	
	/**
	 * Number of purchased levels: 0 means not bought, and the value also indexes priceList for the
	 * next price.
	 */
	private int skillLevel;
	
	protected int[] priceList;
	
	public static final int SUPER_CATEGORY_AMERICAN = 0;
	public static final int SUPER_CATEGORY_GERMAN = 1;
	/**
	 * Upper bound used to clamp superCategory into a tab index.
	 */
	public static final int SUPER_CATEGORY_MAX_FACTIONS = 2;
	public static final int SUPER_CATEGORY_ALL = 99;

	public static final int CATEGORY_SOLDIER = 0;
	public static final int CATEGORY_VEHICLES = 1;
	public static final int CATEGORY_SPECIAL_UNITS = 2;
	
	/**
	 * These share the values 0 and 1 with the unit categories above, so a category number alone
	 * does not tell the two groups apart.
	 */
	public static final int CATEGORY_GENERAL_SKILLS = 0;
	public static final int CATEGORY_CRATE_SKILLS = 1;
	
	
	
	public abstract void upgradeCrateEffect(GameObjectCrate crate); // may be empty
	public abstract void upgradeUnitEffect(GameObjectUnit unit); // may be empty
	public abstract void upgradeLevelEffect(Level level); // may be empty
	
	/**
	 * Default text for the effect line; an override that returns null drops that line from
	 * getDescriptionNode.
	 */
	protected String getValueString()
	{
		return "0 -> 0";
	}
	
	/**
	 * initWithLevel must run before postInit, because postInit reads priceList and the categories
	 * that initWithLevel sets; a subclass that leaves priceList null fails with a
	 * NullPointerException there.
	 */
	public static <T extends Skill> T skillWithLevel(Class<T> skillClass, int level)
	{
		Skill skill = (Skill) NSObject.alloc(skillClass);
		skill.initWithLevel(level);
		skill.postInit();
		return (T) skill;
	}
	
	public void initWithLevel(int level)
	{
		skillLevel = level;
	}
	

	public void postInit()
	{
		// A five-entry price list gives a maximum level of 5.
		skillMaxLevel = priceList.length;
		
		// American 0 and German 1 keep their values, while SUPER_CATEGORY_ALL (99) becomes tab 2.
		superCategoryTabIndex = Math.min(superCategory, Skill.SUPER_CATEGORY_MAX_FACTIONS);
		categoryTabIndex = category;
		
		categoryName = "CATEGORY " + category;
		superCategorySprite = "hud_unitbuy_german_soldier.png";

	}

	public int getSuperCategory()
	{
		return superCategory;
	}

	public int getSuperCategoryTabIndex()
	{
		return superCategoryTabIndex;
	}
	
	public int getCurrentLevel()
	{
		return skillLevel;
	}

	public int getMaxLevel()
	{
		return skillMaxLevel;
	}

	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}

	public CCNode getDescriptionNode()
	{
    	CCNode node = CCNode.node(CCNode.class);

    	// The title shows the name followed by the level over the maximum, e.g. 2/5.
    	LabelTTF lblName = LabelTTF.labelWithString(name + "  " + skillLevel + "/" + skillMaxLevel,
                250, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 24);

		lblName.setColor(GameConfig.HudConfig.gloryShopTextColor);

		LabelTTF lblDesc  = LabelTTF.labelWithString(description,
                210, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 16);

		lblDesc.setColor(GameConfig.HudConfig.gloryShopTextColor);

		String valString = getValueString();
		
		LabelTTF lblEffect = null;
		if(valString != null)
		{
		lblEffect  = LabelTTF.labelWithString(getValueString(),
                250, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 20,
				new CCTypes.ccColor3B(0, 0, 0));
		}
		float lblEffectW = 0, lblEffectH = 0;
		CCSprite effectIconSprite = null;
		CCNode effectNode = null;
		if(lblEffect != null)
		{
			lblEffect.setColor(255,255,255);

			effectIconSprite = CCSprite.spriteWithSpriteFrameName(effectSprite);

			// The row is as wide as the icon plus the label plus a 10 pixel gap, and as tall as
			// the taller of the two; the icon is anchored at the left edge and the label's right
			// edge sits at the row's right edge.
			lblEffectW = effectIconSprite.contentSize().width + lblEffect.contentSize().width + 10;
			lblEffectH = Math.max(effectIconSprite.contentSize().height, lblEffect.contentSize().height);
			effectNode = CCNode.node(CCNode.class);

			effectNode.setContentSize(lblEffectW, lblEffectH);
			lblEffect.setAnchorPoint(1.0f, 0.5f);
			lblEffect.setPosition(lblEffectW, lblEffectH*0.5f);
			
			effectIconSprite.setAnchorPoint(0.0f, 0.5f);
			effectIconSprite.setPosition(0, lblEffectH*0.5f);
			
			effectNode.addChild(effectIconSprite);
			effectNode.addChild(lblEffect);
		}
		
		// The node is as wide as its widest line and as tall as all lines together.
		float width = Math.max(lblName.contentSize().width, lblDesc.contentSize().width);
		float height = lblName.contentSize().height + lblDesc.contentSize().height;
		
		if(lblEffect != null)
		{
			width = Math.max(width, effectNode.contentSize().width);
			height += effectNode.contentSize().height;
		}

		node.setContentSize(width, height);

		// stack bottom to top: description, effect line, name
		float currentY = 0;
		lblDesc.setPosition(width*0.5f, currentY);
		lblDesc.setAnchorPoint(0.5f, 0.0f);
		currentY += lblDesc.contentSize().height;
		node.addChild(lblDesc);
		if(lblEffect != null)
		{
			effectNode.setPosition(width*0.5f, currentY);
			effectNode.setAnchorPoint(0.5f, 0.0f);
			currentY += effectNode.contentSize().height;
			node.addChild(effectNode);
		}
		lblName.setPosition(width*0.5f, currentY);
		lblName.setAnchorPoint(0.5f, 0.0f);
		node.addChild(lblName);

		return node;
	}
	
	public String getIconSpriteName()
	{
		return iconSprite;
	}
	
	public String getEffectSpriteName()
	{
		return effectSprite;
	}
	
	public String getSuperCategorySpriteName()
	{
		return superCategorySprite;
	}
	
	public int getCategory()
	{
		return category;
	}

	public int getCategoryTabIndex()
	{
		return categoryTabIndex;
	}
	
	public String getCategoryName()
	{
		return categoryName;
	}

	public boolean upgradeAvailable(){
		return skillLevel < skillMaxLevel;
	}

	public int getNextSkillCost(){
		// Returns -1 when no further purchase is possible; otherwise it returns the price of the
		// next level, e.g. with a price list of 1, 3, 5, 7, 9, level 0 costs 1 and level 4 costs
		// 9.
		if(skillLevel >= skillMaxLevel) return -1;

		return priceList[skillLevel];
	}

	public void upgrade(){
		// Subclass overrides call this first, so their follow-up work sees the new level.
		++skillLevel;
	}
}
