/*
 * Configures a grenadier's light-explosive weapon: the constructor fills 16 x/y emission offsets
 * and turns off muzzle smoke and dirty shots. fireAtUnitTarget creates one ShotGrenade from the
 * parent unit toward the given target and registers it with the shared ShotManager, which moves it
 * and applies damage on arrival.
 */
package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.units.GameObjectUnit;

public class WeaponGrenade extends Weapon
{
	public WeaponGrenade(GameObjectUnit unit)
	{
		super(unit);
		
		// 16 x/y pairs stored flat, x at even and y at odd indices.
		outputPositionOffsetTable = new float[32];
		outputPositionOffsetTable[0] = 5.0f; outputPositionOffsetTable[1] = -39.0f;
		outputPositionOffsetTable[2] = 18.0f; outputPositionOffsetTable[3] = -31.0f;
		outputPositionOffsetTable[4] = 22.0f; outputPositionOffsetTable[5] = -20.0f;
		outputPositionOffsetTable[6] = 24.0f; outputPositionOffsetTable[7] = -10.0f;
		outputPositionOffsetTable[8] = 22.0f; outputPositionOffsetTable[9] = -5.0f;
		outputPositionOffsetTable[10] = 19.0f; outputPositionOffsetTable[11] = -2.0f;
		outputPositionOffsetTable[12] = 13.0f; outputPositionOffsetTable[13] = 7.0f;
		outputPositionOffsetTable[14] = 4.0f; outputPositionOffsetTable[15] = 10.0f;
		outputPositionOffsetTable[16] = -7.0f; outputPositionOffsetTable[17] = 11.0f;
		outputPositionOffsetTable[18] = -5.0f; outputPositionOffsetTable[19] = 10.0f;
		outputPositionOffsetTable[20] = -14.0f; outputPositionOffsetTable[21] = 7.0f;
		outputPositionOffsetTable[22] = -20.0f; outputPositionOffsetTable[23] = 1.0f;
		outputPositionOffsetTable[24] = -24.0f; outputPositionOffsetTable[25] = -5.0f;
		outputPositionOffsetTable[26] = -25.0f; outputPositionOffsetTable[27] = -11.0f;
		outputPositionOffsetTable[28] = -23.0f; outputPositionOffsetTable[29] = -21.0f;
		outputPositionOffsetTable[30] = -18.0f; outputPositionOffsetTable[31] = -31.0f;
		
		hasMuzzleSmoke = false;
		shootDirty = false;
		// inflictDamage uses this value as the index into the hit unit's specificArmor, here
		// specificArmor[1].
		damageType = Weapon.DAMAGE_TYPE_LIGHT_EXPLOSIVE;
	}
	
	@Override public void fireAtUnitTarget(Object enemyUnit)
	{
		super.fireAtUnitTarget(enemyUnit);
		
		// Create shot and send it back to the Shot Manager.
		ShotGrenade shot = ShotGrenade.createShot(ShotGrenade.class, parent, enemyUnit, hasMuzzleSmoke);
		// addShot only creates MuzzleSmoke when the shot's createsMuzzleSmoke flag is set and the
		// frame time is under REDUCE_FX_DELTA_T_START.
		ShotManager.sharedInstance().addShot(shot);
	}
}
