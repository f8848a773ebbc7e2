/*
 * Holds the death particles of one unit and advances them on every update. Each particle is
 * removed from the list and from its parent node as soon as move reports it finished; subclasses
 * fill deathParticles in start.
 */
package com.hg.gunsandglory2.fx;

import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;

public class FxDeathParticleManager extends GameObject {
	public GameObjectUnit parentUnit;
	public ArrayList<FxDeathParticle> deathParticles;

	public FxDeathParticleManager(GameObjectUnit parent) {
		super();
		parentUnit = parent;
		deathParticles = new ArrayList<FxDeathParticle>();
	}

	@Override
	public void update(float deltaTime) {
		for (int i=0; i<deathParticles.size(); i++) {
			FxDeathParticle currentParticle;
			currentParticle = deathParticles.get(i);

			if (!currentParticle.move(deltaTime)) {
				// remove(i--) steps the index back so the particle shifted into slot i is not
				// skipped.
				deathParticles.remove(i--);
				currentParticle.removeFromParentAndCleanup(true);
			}
		}
	}

	/**
	 * Does nothing here. FxExplodingTank overrides it to spawn debris, fewer the longer the frame time dt.
	 */
	public void start(float dt) {

	}
}
