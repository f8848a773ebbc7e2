/*
 * Bullet shot that does not rotate toward its path; its flight time is 0.15 s with 80 percent of
 * it scaled by distance over attack range.
 */
package com.hg.gunsandglory2.shots;

import com.hg.android.cocos2d.CCDirector;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.units.GameObjectUnit;

/**
 * a straight bullet shot; its sprite is hidden when the frame time is high.
 *
 */
@Annotation.SavedObject public class ShotBullet extends Shot {


	@Override
	protected void initShot(GameObjectUnit sourceUnit, Object target, boolean createsMuzzleSmoke) {

		super.initShot(sourceUnit, target, createsMuzzleSmoke);
		
		updateVisualDirection = false;
		// When the director's frame time exceeds the reduce-fx end threshold the bullet is hidden
		// and skips reordering and position changes.
		if (((Director)CCDirector.sharedDirector()).deltaTime() > GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_END) {
			setVisible(false);
			forceReorder = false;
			canChangePosition = false;
		} else {
			this.initWithSpriteFrameName("bullets_marksman.png");
		}

		if (sourceUnit != null) {
			setMaxTime(0.15f, 80);
		}
	}
	
}
