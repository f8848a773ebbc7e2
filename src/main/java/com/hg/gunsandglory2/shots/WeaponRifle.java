/*
 * Configures a ballistic rifle: the constructor fills 16 x/y emission offsets and enables muzzle
 * smoke, and each fireAtUnitTarget call creates one ShotBullet from the parent unit and registers
 * it with the shared ShotManager. It differs from the medic gun only in its offset values.
 */
package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.units.GameObjectUnit;

public class WeaponRifle extends Weapon
{
	public WeaponRifle(GameObjectUnit unit)
	{
		super(unit);
		
		// 16 x/y pairs, x at even and y at odd indices.
		outputPositionOffsetTable = new float[32];
		outputPositionOffsetTable[0] = 6.0f; outputPositionOffsetTable[1] = -29.0f;
		outputPositionOffsetTable[2] = 14.0f; outputPositionOffsetTable[3] = -27.0f;
		outputPositionOffsetTable[4] = 21.0f; outputPositionOffsetTable[5] = -21.0f;
		outputPositionOffsetTable[6] = 26.0f; outputPositionOffsetTable[7] = -14.0f;
		outputPositionOffsetTable[8] = 27.0f; outputPositionOffsetTable[9] = -4.0f;
		outputPositionOffsetTable[10] = 23.0f; outputPositionOffsetTable[11] = 5.0f;
		outputPositionOffsetTable[12] = 16.0f; outputPositionOffsetTable[13] = 13.0f;
		outputPositionOffsetTable[14] = 6.0f; outputPositionOffsetTable[15] = 17.0f;
		outputPositionOffsetTable[16] = -4.0f; outputPositionOffsetTable[17] = 17.0f;
		outputPositionOffsetTable[18] = -4.0f; outputPositionOffsetTable[19] = 17.0f;
		outputPositionOffsetTable[20] = -15.0f; outputPositionOffsetTable[21] = 13.0f;
		outputPositionOffsetTable[22] = -22.0f; outputPositionOffsetTable[23] = 5.0f;
		outputPositionOffsetTable[24] = -26.0f; outputPositionOffsetTable[25] = -4.0f;
		outputPositionOffsetTable[26] = -24.0f; outputPositionOffsetTable[27] = -14.0f;
		outputPositionOffsetTable[28] = -19.0f; outputPositionOffsetTable[29] = -21.0f;
		outputPositionOffsetTable[30] = -12.0f; outputPositionOffsetTable[31] = -27.0f;
		
		hasMuzzleSmoke = true;
		// In ShotManager.inflictDamage this selects specificArmor[0] and clears the target's
		// flameGrilledOnly flag.
		damageType = Weapon.DAMAGE_TYPE_BALLISTIC;
	}
	
	@Override public void fireAtUnitTarget(Object enemyUnit)
	{
		// The base method body is empty, so this call adds nothing before the shot is built.
		super.fireAtUnitTarget(enemyUnit);
		
		// Create shot and send it back to the Shot Manager.
		ShotBullet shot = ShotBullet.createShot(ShotBullet.class, parent, enemyUnit, hasMuzzleSmoke);
		ShotManager.sharedInstance().addShot(shot);
	}
}
