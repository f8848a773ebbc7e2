/*
 * Configures a fire weapon: the constructor fills 16 x/y emission offsets, turns on dirty shots
 * and damage over time, and sets fire damage. Each fireAtUnitTarget call builds one
 * ShotFlamethrower from the parent unit, also passing the overshoot value, and hands it to the
 * shared ShotManager.
 */
package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.units.GameObjectUnit;

public class WeaponFlamethrower extends Weapon
{
	public WeaponFlamethrower(GameObjectUnit unit)
	{
		super(unit);
		
		// 32 floats hold 16 x/y pairs, with x at index 2k and y at 2k+1.
		outputPositionOffsetTable = new float[32];
		outputPositionOffsetTable[0] = 7.0f; outputPositionOffsetTable[1] = -30.0f;
		outputPositionOffsetTable[2] = 15.0f; outputPositionOffsetTable[3] = -23.0f;
		outputPositionOffsetTable[4] = 19.0f; outputPositionOffsetTable[5] = -16.0f;
		outputPositionOffsetTable[6] = 22.0f; outputPositionOffsetTable[7] = -11.0f;
		outputPositionOffsetTable[8] = 21.0f; outputPositionOffsetTable[9] = -1.0f;
		outputPositionOffsetTable[10] = 16.0f; outputPositionOffsetTable[11] = 7.0f;
		outputPositionOffsetTable[12] = 11.0f; outputPositionOffsetTable[13] = 12.0f;
		outputPositionOffsetTable[14] = 2.0f; outputPositionOffsetTable[15] = 14.0f;
		outputPositionOffsetTable[16] = -7.0f; outputPositionOffsetTable[17] = 12.0f;
		outputPositionOffsetTable[18] = -3.0f; outputPositionOffsetTable[19] = 14.0f;
		outputPositionOffsetTable[20] = -12.0f; outputPositionOffsetTable[21] = 12.0f;
		outputPositionOffsetTable[22] = -17.0f; outputPositionOffsetTable[23] = 7.0f;
		outputPositionOffsetTable[24] = -22.0f; outputPositionOffsetTable[25] = -1.0f;
		outputPositionOffsetTable[26] = -23.0f; outputPositionOffsetTable[27] = -9.0f;
		outputPositionOffsetTable[28] = -20.0f; outputPositionOffsetTable[29] = -16.0f;
		outputPositionOffsetTable[30] = -16.0f; outputPositionOffsetTable[31] = -23.0f;
		
		shootDirty = true;
		inflictsDot = true;
		dirtyCycles = 2;
		dirtyRange = 2;
		// In ShotManager.inflictDamage fire shots never start a hit animation, never clear the
		// target's flameGrilledOnly flag, and are reduced by specificArmor[3].
		damageType = Weapon.DAMAGE_TYPE_FIRE;
	}
	
	@Override public void fireAtUnitTarget(Object enemyUnit)
	{
		super.fireAtUnitTarget(enemyUnit);
		
		// Create shot and send it back to the Shot Manager.
		ShotFlamethrower shot = ShotFlamethrower.createShot(ShotFlamethrower.class, parent, enemyUnit, hasMuzzleSmoke, overShootValue);
		ShotManager.sharedInstance().addShot(shot);
	}
}
