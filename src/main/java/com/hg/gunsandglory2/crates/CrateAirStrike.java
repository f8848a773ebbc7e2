/*
 * Crate that, once placed with an angle, launches an AirStrike of four bombs, each dealing 250
 * damage, across the chosen point.
 */
package com.hg.gunsandglory2.crates;

import android.util.Log;

import com.hg.android.cocos2d.CCTypes;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.Annotation;

@Annotation.SavedObject
public class CrateAirStrike extends GameObjectCrate {
	

	@Override
	public void initData() {
		effectRange_ = 96;
		ammount_ = 4;
		damage_ = 250;
		requiresAngle_ = true;
		postInitData();
	}
	
	@Override
	public void onSelectFromHud() {
		Log.i("cc", "Air Strike Selected");
		createCrateUseArea();
	}
	
	@Override
	public CCTypes.ccColor3B getColor() {
		return CCTypes.ccBLUE;
	}
	
	@Override
	public void activate(float x, float y) {
		super.activate(x, y);
		AirStrike strike = AirStrike.createWithData(x, y, ammount_, damage_, effectRange_, angle_);
		BackgroundMap.currentMap().addChild(strike, 1);
	}
	
	@Override
	public void updateCrateUseArea(float x, float y, float angle) {
	}
	
	@Override
	public String getSpriteFrameName() {
		return "crateslot_icon_airstrike.png";
	}
	
	public int ammount_;
	public float damage_;

}
