/*
 * Sets up a tank shell shot: after base initialisation it uses the tank bullet frame and a
 * six-frame small explosion, turns on updateVisualDirection, and caps flight time only when a
 * source unit exists.
 */
package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.units.GameObjectUnit;

@Annotation.SavedObject
public class ShotTankShell extends Shot
{

	@Override
	protected void initShot(GameObjectUnit sourceUnit, Object target, boolean createsMuzzleSmoke)
	{
		super.initShot(sourceUnit, target, createsMuzzleSmoke);
		
		this.initWithSpriteFrameName("bullets_tank.png");
		
		this.initExplosionAnimationFramesWithName("sfx_explosion_small", new int[] {0,1,2,3,4,5});
		
		updateVisualDirection = true;
		
		// Shot has a maximum flight time
		if (sourceUnit != null)
			this.setMaxTime(0.25f, 80f);
	}

}
