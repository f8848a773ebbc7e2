/*
 * Runs a fade transition frame by frame without drawing. It checks that the incoming scene enters
 * at once, that the outgoing one exits only when the one-second fade ends, and that touches are
 * held back while the fade runs.
 */
package com.hg.android.cocos2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hg.android.cocos2d.CCTransition.CCTransitionFade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCTransitionTest {

	/**
	 * Counts each lifecycle call so the test can tell how often each scene was entered, finished
	 * arriving and exited.
	 */
	public static class RecordingScene extends CCScene {
		int entered, arrived, exited;

		@Override
		public void onEnter() {
			super.onEnter();
			entered++;
		}

		@Override
		public void onEnterTransitionDidFinish() {
			super.onEnterTransitionDidFinish();
			arrived++;
		}

		@Override
		public void onExit() {
			super.onExit();
			exited++;
		}
	}

	CCDirector director = EngineTestSupport.director();

	/** what the director does in a frame, without drawing: the scheduler, then a scene change */
	void frame() {
		CCScheduler.sharedScheduler().tick(0.25f);
		if (director.nextScene_ != null)
			director.setNextScene();
	}

	@Test
	public void fadeReplacesTheRunningSceneAfterItsDurationEnteringAndExitingBoth() {
		RecordingScene out = CCScene.node(RecordingScene.class);
		RecordingScene in = CCScene.node(RecordingScene.class);
		director.pushScene(out);
		// One frame makes out the running scene before the fade replaces it.
		frame();
		CCTransitionFade fade = CCTransitionFade.transitionWithDuration(CCTransitionFade.class, 1, in);
		director.replaceScene(fade);

		frame();
		assertSame(fade, director.runningScene());
		assertEquals(1, in.entered);
		assertEquals(0, out.exited);
		assertFalse(CCTouchDispatcher.sharedDispatcher().dispatchEvents());

		float time = 0;
		// Quarter-second frames, capped at 3 s so that a fade which never ends fails instead of
		// looping.
		for (; director.runningScene() == fade && time < 3; time += 0.25f)
			frame();
		assertSame(in, director.runningScene());
		assertTrue("replaced after " + time + " s", time >= 1 && time <= 1.5f);
		assertEquals(1, out.entered);
		assertEquals(1, out.exited);
		assertEquals(1, in.entered);
		assertEquals(1, in.arrived);
		assertEquals(0, in.exited);
		assertTrue(CCTouchDispatcher.sharedDispatcher().dispatchEvents());
		director.end();
	}
}
