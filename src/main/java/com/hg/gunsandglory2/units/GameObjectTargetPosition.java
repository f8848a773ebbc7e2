/*
 * Shows the destination cross at half opacity, pulsing its scale over time.
 */
package com.hg.gunsandglory2.units;

import com.hg.gunsandglory2.objects.GameObject;

public class GameObjectTargetPosition extends GameObject
{
    float lifeTimer;

    /**
     * Default constructor for the {@link GameObjectTargetPosition} class.
     */
    public GameObjectTargetPosition()
    {
        super();

        initWithSpriteFrameName("hud_cross_destination.png");
    }

    public void update(float deltaTime)
    {
        lifeTimer += deltaTime;

        // The scale swings between .75 and 1.25, one cycle every 2π/5 ≈ 1.26 seconds.
        float scale = (float)((Math.sin(5 * lifeTimer) + 2f) * .25) + .5f;
        setScale(scale);
        setOpacity(127);
    }
}
