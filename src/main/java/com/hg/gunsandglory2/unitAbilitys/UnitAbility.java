package com.hg.gunsandglory2.unitAbilitys;

import com.hg.gunsandglory2.units.GameObjectUnit;

/**
 * Base ability. Subclasses must call super.update so timer advances, and each subclass consumes
 * timer itself.
 */
public class UnitAbility
{
    protected GameObjectUnit parentUnit;
    protected float timer;

    public void init()
    {

    }

    public void update(float deltaTime)
    {
        timer += deltaTime;
    }

    /**
     * This method gets called, if the damage of the base values is multiplied.
     *
     * @param multiplier the multiplier for the base damage.
     */
    public void onMultipliedWithDamageModifier(float multiplier)
    {

    }
}
