/*
 * Configures a ballistic machine gun firing ShotBullet shots: the constructor fills 16 x/y
 * emission offsets, disables muzzle smoke and sets enemyFiresVolleyAsShot. Each fireAtUnitTarget
 * call creates exactly one bullet and registers it with the shared ShotManager.
 */
package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.units.GameObjectUnit;

public class WeaponMG extends Weapon
{
	public WeaponMG(GameObjectUnit unit)
	{
		super(unit);
		
		// Flat layout of 16 pairs, x at index 2k and y at 2k+1.
		outputPositionOffsetTable = new float[32];
		outputPositionOffsetTable[0] = 6.0f; outputPositionOffsetTable[1] = -23.0f;
		outputPositionOffsetTable[2] = 13.0f; outputPositionOffsetTable[3] = -20.0f;
		outputPositionOffsetTable[4] = 17.0f; outputPositionOffsetTable[5] = -13.0f;
		outputPositionOffsetTable[6] = 21.0f; outputPositionOffsetTable[7] = -7.0f;
		outputPositionOffsetTable[8] = 20.0f; outputPositionOffsetTable[9] = 0.0f;
		outputPositionOffsetTable[10] = 15.0f; outputPositionOffsetTable[11] = 6.0f;
		outputPositionOffsetTable[12] = 10.0f; outputPositionOffsetTable[13] = 11.0f;
		outputPositionOffsetTable[14] = 3.0f; outputPositionOffsetTable[15] = 14.0f;
		outputPositionOffsetTable[16] = -6.0f; outputPositionOffsetTable[17] = 12.0f;
		outputPositionOffsetTable[18] = -1.0f; outputPositionOffsetTable[19] = 13.0f;
		outputPositionOffsetTable[20] = -9.0f; outputPositionOffsetTable[21] = 12.0f;
		outputPositionOffsetTable[22] = -15.0f; outputPositionOffsetTable[23] = 7.0f;
		outputPositionOffsetTable[24] = -19.0f; outputPositionOffsetTable[25] = 0.0f;
		outputPositionOffsetTable[26] = -20.0f; outputPositionOffsetTable[27] = -7.0f;
		outputPositionOffsetTable[28] = -17.0f; outputPositionOffsetTable[29] = -14.0f;
		outputPositionOffsetTable[30] = -12.0f; outputPositionOffsetTable[31] = -21.0f;
		
		hasMuzzleSmoke = false;
		// Of the weapons here, only the machine gun sets this flag.
		enemyFiresVolleyAsShot = true;
		// Ballistic damage indexes specificArmor[0] in ShotManager.inflictDamage and, unlike fire,
		// can start a hit animation when the shot has no explosion.
		damageType = Weapon.DAMAGE_TYPE_BALLISTIC;
	}
	
	@Override public void fireAtUnitTarget(Object enemyUnit)
	{
		super.fireAtUnitTarget(enemyUnit);
		
		// Create shot and send it back to the Shot Manager.
		ShotBullet shot = ShotBullet.createShot(ShotBullet.class, parent, enemyUnit, hasMuzzleSmoke);
		ShotManager.sharedInstance().addShot(shot);
	}
}
