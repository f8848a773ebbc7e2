package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCTransition;
import com.hg.gunsandglory2.config.GameConfig;

import java.util.ArrayList;

/**
 * Director with a fast-forward switch that speeds up the game clock.
 */
public class Director extends CCDirector.CCTimerDirector {
	public static boolean	fastForwardEnabled;

	public static void setFastForwardEnabled(boolean enabled) {
		fastForwardEnabled = enabled;
	}

	public static boolean isFastForwardEnabled() {
		return fastForwardEnabled;
	}

	/**
	 * Registers this class as the director type to be instantiated.
	 * 
	 * @return always {@code true}.
	 */
	public static boolean setDirectorType() {
		directorClass = Director.class;
		return true;
	}

	public ArrayList<CCScene> sceneStack() {
		// Returns the live stack, so changes made by the caller affect the director.
		return scenesStack_;
	}

	// doubles the frame time while fast forward is enabled, capped at 0.2
	@Override
	public void calculateDeltaTime() {
		super.calculateDeltaTime();

		if (fastForwardEnabled) {
			// At 60 fps, dt of about 0.0167 becomes about 0.033. A 0.15 s frame would become 0.3
			// but is capped at 0.2.
			dt = Math.min(0.2f, dt * GameConfig.ControlsConfig.FAST_FORWARD_MULTIPLIER);
		}
	}

	/**
	 * The time in seconds from the last frame to the current one.
	 * 
	 * @return the delta time of the current frame.
	 */
	public float deltaTime() {
		return dt;
	}

	public void removeItemFromStack() {
		// Drops the scene just below the top one. Does nothing when fewer than two scenes are
		// stacked.
		if (scenesStack_.size() >= 2)
			scenesStack_.remove(scenesStack_.size() - 2);
	}

	@Override
	public void popSceneWithTransition(Class<? extends CCTransition.CCTransitionScene> cls, float t) {
		// The stack must not be empty here, or the removal throws.
		scenesStack_.remove(scenesStack_.size() - 1);
		int count = scenesStack_.size();
		if (count == 0) {
			end();
		} else {
			CCTransition.CCTransitionScene scene = CCTransition.CCTransitionScene.transitionWithDuration(cls, t,
					scenesStack_.get(count - 1));
			// The new top scene is wrapped in the transition, and nextScene_ makes the director
			// switch to it.
			scenesStack_.set(count - 1, scene);
			nextScene_ = scene;
		}
	}
}
