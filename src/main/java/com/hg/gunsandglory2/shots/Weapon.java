package com.hg.gunsandglory2.shots;

import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.units.GameObjectUnit;

/** Class needs to be extended for each weapon type. */
public class Weapon extends GameObject
{
	// Constants for enumerating the types of damage a unit can emit.
	public static final int DAMAGE_TYPE_BALLISTIC       = 0;
	public static final int DAMAGE_TYPE_LIGHT_EXPLOSIVE = 1;
	public static final int DAMAGE_TYPE_EXPLOSIVE       = 2;
	public static final int DAMAGE_TYPE_FIRE            = 3;
	/**
	 * This is a count of damage types, not a type. Type values index each unit's specificArmor
	 * array.
	 */
	public static final int DAMAGE_TYPE_MAX             = 4;
	
	
	// Reference to the unit this weapon will belong to.
	public GameObjectUnit parent;
	
	// Position table used for storing the position that shots are emitted from, as x/y pairs.
	public float[] outputPositionOffsetTable;
	
	// The creation point of shots is given as a relation to the unit center of the unit they belong to.
	public float shotCreationDistanceFromCenterX;
	public float shotCreationDistanceFromCenterY;
	
	// The creation point of shots will be offset from the given X/Y coordinates by the following numbers.
	public float shotCreationCenterOffsetX;
	public float shotCreationCenterOffsetY;
	
	// Overshoot makes the shots fly a bit over the target's currently reached x-position.
	public float overShootValue;
	
	// Chance, duration and cooldown of the frenzy effect.
	public float goFrenzyChance;
	public float goFrenzyTime;
	public float goFrenzyCooldown;
	
	// Shots from this weapon will have the flag 'inflictsDot' set.
	public boolean inflictsDot;
	
	// If this flag is set, shots from this weapon make the screen dirty.
	public boolean shootDirty;
	// How many shots need to be taken with the weapon until the weapon will be soiled
	public int dirtyCycles;
	public int dirtyRange;
	
	// Shots from this weapon will create muzzle smoke particles.
	public boolean hasMuzzleSmoke;
	
	// Determines what kind of damage the weapon deals.
	public int damageType;
	
	// Determines the weapons chance (0..1) to deal critical damage
	public float critChance;
	
	// Determines the weapons xtra damage bonus against vehicles
	public float vehicleXtraDamage;
	
	// Armor piercing bonus reduces the armor of the enemy unit by the given percentage
	public float armorPiercingBonus;
	
	// Enemy volley fire
	public boolean enemyFiresVolleyAsShot;
	
	/**
	 * Unset fields keep Java defaults. A critChance of 0 never crits, a vehicleXtraDamage or
	 * armorPiercingBonus of 0 changes nothing, damageType 0 is ballistic, and
	 * outputPositionOffsetTable stays null unless a subclass fills it.
	 */
	public Weapon(GameObjectUnit unit)
	{
		super();		
		// Every shot this weapon creates uses parent as its source unit, so it must be set before
		// firing.
		parent = unit;
	}

	/**
	 * Does nothing here. Each subclass calls it first, then creates its own shot and hands it to
	 * ShotManager.
	 */
	public void fireAtUnitTarget(Object enemyUnit)
	{
	}
	
	public void setCreationDistanceFromCenter(float distX, float distY)
	{
		shotCreationDistanceFromCenterX = distX;
		shotCreationDistanceFromCenterY = distY;
	}
	
	public void setCreationCenterOffset(float offX, float offY)
	{
		shotCreationCenterOffsetX = offX;
		shotCreationCenterOffsetY = offY;
	}
	
	public void setOverShootValue(float overShootValue)
	{
		this.overShootValue = overShootValue;
	}

	public void setGoFrenzy(float frenzyChance, float time, float cooldown)
	{
		goFrenzyChance = frenzyChance;
		goFrenzyTime = time;
		goFrenzyCooldown = cooldown;
	}
}
