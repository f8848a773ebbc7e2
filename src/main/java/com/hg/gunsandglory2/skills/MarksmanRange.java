/*
 * Shop skill for the German faction that lengthens the attack range of Marksman units by 15 per
 * level. The shop preview, however, steps 8 percentage points per level. Each upgrade also
 * increments the current profile's units-upgraded count for the faction.
 */
package com.hg.gunsandglory2.skills;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.FactionGerman;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Marksman;

public class MarksmanRange extends Skill {
	@Override
	public void initWithLevel(int newLevel) {
		super.initWithLevel(newLevel);
		iconSprite = "hud_unitbuy_german_soldier.png";
		effectSprite = "shop_skill-icon_range.png";
		name = ResHandler.getString(R.string.T_GLORYSHOP_RANGE);
		description = ResHandler.getString(R.string.T_GLORYSHOP_RANGE_DESC);
		priceList = new int[] {1, 3, 5, 7, 9};
		superCategory = 1;
		category = 0;
		faction = FactionGerman.class;
	}
	
	
	/**
	 * Level 2 shows "116% -> 124%".
	 */
	@Override
	protected String getValueString() {
		return (100 + getCurrentLevel() * 8) + "% -> " + (100 + (getCurrentLevel() + 1) * 8) + "%";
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
	 * Only Marksman units change, and the bonus stacks if applied twice to the same unit.
	 */
	@Override
	public void upgradeUnitEffect(GameObjectUnit unit) {
		if (unit instanceof Marksman) {
			// Level 2 adds 30.0 to attackRange.
			unit.attackRange += (float)(15 * getCurrentLevel());
		}
	}

	
	/**
	 * The faction counter is bumped after the base upgrade.
	 */
	@Override
	public void upgrade() {
		super.upgrade();
		UserProfile.currentProfile().increaseUnitsUpgraded(faction);
	}

}
