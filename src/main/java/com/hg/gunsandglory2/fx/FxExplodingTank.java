package com.hg.gunsandglory2.fx;

import com.hg.gunsandglory2.units.GameObjectUnit;

public class FxExplodingTank extends FxDeathParticleManager {
	public FxExplodingTank(GameObjectUnit parent) {
		super(parent);
	}

	@Override
	public void start(float dt) {
		super.start(dt);

		// With a frame time below 0.025 s this spawns 12 parts. From 0.025 the count falls linearly,
		// e.g. 0.0325 gives 12 - 6 = 6. At 0.04 and above none spawn.
		if (dt < 0.04f) {
			int explodingParts = 12;
			if (dt > 0.025f)
				explodingParts -= (int)(12 * ((dt-0.025f) / 0.014999999f));

			for (int i=0; i<explodingParts; i++) {
				FxExplosionParts particle;
				// Particles are children of the unit, so this position is in its local space: the
				// centre, 20 lower.
				particle = new FxExplosionParts(parentUnit.contentSize().width / 2,
												parentUnit.contentSize().height / 2 - 20);

				parentUnit.addChild(particle);
				deathParticles.add(particle);
			}
		}
	}

	@Override
	public void update(float deltaTime) {
		super.update(deltaTime);
	}
}
