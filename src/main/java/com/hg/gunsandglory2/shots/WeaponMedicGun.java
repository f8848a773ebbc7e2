/*
 * Configures a ballistic weapon with its own 16 x/y emission offsets and muzzle smoke turned on.
 * fireAtUnitTarget creates one ShotBullet from the parent unit toward the target and adds it to
 * the shared ShotManager; it differs from the rifle only in its offsets, and from the machine gun
 * also in the smoke flag.
 */
package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.units.GameObjectUnit;

public class WeaponMedicGun extends Weapon
{
	public WeaponMedicGun(GameObjectUnit unit)
	{
		super(unit);
		
		// 16 x/y pairs, x at even indices and y at odd ones.
		outputPositionOffsetTable = new float[32];
		outputPositionOffsetTable[0] = -2.0f; outputPositionOffsetTable[1] = -28.0f;
		outputPositionOffsetTable[2] = 6.0f; outputPositionOffsetTable[3] = -26.0f;
		outputPositionOffsetTable[4] = 14.0f; outputPositionOffsetTable[5] = -22.0f;
		outputPositionOffsetTable[6] = 20.0f; outputPositionOffsetTable[7] = -16.0f;
		outputPositionOffsetTable[8] = 22.0f; outputPositionOffsetTable[9] = -7.0f;
		outputPositionOffsetTable[10] = 21.0f; outputPositionOffsetTable[11] = 1.0f;
		outputPositionOffsetTable[12] = 16.0f; outputPositionOffsetTable[13] = 6.0f;
		outputPositionOffsetTable[14] = 10.0f; outputPositionOffsetTable[15] = 10.0f;
		outputPositionOffsetTable[16] = 2.0f; outputPositionOffsetTable[17] = 12.0f;
		outputPositionOffsetTable[18] = -11.0f; outputPositionOffsetTable[19] = 11.0f;
		outputPositionOffsetTable[20] = -17.0f; outputPositionOffsetTable[21] = 6.0f;
		outputPositionOffsetTable[22] = -22.0f; outputPositionOffsetTable[23] = 1.0f;
		outputPositionOffsetTable[24] = -24.0f; outputPositionOffsetTable[25] = -7.0f;
		outputPositionOffsetTable[26] = -21.0f; outputPositionOffsetTable[27] = -16.0f;
		outputPositionOffsetTable[28] = -15.0f; outputPositionOffsetTable[29] = -22.0f;
		outputPositionOffsetTable[30] = -7.0f; outputPositionOffsetTable[31] = -26.0f;
		
		hasMuzzleSmoke = true;
		// Ballistic damage is reduced by the hit unit's specificArmor[0].
		damageType = Weapon.DAMAGE_TYPE_BALLISTIC;
	}
	
	@Override public void fireAtUnitTarget(Object enemyUnit)
	{
		super.fireAtUnitTarget(enemyUnit);
		
		// Create shot and send it back to the Shot Manager.
		ShotBullet shot = ShotBullet.createShot(ShotBullet.class, parent, enemyUnit, hasMuzzleSmoke);
		// addShot adds muzzle smoke only while the director's frame time is below
		// REDUCE_FX_DELTA_T_START and the shot's createsMuzzleSmoke flag is set.
		ShotManager.sharedInstance().addShot(shot);
	}
}
