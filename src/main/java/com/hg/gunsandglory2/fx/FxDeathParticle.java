/*
 * A sprite particle with a simulated height realZ above its ground point (realX, realY). move
 * integrates velocity, spin and gravity each frame and draws the height as extra y.
 */
package com.hg.gunsandglory2.fx;

import com.hg.android.cocos2d.CCSprite;

import java.util.Random;

public class FxDeathParticle extends CCSprite {
	public float realX, realY, realZ;
	public float angle;
	public float gravity;
	public float xDir, yDir, zDir;
	public float turningSpeed;
	public float maxLifeTime, currentLifeTime;

	public Random rnd;

	public FxDeathParticle(float x, float y) {
		super();

		realX = x;
		realY = y;
		realZ = 0;

		maxLifeTime = 999;
		currentLifeTime = 0;

		rnd = new Random();

		setPosition(realX, realY+realZ);
	}

	public boolean move(float deltaTime) {
		realX += xDir * deltaTime;
		realY += yDir * deltaTime;
		realZ += zDir * deltaTime;
		angle += turningSpeed * deltaTime;
		zDir -= gravity * deltaTime;
		currentLifeTime += deltaTime;

		boolean inAir = true;
		// A particle ends once it is below ground while still falling, or once its lifetime
		// passes; the default 999 s leaves only the ground test.
		if (realZ < 0 && zDir < 0)
			inAir = false;
		if (currentLifeTime > maxLifeTime)
			inAir = false;

		// make movement
		setPosition(realX, realY+realZ);
		setRotation(angle);

		return inAir;
	}
}
