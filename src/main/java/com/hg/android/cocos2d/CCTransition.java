package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInterval.CCFadeIn;
import com.hg.android.cocos2d.CCActionInterval.CCFadeOut;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCLayer.CCLayerColor;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.CCTypes.ccColor4B;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;

/**
 * Scenes that show the change from the running scene to a new one.
 */
public class CCTransition {

	/** tag of CCTransitionFade's colour layer */
	public static final int kSceneFade = 0xFADEFADE;

	/**
	 * Runs in place of both scenes for duration_ seconds, then has the director replace it with
	 * the incoming scene. The director neither exits the outgoing scene when a transition comes
	 * nor enters the incoming scene when it replaces the transition, so the transition does both.
	 * Touches and keys are not dispatched meanwhile.
	 */
	public static class CCTransitionScene extends CCScene {
		protected CCScene inScene_;
		protected CCScene outScene_;
		protected float duration_;
		protected boolean inSceneOnTop_;
		protected boolean sendCleanupToScene_;

		public static <T extends CCTransitionScene> T transitionWithDuration(Class<T> clazz, float t, CCScene s) {
			T transition = NSObject.alloc(clazz);
			transition.initWithDuration(t, s);
			return transition;
		}

		/** The outgoing scene is the one running now. */
		public void initWithDuration(float t, CCScene s) {
			super.init();
			duration_ = t;
			inScene_ = s;
			outScene_ = CCDirector.sharedDirector().runningScene();

			// disable events while transitions
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
			CCKeyDispatcher.sharedDispatcher().setDispatchEvents(false);
			sceneOrder();
		}

		/** override me: whether the incoming scene is drawn above the outgoing one */
		public void sceneOrder() {
			inSceneOnTop_ = true;
		}

		@Override
		public void draw() {
			if (inSceneOnTop_) {
				outScene_.visit();
				inScene_.visit();
			} else {
				inScene_.visit();
				outScene_.visit();
			}
		}

		/**
		 * Called by the transition's last action: resets both scenes and replaces the transition
		 * with the incoming scene on the next scheduler tick.
		 */
		public void finish() {
			inScene_.setVisible(true);
			inScene_.setPosition(0, 0);
			inScene_.setScale(1.0f);
			inScene_.setRotation(0.0f);

			outScene_.setVisible(false);
			outScene_.setPosition(0, 0);
			outScene_.setScale(1.0f);
			outScene_.setRotation(0.0f);

			schedule("setNewScene", 0);
		}

		public void setNewScene(float dt) {
			unschedule("setNewScene");
			CCDirector director = CCDirector.sharedDirector();
			// whether the outgoing scene is cleaned up: a replaced scene is, a pushed one is not
			sendCleanupToScene_ = director.sendCleanupToScene();
			director.replaceScene(inScene_);

			// enable events after the transition
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
			CCKeyDispatcher.sharedDispatcher().setDispatchEvents(true);
			// a pushed scene is shown again when it comes back
			outScene_.setVisible(true);
		}

		public void hideOutShowIn() {
			inScene_.setVisible(true);
			outScene_.setVisible(false);
		}

		/** The outgoing scene is running already; only the incoming one enters. */
		@Override
		public void onEnter() {
			super.onEnter();
			inScene_.onEnter();
		}

		/** The outgoing scene exits; the incoming one stays and learns that it has arrived. */
		@Override
		public void onExit() {
			super.onExit();
			outScene_.onExit();
			inScene_.onEnterTransitionDidFinish();
		}

		@Override
		public void cleanup() {
			super.cleanup();
			if (sendCleanupToScene_)
				outScene_.cleanup();
		}
	}

	/**
	 * The outgoing scene fades to a colour in the first half, the incoming scene fades in from it
	 * in the second.
	 */
	public static class CCTransitionFade extends CCTransitionScene {
		protected ccColor3B color_ = new ccColor3B();

		public static <T extends CCTransitionFade> T transitionWithDuration(Class<T> clazz, float t, CCScene s, ccColor3B color) {
			T transition = NSObject.alloc(clazz);
			transition.initWithDuration(t, s, color);
			return transition;
		}

		public void initWithDuration(float t, CCScene s, ccColor3B color) {
			super.initWithDuration(t, s);
			color_.set(color);
		}

		/** fades through black */
		@Override
		public void initWithDuration(float t, CCScene s) {
			initWithDuration(t, s, CCTypes.ccBLACK);
		}

		@Override
		public void onEnter() {
			super.onEnter();

			CCLayerColor l = CCLayerColor.layerWithColor(CCLayerColor.class, new ccColor4B(color_.r, color_.g, color_.b, 0));
			inScene_.setVisible(false);
			addChild(l, 2, kSceneFade);
			l.runAction(CCSequence.actions(
					CCFadeIn.actionWithDuration(CCFadeIn.class, duration_ / 2),
					CCCallFunc.actionWithTarget(CCCallFunc.class, this, "hideOutShowIn"),
					CCFadeOut.actionWithDuration(CCFadeOut.class, duration_ / 2),
					CCCallFunc.actionWithTarget(CCCallFunc.class, this, "finish"),
					null));
		}

		@Override
		public void onExit() {
			super.onExit();
			removeChildByTag(kSceneFade, false);
		}
	}
}
