/*
 * Defines cocos2d-style actions that take an AudioPlayer as their target, so sounds can be
 * started, faded and stopped on the action timeline. CCSoundFade moves the player's volume
 * linearly from its value at start to a target, and CCSoundFadeAndStop stops the player at the
 * end. CCSoundPlay, CCSoundStart and CCSoundStartWithFade all start sounds through
 * Sound.startSound, so the global enable and volume gates still apply. CCSequenceEx chains
 * actions, starting each child only when the previous one ends and reading its duration at that
 * moment; Sound.setBGM combines these to cross-fade music.
 */
package com.hg.gunsandglory2.sound;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;

public class SoundAction
{
	/**
	 * Interval action lasting one second that starts its target on the first update and counts as
	 * done as soon as the target is not playing.
	 */
	public static class CCSoundPlay extends CCActionInterval
	{
		@Override
		public void init()
		{
			super.initWithDuration(1f);
		}
		
		@Override
		public void update(float dt)
		{
			// Only the update with progress 0 starts the sound, so later ticks never restart it.
			if (dt == 0) {
				Sound.startSound(((AudioPlayer)target_));
			}
		}
		
		@Override
		public boolean isDone() {
			return !((AudioPlayer)target_).isPlaying();
		}
	}
	
	/**
	 * Instant action that starts its own stored player rather than the action target, in a single
	 * update.
	 */
	public static class CCSoundStart extends CCActionInstant
	{
		protected AudioPlayer playerToStart_;
		
		public static <T extends CCSoundStart> T actionWithPlayer(Class<T> selfType, AudioPlayer playerToStart) {
			T action = NSObject.alloc(selfType);
			action.initWithPlayer(playerToStart);
			return action;
		}
		
		public void initWithPlayer(AudioPlayer playerToStart) {
			super.init();
			playerToStart_ = playerToStart;
		}
		
		@Override
		public void update(float dt) {
			Sound.startSound(playerToStart_);
		}
		
		@Override
		public boolean isDone() {
			return true;
		}
	}
	
	public static class CCSoundStartWithFade extends CCSoundStart
	{		
		protected float fadeDuration_;
		protected float targetVolume_;
		
		public static <T extends CCSoundStartWithFade> T actionWithPlayer(Class<T> selfType, AudioPlayer playerToStart, float fadeDuration, float targetVolume) {
			T action = NSObject.alloc(selfType);
			action.initWithPlayer(playerToStart, fadeDuration, targetVolume);
			return action;
		}
		
		public void initWithPlayer(AudioPlayer playerToStart, float fadeDuration, float targetVolume) {
			super.initWithPlayer(playerToStart);
			fadeDuration_ = fadeDuration;
			targetVolume_ = targetVolume;
		}
		
		@Override
		public void update(float dt)
		{
			// Volume is forced to 0 before the fade is attached, so the new track begins silent.
			playerToStart_.setVolume(0, 0);
			// The fade runs on the player itself, independently of the action that created it.
			playerToStart_.runAction(CCSoundFade.actionWithDuration(CCSoundFade.class, fadeDuration_, targetVolume_));
			Sound.startSound(playerToStart_);
		}
	}
	
	public static class CCSoundFade extends CCActionInterval
	{
		protected float fromVolume;
		protected float toVolume;
		
		public static <T extends CCSoundFade> T actionWithDuration(Class<T> selfType, float duration, float volume) {
			T action = NSObject.alloc(selfType);
			action.initWithDuration(duration, volume);
			return action;
		}
		
		public void initWithDuration(float duration, float volume) {
			super.initWithDuration(duration);
			toVolume = volume;
		}
		
		@Override
		public void startWithTarget(NSObject target)
		{
			super.startWithTarget(target);
			// The starting volume is read from the player when the fade begins, not when the
			// action is built.
			fromVolume = ((AudioPlayer)target_).getVolume();
			((AudioPlayer)target_).setVolume(fromVolume, fromVolume);
		}
		
