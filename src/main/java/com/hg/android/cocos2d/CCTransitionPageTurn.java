/*
 * Scene transition that turns a page over a 3D grid, either forward off the outgoing scene or
 * backward onto the incoming one. The factory stores the direction in back_ before the base
 * initializer runs. sceneOrder puts the incoming scene on top only for backward turns, and onEnter
 * picks a grid size and runs the turn, then finish, then a grid stop.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.CCActionGrid.CCStopGrid;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInstant.CCShow;
import com.hg.android.cocos2d.CCActionInterval.CCReverseTime;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionPageTurn3D.CCPageTurn3D;
import com.hg.android.cocos2d.CCTransition.CCTransitionScene;
import com.hg.android.cocos2d.CCTypes.ccGridSize;

public class CCTransitionPageTurn extends CCTransitionScene {
	
	protected boolean back_;
	
	public static CCTransitionPageTurn transitionWithDuration(Class<? extends CCTransitionPageTurn> clazz, float t, CCScene s, boolean backwards) {
		
		CCTransitionPageTurn transition = (CCTransitionPageTurn) alloc(clazz);
		transition.initWithDuration(t,s,backwards);
		return transition;
	}
	
	public void initWithDuration(float t, CCScene scene, boolean back) {
		
		this.back_ = back;
		
		super.initWithDuration(t, scene);
	}
	
	@Override
	public void sceneOrder() {
		inSceneOnTop_ = back_;
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		
		CCDirector director = CCDirector.sharedDirector();
		CGSize winSize = director.winSize();
		float x = winSize.width;
		float y = winSize.height;
		
		int gridx = 0;
		int gridy = 0;
		
		// The grid follows orientation: a 480x320 window gets 16x12 tiles and a 320x480 one gets
		// 12x16.
		if (x > y) {
			gridx = 16;
			gridy = 12;
		} else {
			gridx = 12;
			gridy = 16;
		}
		
		CCActionInterval pageTurn = actionWithSize(CCTypes.ccg(gridx,gridy));
		
		if (!back_) {
			outScene_.runAction(CCSequence.actions(pageTurn,
														CCCallFunc.actionWithTarget(CCCallFunc.class, this, "finish"),
														CCStopGrid.action(CCStopGrid.class), null));
		}
		else {
			// The incoming scene stays hidden until CCShow runs at the start of its sequence; then
			// the reversed turn lays its page down.
			inScene_.setVisible(false);
			inScene_.runAction(CCSequence.actions(CCShow.action(CCShow.class), pageTurn, 
														CCCallFunc.actionWithTarget(CCCallFunc.class, this, "finish"),
														CCStopGrid.action(CCStopGrid.class), null));
		}
	}
	
	public CCActionInterval actionWithSize(ccGridSize vector) {
		if (back_) {
			// Backward turns play the same page-turn action in reverse over the transition
			// duration.
			return (CCActionInterval) CCReverseTime.actionWithAction(CCReverseTime.class, CCPageTurn3D.actionWithSize(CCPageTurn3D.class, vector,duration_));
		} else {
			return (CCActionInterval) CCPageTurn3D.actionWithSize(CCPageTurn3D.class, vector ,duration_);
		}
	}
}
