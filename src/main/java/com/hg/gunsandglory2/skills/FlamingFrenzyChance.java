/*
 * Shop skill for the American faction that sets frenzy values on the weapons of Flamer units,
 * scaled by the current level. Buying an upgrade runs the base upgrade first. It then increments
 * the current profile's units-upgraded count for this skill's faction.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionAmerican;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.Flamer;
import com.hg.gunsandglory2.units.GameObjectUnit;

public class FlamingFrenzyChance extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_us_flamer.png";
		effectSprite = "shop_skill-icon_frenzy.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_FRENZY);
		description = ResHandler.getString(R.string.T_GLORYSHOP_FRENZY_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 0;
		category = 2;
		faction = FactionAmerican.class;
	}
	
	
	/**
	 * The preview rises 5 points per level: level 2 reads "10% -> 15%".
	 */
	@Override
	protected String getValueString() {
		return getCurrentLevel() * 5 + "% -> " + ((getCurrentLevel() + 1) * 5) + "%";
	}
	
	
	@Override
	public void upgradeLevelEffect(Level level) {
		// no implementation needed
	}
	
	
	@Override
	public void upgradeCrateEffect(GameObjectCrate crate) {
		// no implementation needed
	}

	
	/**
	 * Units that are not Flamers pass through untouched.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Flamer) {
			// Level 2 passes 0.1f, 4.4f and a fixed 8.0f. The first argument is the preview
			// percentage divided by 100.
			unit.weapon.setGoFrenzy(
				(float)getCurrentLevel() * 0.05f,
				4.0f + (float)getCurrentLevel() * 0.2f,
				8.0f
			);
		}
	}

	
	/**
	 * The profile counter is bumped only after super.upgrade() returns, and it uses the faction
	 * set in initWithLevel.
	 */
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

}