		@Override
		public void update(float dt)
		{
			// Linear step: fading from 0.5 to 0 at progress 0.4 gives 0.5 + 0.4 * (0 - 0.5) = 0.3.
			float volume = fromVolume + dt * (toVolume - fromVolume);
			((AudioPlayer)target_).setVolume(volume, volume);
		}
		
		/**
		 * Even when the fade is stopped early, the player is left at the target volume.
		 */
		@Override
		public void stop()
		{
			((AudioPlayer)target_).setVolume(toVolume, toVolume);
			super.stop();
		}
	}
	
	public static class CCSoundFadeAndStop extends CCSoundFade
	{
		@Override
		public void update(float dt)
		{
			super.update(dt);
			// Progress of exactly 1 marks the final tick. The stop override also stops the sound,
			// so an interrupted fade-out still ends the player.
			if (dt == 1) {
				Sound.stopSound((AudioPlayer)target_);
			}
		}
		
		@Override
		public void stop()
		{
			Sound.stopSound((AudioPlayer)target_);
			super.stop();
		}
	}
	
	/**
	 * Sequence action that will execute the actions one by one using each actions update method.  The duration
	 * of each action is fetched again when that action starts, to account for dynamic duration of children.
	 */
	public static final class CCSequenceEx extends CCActionInterval
	{
		/**
		 * actionIndex is the child in progress and lastIndex the last one started; they differ
		 * only when the next child still has to be started.
		 */
		protected CCAction.CCFiniteTimeAction[] actions;
		protected int actionIndex;
		protected int lastIndex;
		
		public static CCSequenceEx actions(CCAction.CCFiniteTimeAction... actions) {
			CCSequenceEx action = new CCSequenceEx();
			action.initWithActions(actions);
			return action;
		}
		
		public void initWithActions(CCAction.CCFiniteTimeAction... actions) {
			this.actions = actions;
			actionIndex = 0;
			lastIndex = -1;
			// The first child's duration is read here, so at least one action must be passed.
			duration_ = actions[0].duration();
		}
		
		@Override
		public void startWithTarget(NSObject target)
		{
			super.startWithTarget(target);
			actionIndex = 0;
			lastIndex = -1;
			// Both indices are reset, so the same sequence can run again from its first child.
			duration_ = actions[0].duration();
		}
		
		@Override
		public void stop() {
			// Finished children were stopped when the sequence moved past them, and unstarted ones
			// have no target, so only the running child is stopped.
			if (lastIndex >= 0 && lastIndex == actionIndex) {
				actions[lastIndex].stop();
			}
			super.stop();
		}
		
		@Override
		public void update(float dt)
		{
			// After the last child finishes, further updates do nothing.
			if (actionIndex < actions.length) {
				if (actionIndex != lastIndex) {
					// The sequence's elapsed_ and duration_ switch to the new child, so later dt
					// values are that child's own progress from 0 to 1.
					elapsed_ = 0;
					actions[actionIndex].startWithTarget(target_);
					actions[actionIndex].update(0);
					duration_ = actions[actionIndex].duration();
					lastIndex = actionIndex;
					// Forcing dt to 0 keeps the progress check from finishing a just-started child
					// on the same tick. A child that is already done, such as CCSoundStart, still
					// advances at once.
					dt = 0;
				}
				else {
					actions[actionIndex].update(dt);
				}
				
				// A child ends through its own isDone or when its time is up; e.g. CCSoundPlay
				// ends when its player stops, or after one second.
				if (actions[actionIndex].isDone() || dt >= 1) {
					actions[actionIndex].stop();
					actionIndex++;
				}
			}
		}
		
		@Override
		public boolean isDone() {
			return actionIndex >= actions.length;
		}
		
		@Override
		public CCActionInterval reverse()
		{
			throw new UnsupportedOperationException("CCSequenceEx::reverse not supported");
		}
	}
}
