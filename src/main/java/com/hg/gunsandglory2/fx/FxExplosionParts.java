/*
 * Debris particle with a random debris_1 to debris_10 image, sideways speed −30 to 30, upward
 * speed 200 to 285 and lifetime 2 to 6 s.
 */
package com.hg.gunsandglory2.fx;

public class FxExplosionParts extends FxDeathParticle {
	public FxExplosionParts(float x, float y) {
		super(x, y);

		initWithSpriteFrameName("debris_"+(rnd.nextInt(10)+1)+".png");

		xDir = rnd.nextFloat() * 60 - 30;
		yDir = 0;
		zDir = rnd.nextFloat() * 85 + 200;
		gravity = rnd.nextFloat() * 30 + 175;
		turningSpeed = rnd.nextFloat() * 360 * (rnd.nextInt(2) * 2 - 1);

		maxLifeTime = rnd.nextFloat() * 4 + 2;

		setScale(1f);
	}
}
