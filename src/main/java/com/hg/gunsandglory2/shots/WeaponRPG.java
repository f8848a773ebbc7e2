/*
 * Configures a light-explosive rocket launcher: the constructor fills 16 x/y emission offsets and
 * enables muzzle smoke and dirty shots with two cycles and a range of two. Each fireAtUnitTarget
 * call creates one ShotRPG, which trails smoke while flying, and registers it with the shared
 * ShotManager.
 */
package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.units.GameObjectUnit;

public class WeaponRPG extends Weapon
{
	public WeaponRPG(GameObjectUnit unit)
	{
		super(unit);
		
		// Flat table of 16 pairs, x at index 2k and y at 2k+1.
		outputPositionOffsetTable = new float[32];
		outputPositionOffsetTable[0] = 6.0f; outputPositionOffsetTable[1] = -32.0f;
		outputPositionOffsetTable[2] = 15.0f; outputPositionOffsetTable[3] = -28.0f;
		outputPositionOffsetTable[4] = 24.0f; outputPositionOffsetTable[5] = -20.0f;
		outputPositionOffsetTable[6] = 29.0f; outputPositionOffsetTable[7] = -10.0f;
		outputPositionOffsetTable[8] = 33.0f; outputPositionOffsetTable[9] = 5.0f;
		outputPositionOffsetTable[10] = 28.0f; outputPositionOffsetTable[11] = 16.0f;
		outputPositionOffsetTable[12] = 16.0f; outputPositionOffsetTable[13] = 22.0f;
		outputPositionOffsetTable[14] = 5.0f; outputPositionOffsetTable[15] = 28.0f;
		outputPositionOffsetTable[16] = -8.0f; outputPositionOffsetTable[17] = 30.0f;
		outputPositionOffsetTable[18] = -8.0f; outputPositionOffsetTable[19] = 27.0f;
		outputPositionOffsetTable[20] = -20.0f; outputPositionOffsetTable[21] = 21.0f;
		outputPositionOffsetTable[22] = -31.0f; outputPositionOffsetTable[23] = 16.0f;
		outputPositionOffsetTable[24] = -36.0f; outputPositionOffsetTable[25] = 4.0f;
		outputPositionOffsetTable[26] = -32.0f; outputPositionOffsetTable[27] = -11.0f;
		outputPositionOffsetTable[28] = -27.0f; outputPositionOffsetTable[29] = -21.0f;
		outputPositionOffsetTable[30] = -19.0f; outputPositionOffsetTable[31] = -28.0f;
		
		hasMuzzleSmoke = true;
		shootDirty = true;
		dirtyCycles = 2;
		dirtyRange = 2;
		// Light-explosive damage uses specificArmor[1]; any area damage comes from the source
		// unit's splashDamageRange, not from this weapon.
		damageType = Weapon.DAMAGE_TYPE_LIGHT_EXPLOSIVE;
	}
	
	@Override public void fireAtUnitTarget(Object enemyUnit)
	{
		super.fireAtUnitTarget(enemyUnit);
		
		// Create shot and send it back to the Shot Manager.
		ShotRPG shot = ShotRPG.createShot(ShotRPG.class, parent, enemyUnit, hasMuzzleSmoke);
		// The shot is registered right after creation; addShot attaches it to the current map only
		// if it is visible.
		ShotManager.sharedInstance().addShot(shot);
	}
}
