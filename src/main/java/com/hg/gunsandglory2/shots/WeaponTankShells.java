/*
 * Configures an explosive tank gun with muzzle smoke but no emission offset table; each
 * fireAtUnitTarget call creates one ShotTankShell and registers it with the shared ShotManager.
 */
package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.units.GameObjectUnit;

public class WeaponTankShells extends Weapon
{
	public WeaponTankShells(GameObjectUnit unit) {
		super(unit);
		
		hasMuzzleSmoke = true;
		damageType = Weapon.DAMAGE_TYPE_EXPLOSIVE;
	}
	
	@Override
	public void fireAtUnitTarget(Object enemyUnit) {
		super.fireAtUnitTarget(enemyUnit);
		
		ShotTankShell shot = ShotTankShell.createShot(ShotTankShell.class, parent, enemyUnit, hasMuzzleSmoke);
		ShotManager.sharedInstance().addShot(shot);
	}

}
