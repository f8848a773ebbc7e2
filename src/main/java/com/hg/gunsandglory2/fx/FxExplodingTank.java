package com.hg.gunsandglory2.fx;

import com.hg.gunsandglory2.config.GameConfig;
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
		if (dt < GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_END) {
			int explodingParts = 12;
			if (dt > GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_START)
				explodingParts -= (int)(12 * ((dt-GameConfig.GeneralConfig.REDUCE_FX_DELTA_T_START) / 0.014999999f));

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
